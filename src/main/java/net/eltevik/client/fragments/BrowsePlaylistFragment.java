/*
 * Shows the playlist as a list filled from a DataTree through FilesAdapter, and hands taps and
 * context-menu choices to the host activity. onCreateView builds the adapter that clearList,
 * setItems and notifyDataSetChanged use, so it must run first. Unlike the file browser, it
 * forwards taps without asking the host whether clicks are enabled, and its long-press menu offers
 * Play and Remove.
 */
package net.eltevik.client.fragments;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import net.eltevik.client.R;
import net.eltevik.client.adapters.FilesAdapter;
import net.eltevik.client.models.DataTree;
import net.eltevik.client.models.FilesListItemModel;

public class BrowsePlaylistFragment extends BrowseBaseFragment {

	/**
	 * Ids sent to the host as the action of onListItemClick(item, action); they differ from the
	 * file browser's ids 5 and 9.
	 */
	public static final int CONTEXT_MENU_ITEM_PLAY = 4;
	public static final int CONTEXT_MENU_ITEM_REMOVE = 7;

	private OnListItemClickListener mActivity = null;
	private ArrayList<FilesListItemModel> mFileNames;
	private FilesAdapter mFilesListAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.list_playlist, container, false);

		mFileNames = new ArrayList<FilesListItemModel>();
		mFilesListAdapter = new FilesAdapter(getActivity(), R.layout.list_playlist, mFileNames, inflater);
		setListAdapter(mFilesListAdapter);

		ListView list = (ListView) view.findViewById(android.R.id.list);
		registerForContextMenu(list);
		try {
			// Same host contract as the file browser: a host that does not implement the listener
			// makes view creation fail with a message naming it.
			mActivity = (OnListItemClickListener) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(getActivity().toString() + " must implement OnListItemClickListener");
		}

		return view;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle("Context Menu");
		menu.add(0, CONTEXT_MENU_ITEM_PLAY, 0, "Play");
		menu.add(0, CONTEXT_MENU_ITEM_REMOVE, 0, "Remove");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The position of the long-pressed row selects the model, which is passed on together with
		// the chosen menu id.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		FilesListItemModel fileModel = mFilesListAdapter.getItem(info.position);
		mActivity.onListItemClick(fileModel, item.getItemId());

		return true;
	}

	/*
	 * OnClick Listener for a single list item
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Forwarded on every tap, with no isClickEnabled check.
		FilesListItemModel fileModel = (FilesListItemModel)l.getItemAtPosition(position);
		mActivity.onListItemClick(fileModel);
	}

	@Override
	public void clearList() {
		mFilesListAdapter.clear();
	}

	@Override
	public void setItems(DataTree dataTree) {
		mFilesListAdapter.setItems(dataTree);
		mFilesListAdapter.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		mFilesListAdapter.notifyDataSetChanged();
	}
}
