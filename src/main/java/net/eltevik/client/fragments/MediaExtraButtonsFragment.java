/*
 * Builds a grid of extra buttons, three per row, from the list supplied by the main activity's
 * button-method conversion, and sends each press back to the activity. onCreateView inflates the
 * wrapper and fills it. recreateView refills the same wrapper, found in the activity, from a
 * freshly fetched list. Each button gets a view id that no R.id constant or existing activity view
 * uses, and that id is stored on its model. A button shows an icon when the conversion has one for
 * its method name; otherwise it shows the name split into upper-case words.
 */
package net.eltevik.client.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.eltevik.client.MainActivity;
import net.eltevik.client.R;
import net.eltevik.client.guiComponents.ButtonPressView;
import net.eltevik.client.models.ExtraButtonModel;

public class MediaExtraButtonsFragment extends Fragment {
	
	/**
	 * Buttons per row; addButtons starts a new row whenever its 1-based counter modulo this value
	 * is 1, which happens at buttons 1, 4, 7 and so on.
	 */
	private static int NUM_COLUMNS = 3;
	
	private LayoutInflater inflater;
	private ViewGroup container;
	
	ArrayList<ExtraButtonModel> extraButtons;
	private boolean isButtonsGenerated = false;
	
	MainActivity activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		activity = (MainActivity) getActivity();
		this.inflater = inflater;
		this.container = container;

		// The button list is read from the activity each time the view is created.
		extraButtons = activity.getButtonMethodConversion().getExtraButtons();
		return generateButtons(inflater, container);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	
	/**
	 * Does nothing until the wrapper is in the activity's view tree; once it is, rebuilds every
	 * row from a freshly fetched button list.
	 */
	public void recreateView() {
		
		LinearLayout additionalButtonsWrapper = (LinearLayout) activity.findViewById(R.id.additional_buttons_wrapper);
		if (additionalButtonsWrapper != null) {
			
			extraButtons = activity.getButtonMethodConversion().getExtraButtons();
			addButtons(additionalButtonsWrapper);
		}
	}

	private View generateButtons(LayoutInflater inflater, ViewGroup container) {

		View view = inflater.inflate(R.layout.media_buttons_extra, container, false);
		activity = (MainActivity) getActivity();
		Typeface.createFromAsset(activity.getAssets(), "stmedia.ttf");

		LinearLayout additionalButtonsWrapper = (LinearLayout) view.findViewById(R.id.additional_buttons_wrapper);
		addButtons(additionalButtonsWrapper);
		isButtonsGenerated = true;
		return view;
	}

	private void addButtons(LinearLayout additionalButtonsWrapper){

		// Old rows are removed first, so repeated calls replace the grid instead of appending to
		// it.
		additionalButtonsWrapper.removeAllViews();
		
		LinearLayout buttonRowWrapper = null;
		int i = 1;
		int viewId = R.id.media_button_additional;
		for (ExtraButtonModel extraButton : extraButtons) {
			
			if(i % NUM_COLUMNS == 1){
				// reject first addition of wrapper
				if(buttonRowWrapper != null && additionalButtonsWrapper != null){
					// Finished rows are inserted at index 0, each with a splitter above it, so
					// rows appear in reverse order. With five buttons the result is the row
					// holding 4 and 5, then a splitter, then the row holding 1 to 3.
					additionalButtonsWrapper.addView(buttonRowWrapper, 0);
					// add splitter
					ImageView buttonRowSplitter = new ImageView(activity);
					buttonRowSplitter.setImageResource(R.drawable.subbackground_extra_splitter);
					additionalButtonsWrapper.addView(buttonRowSplitter, 0);
				}
				
				buttonRowWrapper = (LinearLayout)View.inflate(activity, R.layout.button_extra_row_wrapper, null);
			}
			
			LinearLayout additionalButton = (LinearLayout)View.inflate(activity, R.layout.button_extra, null);
			ButtonPressView button = (ButtonPressView)additionalButton.findViewById(R.id.media_button_additional);
			// setting temporary id to button (to distinguish later)
			do{
				viewId++;
			}while(isViewIdExists(viewId) || activity.findViewById(viewId) != null);
			button.setId(viewId);
			// The model records the view id of its button.
			extraButton.setButtonViewResourceId(button.getId());
			
			Typeface.createFromAsset(activity.getAssets(), "urw_gothic.ttf");// TODO: change to static
			
			setText(button, extraButton.getButtonMethodName());
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					activity.onClickExtraButton(v);
				}
			});
			if(buttonRowWrapper != null){
				buttonRowWrapper.addView(additionalButton);
			}
			i++;
		}
		// add the last buttons row
		if(buttonRowWrapper != null && additionalButtonsWrapper != null){
			// The row still being filled when the list ends is added here; an empty list adds no
			// rows.
			additionalButtonsWrapper.addView(buttonRowWrapper, 0);
		}
	}

	/**
	 * Sets the icon or the text of a button.
	 * @param text
	 */
	private void setText(ButtonPressView button, String text) {
		
		// An icon id of 0 means there is no icon, so the button falls back to the formatted method
		// name. When there is an icon, the text is set to a single space.
		int iconId = activity.getButtonMethodConversion().getExtraButtonIcon(text);
		if(iconId != 0){
			button.setBackgroundResource(iconId);
			button.setText(" ");
		}else{
			methodNameToString(button, text);
		}
	}
	
	
	private boolean isViewIdExists(int viewId){
		boolean returnValue = false;
		// Scans the generated R.id class by reflection for a static int field equal to the
		// candidate id. An access or argument error ends the scan, and the id then counts as not
		// found.
		for (java.lang.reflect.Field field : R.id.class.getDeclaredFields())
		{
		    try
		    {
		        if (field.getType().equals(Integer.TYPE) && java.lang.reflect.Modifier.isStatic(field.getModifiers()))
		        {
		            if (field.getInt(null) == viewId)
		            {
		                returnValue =  true;
		                break;
		            }
		        }
		    }
		    catch (IllegalAccessException exception){break;}
		    catch (IllegalArgumentException exception){break;}
		}
		return returnValue;
	}
	
	
	private void methodNameToString(ButtonPressView button, String text){
		Typeface urwFont = Typeface.createFromAsset(activity.getAssets(), "urw_gothic.ttf");// TODO: change to static
		button.setTypeface(urwFont);
		button.setTextSize(15);

		// splits uppercase letters
		StringBuilder out = new StringBuilder(text);
		// A space is inserted before each capital letter except one at position 0. extraFeed
		// shifts each insert point by the spaces already added. For example, GoToStart becomes "Go
		// To Start", then GO TO START, and playNext becomes PLAY NEXT.
		Pattern p = Pattern.compile("[A-Z]");
		Matcher m = p.matcher(text);
		int extraFeed = 0;
		while(m.find()){
			if(m.start() == 0){
				continue;
			}
			out.insert(m.start() + extraFeed, " ");
			extraFeed++;
		}
		button.setText(out.toString().toUpperCase());
	}

}
