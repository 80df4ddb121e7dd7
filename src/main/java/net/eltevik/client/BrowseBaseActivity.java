/*
 * Shared base for the browser screens: it binds a Bluetooth service connector, turns server
 * traffic into calls on abstract hooks, and sends PluginRequest objects to the server as JSON. The
 * message handler is the hub. A service connection triggers getLastPosition, and received data and
 * all other codes reach the subclass's handleMessage. Browser buttons map to hook methods that do
 * nothing unless a subclass overrides them. A delay thread posts MSG_SHOW_PROGRESS_DIALOG after
 * 250 ms unless dismissProgressDialog or onSaveInstanceState interrupts and clears it first, and
 * key events are ignored between onSaveInstanceState and the next onResume.
 */
package net.eltevik.client;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import net.eltevik.client.bluetooth.BluetoothServiceConnector;
import net.eltevik.client.bluetooth.protocol.JsonConvertor;
import net.eltevik.client.fragments.BrowseBaseFragment;
import net.eltevik.client.fragments.ProgressDialogFragment;
import net.eltevik.client.guiComponents.MenuProvider;
import net.eltevik.client.models.FilesListItemModel;
import net.eltevik.client.models.PluginController;
import net.eltevik.client.models.PluginRequest;
import net.eltevik.client.utils.LLog;

public abstract class BrowseBaseActivity extends BaseFragmentActivity
{
	private String TAG = "FilesListActivity";

	private SharedPreferences mSharedPrefs;
	protected BrowseBaseFragment mBrowserFragment;
	protected BluetoothServiceConnector mBluetoothServiceConnector;
	private ProgressDelayThread mProgressDelayThread;

	private ProgressDialog mConnectingDialog;

	public static final int DLG_LOAD_PROGRESS = 24;
	public static final int MSG_SHOW_PROGRESS_DIALOG = 82;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		View mainView = View.inflate(this, R.layout.files_list_activity, null);
		setContentView(mainView);

		// Replaces the provider already created by the base class onCreate.
		mMenuProvider = new MenuProvider(this);
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// The connector reports back through mMessageHandler, which is ready here because field
		// initialisers run before onCreate.
		mBluetoothServiceConnector = new BluetoothServiceConnector(this, mMessageHandler);
		mBluetoothServiceConnector.bind();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Binds again on each resume because onPause unbinds; onStop then unbinds a second time
		// after onPause.
		mBluetoothServiceConnector.bind();

		// Key events are dispatched again from this point.
		mIsAfterOnSaveInstance = false;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		mBluetoothServiceConnector.unbind();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		mBluetoothServiceConnector.unbind();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

	}

	private boolean mIsAfterOnSaveInstance = false;

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");

		// Cancels a pending progress display so no progress message is acted on after the state is
		// saved.
		if (mProgressDelayThread != null) {
			mProgressDelayThread.interrupt();
			mProgressDelayThread = null;
		}

		super.onSaveInstanceState(outState);

		mIsAfterOnSaveInstance = true;
	}

	ProgressDialogFragment dialog;

	public abstract void clearList();

	public abstract void onListItemClick(FilesListItemModel fileModel, int actionType);

	public abstract void onListItemClick(FilesListItemModel fileModel);

	public abstract void getRoot();

	public abstract void getLastPosition();

	public abstract void handleMessage(Message msg);

	protected Handler mMessageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// A connection lists the last position again and received data goes to the subclass;
			// every other code also goes to the subclass.
			switch (msg.what) {
				case BluetoothServiceConnector.MSG_SERVICE_CONNECTED:
					getLastPosition();
					break;
				case BluetoothServiceConnector.MSG_DATA_RECEIVED:
					BrowseBaseActivity.this.handleMessage(msg);
					break;
				case MSG_SHOW_PROGRESS_DIALOG:
					// The field is null once dismissProgressDialog or onSaveInstanceState has run,
					// so a message already queued by then is skipped here. With no break, this
					// code then also reaches the subclass through the default branch.
					if (mProgressDelayThread != null) showProgressDialog();
				default:
					BrowseBaseActivity.this.handleMessage(msg);
					break;
			}
		}
	};

	private void showToast(int textId, int duration)
	{
		Toast.makeText(this, getString(textId), duration)
			.show();
	}

	private void showToastOnUiThread(final int textId, final int duration)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				showToast(textId, duration);
			}
		});

	}

	public View getView(LayoutInflater inflater, ViewGroup container)
	{
		// The layout is inflated once and cached in listView; later calls return the same view
		// whatever inflater or container they pass.
		if (listView == null) {
			// FIXME: Do this safe !!!
			listView = inflater.inflate(R.layout.media_buttons, container, false);
		}
		return listView;
	}

	private View listView = null;

	public void onClick(View view)
	{
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return mMenuProvider.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = mMenuProvider.onOptionsItemSelected(item);
		if (!ret) {
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Only dialog id 12 does anything here: it sends a getPluginList request for the
		// file_browser plugin and then still returns the framework default for that id.
		final int TEXT_REQUESTING_DIALOG = 12;
		switch (id) {
			case TEXT_REQUESTING_DIALOG:
				PluginRequest pRequest = new PluginRequest();
				pRequest.setPluginName("file_browser");
				pRequest.setMethod(getString(R.string.method_getPluginList));
				String requestString = JsonConvertor.toJson(pRequest);
				mBluetoothServiceConnector.send(requestString);
				break;
		}

		return super.onCreateDialog(id);
	}

	protected void sendDataToServer(PluginRequest pluginRequest)
	{

		String data = JsonConvertor.toJson(pluginRequest);

		// Without a connector the request is dropped with no error.
		if (mBluetoothServiceConnector != null) mBluetoothServiceConnector.send(data);
	}

	/**
	 * This section is used for workaround for check when volume buttons is
	 * pressed on device
	 *
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		boolean ret = true;
		// Returning false without calling super means no key at all, volume or other, is
		// dispatched between onSaveInstanceState and the next onResume.
		if (mIsAfterOnSaveInstance)
			return false;

		int action = event.getAction();
		int keyCode = event.getKeyCode();
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				// Only key down sends a request, but both down and up return true, so volume keys
				// are consumed and never reach the system's own volume handling.
				if (action == KeyEvent.ACTION_DOWN) {
					String methodCode = getString(R.string.method_volumeUp);

					PluginRequest pluginRequest = new PluginRequest();
					pluginRequest.setPluginName(PluginController.getSelectedPluginId());
					pluginRequest.setMethod(methodCode);
					sendDataToServer(pluginRequest);

				}
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (action == KeyEvent.ACTION_DOWN) {
					String methodCode = getString(R.string.method_volumeDown);

					PluginRequest pluginRequest = new PluginRequest();
					pluginRequest.setPluginName(PluginController.getSelectedPluginId());
					pluginRequest.setMethod(methodCode);
					sendDataToServer(pluginRequest);
				}
				break;

			default:
				// Only keys other than volume reach the framework.
				ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}

	public void onClickBrowserButton(View view)
	{
		// Each button id maps to one hook; unknown ids are ignored.
		switch (view.getId()) {
			case R.id.button_parent:
				getParentDir();
				break;
			case R.id.button_root:
				getRoot();
				break;
			case R.id.button_home:
				getHome();
				break;
			case R.id.button_devices:
				getDevices();
				break;
			case R.id.button_shuffle:
				toggleShuffle();
				break;
			case R.id.button_repeat:
				toggleRepeat();
				break;
			case R.id.button_repeatone:
				toggleRepeatOne();
				break;
			case R.id.button_clear_playlist:
				clearPlaylist();
				break;
			default:
				break;
		}
	}

	/**
	 * Hook for the parent button; like the other hooks below, it does nothing unless a subclass
	 * overrides it.
	 */
	public void getParentDir()
	{
		return;
	}

	public void getHome()
	{
		return;
	}

	public void getDevices()
	{
		return;
	}

	public void toggleShuffle()
	{
		return;
	}

	public void toggleRepeatOne()
	{
		return;
	}

	public void toggleRepeat()
	{
		return;
	}

	public void clearPlaylist()
	{
		return;
	}

	/**
	 * Create new thread witch will show progress dialog for delay.
	 */
	class ProgressDelayThread extends Thread
	{
		@Override
		public void run()
		{
			try {
				// If the thread is interrupted during the 250 ms wait, nothing is posted, so a
				// response that arrives sooner never shows the progress state.
				Thread.sleep(250L);
			} catch (InterruptedException ex) {
				LLog.D(TAG, "Delay to show progress runs out. Progress not showing");
				return;
			}
			mMessageHandler.obtainMessage(BrowseBaseActivity.MSG_SHOW_PROGRESS_DIALOG)
				.sendToTarget();
		}
	}

	/**
	 * Show global progress dialog after delay set up in ProgressDelayThread.
	 * This don't freeze file browser if response from server time s very short.
	 */
	protected void showDelayedProgressDialog()
	{
		// The field also serves as the flag the handler checks before it shows progress.
		mProgressDelayThread = new ProgressDelayThread();
		mProgressDelayThread.start();
	}

	protected void showProgressDialog()
	{
		// Showing progress here means emptying the fragment's list; the browser fragment may be
		// null before a subclass sets it.
		if (mBrowserFragment != null) mBrowserFragment.clearList();
	}

	protected void dismissProgressDialog()
	{
		// Interrupting stops a pending delay, and clearing the field makes the handler ignore a
		// message that was already posted.
		if (mProgressDelayThread != null) {
			mProgressDelayThread.interrupt();
			mProgressDelayThread = null;
		}
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
}
