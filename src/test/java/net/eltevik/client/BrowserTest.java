/*
 * Robolectric tests that drive the file, media and playlist browse screens against a
 * StandInPcServer serving a temporary folder, checking the JSON requests the client sends and the
 * rows it lists. setUp builds the folder tree, connects MainActivity and selects the player
 * plugin. Each test then opens a browser the way MainActivity does, by clicking its button and
 * building the activity from the intent it started. The helpers tap rows and read icons through
 * the ListView and call the fragment's context menu directly. Requests and listings are checked
 * through the waiting helpers because they may arrive after the call that triggers them returns.
 */
package net.eltevik.client;

import static net.eltevik.client.PcHost.text;
import static net.eltevik.client.PcHost.waitFor;
import static net.eltevik.client.PcHost.waitForRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.RandomAccessFile;

import net.eltevik.client.fragments.BrowseBaseFragment;
import net.eltevik.client.models.FilesListItemModel;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import pcserver.StandInPcServer;

/** The file browser, the media browser, the playlist, and the volume keys on these screens. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		// The root is expected to list Album, Empty and top.mp3, and Album to hold one.mp3 and
		// two.mp3.
		File album = folder.newFolder("Album");
		folder.newFolder("Empty");
		file(new File(album, "one.mp3"), 60);
		file(new File(album, "two.mp3"), 120);
		file(folder.newFile("top.mp3"), 30);
		PcHost.install(folder.getRoot());
		main = PcHost.launchConnected().get();
		PcHost.selectPlugin(main, StandInPcServer.PLAYER, "Media player");
	}

	private static void file(File file, int kilobytes) throws Exception {
		// setLength gives the file its size without writing any content; 60 becomes 61440 bytes,
		// and the long multiplication keeps large sizes from overflowing int.
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			out.setLength(kilobytes * 1024L);
		}
	}

	/**
	 * The click only records the start intent. The browser is then built from that same intent, so
	 * its extras reach the activity, and the assertion checks that the button targets the expected
	 * class.
	 */
	private <T extends BrowseBaseActivity> ActivityController<T> open(int button, Class<T> type) {
		main.findViewById(button).performClick();
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), request.getComponent().getClassName());
		return Robolectric.buildActivity(type, request).setup();
	}

	private static ListView list(BrowseBaseActivity browser) {
		return (ListView) browser.findViewById(android.R.id.list);
	}

	/** Waits until the list shows these names, in this order. */
	private static void assertListed(BrowseBaseActivity browser, String... names) throws Exception {
		ListView list = list(browser);
		// Both the row count and every name must match, so extra or reordered rows keep it waiting
		// until the 5000 ms run out.
		boolean listed = waitFor(() -> {
			if (list.getCount() != names.length) return false;
			for (int i = 0; i < names.length; i++) {
				if (!((FilesListItemModel) list.getItemAtPosition(i)).getFileName().equals(names[i])) return false;
			}
			return true;
		}, 5000);
		// The rows actually shown and the requests seen so far go into the failure message.
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			shown.append(((FilesListItemModel) list.getItemAtPosition(i)).getFileName()).append(',');
		}
		assertTrue(String.join(",", names) + " listed, not " + shown + " " + PcHost.requests(), listed);
	}

	/** The drawable resource of the row's icon. */
	private static int icon(BrowseBaseActivity browser, int position) {
		ListView list = list(browser);
		// getView with a null convertView builds a fresh row, and the shadow traces its drawable
		// back to the resource it was created from.
		ImageView icon = (ImageView) list.getAdapter().getView(position, null, list).findViewById(R.id.file_icon);
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	private static void tap(BrowseBaseActivity browser, int position) {
		ListView list = list(browser);
		// The click goes to the list's item click listener, with the position also passed as the
		// row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** A long press on the row, then the context menu's item with that title. */
	private static void longPress(BrowseBaseActivity browser, int position, String title) {
		ListView list = list(browser);
		// No real long press happens, so the context menu is built by calling onCreateContextMenu
		// on the fragment in fragment_content directly.
		BrowseBaseFragment fragment = (BrowseBaseFragment) browser.getSupportFragmentManager()
				.findFragmentById(R.id.fragment_content);
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
		ContextMenuBuilder menu = new ContextMenuBuilder(browser);
		fragment.onCreateContextMenu(menu, list, info);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				// The item is overridden to carry the row's menu info, which the handler reads to
				// learn which row was pressed.
				RoboMenuItem item = new RoboMenuItem(menu.getItem(i).getItemId()) {
					@Override
					public ContextMenu.ContextMenuInfo getMenuInfo() {
						return info;
					}
				};
				// The selection goes through the activity as FEATURE_CONTEXT_MENU, which routes it
				// to the context item handler.
				browser.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
				return;
			}
		}
		// A title that is not in the menu fails the test instead of doing nothing.
		throw new AssertionError("no menu item " + title);
	}

	@Test
	public void fileBrowserListsOpensPlaysAndKeepsItsPath() throws Exception {
		ActivityController<BrowseFilesListActivity> controller = open(R.id.button_list_files, BrowseFilesListActivity.class);
		BrowseFilesListActivity files = controller.get();
		// The first listing asks the file_browser plugin for the root path.
		assertNotNull(waitForRequest("\"getFilesList\"", "\"file_browser\"", "\"path\":\"/\""));
		assertListed(files, "Album", "Empty", "top.mp3");
		// Row 0 is a folder and row 2 a media file, and each gets its own icon.
		assertEquals(R.drawable.filebrowser_folder_icon, icon(files, 0));
		assertEquals(R.drawable.filebrowser_media_icon, icon(files, 2));

		tap(files, 0);
		// taps wait for the asked listing
		assertFalse(files.isClickEnabled());
		// This tap comes before /Album has been listed, so it is dropped: no request for top.mp3
		// is ever made, as the count below confirms.
		tap(files, 2);
		// The path label changes at once, before the listing arrives.
		assertEquals("/Album", text(files, R.id.selected_path));
		assertListed(files, "..", "one.mp3", "two.mp3");
		assertEquals(0, PcHost.count("top.mp3"));
		// Inside a folder, row 0 is the parent entry, which has its own icon.
		assertEquals(R.drawable.filebrowser_parent_icon, icon(files, 0));
		tap(files, 2);
		// Tapping a file asks the player plugin to play it, sending the full path and type f.
		assertNotNull(waitForRequest("\"browserPlayItem\"", "\"player\"", "\"path\":\"/Album/two.mp3\"", "\"type\":\"f\""));
		longPress(files, 1, "Add to playlist");
		assertNotNull(waitForRequest("\"fileAddToPlaylist\"", "\"path\":\"/Album/one.mp3\""));
		longPress(files, 1, "Play");
		assertNotNull(waitForRequest("\"browserPlayItem\"", "\"path\":\"/Album/one.mp3\""));

		// the path is kept across a restart of the screen
		controller.pause().stop().destroy();
		// These are the listings of /Album so far. The reopened screen must ask for /Album again,
		// which shows that the path outlived the destroyed activity.
		int listings = PcHost.count("\"path\":\"/Album\"");
		files = open(R.id.button_list_files, BrowseFilesListActivity.class).get();
		assertTrue(waitFor(() -> PcHost.count("\"path\":\"/Album\"") > listings, 5000));
		assertListed(files, "..", "one.mp3", "two.mp3");

		tap(files, 0);
		assertListed(files, "Album", "Empty", "top.mp3");
		tap(files, 1);
		assertEquals("/Empty", text(files, R.id.selected_path));
		// An empty folder shows only the parent entry.
		assertListed(files, "..");
		files.onClickBrowserButton(files.findViewById(R.id.button_root));
		assertListed(files, "Album", "Empty", "top.mp3");
		files.onClickBrowserButton(files.findViewById(R.id.button_devices));
		// The devices button lists /media, and clicks are enabled again afterwards.
		assertNotNull(waitForRequest("\"getFilesList\"", "\"path\":\"/media\""));
		assertEquals("/media", text(files, R.id.selected_path));
		assertTrue(files.isClickEnabled());
		files.onClickBrowserButton(files.findViewById(R.id.button_home));
		assertListed(files, "Album", "Empty", "top.mp3");
		tap(files, 0);
		assertListed(files, "..", "one.mp3", "two.mp3");
		files.onClickBrowserButton(files.findViewById(R.id.button_parent));
		// After the home button and a step into Album, the parent button shows a path ending in ~
		// and lists the root rows again.
		assertTrue(text(files, R.id.selected_path).endsWith("~"));
		assertListed(files, "Album", "Empty", "top.mp3");

		// Volume keys pressed on a browser screen are sent to the player plugin.
		files.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertNotNull(waitForRequest("\"volumeUp\"", "\"player\""));
		files.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertNotNull(waitForRequest("\"volumeDown\"", "\"player\""));
	}

	@Test
	public void mediaBrowserListsThroughThePlayerAndPlaysWithMediaPlayItem() throws Exception {
		ActivityController<BrowseMediaListActivity> controller = open(R.id.button_media, BrowseMediaListActivity.class);
		BrowseMediaListActivity media = controller.get();
		// The media browser lists through the player plugin with getMediaList, not through
		// file_browser.
		assertNotNull(waitForRequest("\"getMediaList\"", "\"player\"", "\"path\":\"/\""));
		assertListed(media, "Album", "Empty", "top.mp3");
		tap(media, 2);
		assertNotNull(waitForRequest("\"mediaPlayItem\"", "\"path\":\"/top.mp3\"", "\"type\":\"f\""));
		// Play from the context menu works on folders too and sends the folder's path.
		longPress(media, 0, "Play");
		assertNotNull(waitForRequest("\"mediaPlayItem\"", "\"path\":\"/Album\""));
		tap(media, 0);
		assertListed(media, "..", "one.mp3", "two.mp3");
		assertEquals("/Album", text(media, R.id.selected_path));
		tap(media, 1);
		assertNotNull(waitForRequest("\"mediaPlayItem\"", "\"path\":\"/Album/one.mp3\""));

		controller.pause().stop().destroy();
		// The count is taken after destroy; the reopened screen must send another getMediaList and
		// come back at /Album.
		int listings = PcHost.count("\"getMediaList\"");
		media = open(R.id.button_media, BrowseMediaListActivity.class).get();
		assertTrue(waitFor(() -> PcHost.count("\"getMediaList\"") > listings, 5000));
		assertEquals("/Album", text(media, R.id.selected_path));
		assertListed(media, "..", "one.mp3", "two.mp3");
	}

	@Test
	public void playlistShowsWhatWasAddedAndPlaysRemovesAndToggles() throws Exception {
		BrowseFilesListActivity files = open(R.id.button_list_files, BrowseFilesListActivity.class).get();
		assertListed(files, "Album", "Empty", "top.mp3");
		// Adding top.mp3 and then Album fills the playlist with three entries, the folder adding
		// its files.
		longPress(files, 2, "Add to playlist");
		longPress(files, 0, "Add to playlist");
		assertNotNull(waitForRequest("\"fileAddToPlaylist\"", "\"path\":\"/Album\""));
		files.finish();

		BrowsePlaylistListActivity playlist = open(R.id.button_playlist, BrowsePlaylistListActivity.class).get();
		// Rows are numbered from 1 in the order they were added.
		assertListed(playlist, "1. top.mp3", "2. one.mp3", "3. two.mp3");
		// On this screen the path label shows the player plugin's id.
		assertEquals(StandInPcServer.PLAYER, text(playlist, R.id.selected_path));
		tap(playlist, 1);
		// Row 1 sends itemId "2", so ids follow the 1-based numbers shown and are sent as strings.
		assertNotNull(waitForRequest("\"playItemFromPlaylist\"", "\"itemId\":\"2\""));
		longPress(playlist, 2, "Play");
		assertNotNull(waitForRequest("\"playItemFromPlaylist\"", "\"itemId\":\"3\""));
		longPress(playlist, 0, "Remove");
		assertNotNull(waitForRequest("\"playlistRemoveItem\"", "\"itemId\":\"1\""));

		// Each button is paired by index with the method it must send to the player plugin.
		int[] buttons = {R.id.button_shuffle, R.id.button_repeat, R.id.button_repeatone, R.id.button_clear_playlist};
		String[] methods = {"shuffle", "repeat", "repeatOne", "playlistClear"};
		for (int i = 0; i < buttons.length; i++) {
			playlist.findViewById(buttons[i]).performClick();
			assertNotNull(methods[i], waitForRequest("\"method\":\"" + methods[i] + "\"", "\"player\""));
		}
		playlist.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertNotNull(waitForRequest("\"volumeUp\"", "\"player\""));

		playlist.getLastPosition();
		// After playlistClear the list must end up empty, and assertListed with no names waits for
		// zero rows.
		assertListed(playlist);
	}
}
