package net.eltevik.client;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.TextView;

import net.eltevik.client.bluetooth.protocol.JsonConvertor;
import net.eltevik.client.fragments.BrowseBaseFragment;
import net.eltevik.client.fragments.BrowsePlaylistFragment;
import net.eltevik.client.models.FilesListItemModel;
import net.eltevik.client.models.PluginController;
import net.eltevik.client.models.PluginRequest;
import net.eltevik.client.models.PluginResponse;

public class BrowsePlaylistListActivity extends BrowseBaseActivity implements BrowseBaseFragment.OnListItemClickListener {

	FragmentManager mFragmentManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.files_list_activity);

		mBrowserFragment = new BrowsePlaylistFragment();

		mFragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		ft.replace(R.id.fragment_content, mBrowserFragment);
		ft.commit();
	}

	@Override
	public void handleMessage(Message msg) {
		// get cache data and convert it to object PluginResponse
		String jsonPluginList = msg.getData().getString("data");
		// Any response arrives here, but only a getPlaylist reply updates the list. Replies to
		// play, remove, shuffle, repeat or clear are dropped and do not refresh the view.
		PluginResponse pResponse = JsonConvertor.toPluginResponse(jsonPluginList);

		if (pResponse.getMethod().equals(getString(R.string.method_getPlaylist))) {
			mBrowserFragment.setItems(pResponse.getData());
		}
	}

	@Override
	public void onListItemClick(FilesListItemModel fileModel) {
		// A null or empty response path falls back to item id "0".
		String itemId = "0";
		if (fileModel.getResponsePath() != null && !fileModel.getResponsePath().equals("")) {
			itemId = fileModel.getResponsePath();
		}
		playItem(itemId);
	}
	
	/**
	 * Only the play and remove actions send a request; any other value does nothing.
	 * Unlike the single-argument overload, the response path is passed on as is, with no "0"
	 * fallback.
	 */
	public void onListItemClick(FilesListItemModel fileModel, int actionType) {
		switch (actionType) {
		case BrowsePlaylistFragment.CONTEXT_MENU_ITEM_PLAY:
			playItem(fileModel.getResponsePath());
			break;
		case BrowsePlaylistFragment.CONTEXT_MENU_ITEM_REMOVE:
			removeItem(fileModel.getResponsePath());
			break;
		default:
			break;
		}
	}
	
	/**
	 * Clicks on playlist rows are never disabled.
	 */
	public boolean isClickEnabled() {
		return true;
	}

	/**
	 * do request for the playlist of the selected plugin
	 * 
	 * TODO: refactor
	 */
	private void getPlaylist() {
		// set plugin name in text field
		TextView t = (TextView) findViewById(R.id.selected_path);
		// The path field shows the plugin id here, because a playlist has no directory path.
		t.setText(PluginController.selectedPluginId);
		// create request object
		PluginRequest pRequest = new PluginRequest();
		pRequest.setPluginName(PluginController.selectedPluginId);
		pRequest.setMethod(getString(R.string.method_getPlaylist));
		// send data
		sendDataToServer(pRequest);
	}

	/**
	 * do request for play selected item in playlist
	 * 
	 * @param itemNumber
	 * 
	 * TODO: refactor
	 */
	public void playItem(String itemNumber) {
		// set plugin name in text field
		TextView t = (TextView) findViewById(R.id.selected_path);
		t.setText(PluginController.selectedPluginId);
		// create request object with item id
		PluginRequest pRequest = new PluginRequest();
		pRequest.setPluginName(PluginController.selectedPluginId);
		pRequest.addParam("itemId", itemNumber);
		pRequest.setMethod(getString(R.string.method_playItemFromPlaylist));
		// send data
		sendDataToServer(pRequest);
	}

	/**
	 * do request for remove selected item from playlist
	 * 
	 * @param itemNumber
	 * 
	 * TODO: refactor
	 */
	public void removeItem(String itemNumber) {
		// set plugin name in text field
		TextView t = (TextView) findViewById(R.id.selected_path);
		t.setText(PluginController.selectedPluginId);
		// create request object with item id
		PluginRequest pRequest = new PluginRequest();
		pRequest.setPluginName(PluginController.selectedPluginId);
		pRequest.addParam("itemId", itemNumber);
		pRequest.setMethod(getString(R.string.method_playlistRemoveItem));
		// send data
		sendDataToServer(pRequest);
	}

	/**
	 * A playlist has no saved position to return to, so the whole playlist is requested again.
	 */
	public void getLastPosition() {
		getRoot();
	}

	@Override
	public void getRoot() {
		getPlaylist();
	}

	@Override
	public void toggleShuffle() {
		sendMethod(R.string.method_shuffle);
	}

	@Override
	public void toggleRepeatOne() {
		sendMethod(R.string.method_repeatOne);
	}

	@Override
	public void toggleRepeat() {
		sendMethod(R.string.method_repeat);
	}

	@Override
	public void clearPlaylist() {
		sendMethod(R.string.method_playlistClear);
	}
	
	/**
	 * The request carries only the plugin name and method, with no parameters; the text field is
	 * left unchanged.
	 */
	private void sendMethod(int methodString) {
		// create request object
		PluginRequest pRequest = new PluginRequest();
		pRequest.setPluginName(PluginController.selectedPluginId);
		pRequest.setMethod(getString(methodString));
		// send data
		sendDataToServer(pRequest);
	}
	
	@Override
	public void clearList() {
		mBrowserFragment.clearList();
	}
}
