package net.eltevik.client.utils;

import android.util.Log;

public class LLog {
	public static final int ERROR = 1;
	public static final int DEBUG = 2;

	public static void D(String ClassName, String msg) {
		Log.d(ClassName, msg);
	}

	/**
	 * Logs only the exception message, ignoring msg, and logs nothing when the message is null.
	 */
	public static void D(String ClassName, String msg, Exception e) {
		if (e.getMessage() != null)
			Log.d(ClassName, e.getMessage());
	}

	public static void D(String ClassName, Exception e) {
		if (e.getMessage() != null)
			Log.d(ClassName, e.getMessage());
	}

	public static void E(String ClassName, Exception e) {
		if (e.getMessage() != null)
			Log.e(ClassName, e.getMessage());
	}

	public static void E(String ClassName, String msg) {
		Log.e(ClassName, msg);
	}

	/**
	 * Logs msg only; the exception is not logged.
	 */
	public static void E(String ClassName, String msg, Exception e) {
		Log.e(ClassName, msg);
	}

}
