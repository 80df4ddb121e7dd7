/*
 * Lets the user pick a Bluetooth device and returns its MAC address to the caller under
 * MAC_ADDRESS_KEY. Bonded devices are listed at start. The scan button clears the second list,
 * starts discovery, and stays hidden until the receiver sees discovery finish. Each list row holds
 * the name and the address on two lines, and the click listener recovers the address from the
 * second line. The result stays RESULT_CANCELED unless a row with an address is chosen.
 */
package net.eltevik.client;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;

import net.eltevik.client.utils.LLog;

public class BluetoothDeviceListActivity extends BaseFragmentActivity
{
	public static final String MAC_ADDRESS_KEY = "mac-address";
	private static final String TAG = "DeviceListActivity";

	private ArrayAdapter<String> mPairedDevicesAD;
	private ArrayAdapter<String> mNewDevicesAD;

	private BluetoothAdapter mBtAdapter;
	private Button mScanButton;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.bluetooth_devices);
		// Set first so that leaving by back, or by clicking a placeholder row, reports
		// cancellation to the caller.
		setResult(Activity.RESULT_CANCELED);

		mScanButton = (Button) findViewById(R.id.scan_button);
		mScanButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				scanForDevices();
				v.setVisibility(View.GONE);
			}
		});
		mPairedDevicesAD = new ArrayAdapter<String>(this, R.layout.bluetooth_devices_list_item);
		mNewDevicesAD = new ArrayAdapter<String>(this, R.layout.bluetooth_devices_list_item);

		{
			ListView pairedDevicesLV = (ListView) findViewById(R.id.paired_devices);
			pairedDevicesLV.setAdapter(mPairedDevicesAD);
			pairedDevicesLV.setOnItemClickListener(mDeviceSelected);
		}
		{
			ListView newDevicesLV = (ListView) findViewById(R.id.new_devices);
			newDevicesLV.setAdapter(mNewDevicesAD);
			newDevicesLV.setOnItemClickListener(mDeviceSelected);
		}

		{
			// The same receiver is registered under two filters, one per action; the single
			// unregisterReceiver call in onDestroy removes both registrations.
			IntentFilter iFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			registerReceiver(mBtReceiver, iFilter);
		}
		{
			IntentFilter iFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			registerReceiver(mBtReceiver, iFilter);
		}

		Set<BluetoothDevice> btPairedDevices = mBtAdapter.getBondedDevices();
		if (btPairedDevices.size() > 0) {
			for (BluetoothDevice device : btPairedDevices) {
				addDevice(mPairedDevicesAD, device);
			}
		} else {
			// This placeholder has no second line, so clicking it ends the activity without a
			// result.
			mPairedDevicesAD.add(getResources().getText(R.string.msg_no_paired_devices)
				.toString());
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mBtAdapter.cancelDiscovery();
		unregisterReceiver(mBtReceiver);
	}

	private void addDevice(ArrayAdapter<String> adapter, BluetoothDevice device)
	{
		// The row format is name, newline, address, for example "Speaker\n00:11:22:33:44:55", and
		// the click listener depends on this layout. A device with no name shows as "null" on the
		// first line.
		adapter.add(String.format("%s\n%s", device.getName(), device.getAddress()));
	}

	private void scanForDevices()
	{
		LLog.D(TAG, "Starting device discovery.");

		mNewDevicesAD.clear();

		setProgressBarIndeterminateVisibility(true);
		setTitle(R.string.msg_scanning);

		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
		findViewById(R.id.new_devices).setVisibility(View.VISIBLE);

		// Any running discovery is cancelled before restarting, so each scan begins with an empty
		// new-device list.
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}
		mBtAdapter.startDiscovery();
	}

	private OnItemClickListener mDeviceSelected = new OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			mBtAdapter.cancelDiscovery();
			String mac = ((TextView) view).getText().toString();
			try {
				// For "Speaker\n00:11:22:33:44:55" the split gives two parts and index 1 is the
				// address. A placeholder row gives one part, so the index throws and the activity
				// closes as cancelled.
				mac = mac.split("\n")[1];
			} catch (ArrayIndexOutOfBoundsException e) {
				finish();
				return;
			}

			Intent data = new Intent();
			data.putExtra(MAC_ADDRESS_KEY, mac);
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	};

	private final BroadcastReceiver mBtReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				addDevice(mNewDevicesAD, device);
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				setProgressBarIndeterminateVisibility(false);
				setTitle(R.string.msg_select_device);
				// Adds a placeholder only when discovery found nothing; clicking that row cancels.
				if (mNewDevicesAD.getCount() == 0) {
					mNewDevicesAD.add(getResources().getText(R.string.msg_no_devices_found)
						.toString());
				}

				// Shows the button that the click hid, so another scan can be started.
				mScanButton.setVisibility(View.VISIBLE);
			} else {
				LLog.D(TAG, String.format("BTReceiver: Unknown action. %s", action));
			}
		}
	};
}
