/*
 * Runs the app's main activity under Robolectric against a StandInPcServer that serves a folder.
 * It then prints the visible texts under the view pager and saves a PNG of the window. The folder
 * comes from the folder system property, or is a new temporary music folder holding one track when
 * the property is empty. After the player plugin is selected, the test waits for the additional
 * buttons wrapper to gain children, so printing and drawing include those buttons.
 */
package net.eltevik.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import pcserver.StandInPcServer;

/**
 * The start (README): the app under Robolectric, paired with the stand-in PC serving the folder
 * given as -Dfolder, or one the run makes. It prints what the main screen shows and saves a
 * screenshot to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Rule
	public TemporaryFolder made = new TemporaryFolder();

	@Test
	public void start() throws Exception {
		String given = System.getProperty("folder", "");
		// An unset or empty property selects the temporary folder, and only that folder gets the
		// track below.
		File served = given.isEmpty() ? made.newFolder("music") : new File(given);
		if (given.isEmpty()) {
			try (RandomAccessFile track = new RandomAccessFile(new File(served, "track.mp3"), "rw")) {
				// The file is 204800 bytes, and the server counts one second a kilobyte, so its
				// length reads as 200 seconds.
				track.setLength(200 * 1024);
			}
		}
		StandInPcServer server = PcHost.install(served);
		MainActivity main = PcHost.launchConnected().get();
		PcHost.selectPlugin(main, StandInPcServer.PLAYER, "Media player");
		ViewGroup extraButtons = (ViewGroup) main.findViewById(R.id.additional_buttons_wrapper);
		PcHost.waitFor(() -> extraButtons.getChildCount() > 0, 2000);

		System.out.println("Serving " + served.getAbsolutePath() + " as \"" + StandInPcServer.NAME + "\"");
		System.out.println("The PC received: " + PcHost.requests());
		System.out.println("The main screen shows:");
		print(main, main.findViewById(R.id.viewpager), "  ");

		View screen = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// NATIVE graphics mode makes this draw real pixels into the ARGB bitmap.
		screen.draw(new Canvas(bitmap));
		File shot = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(shot)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + shot.getAbsolutePath());

		assertEquals("Media player", PcHost.text(main, R.id.button_plugin_change));
		assertTrue(shot.length() > 0);
		// This is reached only when both assertions pass.
		server.close();
	}

	/** Prints the text of each shown text view, named by its id. */
	private static void print(MainActivity main, View view, String indent) {
		// Returning here also skips every child of an invisible view.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
			String name = "extra button";
			try {
				// getResourceEntryName throws for ids with no resource entry, so the name stays
				// "extra button".
				name = main.getResources().getResourceEntryName(view.getId());
			} catch (android.content.res.Resources.NotFoundException e) {
				// the extra buttons get ids of their own
			}
			System.out.println(indent + name + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// The same indent is passed down, so the printed list stays flat at every depth.
				print(main, ((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
