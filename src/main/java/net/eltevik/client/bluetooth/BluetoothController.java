/*
 * Owns one RFCOMM serial connection to a remote Bluetooth device chosen by MAC address, and
 * reports its state as Handler messages. setRemoteDevice stores the address and calls start, which
 * builds a ConnectThread. That thread opens a socket on the Serial Port Profile UUID and connects
 * while a TimeoutSupervisorThread watches for 15 seconds. It then publishes mSocket, creates the
 * JsonDataCollector and starts a CommunicationThread that passes every read into it. send writes
 * lines to the shared output stream; cancel tears down the threads and socket and clears the
 * address.
 */
package net.eltevik.client.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

import net.eltevik.client.R;
import net.eltevik.client.utils.LLog;

public class BluetoothController {
    private final String TAG = getClass().getCanonicalName();

    public static final int MSG_CRAP = 0x2;
    public static final int MSG_JSON = 0x1;
    public static final int MSG_DATA_SEND = 0x16;
    public static final int MSG_DATA_RECEIVED = 0x15;
    public static final int MSG_RECEIVED = 0x19;
    public static final int MSG_DATA_CORRUPTED = 0x4c;

    
    /**
     * Each code shared with BluetoothService, data and connection alike, has the same value as
     * that service's constant of the same name, so its handler can route the messages posted here.
     */
    public static final int MSG_CONNECTING_TO_BT_SUCCEED = 0x22;
    public static final int MSG_CONNECTING_TO_BT_FAILED = 0x23;
	public static final int MSG_CONNECTING_ALREADY_CONNECTED = 0x158;
    public static final int MSG_CONNECTING_PIN_FAILED = 0x22E;
	public static final int MSG_CONNECTION_CLOSED = 0x25;
	public static final int MSG_CONNECTION_CANCELLED = 0x27;

    /**
     * The standard Serial Port Profile UUID; both socket factories in ConnectThread use it.
     */
    public static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
    private BluetoothDevice mBtDevice;
	private String mRemoteDeviceMac;
	private BluetoothAdapter mBtAdapter;
	private ConnectThread mConnectT;
	private UUID mConnectionUUID;
	private CommunicationThread mCommunicationT;
	private BluetoothSocket mSocket;
	private Handler mMessageHandler;
	private JsonDataCollector mProtocolParser;
	private boolean mAlreadyConnecting=false;
	private boolean mIsConnected=false;
	private boolean mIsManualCancelled=false;
	
	/**
	 * These streams are shared with the current CommunicationThread. Its constructor sets them,
	 * its cancel closes and nulls them, and send writes through mSocketOut.
	 */
	private InputStream mSocketIn = null;
	private OutputStream mSocketOut = null;

	public BluetoothController(final Handler msgHandler){
		mMessageHandler=msgHandler;
		mBtDevice=null;
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
	}
	
	/**
	 * Returns true only when a socket from an earlier connect is already in place. The connect
	 * runs on ConnectThread, so a call right after a new address normally returns false, and the
	 * outcome arrives later as a success or failure message. A ConnectThread is made only when
	 * none exists, and only cancel() clears it, so repeated calls start no second attempt. A null
	 * or empty address returns false.
	 */
	public synchronized boolean start(){
		mAlreadyConnecting=true;
		boolean isConnected=true;
		if(mRemoteDeviceMac==null || mRemoteDeviceMac.equals("")){
			isConnected=false;
		}
		else{
			mBtDevice = mBtAdapter.getRemoteDevice(mRemoteDeviceMac);
			if(mConnectT == null) {
				mConnectT = new ConnectThread(mBtDevice);
				mConnectT.start();
			}
			if(mSocket==null){
				isConnected=false;
				mIsConnected=false;
			}
		}
		return isConnected;
	}
	
	/**
	 * Teardown runs in order: the reader first (closing its streams ends a blocked read), then the
	 * connect thread (closing its socket ends a pending connect), then the socket. This method
	 * shares its monitor with the reader's error path. setDisconnected then clears the address, so
	 * start() alone cannot reconnect.
	 */
	public synchronized void cancel(){
		mIsManualCancelled=true;
		if(mCommunicationT != null) {
			mCommunicationT.cancel();
			mCommunicationT = null;
		}
		if(mConnectT != null) {
			mConnectT.cancel();
			mConnectT = null;
		}
		if( mSocket != null){
			try {
				mSocket.close();
				mSocket = null;
			} catch (IOException ex) {
				LLog.E(TAG, ex);
			}
		}
		setDisconnected();
	}

	public boolean isEnabled(){
		mBtAdapter.isEnabled();
		return true;
	}
	
	public boolean isConnected(){
		return mIsConnected;
	}
	
	public void setConnected(){
		mIsConnected=true;
	}

	/**
	 * Emptying the address makes the next start() return false until setRemoteDevice supplies one
	 * again.
	 */
	public void setDisconnected(){
		mRemoteDeviceMac="";
		mIsConnected=false;
		mIsManualCancelled=false;
	}
	
	public boolean isConnecting(){
		return true;
	}
	
	/**
	 * The same address while connected only posts MSG_CONNECTING_ALREADY_CONNECTED. Every other
	 * non-null address, including the same one while not connected, cancels the current link,
	 * posts MSG_CONNECTION_CANCELLED, stores the address and starts a connect. A null address does
	 * nothing.
	 */
	public void setRemoteDevice(String mac_address){
		if(mac_address != null){
		    if(mRemoteDeviceMac != null && mRemoteDeviceMac.equals(mac_address) && isConnected()){
		    	if(!isConnected()){
		    		start();
		    	}
		    	else if(isConnected() && mRemoteDeviceMac.equals(mac_address)){
		    		mMessageHandler.obtainMessage(MSG_CONNECTING_ALREADY_CONNECTED, R.string.msg_failedto_connect_bluetooth_already_connected).sendToTarget();
		    	}
		    	else{
		    		mMessageHandler.obtainMessage(MSG_CONNECTING_TO_BT_FAILED,R.string.msg_failedto_connect_bluetooth).sendToTarget();
		    	}
		    }
		    else{
		    	cancel();
		        mMessageHandler.obtainMessage(BluetoothService.MSG_CONNECTION_CANCELLED, "").sendToTarget();
	            mRemoteDeviceMac=mac_address;
	            start();
		    }
		}
	}
	
	public void setHandler(Handler newHandler) {
		LLog.D(TAG, "Handler changed from "+mMessageHandler+" to "+newHandler);
		mMessageHandler=newHandler;
		// mProtocolParser is only created once a connect succeeds, so this call needs an
		// established connection.
		mProtocolParser.setHandler(newHandler);
	}

	public void setUUID(String serverUUID) {
		mConnectionUUID=UUID.fromString(serverUUID);
	}
	
	/**
	 * Nothing is written until ConnectThread has published mSocket. Each string goes out with a
	 * trailing newline in the platform default charset; for example, "{}" is sent as the three
	 * bytes of "{}\n". If the reader's cancel has nulled mSocketOut, the NullPointerException
	 * branch marks the link down, as an IOException does.
	 */
	public void send(String data) {

		if(mSocket != null){
			byte[] message = (data+"\n").getBytes();
			try {
				LLog.D(TAG, "Sending: "+new String(message));
				mSocketOut.write(message);
				mSocketOut.flush();
				LLog.D(TAG, "Sent: "+new String(message));
			}
			catch(NullPointerException e){
				setDisconnected();
				LLog.E(TAG, "Socket was closed. Probably server dies");
			}
			catch (IOException ex) {
				setDisconnected();
				LLog.E(TAG, ex);
			}
		}	
	}	

	/**
	 * Reads the socket until a read fails, passing each chunk and its length to mProtocolParser
	 * and marking the link connected after each one.
	 */
	private class CommunicationThread extends Thread{
		private static final String TAG = "BluetoothService.CommunicationThread";
		
		public CommunicationThread(BluetoothSocket socket) throws IOException {
			if(socket != null){
				setName("BluetoothCommunication");
				mSocketIn = socket.getInputStream();
				mSocketOut = socket.getOutputStream();
			}
		}
		@Override
		public void run() {
			byte[] buffer = new byte[2048];
			int bytes_read=0;
			LLog.D(TAG,"------- Start communication -------");
			while(true){
				try {
					// bytes_read is reset to 0 after every chunk, so each read fills the buffer
					// from its start.
					bytes_read = mSocketIn.read(buffer, bytes_read, buffer.length);
					if(bytes_read < 0){
						throw new IOException("Failed to read data from socket");
					}
					mProtocolParser.dataReceived(buffer, bytes_read);
					bytes_read=0;
					setConnected();
				} catch (IOException | NullPointerException exc) {
					// A cancel between two reads leaves mSocketIn null, so the next read throws.
					LLog.E(TAG, "Failed to read bluetooth socket",exc);
					
					// A manual cancel closes the streams and makes this read fail. It holds the
					// controller until it has dropped this thread, so only a failure not caused by
					// cancel is reported as MSG_CONNECTION_CLOSED.
					synchronized(BluetoothController.this){
						if(mCommunicationT == this){
							cancel();
							mMessageHandler.obtainMessage(BluetoothService.MSG_CONNECTION_CLOSED).sendToTarget();
						}
					}
					setDisconnected();
					break;
				}
			}
		}
		
		/**
		 * interrupt() alone does not unblock a socket read. Closing the input stream is what makes
		 * the blocked read throw so the loop ends.
		 */
		public void cancel(){
			this.interrupt();
			mIsManualCancelled=true;
			
			try {
				
				if(mSocketIn != null){
					mSocketIn.close();
					mSocketIn = null;
				}
				if(mSocketOut != null){
					mSocketOut.close();
					mSocketOut = null;
				}
			} catch (IOException exc) {
				LLog.E(TAG, "Failed to cancel socket" , exc);
			}
			mIsManualCancelled=false;
		}
	}
	
	private class ConnectThread extends Thread{
		private final String TAG = getClass().getCanonicalName();
		private BluetoothSocket mThreadSocket;
		TimeoutSupervisorThread mKillThread;
		
		public ConnectThread(BluetoothDevice device) {
			this.setName("BluetoothConnect");
			try {		
				// Prefer an insecure RFCOMM socket where the platform offers one
				Method createBluetoothSocket;
				try {
					createBluetoothSocket = device.getClass().getMethod(
							"createInsecureRfcommSocketToServiceRecord", new Class[] { UUID.class });
					mThreadSocket = (BluetoothSocket) createBluetoothSocket.invoke(device, UUID.fromString(SPP_UUID));		
				} catch (NoSuchMethodException e) {
					try {
						mThreadSocket = device.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));
					} catch (IOException ioExc) {
						mMessageHandler.obtainMessage(MSG_CONNECTING_TO_BT_FAILED);
						setDisconnected();
					}
				}
			} catch (SecurityException ex) {
				// Each of these failures is only logged and leaves mThreadSocket null, so run()
				// reports the attempt as MSG_CONNECTING_TO_BT_FAILED.
				LLog.E(this.TAG, ex);
			} catch (IllegalAccessException ex) {
				LLog.E(TAG, ex);
			} catch (IllegalArgumentException ex) {
				LLog.E(TAG, ex);				
			} catch (InvocationTargetException ex) {
				LLog.E(TAG, ex);				
			}
			// The supervisor is created here but started at the top of run(), so its 15 seconds
			// count from when the connect begins.
			mKillThread = new TimeoutSupervisorThread();
			mKillThread.setSupervisedThread(this);
		}
		@Override
		public void run() {
			mKillThread.start();
			if(mThreadSocket == null){
				mMessageHandler.obtainMessage(MSG_CONNECTING_TO_BT_FAILED, R.string.msg_failedto_connect_bluetooth).sendToTarget();
			}
			else{
				try {
					// connect() blocks until it succeeds, fails, or a cancel() from the supervisor
					// or controller closes the socket. The supervisor is interrupted on both
					// outcomes, so its sleep ends early and it does not cancel a finished attempt.
					mThreadSocket.connect();
					mKillThread.interrupt();
					setConnected();
				} catch (IOException connectExc) {
					mKillThread.interrupt();
					// A "Connection refused" message is posted as MSG_CONNECTING_PIN_FAILED; any
					// other failure becomes MSG_CONNECTING_TO_BT_FAILED.
					if(connectExc != null && "Connection refused".equals(connectExc.getMessage())){
						mMessageHandler.obtainMessage(MSG_CONNECTING_PIN_FAILED, R.string.msg_failedto_connect_bluetooth).sendToTarget();
					}
					else{
						mMessageHandler.obtainMessage(MSG_CONNECTING_TO_BT_FAILED, R.string.msg_failedto_connect_bluetooth).sendToTarget();
					}
					try {
						mThreadSocket.close();
					} catch (IOException ex) {
						LLog.E(TAG, ex);
					} catch (NullPointerException ex) {
						// cancel() has closed the socket already, which is what ended the connect.
						LLog.E(TAG, "Socket was already cancelled", ex);
					}
					if(connectExc != null){
						LLog.E(TAG, connectExc);
					}
					// The return skips publishing mSocket, so start() keeps returning false.
					setDisconnected();
					cancel();
					return;
				} catch (Exception e){
					mMessageHandler.obtainMessage(MSG_CONNECTING_TO_BT_FAILED, R.string.msg_failedto_connect_bluetooth).sendToTarget();
					return;					
				}
				
				// start(), send() and the supervisor all look at this published mSocket. A
				// cancel() between the connect and here nulls mThreadSocket, which the check below
				// catches.
				mSocket=mThreadSocket;
				if(mSocket == null){
					mMessageHandler.obtainMessage(MSG_CONNECTING_TO_BT_FAILED, R.string.msg_failedto_connect_bluetooth).sendToTarget();
				}
				else{
					mMessageHandler.obtainMessage(MSG_CONNECTING_TO_BT_SUCCEED, "succeed").sendToTarget();		
					
					try {
						// The parser must exist before the reader starts, because the first read
						// passes data straight to it.
						mProtocolParser = new JsonDataCollector(mMessageHandler);
						mCommunicationT = new CommunicationThread(mSocket);
						
					} catch (IOException exc) {
						setDisconnected();
						mCommunicationT=null;
						LLog.E(TAG, "Failed creating connecting thread" ,exc);
						return;
					}
					mCommunicationT.start();
				}
			}
		}
		
		/**
		 * Closing the socket is what ends a blocked connect(); an interrupt alone does not.
		 */
		public void cancel(){
			this.interrupt();
			if(mThreadSocket != null){
				try {
					mThreadSocket.close();
					mThreadSocket=null;
					setDisconnected();
				} catch (IOException exc) {
					LLog.E(TAG, "Failed to cancel socket" , exc);
				} catch (NullPointerException exc){
					LLog.E(TAG, "Socket was already cancelled" , exc);					
				}
			}
 		}
	}
    /**
     * Watches one ConnectThread and cancels it if no socket has been published after 15000 ms. An
     * interrupt during the sleep ends the watch without action.
     */
    private class TimeoutSupervisorThread extends Thread {
    	Thread supervisedThread=null;
    	boolean isConnected=false;
        public TimeoutSupervisorThread() {
            this.setName("BluetoothTimeoutSupervisor");
        }
        @Override
        public void run() {            
            try {
                Thread.sleep(15000);
            } catch (InterruptedException ex) {
                LLog.D(TAG," Supervisor timer thread was interrrupted",ex);
                return;
            }
            // mSocket is set once the connect has succeeded, so a null one means it still hangs.
            if(mSocket == null){
            	((BluetoothController.ConnectThread)supervisedThread).cancel();
            	supervisedThread.interrupt();
            }
        }
        private void setSupervisedThread(Thread aThis) {
			supervisedThread=aThis;
			
		}
    }
	
}
