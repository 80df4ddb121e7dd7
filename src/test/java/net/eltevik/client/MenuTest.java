/*
 * Robolectric tests that drive MainActivity's options menu, its back key and its screen lock, each
 * on a host that setUp rebuilds in a fresh temporary folder. The tests either read results
 * straight off the activities or shadows, or run the main looper through waitFor until a dialog,
 * toast or lock shows up. A waitFor whose condition never holds only runs queued main-thread work
 * for that long. The helpers fullScreen and pressBack read the window flags and send a full key
 * press.
 */
package net.eltevik.client;

import static net.eltevik.client.PcHost.latestToastText;
import static net.eltevik.client.PcHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import net.eltevik.client.utils.DeviceAdminForScreenOff;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings, About and Quit from the menu, and the screen lock. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		PcHost.install(folder.getRoot());
	}

	/**
	 * True only when FLAG_FULLSCREEN is set in the window's current layout attributes.
	 */
	private static boolean fullScreen(Activity activity) {
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	@Test
	public void settingsHideTheStatusBarAtNextLaunchAndShowTheHelpAgain() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		assertFalse(fullScreen(main));
		// Pops the fragment back stack so that nothing pushed at start sits above the menu when
		// Settings is clicked.
		main.getSupportFragmentManager().popBackStackImmediate();
		shadowOf(main).clickMenuItem(R.id.settings);
		// The same intent both builds each SettingsActivity and is the request whose result is
		// handed back, so the main screen can match the result to its request.
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(SettingsActivity.class.getName(), request.getComponent().getClassName());

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request).setup().get();
		ListView list = settings.getListView();
		assertEquals(4, list.getCount());
		// category, "hide status bar", category, "show help"
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		settings.finish();
		// Toggling only the status bar option leaves the result canceled, and after resuming the
		// main screen shows no help dialog.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
		shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
		controller.pause().resume();
		// The condition never holds, so this just runs the main looper for about 100 ms.
		waitFor(() -> false, 100);
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("helpDialog") == null);

		settings = Robolectric.buildActivity(SettingsActivity.class, request).setup().get();
		list = settings.getListView();
		// Ticking "show help" turns the result into RESULT_OK, which the main screen must answer
		// with the help dialog within two seconds.
		list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
		settings.finish();
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		controller.pause();
		// The result arrives between pause and resume, in the order Android delivers it.
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
		controller.resume();
		assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("helpDialog") != null, 2000));

		controller.pause().stop().destroy();
		// Hiding the status bar does not touch the running screen; only a MainActivity launched
		// after this one is destroyed starts full screen.
		assertTrue(fullScreen(Robolectric.buildActivity(MainActivity.class).setup().get()));
	}

	@Test
	public void aboutShowsTheAppAndQuitClosesEveryScreen() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.about);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		assertEquals(main.getString(R.string.app_name), ((TextView) about.findViewById(R.id.about_text)).getText().toString());

		BrowsePlaylistListActivity playlist = Robolectric.buildActivity(BrowsePlaylistListActivity.class).setup().get();
		// Quit is clicked on a different screen, yet both that screen and the main screen must be
		// finishing.
		shadowOf(playlist).clickMenuItem(R.id.quit);
		waitFor(() -> false, 100);
		assertTrue(playlist.isFinishing());
		assertTrue(main.isFinishing());
	}

	@Test
	public void backShowsAHintFirstAndLeavesOnASecondPressWithinTwoSeconds() throws Exception {
		MainActivity main = PcHost.launchConnected().get();
		pressBack(main);
		assertEquals(main.getString(R.string.msg_double_back_to_quit), latestToastText());
		assertFalse(main.isFinishing());
		// Three seconds is more than the two-second window, so the next press shows the hint again
		// rather than quitting.
		Thread.sleep(3000);
		pressBack(main);
		assertFalse(main.isFinishing());
		pressBack(main);
		assertTrue(main.isFinishing());
		waitFor(() -> false, 100);
		// None of the back presses may reach the PC as keyboard input.
		assertEquals(0, PcHost.count("keyboardInput"));
	}

	private static void pressBack(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void screenLocksAfterTheTimeoutWithoutInteraction() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		DevicePolicyManager policy = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);

		// not an admin yet: the app asks to become one
		MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent request = shadowOf(first).getNextStartedActivityForResult().intent;
		// With no active device admin, starting the main screen asks for admin rights.
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
		// declining is not taken for another request of the main screen
		shadowOf(first).receiveResult(request, Activity.RESULT_CANCELED, null);
		// A declined request must not show any toast.
		assertEquals(null, ShadowToast.getLatestToast());
		first.finish();

		// Clears the app's static controllers so that the next MainActivity sets up the screen
		// timeout from scratch.
		PcHost.resetSingletons();
		shadowOf(policy).setActiveAdmin(new ComponentName(app, DeviceAdminForScreenOff.class));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("keylock_timer_preference", "1").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Interaction every 250 ms for about two seconds must keep the keyguard unlocked; the lock
		// is expected only once interaction stops.
		for (int i = 0; i < 8; i++) {
			Thread.sleep(250);
			main.onUserInteraction();
			// A zero timeout runs the main looper once without waiting.
			waitFor(() -> false, 0);
		}
		assertFalse(keyguard.isKeyguardLocked());
		assertTrue(waitFor(keyguard::isKeyguardLocked, 4000));
	}
}
