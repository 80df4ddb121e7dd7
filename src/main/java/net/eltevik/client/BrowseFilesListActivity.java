/*
 * Browses the server's file system over Bluetooth and sends play or add-to-playlist commands for
 * chosen entries. mActualListedDir holds the path. A click appends an entry, a list request is
 * sent for the real path, and the path is committed when data arrives. Play and playlist commands
 * instead roll the entry back after building the request. Responses are parsed on a background
 * thread, and list responses return through the handler as SET_DATA to fill the fragment. The real
 * and display paths are saved to preferences on pause and restored on resume, and the connection
 * callback lists them again through getLastPosition.
 */
package net.eltevik.client;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.TextView;

import java.util.Map;

import net.eltevik.client.bluetooth.BluetoothServiceConnector;
import net.eltevik.client.bluetooth.protocol.JsonConvertor;
import net.eltevik.client.fragments.BrowseBaseFragment;
import net.eltevik.client.fragments.BrowseFilesFragment;
import net.eltevik.client.models.FilePathModel;
import net.eltevik.client.models.FilesListItemModel;
import net.eltevik.client.models.PluginController;
import net.eltevik.client.models.PluginRequest;
import net.eltevik.client.models.PluginResponse;
import net.eltevik.client.utils.PlayingStatus;

/**
 * This activity class handle user interaction with file browser. Get all needed
 * data from server and make requesrs to server.
 *
 * FIXME: Make all method names as method_name ?!?
 *
 * TODO: Make file browser to hide duplications of commands if valid command to
 * server can be done in state where there is no possibility to have right one.
 */

public class BrowseFilesListActivity extends BrowseBaseActivity implements BrowseBaseFragment.OnListItemClickListener
{

	public static final int APPEND_DATA = 455;
	public static final int SET_DATA = 456;

	private FragmentManager mFragmentManager;

	protected FilePathModel mActualListedDir;

	protected String mPrefRealPath, mPrefFakePath;
	protected SharedPreferences mSharedPrefs;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mActualListedDir = new FilePathModel();

		mActualListedDir.setPath("");

		// These two keys in my_prefs hold the real and display forms of the listed path across
		// pauses.
		mSharedPrefs = getSharedPreferences("my_prefs", MODE_PRIVATE);
		mPrefRealPath = "actualPathFileReal";
		mPrefFakePath = "actualPathFileFake";

		mBrowserFragment = new BrowseFilesFragment();

		mFragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		ft.replace(R.id.fragment_content, mBrowserFragment);

		ft.commit();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Empty strings are the defaults when nothing has been saved yet.
		mActualListedDir.setSerialisedPath(mSharedPrefs.getString(mPrefRealPath, ""), mSharedPrefs.getString(mPrefFakePath, ""));
	}

	@Override
	public void onPause()
	{
		super.onPause();

		SharedPreferences.Editor editor = mSharedPrefs.edit();
		editor.putString(mPrefFakePath, mActualListedDir.getSerialisePathFake());
		editor.putString(mPrefRealPath, mActualListedDir.getSerialisePathReal());
		editor.commit();
	}

	@Override
	public void onListItemClick(FilesListItemModel fileModel, int actionType)
	{
		// The entry is appended so that the command can use the path that includes it; both
		// commands roll it back afterwards.
		mActualListedDir.add(fileModel);
		switch (actionType) {
			case BrowseFilesFragment.CONTEXT_MENU_ITEM_ADD_TO_PLAYLIST:
				addToPlaylist();
				break;
			case BrowseFilesFragment.CONTEXT_MENU_ITEM_PLAY:
				openInPlayer();
				break;
			default:
				break;
		}

		return;
	}

	public void onListItemClick(FilesListItemModel fileModel)
	{
		mActualListedDir.add(fileModel);
		// A directory click leaves the path uncommitted until the listing arrives, and
		// isClickEnabled blocks further clicks in the meantime. A file is sent to the player and
		// rolled back.
		if (fileModel.getFileType() == FilesListItemModel.TYPE_DIRECTORY) {
			listDir();
		} else {
			openInPlayer();
		}

		return;
	}

	@Override
	public void clearList()
	{
		mBrowserFragment.clearList();
	}

	@Override
	public void handleMessage(Message msg)
	{
		switch (msg.what) {
			case BluetoothServiceConnector.MSG_DATA_RECEIVED:
				String serverResponseString = msg.getData()
					.getString("data");

				// Parsing runs off the UI thread; the list is filled later, when onPostExecute
				// posts SET_DATA.
				new FillListAsyncTask().execute(serverResponseString);

				// Commits straight away, since execute returns before parsing finishes, and this
				// re-enables clicks.
				mActualListedDir.commit();

				break;
			case SET_DATA:

				// Reads the response stored by the last finished parse. With no break, this case
				// falls through so the adapter is also notified.
				mBrowserFragment.setItems(pResponse.getData());
				dismissProgressDialog();
			case APPEND_DATA:
				mBrowserFragment.notifyDataSetChanged();
				break;
		}
	}

	protected PluginResponse pResponse;

	class FillListAsyncTask extends AsyncTask<String, Integer, Long>
	{
		@Override
		protected Long doInBackground(String... data)
		{
			// Only the first string is parsed, and the returned 0L is not used.
			if (data != null) {
				pResponse = JsonConvertor.toPluginResponse(data[0], true);
			}

			return 0L;
		}

		protected void onPreExecute()
		{
		}

		protected void onProgressUpdate(Integer... progressType)
		{
		}

		protected void onPostExecute(Long result)
		{

			// File, playlist and media lists all fill the browser. A playback status only updates
			// PlayingStatus. Any other method just ends the progress state.
			if (pResponse.getMethod()
				.equals(getString(R.string.method_getFilesList))
				|| pResponse.getMethod()
					.equals(getString(R.string.method_getPlaylist))
				|| pResponse.getMethod()
					.equals(getString(R.string.method_getMediaList))) {
				Message msg = mMessageHandler.obtainMessage(SET_DATA);
				mMessageHandler.sendMessage(msg);
			} else if (pResponse.getMethod().equals(getString(R.string.method_playbackStatus))) {
				Map<String, String> dataFirstLevel = pResponse.getDataFirstLevel();
				if (dataFirstLevel.get("status") != null) {
					PlayingStatus.setPlayingStatus(dataFirstLevel.get("status"));
				}
			}
			dismissProgressDialog();
		}
	}

	@Override
	public boolean isClickEnabled()
	{
		boolean ret = false;
		// True only once the last appended entry has been committed by a response.
		if (mActualListedDir.isCommited()) {
			ret = true;
		}
		return ret;
	}

	private void listDir()
	{
		showDelayedProgressDialog();

		TextView t = (TextView) findViewById(R.id.selected_path);
		// The display path is shown to the user, while the request uses the real path.
		t.setText(mActualListedDir.getFakePath());

		PluginRequest pRequest = new PluginRequest();
		pRequest.setPluginName("file_browser");

		pRequest.setMethod(getString(R.string.method_getFilesList));
		pRequest.addParam("path", mActualListedDir.getRealPath());

		sendDataToServer(pRequest);

		return;
	}

	protected void openInPlayer()
	{
		PluginRequest pRequest = new PluginRequest();
		pRequest.setPluginName(PluginController.selectedPluginId);
		pRequest.setMethod(getString(R.string.method_browserPlayItem));
		pRequest.addParam("path", mActualListedDir.getRealPath());
		pRequest.addParam("type", mActualListedDir.getLastItemTypeString());
		// Undoes the entry added by the click, after both request parameters have been read from
		// it.
		mActualListedDir.rollback();
		sendDataToServer(pRequest);

		return;
	}

	private void addToPlaylist()
	{
		PluginRequest pRequest = new PluginRequest();
		pRequest.setPluginName(PluginController.selectedPluginId);
		pRequest.setMethod(getString(R.string.method_fileAddToPlaylist));
		pRequest.addParam("path", mActualListedDir.getRealPath());
		pRequest.addParam("type", mActualListedDir.getLastItemTypeString());
		mActualListedDir.rollback();
		sendDataToServer(pRequest);

		return;
	}

	@Override
	public void getLastPosition()
	{
		listDir();
		return;
	}

	@Override
	public void getRoot()
	{
		// Replaces the whole path, unlike add, before listing.
		mActualListedDir.setPath("/");
		listDir();

		return;
	}

	@Override
	public void getHome()
	{
		mActualListedDir.setPath("~");
		listDir();
		return;
	}

	/**
	 * Lists the parent directory of the current one
	 */
	@Override
	public void getParentDir()
	{
		// Appends ".." as an entry, so the request names the parent through the current path.
		mActualListedDir.add("..");
		listDir();

		return;
	}

	/**
	 * Show devices
	 */
	@Override
	public void getDevices()
	{
		mActualListedDir.setPath("/media");
		listDir();
	}
}
