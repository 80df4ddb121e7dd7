/*
 * Browses a remote media folder tree through plugin requests and plays files from it. Every
 * navigation action first changes the shared mActualListedDir path, then calls listDir, which
 * shows a progress dialog, displays the fake path and asks the server for a listing at the real
 * path. Clicking a file also appends it, but sends a play request instead.
 */
package net.eltevik.client;

import android.os.Bundle;
import android.widget.TextView;

import net.eltevik.client.models.FilePathModel;
import net.eltevik.client.models.FilesListItemModel;
import net.eltevik.client.models.PluginController;
import net.eltevik.client.models.PluginRequest;

public class BrowseMediaListActivity extends BrowseFilesListActivity {
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mActualListedDir = new FilePathModel();
		mPrefRealPath = "actualPathMediaReal";
		mPrefFakePath = "actualPathMediaFake";
	}

	@Override
	public void onListItemClick(FilesListItemModel fileModel) {
		// The clicked item is appended before branching so that both the listing and the play
		// request use its real path.
		mActualListedDir.add(fileModel);
		if (fileModel.getFileType() == FilesListItemModel.TYPE_DIRECTORY) {
			listDir();
    	} else {
    		openInPlayer();
    	}
	}
	
    /**
     * do request for list files in selected directory
     */
    private void listDir() {

		showDelayedProgressDialog();
        
        TextView t = (TextView) findViewById(R.id.selected_path);
        t.setText(mActualListedDir.getFakePath());

		PluginRequest pRequest = new PluginRequest();
		pRequest.setPluginName(PluginController.selectedPluginId);
		pRequest.setMethod(getString(R.string.method_getMediaList));
		pRequest.addParam("path", mActualListedDir.getRealPath());
		sendDataToServer(pRequest);
	}
    
    /**
     *  send path to server and play it
     */
    protected void openInPlayer() {
		PluginRequest pRequest = new PluginRequest();
		pRequest.setPluginName(PluginController.selectedPluginId);
		pRequest.setMethod(getString(R.string.method_mediaPlayItem));
		pRequest.addParam("path", mActualListedDir.getRealPath());
		pRequest.addParam("type", mActualListedDir.getLastItemTypeString());
		// Rollback must come after reading the path and type, so the file is dropped and the
		// listed folder stays current.
		mActualListedDir.rollback();
		sendDataToServer(pRequest);
    }
    
    public void getLastPosition() {
    	listDir();
	}

	@Override
	public void getRoot() {
        mActualListedDir.setPath("/");
        listDir();
	}
	
	@Override
	public void getHome() {
	    mActualListedDir.setPath("~");
	    listDir();
	}

	@Override
	public void getParentDir() {
    	// Appends ".." as a path entry instead of removing the last one.
    	mActualListedDir.add("..");
    	listDir();
	}
	
	@Override
	public void getDevices() {
	    mActualListedDir.setPath("/");
        listDir();
	}
}
