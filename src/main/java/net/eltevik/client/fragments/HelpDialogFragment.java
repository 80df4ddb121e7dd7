/*
 * Wraps HelpDialog in a support DialogFragment, so the fragment manager controls when the help
 * dialog is shown.
 */
package net.eltevik.client.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;

public class HelpDialogFragment extends DialogFragment {
	private static final String TAG = "HelpDialogFragment";
	private HelpDialog dialog;
	/**
	 * Handles messages.
	 */
	protected Handler mMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity activity = this.getActivity();
		// A new HelpDialog is built from the current activity whenever the fragment asks for its
		// dialog, and the reference is kept in the field.
		dialog = new HelpDialog(activity);
		return dialog;
	}
}
