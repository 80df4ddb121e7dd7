/*
 * Robolectric tests of MainActivity's pages against a StandInPcServer rooted at a folder holding
 * Album/song.mp3. connectWithPlayer launches a connected activity and selects the player plugin.
 * playSong has the server play the song and seek it as if a browser had asked, and fragment waits
 * for a DialogFragment with a given tag. The tests click views, send key and touch events, and
 * check texts, fragments and the requests the server has counted.
 */
package net.eltevik.client;

import static net.eltevik.client.PcHost.count;
import static net.eltevik.client.PcHost.text;
import static net.eltevik.client.PcHost.waitFor;
import static net.eltevik.client.PcHost.waitForRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;

import net.eltevik.client.fragments.HelpDialogFragment;
import net.eltevik.client.guiComponents.TimeSeekBar;
import net.eltevik.client.utils.PlayingStatus;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInputMethodManager;
import pcserver.StandInPcServer;

/** The main screen: launch, extra and remote buttons, now playing, seek, volume, keyboard, power. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private StandInPcServer server;
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		File album = folder.newFolder("Album");
		try (RandomAccessFile song = new RandomAccessFile(new File(album, "song.mp3"), "rw")) {
			// 240 × 1024 bytes; the display later shows this song's length as 04:00, one second
			// per kilobyte.
			song.setLength(240 * 1024);
		}
		server = PcHost.install(folder.getRoot());
	}

	private void connectWithPlayer() throws Exception {
		controller = PcHost.launchConnected();
		main = controller.get();
		PcHost.selectPlugin(main, StandInPcServer.PLAYER, "Media player");
	}

	/** The stand-in starts playing the song, as after a pick in a browser. */
	private void playSong(long seconds) throws Exception {
		// The server takes these requests as if the client had sent them: first play the song,
		// then seek to the given second.
		server.answer("{\"plugin\":\"player\",\"method\":\"browserPlayItem\",\"params\":{\"path\":\"/Album/song.mp3\"}}");
		server.answer("{\"plugin\":\"player\",\"method\":\"playerSeek\",\"params\":{\"time\":" + seconds + "}}");
	}

	private DialogFragment fragment(String tag) throws Exception {
		// The wait's result is ignored; if the tag never appears, null is returned and the caller
		// fails when it uses it.
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null, 2000);
		return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	@Test
	public void launchShowsThreePagesOnTheButtonsPageAndHelpOnce() throws Exception {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
		assertEquals(3, pager.getAdapter().getCount());
		// The pager opens on page 1, the remote buttons, rather than on the display page.
		assertEquals(1, pager.getCurrentItem());
		assertNotNull(main.findViewById(R.id.button_plugin_change));
		assertNotNull(main.findViewById(R.id.display_seekbar));
		assertNotNull(main.findViewById(R.id.additional_buttons_wrapper));
		// The help dialog shows at first launch under the tag helpDialog.
		assertTrue(fragment("helpDialog") instanceof HelpDialogFragment);

		controller.pause().stop().destroy();
		// The condition never holds, so waitFor only gives the second launch 100 ms in which a
		// help dialog could appear; none must.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> false, 100);
		assertNull(main.getSupportFragmentManager().findFragmentByTag("helpDialog"));
	}

	@Test
	public void extraButtonsAreTheMethodListBeyondTheBaseOnesAndSendTheirMethod() throws Exception {
		connectWithPlayer();
		LinearLayout wrapper = (LinearLayout) main.findViewById(R.id.additional_buttons_wrapper);
		// Waits until the method list has been turned into buttons: two rows and one splitter.
		assertTrue(waitFor(() -> wrapper.getChildCount() == 3, 2000));
		// rows are added on top: the second row, a splitter, the first row
		LinearLayout firstRow = (LinearLayout) wrapper.getChildAt(2);
		LinearLayout secondRow = (LinearLayout) wrapper.getChildAt(0);
		// The first row holds three buttons and the second holds the one left over.
		assertEquals(3, firstRow.getChildCount());
		assertEquals(1, secondRow.getChildCount());
		TextView shuffle = (TextView) ((LinearLayout) firstRow.getChildAt(0)).getChildAt(0);
		// A method with its own drawable shows a single space as text and the drawable as
		// background. playNextTrack, which has none, shows its name upper-cased with a space
		// between words.
		assertEquals(" ", shuffle.getText().toString());
		assertEquals(R.drawable.button_extra_shuffle, shadowOf(shuffle.getBackground()).getCreatedFromResId());
		TextView next = (TextView) ((LinearLayout) secondRow.getChildAt(0)).getChildAt(0);
		assertEquals("PLAY NEXT TRACK", next.getText().toString());

		next.performClick();
		assertNotNull(waitForRequest("\"method\":\"playNextTrack\"", "\"plugin\":\"player\""));
		shuffle.performClick();
		assertNotNull(waitForRequest("\"method\":\"shuffle\"", "\"plugin\":\"player\""));
	}

	@Test
	public void remoteButtonsSendTheirMethodAndPlayButtonsAskForThePosition() throws Exception {
		connectWithPlayer();
		// ids and methods are paired by index.
		int[] ids = {R.id.button_up, R.id.button_down, R.id.button_left, R.id.button_right, R.id.button_ok,
				R.id.button_menu, R.id.button_back, R.id.button_mute, R.id.button_stop, R.id.button_play,
				R.id.button_fast_backward, R.id.button_fast_forward, R.id.button_backward, R.id.button_forward};
		String[] methods = {"up", "down", "left", "right", "ok", "menu", "back", "mute", "stop", "play",
				"fast_backward", "fast_forward", "backward", "forward"};
		for (int i = 0; i < ids.length; i++) {
			int positions = count("playerGetPosition");
			main.findViewById(ids[i]).performClick();
			assertNotNull(methods[i], waitForRequest("\"method\":\"" + methods[i] + "\"", "\"plugin\":\"player\""));
			// Only play, fast_backward and fast_forward, indexes 9 to 11, also ask for
			// playerGetPosition. For them asked is one more than before and for the rest it is
			// unchanged; the exact match then catches any extra request.
			int asked = positions + (i >= 9 && i <= 11 ? 1 : 0);
			// For buttons that ask nothing this wait just runs out, and the assertion holds them
			// to no new requests.
			waitFor(() -> count("playerGetPosition") >= asked, 2000);
			assertEquals(methods[i], asked, count("playerGetPosition"));
		}

		// From 65 seconds, fast forward must show 01:1x, meaning 70 to 79 seconds, a jump of 5 to
		// 14 seconds.
		playSong(65);
		main.findViewById(R.id.button_fast_forward).performClick();
		assertTrue(waitFor(() -> text(main, R.id.display_time_left).startsWith("01:1"), 3000));
		main.findViewById(R.id.button_forward).performClick();
		// button_forward moves to another track, and the left time reads 00:00 right after the
		// click.
		assertEquals("00:00", text(main, R.id.display_time_left));
	}

	/** Plays the song on the stand-in and taps the display, until the song's length shows. */
	private void tapDisplayWhilePlaying() throws Exception {
		connectWithPlayer();
		playSong(0);
		main.findViewById(R.id.display_values).performClick();
		// The tap asks for the metadata; 04:00 appears once the length has come back.
		assertTrue(waitFor(() -> text(main, R.id.display_time_right).equals("04:00"), 3000));
	}

	@Test
	public void displayTapShowsMetadataThenPositionThenTicksWhilePlaying() throws Exception {
		tapDisplayWhilePlaying();
		assertEquals("song.mp3", text(main, R.id.display_text_title));
		// The album name, a space, then the year; with no year nothing follows the space.
		assertEquals("Album ", text(main, R.id.display_text_albumyear));
		assertNotNull(waitForRequest("playbackStatus"));
		assertTrue(waitFor(() -> PlayingStatus.isPlaying(), 2000));
		// The left time counts up by itself while playing and must reach 00:02 within four
		// seconds; for mm:ss text, string comparison matches time order.
		assertTrue(waitFor(() -> text(main, R.id.display_time_left).compareTo("00:02") >= 0, 4000));

		int statuses = count("playbackStatus");
		// This press of play pauses playback, as the isPlaying check below expects.
		main.findViewById(R.id.button_play).performClick();
		main.findViewById(R.id.display_values).performClick();
		// the play button's position and the display's chain each end with a status request
		assertTrue(waitFor(() -> count("playbackStatus") >= statuses + 2 && !PlayingStatus.isPlaying(), 3000));
		// Once stopped, the left time must read the same 1300 ms later.
		String stopped = text(main, R.id.display_time_left);
		waitFor(() -> false, 1300);
		assertEquals(stopped, text(main, R.id.display_time_left));

		// an hour or more shows the hours
		try (RandomAccessFile longSong = new RandomAccessFile(new File(folder.getRoot(), "Album/long.mp3"), "rw")) {
			// 3725 KB gives 3725 seconds, which is 1 h 2 min 5 s, so the length shows with hours
			// as 01:02:05.
			longSong.setLength(3725 * 1024);
		}
		server.answer("{\"plugin\":\"player\",\"method\":\"browserPlayItem\",\"params\":{\"path\":\"/Album/long.mp3\"}}");
		main.findViewById(R.id.display_values).performClick();
		assertTrue(waitFor(() -> text(main, R.id.display_time_right).equals("01:02:05"), 3000));

		// an answer without timeLength sets the texts and leaves the time alone
		Message message = main.mMessageHandler.obtainMessage(25);
		Bundle data = new Bundle();
		data.putString("data", "{\"method\":\"getMetadata\",\"sender\":\"player\",\"data\":{\"title\":\"Other\",\"year\":\"0\"}}");
		message.setData(data);
		message.sendToTarget();
		assertTrue(waitFor(() -> text(main, R.id.display_text_title).equals("Other"), 2000));
		// A year of "0" and no album leave only the joining space.
		assertEquals(" ", text(main, R.id.display_text_albumyear));
		assertEquals("01:02:05", text(main, R.id.display_time_right));
	}

	@Test
	public void nextTrackTicksAfterTheLastOnePlayedToItsEnd() throws Exception {
		connectWithPlayer();
		// 2 KB makes a two-second song, and song.mp3 is queued behind it.
		try (RandomAccessFile shortSong = new RandomAccessFile(new File(folder.getRoot(), "Album/short.mp3"), "rw")) {
			shortSong.setLength(2 * 1024);
		}
		server.answer("{\"plugin\":\"player\",\"method\":\"browserPlayItem\",\"params\":{\"path\":\"/Album/short.mp3\"}}");
		server.answer("{\"plugin\":\"player\",\"method\":\"fileAddToPlaylist\",\"params\":{\"path\":\"/Album/song.mp3\"}}");
		main.findViewById(R.id.display_values).performClick();
		assertTrue(waitFor(() -> text(main, R.id.display_time_right).equals("00:02"), 3000));
		// The left time reaching 00:02 means the short song played to its end.
		assertTrue(waitFor(() -> text(main, R.id.display_time_left).equals("00:02"), 4000));

		// forward and a display tap then bring song.mp3's 04:00, and the left time must move again
		// from there.
		main.findViewById(R.id.button_forward).performClick();
		main.findViewById(R.id.display_values).performClick();
		assertTrue(waitFor(() -> text(main, R.id.display_time_right).equals("04:00"), 3000));
		assertTrue(waitFor(() -> text(main, R.id.display_time_left).compareTo("00:02") >= 0, 4000));
	}

	@Test
	public void seekBarReleaseSendsTimeAndPercentageThenAsksThePosition() throws Exception {
		tapDisplayWhilePlaying();
		TimeSeekBar seekBar = (TimeSeekBar) main.findViewById(R.id.display_seekbar);
		// A quarter of the bar's width; with the 240-second song that is 60 seconds and 25
		// percent, and both are sent in playerSeek.
		float x = seekBar.getWidth() / 4f;
		long now = SystemClock.uptimeMillis();
		// Down, move and up at the same x make a drag that ends at that point.
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 100, 0));
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, 100, 0));
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 100, 0));

		String seek = waitForRequest("playerSeek");
		// The seek carries both the time in seconds and the percentage position.
		assertTrue(seek, seek.contains("\"time\":60") && seek.contains("\"position\":25"));
		int positions = count("playerGetPosition");
		// After the seek the app asks for the position again, and the shown time lands in 01:0x.
		assertTrue(waitFor(() -> count("playerGetPosition") > positions, 3000));
		assertTrue(waitFor(() -> text(main, R.id.display_time_left).startsWith("01:0"), 2000));
	}

	@Test
	public void volumeKeysSendVolumeAndShowAnOverlayThatHidesItself() throws Exception {
		connectWithPlayer();
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertNotNull(waitForRequest("\"method\":\"volumeUp\"", "\"plugin\":\"player\""));
		// The overlay is a dialog fragment tagged volumeDialog whose icon matches the key pressed.
		ImageView icon = (ImageView) fragment("volumeDialog").getDialog().findViewById(R.id.volume_icon);
		assertEquals(R.drawable.dialog_volume_up, shadowOf(icon.getDrawable()).getCreatedFromResId());
		// It removes itself within three seconds without any user action.
		assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("volumeDialog") == null, 3000));

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertNotNull(waitForRequest("\"method\":\"volumeDown\"", "\"plugin\":\"player\""));
		DialogFragment shown = fragment("volumeDialog");
		icon = (ImageView) shown.getDialog().findViewById(R.id.volume_icon);
		assertEquals(R.drawable.dialog_volume_down, shadowOf(icon.getDrawable()).getCreatedFromResId());

		// a press that reaches the screen while the overlay shows replaces it
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// The tag now points at a new fragment, and the old one is no longer added.
		assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("volumeDialog") != shown, 2000));
		assertFalse(shown.isAdded());
		assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("volumeDialog") == null, 3000));

		// the overlay of a screen that the system re-creates shows again, and hides itself
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		fragment("volumeDialog");
		// recreate destroys and rebuilds the activity; the restored overlay must still be found
		// and then hide by itself.
		main = controller.recreate().get();
		assertNotNull(fragment("volumeDialog"));
		assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("volumeDialog") == null, 3000));

		// one whose delay runs out while the screen is away hides once it is back
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		fragment("volumeDialog");
		// State is saved as the system does before a stop. The test then waits until no
		// HideDelayThread is alive, so the delay runs out while the screen is stopped.
		controller.pause().saveInstanceState(new Bundle()).stop();
		assertTrue(waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> thread.getClass().getSimpleName().equals("HideDelayThread")), 3000));
		waitFor(() -> true, 0);
		// Once the screen is back, the overlay must be removed.
		controller.start().resume();
		assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("volumeDialog") == null, 3000));
	}

	@Test
	public void keyboardTogglesByMenuAndRotationAndTypedKeysAreSent() throws Exception {
		connectWithPlayer();
		// The starting visibility is read rather than assumed, and the menu item must flip it.
		ShadowInputMethodManager keyboard = shadowOf((InputMethodManager) main.getSystemService(MainActivity.INPUT_METHOD_SERVICE));
		boolean shown = keyboard.isSoftInputVisible();
		shadowOf(main).clickMenuItem(R.id.keyboard_toggle);
		assertEquals(!shown, keyboard.isSoftInputVisible());
		Configuration landscape = new Configuration(main.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The rotation flips it back, and the same activity instance stays, so a rotation does not
		// re-create the screen.
		controller.configurationChange(landscape);
		assertEquals(shown, keyboard.isSoftInputVisible());
		assertEquals(main, controller.get());

		// Shift down and then A with META_SHIFT_ON send one keyboardInput of capital A; the shift
		// press itself sends nothing.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
		main.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, KeyEvent.META_SHIFT_ON));
		assertNotNull(waitForRequest("\"method\":\"keyboardInput\"", "\"key\":\"A\""));
		assertEquals(1, count("keyboardInput"));

		// with the keyboard up, a back press goes back once: it closes the power menu only
		shadowOf(main).clickMenuItem(R.id.keyboard_toggle);
		main.findViewById(R.id.button_off).performClick();
		fragment("powerDialog");
		View root = ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		// Back down and up go through dispatchKeyEventPreIme on the content's root view, the route
		// keys take while the soft keyboard is up.
		root.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		root.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("powerDialog") == null, 2000));
		// The activity is not finishing, so the back press was used only once, on the dialog.
		assertFalse(main.isFinishing());
	}

	@Test
	public void powerMenuSendsEachOptionToItsPluginAndTheTimerInSeconds() throws Exception {
		connectWithPlayer();
		// Each entry is the method and plugin sent by the row at that index. Index 3 is null
		// because that row opens the timer, which is checked below.
		String[][] options = {{"power_exit", "player"}, {"power_shutdown", "powermanager"},
				{"power_afterend", "player"}, null, {"power_suspend", "powermanager"},
				{"power_hibernate", "powermanager"}, {"power_reboot", "powermanager"}};
		for (int i = 0; i < options.length; i++) {
			if (options[i] == null) continue;
			main.findViewById(R.id.button_off).performClick();
			ListView list = (ListView) fragment("powerDialog").getDialog().findViewById(android.R.id.list);
			// The list holds seven rows every time.
			assertEquals(7, list.getCount());
			list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			assertNotNull(options[i][0], waitForRequest("\"method\":\"" + options[i][0] + "\"", "\"plugin\":\"" + options[i][1] + "\""));
		}

		int shutdowns = count("power_shutdown");
		main.findViewById(R.id.button_off).performClick();
		ListView list = (ListView) fragment("powerDialog").getDialog().findViewById(android.R.id.list);
		// Row 3 opens the timer dialog instead of sending a request.
		list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
		AlertDialog timer = (AlertDialog) fragment("timerDialog").getDialog();
		net.simonvt.widget.NumberPicker hours = (net.simonvt.widget.NumberPicker) timer.findViewById(R.id.numberPickerHours);
		net.simonvt.widget.NumberPicker minutes = (net.simonvt.widget.NumberPicker) timer.findViewById(R.id.numberPickerMinutes);
		// Hours go up to 12 and minutes up to 59.
		assertEquals(12, hours.getMaxValue());
		assertEquals(59, minutes.getMaxValue());
		hours.setValue(1);
		minutes.setValue(30);
		timer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// 1 hour 30 minutes is sent as a timeout of 3600 + 1800 = 5400 seconds, with
		// power_shutdown going to powermanager.
		String shutdown = waitForRequest("\"power_shutdown\"", "\"timeout\":5400");
		assertNotNull(shutdown);
		assertTrue(shutdown, shutdown.contains("\"plugin\":\"powermanager\""));

		main.findViewById(R.id.button_off).performClick();
		list = (ListView) fragment("powerDialog").getDialog().findViewById(android.R.id.list);
		list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("timerDialog") != null, 2000);
		((AlertDialog) fragment("timerDialog").getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Cancel sends nothing: 200 ms later the count is still one more than before, that one
		// coming from the confirmed timer.
		waitFor(() -> false, 200);
		assertEquals(shutdowns + 1, count("power_shutdown"));
	}

	@Test
	public void serverDialogShowsUpperCasedTypeAndMessage() throws Exception {
		controller = PcHost.launchConnected();
		main = controller.get();
		// no plugin chosen yet: the stand-in answers with an error
		main.findViewById(R.id.display_values).performClick();
		// The server's error answer opens an alert tagged dialog.
		assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null, 3000));
		AlertDialog dialog = (AlertDialog) fragment("dialog").getDialog();
		// The title is the error's type upper-cased, and the message is shown as the server sent
		// it.
		assertEquals("ERROR", shadowOf(dialog).getTitle().toString());
		assertEquals("unknown method .getMetadata", shadowOf(dialog).getMessage().toString());

		// a screen that the system re-creates shows it again
		main = controller.recreate().get();
		dialog = (AlertDialog) fragment("dialog").getDialog();
		assertEquals("ERROR", shadowOf(dialog).getTitle().toString());
		assertEquals("unknown method .getMetadata", shadowOf(dialog).getMessage().toString());
	}
}
