/*
 * Shows a toast whose view is the app's toast_view layout, with the text placed in toast_text. The
 * overload that takes a string resource id resolves it and passes the text on.
 */
package net.eltevik.client.guiComponents;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import net.eltevik.client.R;

/**
 * Shows a toast in the application's own toast_view layout.
 */
public class ToastMessage {

	public static void show(Context context, int stringId, int duration) {
		show(context, context.getString(stringId), duration);
	}

	public static void show(Context context, String text, int duration) {
		// The layout is inflated with no parent because a toast's view has none; the XML root's
		// layout parameters are therefore dropped.
		View layout = LayoutInflater.from(context).inflate(R.layout.toast_view, null);
		TextView textView = (TextView) layout.findViewById(R.id.toast_text);
		textView.setText(text);

		// The toast is built on the application context, while its view comes from the inflater of
		// the context that was passed in.
		Toast toast = new Toast(context.getApplicationContext());
		toast.setDuration(duration);
		toast.setView(layout);
		toast.show();
	}
}
