/*
 * Lets the user pick an hours-and-minutes delay and passes it to the host activity as seconds.
 * onCreateDialog binds the host as OnTimerSetListener, sets up the two NumberPickers and wires Set
 * to onTimeSet with their values; Cancel only cancels the dialog.
 */
package net.eltevik.client.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import net.simonvt.widget.NumberPicker;
import net.eltevik.client.R;

public class TimerPickerDialog extends DialogFragment {
	
	public interface OnTimerSetListener {
        public void onTimerSet(int seconds);
    }
	
	private OnTimerSetListener mActivity;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		try {
			// A host without the interface fails here, while the dialog is built, with a
			// ClassCastException that names the activity, rather than later when Set is pressed.
			mActivity = (OnTimerSetListener) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(getActivity().toString() + " must implement OnTimerSetListener");
		}
		
		View dialogView = inflater.inflate(R.layout.power_dialog_timer, null);

		// Set the dialog title
    	builder.setTitle(R.string.dlg_title_timer);
    	
		final NumberPicker npm = (NumberPicker) dialogView.findViewById(R.id.numberPickerMinutes);
		// Minutes run from 0 to 59 and hours from 0 to 12, both shown with two digits, so the
		// longest delay is 12 h 59 min.
		npm.setMaxValue(59);
		npm.setMinValue(0);
		npm.setFocusable(true);
		npm.setFocusableInTouchMode(true);
		npm.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);
		final NumberPicker nph = (NumberPicker) dialogView.findViewById(R.id.numberPickerHours);
		nph.setMaxValue(12);
		nph.setMinValue(0);
		nph.setFocusable(true);
		nph.setFocusableInTouchMode(true);
		nph.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);
		
		builder.setView(dialogView)
               .setPositiveButton(R.string.dlg_button_set, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       onTimeSet(nph.getValue(), npm.getValue());
                   }
               })
               .setNegativeButton(R.string.dlg_button_cancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       TimerPickerDialog.this.getDialog().cancel();
                   }
               });
		
		return builder.create();
	}

	public void onTimeSet(int hour, int minute) {
		if (mActivity != null) {
			// The conversion to seconds works like this: 1 h 30 min gives 1*3600 + 30*60 = 5400,
			// and the maximum, 12 h 59 min, gives 46740.
			mActivity.onTimerSet(hour*60*60 + minute*60);
		}
		
	}
}
