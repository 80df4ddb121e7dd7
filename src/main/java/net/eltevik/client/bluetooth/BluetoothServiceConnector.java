package net.eltevik.client.bluetooth;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.eltevik.client.MainActivity;
import net.eltevik.client.R;
import net.eltevik.client.guiComponents.ToastMessage;
import net.eltevik.client.utils.LLog;

/**
 * Takes care of service connection and sending messages.
 */
public class BluetoothServiceConnector {

	public static final int MSG_SERVICE_CONNECTED = 12;
	public static final int MSG_DATA_RECEIVED = 25;
	public static final int MSG_SERVICE_DISCONNECTED = 14;

	private final String TAG = getClass().getCanonicalName();
	private Context mContext;
	private ServiceConnection mConnection = new BluetoothServiceConnection();
	private Messenger mService;
	private boolean mBoundState = false;
	private Handler mObserverHandler;
	private Messenger mLocalMessenger;
	private String mMacAddress = "";
	/**
	 * Static, so shared by every instance; sendMacadressToService compares new addresses against
	 * it.
	 */
	private static String mMacAddressConnected = "";
	public static final int BLUETOOTH_CONNECTED = 47;
	public static final int BLUETOOTH_DISCONNECTED = 49;

	/**
	 * Static Bluetooth link state shared by all instances; isBound reports this, not this
	 * instance's binding.
	 */
	private static int mBtState;

	public BluetoothServiceConnector(Context context,
									 Handler observerHandler) {
		this.mContext = context;
		this.mObserverHandler = observerHandler;
		mLocalMessenger = new Messenger(mLocalHandler);
	}

	/**
	 * Bind with service.
	 */
	public void bind() {
		// mBoundState turns true only in onServiceConnected, so two bind calls before that
		// callback both call bindService.
		if (!mBoundState) {
			Intent myIntent = new Intent(mContext, BluetoothService.class);
			if (!mContext.getApplicationContext().bindService(myIntent,
					mConnection, Context.BIND_AUTO_CREATE)) {
				LLog.E(TAG, "Binding to service failed");
			}
		}
	}

	/**
	 * Unbind from service
	 */
	public void unbind() {
		// If the service never connected, only the flag is cleared: no unregister message is sent
		// and unbindService is not called.
		if (mService == null) {
			mBoundState = false;
		} else if (mBoundState) {
			// Tell the service to disconnect this client.
			Message msg = Message.obtain(null, BluetoothService.MSG_UNREGISTER_CLIENT);
			msg.replyTo = mLocalMessenger;
			try {
				mService.send(msg);
			} catch (RemoteException e) {
				// There is nothing special we need to do if the service has
				// crashed.
			}
			// Detach our existing connection.
			mContext.getApplicationContext().unbindService(mConnection);
			mBoundState = false;
		}
	}

	/**
	 * Returns bound state. Service can be bound but still be disconnected.
	 *
	 * @return state of binding.
	 */
	public boolean isBound() {
		if (mBtState == BLUETOOTH_CONNECTED) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sending message to service to transmit over Bluetooth.
	 *
	 * @param data Message to send.
	 */
	public void send(String data) {
		if (mService != null) { // Check if we're connected to service
			Bundle bundle = new Bundle();
			bundle.putString("data", data);
			Message msg = Message.obtain(null,
					JsonDataCollector.MSG_DATA_SEND);
			msg.setData(bundle);
			try {
				mService.send(msg);
			} catch (RemoteException ex) {
				Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE,
						null, ex);
			}
		}
	}

	/**
	 * Sending MAC address to service for connection.
	 *
	 * @param macAddress MAC address to which should connect.
	 */
	private void sendMacadressToService(String macAddress) {
		// Asking for a different address than the last connected one resets the shared state.
		// Because onServiceConnected calls this before its own check, it then does not report
		// connected before the service confirms.
		if (!mMacAddress.isEmpty() && !(mMacAddressConnected.equals(macAddress))) {
			mBtState = BLUETOOTH_DISCONNECTED;
		}
		if (mService != null) { // Check if we're connected to service
			Bundle bundle = new Bundle();
			bundle.putString("mac_address", macAddress);
			// Request connection to the given MAC address.
			Message msg = Message.obtain(null, BluetoothService.MSG_SET_REMOTE_CLIENT);
			// replyTo makes the service answer to mLocalHandler.
			msg.replyTo = mLocalMessenger;
			msg.setData(bundle);
			try {
				mService.send(msg);
			} catch (RemoteException ex) {
				Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE,
						null, ex);
			}
		}
	}

	public String getMacAddress() {
		return mMacAddress;
	}

	/**
	 * Saves mac address that will be connected to.
	 *
	 * @param macAddress mac address of device to connect.
	 */
	public void setMacAddress(String macAddress) {
		this.mMacAddress = macAddress;
	}

	class BluetoothServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service. We are communicating with the
			// service using a Messenger, so here we get a client-side
			// representation of that from the raw IBinder object.
			mService = new Messenger(service);
			mBoundState = true;

			// Register this client with the service.
			Message msg = Message.obtain(null, BluetoothService.MSG_REGISTER_CLIENT);
			msg.replyTo = mLocalMessenger;
			try {
				mService.send(msg);
			} catch (RemoteException ex) {
				Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE,
						null, ex);
			}

			// Order matters: register first, then send the address. Connected is
			// reported only if the shared state still says connected, for example when rebinding
			// to the address already connected.
			if (!mMacAddress.isEmpty()) {
				// Set mac address of device to connect.
				sendMacadressToService(mMacAddress);
			}
			if (mBtState == BLUETOOTH_CONNECTED) {
				mObserverHandler.obtainMessage(MSG_SERVICE_CONNECTED)
						.sendToTarget();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected.
			mBoundState = false;
		}
	}

	/**
	 * Handles messages coming from the Bluetooth service and forwards them to
	 * the observer handler.
	 */
	protected Handler mLocalHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Message resendMsg = null;
			Bundle data = null;
			switch (msg.what) {
				case MSG_SERVICE_CONNECTED:
					resendMsg = mObserverHandler
							.obtainMessage(MSG_SERVICE_CONNECTED);
					resendMsg.sendToTarget();
					break;
				// The collector's code (21) is renumbered to this class's MSG_DATA_RECEIVED (25),
				// and the bundle is passed on unchanged. Observers must switch on this class's
				// constants.
				case JsonDataCollector.MSG_DATA_RECEIVED:
					data = msg.getData();
					resendMsg = mObserverHandler.obtainMessage(MSG_DATA_RECEIVED);
					resendMsg.setData(data);
					resendMsg.sendToTarget();
					break;
				// Corrupted data is dropped without notifying the observer.
				case JsonDataCollector.MSG_DATA_CORRUPTED:
					break;
				case BluetoothService.MSG_CONNECTING_TO_BT_SUCCEED:
					mBtState = BLUETOOTH_CONNECTED;
					// The requested address is recorded as connected;
					// sendMacadressToService compares against it.
					mMacAddressConnected = mMacAddress;
					resendMsg = mObserverHandler
							.obtainMessage(MSG_SERVICE_CONNECTED);
					resendMsg.sendToTarget();
					break;
				case BluetoothService.MSG_CONNECTION_CLOSED:
					mBtState = BLUETOOTH_DISCONNECTED;
					showToast(R.string.msg_bluetooth_connection_closed, Toast.LENGTH_SHORT);
					resendMsg = mObserverHandler
							.obtainMessage(MSG_SERVICE_DISCONNECTED);
					resendMsg.sendToTarget();
					break;
				case BluetoothService.MSG_CONNECTING_TO_BT_FAILED:
					mBtState = BLUETOOTH_DISCONNECTED;
					// A failed or refused connect also drops the binding; a closed connection only
					// changes the state and keeps the service bound.
					unbind();
					resendMsg = mObserverHandler
							.obtainMessage(MSG_SERVICE_DISCONNECTED);
					resendMsg.sendToTarget();
					showToast(R.string.msg_failedto_connect_bluetooth_connection_failed, Toast.LENGTH_LONG);
					break;
				case BluetoothService.MSG_CONNECTING_PIN_FAILED:
					mBtState = BLUETOOTH_DISCONNECTED;
					unbind();
					showToast(R.string.msg_failedto_connect_bluetooth_connection_refused, Toast.LENGTH_LONG);
					resendMsg = mObserverHandler
							.obtainMessage(MSG_SERVICE_DISCONNECTED);
					resendMsg.sendToTarget();
					break;
				case BluetoothService.MSG_CONNECTING_ALREADY_CONNECTED:
					mBtState = BLUETOOTH_CONNECTED;
					mMacAddressConnected = mMacAddress;
					resendMsg = mObserverHandler
							.obtainMessage(MSG_SERVICE_CONNECTED);
					resendMsg.sendToTarget();
					break;
				case BluetoothService.MSG_SCANNER_CONNECTED:
					mBtState = BLUETOOTH_CONNECTED;
					mMacAddressConnected = mMacAddress;
					mObserverHandler.obtainMessage(MSG_SERVICE_CONNECTED)
							.sendToTarget();
					break;
				case BluetoothService.MSG_CONNECTION_CANCELLED:
				// These codes change the state without notifying the observer.
				case BluetoothService.MSG_SCANNER_DISCONNECTED:
					mBtState = BLUETOOTH_DISCONNECTED;
					break;
				default:
					// Any code not listed, including a repeated send code, shows a generic error
					// toast.
					showToast(R.string.msg_err_unknown, Toast.LENGTH_SHORT);
					break;
			}
		};
	};

	/**
	 * Shows given message at screen in toast
	 * @param messageStringId Id of string resource to show.
	 * @param length Toast duration.
	 */
	public void showToast(int messageStringId, int length){
		ToastMessage.show(mContext, messageStringId, length);
	}
}
