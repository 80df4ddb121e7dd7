package net.eltevik.client.utils;

import android.os.Build;

/**
 * API level of the platform the app runs on.
 */
public class AndroidVersionUtils {

	public static int sdkVersion() {
		return Build.VERSION.SDK_INT;
	}
}
