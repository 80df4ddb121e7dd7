/*
 * Untitled dialog that shows the help layout, sized to fill its parent, over a transparent
 * background; all window setup happens in the constructor.
 */
package net.eltevik.client.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import net.eltevik.client.R;

class HelpDialog extends Dialog {

	HelpDialog(Context context) {

		// The no-title feature is requested before setContentView, because Android rejects window
		// feature requests once content has been set.
		super(context);
		// Use no title.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Set layout.
		this.setContentView(R.layout.dialog_help);

		// Set layout to fill width and height.
		this.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT,
				WindowManager.LayoutParams.FILL_PARENT);

		// Dim the background behind the dialog.
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		// dimAmount runs from 0 (no dimming) to 1 (black), so 0.2 is a light dim.
		lp.dimAmount = 0.2f;
		lp.gravity = Gravity.CENTER;
		this.getWindow().setBackgroundDrawableResource(
				R.drawable.transparent_background);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
}
