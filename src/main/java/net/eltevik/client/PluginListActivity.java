/*
 * Shows a full-screen list of plugins fetched through a Bluetooth service and returns the chosen
 * plugin to the caller. The connector is bound in onResume and unbound in onPause. When it reports
 * a connection, the handler sends a JSON request to the core plugin for the plugin list, and the
 * JSON reply fills the adapter. Tapping a row puts the plugin's name and id into a result Intent
 * and finishes.
 */
package net.eltevik.client;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import net.eltevik.client.adapters.PluginListAdapter;
import net.eltevik.client.bluetooth.BluetoothServiceConnector;
import net.eltevik.client.bluetooth.protocol.JsonConvertor;
import net.eltevik.client.models.PluginRequest;
import net.eltevik.client.models.PluginResponse;

public class PluginListActivity extends ListActivity {

	private PluginListAdapter mPluginListAdapter;
	private BluetoothServiceConnector mBluetoothServiceConnector;
	/**
	 * Set false in onPause so the handler drops any message that arrives while the activity is not
	 * in the foreground.
	 */
	private boolean mIsActivityVisible = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mIsActivityVisible = true;
		// Must run before setContentView, because Android rejects window feature requests once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.plugin_list);

		LayoutInflater inflater = getLayoutInflater();

		// Starts empty; rows appear only after the plugin list reply arrives.
		mPluginListAdapter = new PluginListAdapter(this,
				R.layout.plugin_list_item, new ArrayList<>(), inflater);

		mBluetoothServiceConnector = new BluetoothServiceConnector(this,
				mMessageHandler);

		setListAdapter(mPluginListAdapter);

		ImageView loadingImage = (ImageView) findViewById(R.id.dlg_loading_image);
		// The layout may lack the loading image, so the rotate animation is attached only when the
		// view exists.
		if (loadingImage != null) {
			loadingImage.setAnimation(AnimationUtils.loadAnimation(this,
					R.anim.rotate));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		mIsActivityVisible = true;
		mBluetoothServiceConnector.bind();
	}

	@Override
	protected void onPause() {
		super.onPause();

		mIsActivityVisible = false;
		mBluetoothServiceConnector.unbind();
	}

	protected Handler mMessageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (!mIsActivityVisible)
				return;

			switch (msg.what) {
			case BluetoothServiceConnector.MSG_DATA_RECEIVED:
				// the plugin list arrived as JSON
				String jsonPluginList = msg.getData().getString("data");

				PluginResponse pResponse = JsonConvertor
						.toPluginResponse(jsonPluginList);

				// Only the first level of the response data is shown; the adapter's items are
				// replaced, then notifyDataSetChanged redraws the list.
				mPluginListAdapter.setItems(pResponse.getData().getFirstLevel());
				mPluginListAdapter.notifyDataSetChanged();
				break;
			case BluetoothServiceConnector.MSG_SERVICE_CONNECTED:
				// ask the core plugin for the plugin list
				PluginRequest pRequest = new PluginRequest();
				// Runs on each connection message, so every new connection asks for the list
				// again.
				pRequest.setPluginName("core");
				pRequest.setMethod(getString(R.string.method_getPluginList));

				String requestString = JsonConvertor.toJson(pRequest);

				mBluetoothServiceConnector.send(requestString);

				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// The caller reads both values from the result Intent under the keys "pluginName" and
		// "pluginId".
		String pluginId = mPluginListAdapter.getItemIdOnPosition(position);
		String pluginName = mPluginListAdapter.getItemNameOnPosition(position);

		Intent data = new Intent();
		data.putExtra("pluginName", pluginName);
		data.putExtra("pluginId", pluginId);

		setResult(RESULT_OK, data);

		// Releases the service connection before the activity closes.
		mBluetoothServiceConnector.unbind();

		finish();

	}
}
