package net.eltevik.client.bluetooth;

import android.os.Handler;

/**
 * Receives raw Bluetooth data, assembles messages and reports them through the handler.
 */
public interface IBluetoothDataCollector {

	/**
	 * Send data collected in byte buffer.
	 * @param buffer
	 * @param bytes number of received bytes
	 */
	public void dataReceived(byte[] buffer, int bytes);

	/**
	 * Used data as string.
	 * @param data
	 */
	public void dataReceived(String data);

	public void setHandler(Handler argHandler);

	public void sendCollectedData();
}
