/*
 * Runs the Bluetooth link as an Android service and relays messages between bound clients and one
 * BluetoothController. Clients talk to it through mMessenger: they register with a replyTo
 * Messenger, set the remote address and send data. The controller posts its status and data
 * messages into the same MsgHandler, which copies each one to every registered client. A start
 * intent's "mac_address" extra begins a connection. A default uncaught-exception handler closes
 * the link before passing the error on.
 */
package net.eltevik.client.bluetooth;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Iterator;

import net.eltevik.client.utils.LLog;

public class BluetoothService extends Service {
	private final String TAG = getClass().getCanonicalName();

	public static boolean mIsRunning = false;
	
	public static final int MSG_REGISTER_CLIENT = 15;
	public static final int MSG_UNREGISTER_CLIENT = 16;
	public static final int MSG_SCANNER_CONNECTED = 0x50;
	public static final int MSG_SCANNER_DISCONNECTED = 0x55;
	public static final int MSG_SET_REMOTE_CLIENT = 0x59;
	public static final int MSG_DATA_SEND = 22;

	public static final int MSG_DATA_RECEIVED = 0x15;
	public static final int MSG_DATA_CORRUPTED = 0x4c;
	public static final int MSG_CONNECTING_TO_BT_SUCCEED = 0x22;
	public static final int MSG_CONNECTING_TO_BT_FAILED = 0x23;
	public static final int MSG_CONNECTING_ALREADY_CONNECTED = 0x158;
	public static final int MSG_CONNECTING_PIN_FAILED = 0x22E;
	public static final int MSG_CONNECTION_CLOSED = 0x25;
	public static final int MSG_CONNECTION_CANCELLED = 0x27;

    private BluetoothController mBtController;
    /**
     * The last address given to setRemoteDevice, which startBluetoothConnection connects to again.
     */
    private String mRemoteDeviceMac;
    
	/**
	 * One handler serves both directions, messages from clients and messages the controller posts,
	 * so their what codes must stay distinct.
	 */
	protected Handler mMessageHandler = new MsgHandler();
	final Messenger mMessenger = new Messenger(mMessageHandler);
	
	/**
	 * Reply Messengers of registered clients. It is a HashSet, so registering the same Messenger
	 * twice keeps one entry.
	 */
	private HashSet<Messenger> mActivityList;
	/**
	 * The default handler found at onCreate, put back at onDestroy.
	 */
	private Thread.UncaughtExceptionHandler mPreviousHandler;

	@Override
	public void onCreate() {
		if(mActivityList==null){
			mActivityList=new HashSet<Messenger>();
		}
		if(mBtController==null){
			mBtController=new BluetoothController(mMessageHandler);
		}
		
		final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		mPreviousHandler = previousHandler;
		// The replacement handler cancels and drops the controller, posts MSG_CONNECTION_CLOSED
		// and empties the client list. It then hands the throwable to the previous handler so the
		// usual crash handling still runs.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){
	        @Override
			public void uncaughtException(Thread paramThread, Throwable paramThrowable) {
	        	LLog.D(TAG, "Global exception handler catches unhandled exception");
	        	StringWriter stackTrace=new StringWriter();
	        	PrintWriter printStack=new PrintWriter(stackTrace);
	        	paramThrowable.printStackTrace(printStack);
	        	if(mBtController != null){
		        	mBtController.cancel();
		        	mBtController=null;
	        	}
	        	mMessageHandler.obtainMessage(MSG_CONNECTION_CLOSED).sendToTarget();
	        	if(mActivityList != null)
	        	    mActivityList.clear();
	        	
	        	previousHandler.uncaughtException(paramThread, paramThrowable);
	        }
	    });
	}

	@Override
	public void onStart(Intent intent, int startid) {
		// The intent must carry extras. setRemoteDevice already starts a connect, so the start()
		// that follows finds a ConnectThread and makes no second one.
		String mac_address=intent.getExtras().getString("mac_address");
		LLog.D(TAG, "Start bluetooth connection:");
		
		setRemoteDevice(mac_address);
		  
		mBtController.start();

		mIsRunning=true;
	}

	public BluetoothService() {

	}
	
    @Override
    public IBinder onBind(Intent intent) {
    	return mMessenger.getBinder();
    }
    
    @Override
    public void onRebind(Intent intent) {    	 
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
    	// Dropping the controller means setRemoteDevice must build a new one later. Returning true
    	// asks the system to call onRebind on the next bind.
    	if(mBtController != null){
        	mBtController.cancel();
	        mBtController=null;
    	}
    	return true;
    }
    
	@Override
	public void onDestroy() {
		if(mBtController != null)
			mBtController.cancel();
		Thread.setDefaultUncaughtExceptionHandler(mPreviousHandler);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The base call runs onStart; a restart after the process was killed brings no intent.
		if(intent != null)
			super.onStartCommand(intent, flags, startId);
		// START_STICKY has the system recreate the service after its process is killed.
		return START_STICKY;
	}
	
	public void searchRemoteDevice(){
		
		
	}
	
	/**
	 * Each client gets its own new Message carrying only the Bundle of msg. The what value is
	 * replaced by msgId, and obj and arg are not copied, so the obj values the controller attaches
	 * do not reach clients. A RemoteException for one client is logged and the loop moves on.
	 */
	private void sendMessageToActivities(int msgId, Message msg){

		Iterator<Messenger> i = mActivityList.iterator();
		while (i.hasNext()) {
			try {
				Messenger outMessenger=i.next();
				Message nMsg = mMessageHandler.obtainMessage(msgId);
				nMsg.setData(msg.getData());
				outMessenger.send(nMsg);
			} catch (RemoteException ex) {
				LLog.E(TAG, ex);
			}
		}
	}
	
	/**
	 * Rebuilds the controller when onUnbind or the crash handler has dropped it. Keeping the
	 * address here lets startBluetoothConnection reconnect after the controller has cleared its
	 * own copy.
	 */
	public void setRemoteDevice(String mac_address){
		if(mBtController == null){
			mBtController=new BluetoothController(mMessageHandler);
		}
		mBtController.setUUID("00001101-0000-1000-8000-00805F9B34FB");
		mBtController.setRemoteDevice(mac_address);
		mRemoteDeviceMac=mac_address;
		mIsRunning=true;
		LLog.D(TAG, "Connected to: "+mac_address);
	}

	public void startBluetoothConnection() {
		LLog.D(TAG, "Start bluetooth connection:");

		mBtController.cancel();
		// cancel() clears the controller's address. Handing it over again starts the connect, and
		// start() then makes no second one.
		mBtController.setRemoteDevice(mRemoteDeviceMac);
		mBtController.start();
	}

	class MsgHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Messenger client;

			switch (msg.what) {
			case MSG_CONNECTING_ALREADY_CONNECTED:
				sendMessageToActivities(MSG_CONNECTING_ALREADY_CONNECTED,msg);
				break;
			case MSG_CONNECTING_PIN_FAILED:
				sendMessageToActivities(MSG_CONNECTING_PIN_FAILED,msg);
				break;
			// Clients put the text under the "data" key; it is dropped when no controller exists.
			case MSG_DATA_SEND:
				Bundle data=msg.getData();
				String sendData=data.getString("data");
				if(mBtController != null)
					mBtController.send(sendData);
				break;
			// Clients put the address under the "mac_address" key.
			case MSG_SET_REMOTE_CLIENT:
				String mac_address=msg.getData().getString("mac_address");
				setRemoteDevice(mac_address);
				break;
			case MSG_REGISTER_CLIENT:
				client = msg.replyTo;
				if(client != null && mActivityList != null){
					mActivityList.add(client);
				}
				LLog.D(TAG, "Activity registred. Listening activities: "+mActivityList.size());
				break;
			case MSG_UNREGISTER_CLIENT:
				client = msg.replyTo;
				if(client != null && mActivityList != null){
					mActivityList.remove(client);
				}
				LLog.D(TAG, "Activity unregistred. Listening activities: "+mActivityList.size());
				break;
			case MSG_CONNECTING_TO_BT_SUCCEED:
				sendMessageToActivities(MSG_CONNECTING_TO_BT_SUCCEED,msg);
				break;
			case MSG_CONNECTION_CANCELLED:
				sendMessageToActivities(MSG_CONNECTION_CANCELLED,msg);
				break;
			case MSG_CONNECTING_TO_BT_FAILED:
				sendMessageToActivities(MSG_CONNECTING_TO_BT_FAILED,msg);
				break;
			case MSG_DATA_CORRUPTED:
				sendMessageToActivities(MSG_DATA_CORRUPTED,msg);
				break;
			case MSG_DATA_RECEIVED:
				sendMessageToActivities(MSG_DATA_RECEIVED,msg);
				break;
			// After a close every client is forgotten, so clients must register again to hear from
			// the next connection.
			case MSG_CONNECTION_CLOSED:
				if(mBtController != null)
					mBtController.cancel();
				sendMessageToActivities(MSG_CONNECTION_CLOSED,msg);
				mActivityList.clear();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}


	public static boolean isRunning() {
		return mIsRunning;
	}

}
