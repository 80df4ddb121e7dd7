/*
 * Inflates the media button panel and styles its plugin-switch button with a font from the assets;
 * changeInfoText later replaces that button's caption and colour.
 */
package net.eltevik.client.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.eltevik.client.R;

public class MediaButtonsFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Activity activity = getActivity();
		View view = inflater.inflate(R.layout.media_buttons, container, false);

		// The font is loaded from the assets each time the view is created. The button lookup is
		// null-checked, so a layout without the button still inflates.
		Typeface mediaFont = Typeface.createFromAsset(activity.getAssets(), "neuropol.ttf");

		TextView txt = (TextView) view.findViewById(R.id.button_plugin_change);
		if (txt != null) {
			txt.setTypeface(mediaFont);
		}

		return view;
	}

	/**
	 * Changes text displayed on switching button
	 * 
	 * @param text
	 */
	public void changeInfoText(String text) {
		// Calls made before the view exists, or after it is gone, are ignored.
		if(this.getView() != null){
			TextView txt = (TextView) this.getView().findViewById(R.id.button_plugin_change);
		
			if (txt != null) {
				txt.setText(text);
				// The text and its glow get the same colour; the shadow has radius 1 and no
				// offset.
				txt.setTextColor(Color.parseColor("#29BFFF"));
				txt.setShadowLayer(1, 0, 0, Color.parseColor("#29BFFF"));
			}
		}
	}
}
