/*
 * A device-admin receiver that shows a short toast for enable, disable and password events. When
 * disabling is requested it returns a fixed warning. It also names three preference keys and opens
 * a private preferences file for them.
 */
package net.eltevik.client.utils;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

public class DeviceAdminForScreenOff extends DeviceAdminReceiver {
	
	/**
	 * Key names for entries in the preferences returned by getLockOffPreferences.
	 */
	static String PREF_PASSWORD_QUALITY = "password_quality";
	static String PREF_PASSWORD_LENGTH = "password_length";
	static String PREF_MAX_FAILED_PW = "max_failed_pw";
	
	static SharedPreferences getLockOffPreferences(Context context)
	{
		// The preferences file is named after the DeviceAdminReceiver base class, not this
		// subclass.
		return context.getSharedPreferences(DeviceAdminReceiver.class.getName(), Context.MODE_PRIVATE);
	}
	
	@Override
	public CharSequence onDisableRequested(Context context, Intent intent)
	{
		// The platform shows this text in the confirmation before the admin is disabled.
		return "This is an optional message to warn the user about disabling.";
	}
	
	@Override
	public void onDisabled(Context context, Intent intent)
	{
		showToast(context, "LockOff Device Admin: disabled");
	}
	
	@Override
	public void onEnabled(Context context, Intent intent)
	{
		showToast(context, "LockOff Device Admin: enabled");
	}
	
	@Override
	public void onPasswordChanged(Context context, Intent intent)
	{
		showToast(context, "LockOff Device Admin: pw changed");
	}
	
	@Override
	public void onPasswordFailed(Context context, Intent intent)
	{
		showToast(context, "LockOff Device Admin: pw failed");
	}
	
	@Override
	public void onPasswordSucceeded(Context context, Intent intent)
	{
		showToast(context, "LockOff Device Admin: pw succeeded");
	}
	
	/**
	 * Receiver callbacks run on the main thread, which has the Looper that a Toast needs.
	 */
	void showToast(Context context, CharSequence message)
	{
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
	
}
