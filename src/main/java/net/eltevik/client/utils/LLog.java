/*
 * Static wrappers over android.util.Log at debug and error level. The overloads taking an
 * exception log only its message, and log nothing when that message is null. D with three
 * arguments logs e's message, not msg, and E with three arguments logs msg, not e.
 */
package net.eltevik.client.utils;

import android.util.Log;

public class LLog {
	public static final int ERROR = 1;
	public static final int DEBUG = 2;

	public static void D(String className, String msg) {
		Log.d(className, msg);
	}

	public static void D(String className, String msg, Exception e) {
		if (e.getMessage() != null)
			Log.d(className, e.getMessage());
	}

	public static void D(String className, Exception e) {
		if (e.getMessage() != null)
			Log.d(className, e.getMessage());
	}

	public static void E(String className, Exception e) {
		if (e.getMessage() != null)
			Log.e(className, e.getMessage());
	}

	public static void E(String className, String msg) {
		Log.e(className, msg);
	}

	public static void E(String className, String msg, Exception e) {
		Log.e(className, msg);
	}

}
