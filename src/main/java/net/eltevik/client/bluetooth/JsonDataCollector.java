package net.eltevik.client.bluetooth;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.eltevik.client.utils.LLog;

/**
 * Class collects data received from bluetooth connection and sends whole data
 * message, after message end if reached. JSON message must at the last line end
 * with '\n'.
 */
public class JsonDataCollector implements IBluetoothDataCollector {

	private static final String TAG = "JsonDataCollector";

	private ByteArrayOutputStream baos = new ByteArrayOutputStream();
	/**
	 * Received json message, appended until the end of line is received.
	 */
	private StringBuilder mCollectedMessage = new StringBuilder();
	/**
	 * Handler to send all informations outside.
	 */
	Handler mMessageHandler;

	public static final int MSG_DATA_RECEIVED = 21;
	public static final int MSG_DATA_SEND = 22;
	public static final int MSG_DATA_CORRUPTED = 76;

	public static final int TYPE_DATA_JSON = 87;

	private final Charset UTF8_CHARSET = Charset.forName("UTF-8");

	public JsonDataCollector() {
	}

	public JsonDataCollector(Handler handler) {
		mMessageHandler = handler;
	}

	@Override
	public void setHandler(Handler handler) {
		mMessageHandler = handler;
	}

	/**
	 * Process received data.
	 *
	 * @param buffer Bytes received from bluetooth connection.
	 * @param bytes  Number of bytes written in buffer.
	 */
	@Override
	public void dataReceived(byte[] buffer, int bytes) {
		String lineRead = "";

		// The stream is cleared on every call, so only this chunk is decoded; accumulation happens
		// in mCollectedMessage.
		baos.reset();
		baos.write(buffer, 0, bytes);


		// A zero-byte chunk still passes an empty string on, which appends nothing.
		if (bytes >= 0) {
			try {

				lineRead = baos.toString("UTF-8");

			} catch (UnsupportedEncodingException ex) {
				Logger.getLogger(JsonDataCollector.class.getName()).log(Level.SEVERE, null, ex);
			}
			dataReceived(lineRead);
			LLog.D(TAG, "Received: " + lineRead);
		}
	}

	/**
	 * Collects received data forming message. If last message bytes is '\n',
	 * then whole message is sent to mMessageHandler and collector is purged for new
	 * messages.
	 *
	 * @param lineRead Received data.
	 */
	@Override
	public void dataReceived(String lineRead) {
		int indexEOL;
		// The first '\n' ends a message; text after it in the same chunk starts the next one.
		// Example: chunk "{"a":1}\n{"b"" sends "{"a":1}" and keeps "{"b"".
		indexEOL = lineRead.indexOf("\n");
		boolean isCollected = false;
		String nextMessage = "";
		if (indexEOL >= 0) {
			// New line is at this received string + previously received
			// messages.
			// Characters behind '\n' are part of new message, collected
			// once this one is sent.
			nextMessage = lineRead.substring(indexEOL + 1);
			lineRead = lineRead.substring(0, indexEOL);
			isCollected = true;
		}
		mCollectedMessage.append(lineRead);
		if (isCollected) {
			// Send before clearing, because sendCollectedData reads mCollectedMessage.
			sendCollectedData();
			LLog.D(TAG, "Colledted message: " + mCollectedMessage);

			mCollectedMessage.setLength(0);
			dataReceived(nextMessage);
		}
		// Drop collected message and report it as corrupted if it grows over 5 MB.
		if (mCollectedMessage.length() > 5 * 1000 * 1000) {
			Message msg = mMessageHandler.obtainMessage(MSG_DATA_CORRUPTED);
			mMessageHandler.sendMessage(msg);
			mCollectedMessage.setLength(0);
		}
	}

	@Override
	public void sendCollectedData() {
		// Send received message to observers.
		Message msg = mMessageHandler.obtainMessage(MSG_DATA_RECEIVED);
		Bundle bundle = new Bundle();
		// Key "data" is the one BluetoothServiceConnector forwards to observers and uses for
		// sending.
		bundle.putString("data", mCollectedMessage.toString());
		msg.setData(bundle);
		mMessageHandler.sendMessage(msg);
	}
}
