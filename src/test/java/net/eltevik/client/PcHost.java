package net.eltevik.client;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import net.eltevik.client.bluetooth.BluetoothService;
import net.eltevik.client.bluetooth.BluetoothServiceConnector;
import net.eltevik.client.utils.ScreenTimeoutController;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowToast;
import pcserver.StandInPcServer;

/**
 * The Android host's part, shared by the start and the tests: Bluetooth on with the stand-in PC as
 * the one bonded device, the binder of a real BluetoothService behind the app's bind intent, and the
 * stand-in attached to each RFCOMM socket the app connects. robolectric.properties gives its shadows
 * to every test.
 */
public class PcHost {

	public static final String MAC = "00:11:22:33:44:55";
	static StandInPcServer server;
	/** Opens each RFCOMM connect; launchConnected holds it until the main screen has started. */
	private static volatile CountDownLatch linkAllowed = new CountDownLatch(0);

	public static StandInPcServer install(File folder) throws Exception {
		resetSingletons();
		linkAllowed = new CountDownLatch(0);
		server = new StandInPcServer(folder);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN);

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(MAC);
		shadowOf(device).setName(StandInPcServer.NAME);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));

		Intent intent = new Intent(app, BluetoothService.class);
		BluetoothService service = Robolectric.buildService(BluetoothService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, BluetoothService.class), service.onBind(intent));
		return server;
	}

	/** App statics outlive a test's application; each test starts without them. */
	static void resetSingletons() throws Exception {
		setStatic(ScreenTimeoutController.class, "instance", null);
		setStatic(BluetoothServiceConnector.class, "mBtState", 0);
		setStatic(BluetoothServiceConnector.class, "mMacAddressConnected", "");
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/**
	 * Launches the main screen with the stand-in remembered, and waits until it is connected. As an
	 * RFCOMM connect takes longer than a screen's start, the link comes up once the screen has
	 * started, so what its pages send at their start finds no link.
	 */
	public static ActivityController<MainActivity> launchConnected() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("last_used_btdevice", MAC).putBoolean("pref_showFirstimeHelp", false).commit();
		int connects = count("getPluginList");
		linkAllowed = new CountDownLatch(1);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		linkAllowed.countDown();
		waitFor(() -> count("getPluginList") > connects, 5000);
		return controller;
	}

	/** Each RFCOMM connect from now on hangs until it is closed. */
	public static void holdLinks() {
		linkAllowed = new CountDownLatch(1);
	}

	/** Hands the main screen a plugin as PluginListActivity returns it. */
	public static void selectPlugin(MainActivity main, String id, String name) throws Exception {
		Intent data = new Intent().putExtra("pluginId", id).putExtra("pluginName", name);
		main.onActivityResult(MainActivity.REQUEST_SELECT_PLUGIN, Activity.RESULT_OK, data);
		waitForRequest("getMethodList", id);
	}

	/** How many requests the stand-in has received that contain the text. */
	public static int count(String text) {
		int count = 0;
		for (String request : requests()) {
			if (request.contains(text)) count++;
		}
		return count;
	}

	/** The text of the latest toast, shown in the app's toast_view. */
	public static String latestToastText() {
		Toast toast = ShadowToast.getLatestToast();
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString();
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Runs the main looper until the condition holds; false after timeoutMs. */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			Thread.sleep(10);
		}
	}

	/** The requests the stand-in has received, with JSON's escaped slashes read as slashes. */
	public static List<String> requests() {
		List<String> requests = new ArrayList<>();
		for (String request : server.getRequests()) requests.add(request.replace("\\/", "/"));
		return requests;
	}

	/** Waits until the stand-in has received a request that contains every given text. */
	public static String waitForRequest(String... texts) throws InterruptedException {
		final String[] found = new String[1];
		waitFor(() -> {
			for (String request : requests()) {
				boolean all = true;
				for (String text : texts) all &= request.contains(text);
				if (all) found[0] = request;
			}
			return found[0] != null;
		}, 5000);
		return found[0];
	}

	/** The input method is active while the soft keyboard shows. */
	@Implements(InputMethodManager.class)
	public static class ImeShadow extends ShadowInputMethodManager {
		@Implementation
		@Override
		protected boolean isActive() {
			return isSoftInputVisible();
		}
	}

	/** As Android itself, dismisses a managed dialog that is removed. */
	@Implements(Activity.class)
	public static class ActivityShadow extends ShadowActivity {
		@Implementation
		@Override
		protected void removeDialog(int dialogId) {
			Dialog dialog = getDialogById(dialogId);
			if (dialog != null) dialog.dismiss();
			super.removeDialog(dialogId);
		}
	}

	@Implements(BluetoothSocket.class)
	public static class SocketShadow extends ShadowBluetoothSocket {
		@Implementation
		@Override
		protected void connect() throws IOException {
			try {
				linkAllowed.await();
			} catch (InterruptedException e) {
				// a connect cut short, as by a close, ends with no message
				throw new IOException();
			}
			super.connect();
			final StandInPcServer pc = server;
			Thread thread = new Thread(() -> pc.serve(getOutputStreamSink(), getInputStreamFeeder()), "StandInPc");
			thread.setDaemon(true);
			thread.start();
		}
	}
}
