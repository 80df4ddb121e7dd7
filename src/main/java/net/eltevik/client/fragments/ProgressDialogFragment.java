/*
 * Wraps a ProgressDialog carrying the loading-directory message in a DialogFragment, so the
 * fragment manager shows it and builds it again through onCreateDialog when the activity is
 * re-created.
 */
package net.eltevik.client.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import net.eltevik.client.R;

/**
 * Progress dialog shown while a directory loads.
 */
public class ProgressDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getString(R.string.dlg_loading_directory));
		return dialog;
	}
}
