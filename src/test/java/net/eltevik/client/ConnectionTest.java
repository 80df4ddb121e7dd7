/*
 * Robolectric tests of the Bluetooth link between the app and a StandInPcServer installed on a
 * temporary folder. They cover picking a paired or scanned device, asking for Bluetooth to be
 * turned on, losing the link and moving it to another PC, a connect that hangs, BluetoothService
 * used on its own, and picking a plugin. Activities are driven with Robolectric controllers, and
 * results are passed back by hand with receiveResult or onActivityResult. Outcomes are read from
 * toasts, button texts, saved preferences and the requests the server counts, with waits wherever
 * the outcome may come later.
 */
package net.eltevik.client;

import static net.eltevik.client.PcHost.latestToastText;
import static net.eltevik.client.PcHost.text;
import static net.eltevik.client.PcHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.eltevik.client.bluetooth.BluetoothService;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import pcserver.StandInPcServer;

/** Connecting to a PC, losing the connection, and choosing a plugin. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private StandInPcServer server;

	@Before
	public void setUp() throws Exception {
		// The server is kept so a test can close its side of the link.
		server = PcHost.install(folder.getRoot());
	}

	@Test
	public void connectToPickedPairedDeviceAndReconnectAtNextLaunch() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// The menu item only starts the device list for a result; peek leaves that intent queued.
		shadowOf(main).clickMenuItem(R.id.bluetooth_select);
		Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
		assertEquals(BluetoothDeviceListActivity.class.getName(), request.getComponent().getClassName());

		BluetoothDeviceListActivity list = Robolectric.buildActivity(BluetoothDeviceListActivity.class, request).setup().get();
		ListView paired = (ListView) list.findViewById(R.id.paired_devices);
		// A paired row is the device name and its MAC on two lines.
		assertEquals(StandInPcServer.NAME + "\n" + PcHost.MAC, paired.getItemAtPosition(0));
		paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
		ShadowActivity picked = shadowOf(list);
		// Picking a row finishes the list and puts the MAC in its result.
		assertTrue(list.isFinishing());
		assertEquals(PcHost.MAC, picked.getResultIntent().getStringExtra(BluetoothDeviceListActivity.MAC_ADDRESS_KEY));

		// The result is handed to MainActivity by hand, and MainActivity shows a progress dialog
		// while it connects.
		shadowOf(main).receiveResult(request, picked.getResultCode(), picked.getResultIntent());
		Dialog connecting = ShadowDialog.getLatestDialog();
		assertTrue(connecting instanceof ProgressDialog && connecting.isShowing());
		// Exactly one request naming core reaches the server during this connect.
		assertTrue(waitFor(() -> PcHost.count("\"core\"") == 1, 5000));
		assertTrue(waitFor(() -> !connecting.isShowing(), 2000));
		assertEquals(main.getString(R.string.msg_bluetooth_connection_succeed), latestToastText());
		assertEquals(main.getString(R.string.btn_select_plugin), text(main, R.id.button_plugin_change));
		// The MAC is saved under last_used_btdevice, which the next launch reads.
		assertEquals(PcHost.MAC, PreferenceManager.getDefaultSharedPreferences(main).getString("last_used_btdevice", ""));

		// the next launch: a new process with the same preferences
		controller.pause().stop().destroy();
		// Destroying MainActivity leaves no bound service connection behind.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
		// With the saved MAC and no device picked, launching alone must produce exactly one
		// getPluginList on the new server.
		server = PcHost.install(folder.getRoot());
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(waitFor(() -> PcHost.count("getPluginList") == 1, 5000));
	}

	@Test
	public void connectAsksToEnableBluetoothWhenItIsOff() throws Exception {
		// With the adapter off, the plugin button asks the system to enable Bluetooth instead of
		// connecting.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.button_plugin_change).performClick();
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

		// A refusal shows the failure toast and starts the enable request again right away.
		shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals(main.getString(R.string.msg_bluetooth_enable_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).peekNextStartedActivity().getAction());
	}

	@Test
	public void scanListsFoundDevicesAndSaysWhenNoneIsFound() throws Exception {
		BluetoothDeviceListActivity list = Robolectric.buildActivity(BluetoothDeviceListActivity.class).setup().get();
		View scan = list.findViewById(R.id.scan_button);
		ListView found = (ListView) list.findViewById(R.id.new_devices);
		// The found-devices list stays hidden until a scan starts, and the scan button is hidden
		// while the scan runs.
		assertEquals(View.GONE, found.getVisibility());
		scan.performClick();
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		assertEquals(View.VISIBLE, found.getVisibility());
		assertEquals(View.GONE, scan.getVisibility());

		// The condition never holds, so waitFor only gives the broadcast 50 ms to be handled. With
		// nothing found, the no-devices message becomes the only row and the scan button comes
		// back.
		list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		waitFor(() -> false, 50);
		assertEquals(list.getString(R.string.msg_no_devices_found), found.getItemAtPosition(0));
		assertEquals(View.VISIBLE, scan.getVisibility());
		// Tapping the message row finishes the list with RESULT_CANCELED rather than a device.
		found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());

		scan.performClick();
		// A second scan with one ACTION_FOUND broadcast lists that device alone, so the message
		// row from the first scan is gone and the device's row ends in its MAC.
		BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
		list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
		list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		waitFor(() -> false, 50);
		assertEquals(1, found.getCount());
		assertTrue(((String) found.getItemAtPosition(0)).endsWith("\n00:11:22:33:44:66"));
	}

	@Test
	public void losingTheLinkErasesTheDisplayAndSaysDisconnected() throws Exception {
		MainActivity main = PcHost.launchConnected().get();
		PcHost.selectPlugin(main, StandInPcServer.PLAYER, "Media player");
		// Closing the server's side drops the link. The app then shows the disconnected text and
		// the closed toast, and resets the display to the app name and 00:00.
		server.close();
		assertTrue(waitFor(() -> text(main, R.id.button_plugin_change)
				.equals(main.getString(R.string.btn_bluetooth_disconnected)), 5000));
		assertEquals(main.getString(R.string.msg_bluetooth_connection_closed), latestToastText());
		assertEquals(main.getString(R.string.app_name), text(main, R.id.display_text_title));
		assertEquals("00:00", text(main, R.id.display_time_right));
	}

	@Test
	public void pickingAnotherPcWhileConnectedMovesTheLinkToIt() throws Exception {
		List<Thread> earlierReaders = threadsNamed("BluetoothCommunication");
		MainActivity main = PcHost.launchConnected().get();
		// the reader of this link, as earlier tests' links stay open
		List<Thread> oldReaders = new ArrayList<>();
		// Each round adds all threads with the reader's name and removes those seen before, until
		// at least one new reader exists.
		assertTrue(waitFor(() -> {
			oldReaders.addAll(threadsNamed("BluetoothCommunication"));
			oldReaders.removeAll(earlierReaders);
			return !oldReaders.isEmpty();
		}, 5000));
		int connects = PcHost.count("getPluginList");
		Intent picked = new Intent().putExtra(BluetoothDeviceListActivity.MAC_ADDRESS_KEY, "00:11:22:33:44:66");
		// The picked MAC differs from PcHost.MAC; a further getPluginList on the server shows that
		// the new link reached it.
		main.onActivityResult(MainActivity.REQUEST_SELECT_BT_DEVICE, Activity.RESULT_OK, picked);
		assertTrue(waitFor(() -> PcHost.count("getPluginList") > connects, 5000));
		// Every old reader thread must end, so the earlier link is closed rather than left running
		// next to the new one.
		assertTrue(waitFor(() -> oldReaders.stream().noneMatch(Thread::isAlive), 5000));
		waitFor(() -> true, 0);
		assertEquals(main.getString(R.string.btn_select_plugin), text(main, R.id.button_plugin_change));
		PcHost.selectPlugin(main, StandInPcServer.PLAYER, "Media player");
		// Only one getMethodList has reached the server in this test.
		assertEquals(1, PcHost.count("getMethodList"));
	}

	private static List<Thread> threadsNamed(String name) {
		// Collects every live thread whose name matches exactly.
		List<Thread> threads = new ArrayList<>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals(name)) threads.add(thread);
		}
		return threads;
	}

	@Test
	public void aConnectThatHangsGivesUpAfterFifteenSeconds() throws Exception {
		// The MAC is saved so the launch connects by itself, and help is off so no dialog opens at
		// launch. The 25000 ms wait leaves room for the app to give up, after which the failure
		// toast shows and the button reads disconnected.
		PcHost.holdLinks();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("last_used_btdevice", PcHost.MAC).putBoolean("pref_showFirstimeHelp", false).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		String failed = main.getString(R.string.msg_failedto_connect_bluetooth_connection_failed);
		assertTrue(waitFor(() -> failed.equals(latestToastText()), 25000));
		assertEquals(main.getString(R.string.btn_bluetooth_disconnected), text(main, R.id.button_plugin_change));
	}

	@Test
	public void aServiceStartedWithAnAddressConnectsToItAndConnectsAgainOnRequest() throws Exception {
		List<Integer> heard = new ArrayList<>();
		// Messages the service sends back are handled on the main looper and recorded by their
		// what code.
		Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				heard.add(msg.what);
			}
		});
		// The MAC travels in the mac_address extra of the start intent.
		Intent start = new Intent().putExtra("mac_address", PcHost.MAC);
		BluetoothService service = Robolectric.buildService(BluetoothService.class, start).create().get();
		Message register = Message.obtain(null, BluetoothService.MSG_REGISTER_CLIENT);
		register.replyTo = client;
		// The client is registered before onStartCommand, so it is already listening when the
		// connect reports back.
		new Messenger(service.onBind(start)).send(register);
		service.onStartCommand(start, 0, 1);
		assertTrue(waitFor(() -> heard.contains(BluetoothService.MSG_CONNECTING_TO_BT_SUCCEED), 5000));
		// Calling startBluetoothConnection again must report success a second time, counted with
		// Collections.frequency.
		service.startBluetoothConnection();
		assertTrue(waitFor(() -> Collections.frequency(heard, BluetoothService.MSG_CONNECTING_TO_BT_SUCCEED) == 2, 5000));
	}

	@Test
	public void choosePluginFromTheListAsksForItsMethods() throws Exception {
		MainActivity main = PcHost.launchConnected().get();
		main.findViewById(R.id.button_plugin_change).performClick();
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(PluginListActivity.class.getName(), request.getComponent().getClassName());

		ActivityController<PluginListActivity> pluginsController = Robolectric.buildActivity(PluginListActivity.class, request).setup();
		PluginListActivity plugins = pluginsController.get();
		ListView list = plugins.getListView();
		// The two plugins come from the server, so the test waits for them.
		assertTrue(waitFor(() -> list.getCount() == 2, 5000));
		// back on screen, the list is asked for again and shown once
		int[] changes = {0};
		// The observer lets the test see the refresh. The count of 2 afterwards shows that the new
		// rows replaced the old ones instead of being added to them.
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});
		pluginsController.pause().resume();
		assertTrue(waitFor(() -> changes[0] > 0, 5000));
		assertEquals(2, list.getCount());
		assertEquals("File browser", list.getItemAtPosition(0));
		assertEquals("Media player", list.getItemAtPosition(1));
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		ShadowActivity picked = shadowOf(plugins);
		// The result carries the plugin's id under pluginId, not its display name.
		assertEquals(StandInPcServer.PLAYER, picked.getResultIntent().getStringExtra("pluginId"));

		shadowOf(main).receiveResult(request, picked.getResultCode(), picked.getResultIntent());
		// Back on MainActivity the button shows the plugin's name, and the plugin's methods are
		// requested.
		assertEquals("Media player", text(main, R.id.button_plugin_change));
		assertTrue(PcHost.waitForRequest("\"getMethodList\"", "\"player\"") != null);
		assertFalse(text(main, R.id.button_plugin_change).isEmpty());
	}
}
