package net.eltevik.client.guiComponents;

import android.app.Application;

/**
 * Application that knows whether one of its activities is in the foreground. The screen-lock
 * thread reads this.
 */
public class MyApplication extends Application {

	private static volatile boolean activityVisible;

	public static boolean isActivityVisible() {
		return activityVisible;
	}

	public static void activityResumed() {
		activityVisible = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}
}
