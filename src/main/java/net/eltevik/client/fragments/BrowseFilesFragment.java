/*
 * Shows a fast-scrolling file list filled from a DataTree through FilesAdapter, and forwards taps
 * and context-menu choices to the host activity. onCreateView must run before clearList, setItems
 * or notifyDataSetChanged, because it builds the adapter those methods use. A plain tap is
 * forwarded only while the host reports clicks as enabled. A long press opens a menu, and the
 * chosen item id is passed along as the action.
 */
package net.eltevik.client.fragments;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import net.eltevik.client.R;
import net.eltevik.client.adapters.FilesAdapter;
import net.eltevik.client.models.DataTree;
import net.eltevik.client.models.FilesListItemModel;

public class BrowseFilesFragment extends BrowseBaseFragment {

	/**
	 * Context-menu item ids; the chosen id reaches the host unchanged as the action argument of
	 * onListItemClick(item, action).
	 */
	public static final int CONTEXT_MENU_ITEM_PLAY = 5;
	public static final int CONTEXT_MENU_ITEM_ADD_TO_PLAYLIST = 9;

	private OnListItemClickListener mActivity = null;
	private ArrayList<FilesListItemModel> mFileNames;
	private FilesAdapter mFilesListAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.files_list, container, false);
		
		mFileNames = new ArrayList<FilesListItemModel>();
		mFilesListAdapter = new FilesAdapter(getActivity(), R.layout.files_list, mFileNames, inflater);
		setListAdapter(mFilesListAdapter);

		ListView list = (ListView) view.findViewById(android.R.id.list);
		list.setFastScrollEnabled(true);
		registerForContextMenu(list);
		try {
			// The host activity is cast once and kept. If it does not implement the listener, view
			// creation fails with a ClassCastException that names the activity.
			mActivity = (OnListItemClickListener) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(getActivity().toString() + " must implement OnListItemClickListener");
		}

		// The loading image is optional in the layout, so the rotate animation is attached only
		// when the image is found.
		ImageView loadingImage = (ImageView)view.findViewById(R.id.list_loading_image);
		if(loadingImage != null){
			loadingImage.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate));
		}

		return view;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle("Context Menu");
		menu.add(0, CONTEXT_MENU_ITEM_PLAY, 0, "Play");
		menu.add(0, CONTEXT_MENU_ITEM_ADD_TO_PLAYLIST, 0, "Add to playlist");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu was registered on the list, so its info carries the long-pressed row position,
		// which is used to fetch that row's model from the adapter.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		FilesListItemModel fileModel = mFilesListAdapter.getItem(info.position);
		mActivity.onListItemClick(fileModel, item.getItemId());

		return true;
	}



	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Taps are dropped while the host reports clicks as disabled; context-menu actions skip
		// this check.
		if(mActivity.isClickEnabled()){
			FilesListItemModel fileModel = (FilesListItemModel)l.getItemAtPosition(position);
			mActivity.onListItemClick(fileModel);
		}
	}

	@Override
	public void clearList() {
		mFilesListAdapter.clear();
	}

	@Override
	public void setItems(DataTree dataTree) {
		// The adapter is told to redraw right after the new tree is loaded.
		mFilesListAdapter.setItems(dataTree);
		mFilesListAdapter.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		mFilesListAdapter.notifyDataSetChanged();
	}
}
