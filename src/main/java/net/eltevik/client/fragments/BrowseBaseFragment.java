/*
 * Abstract list-fragment contract shared by the file and playlist browsers: a subclass clears its
 * list, loads it from a DataTree and refreshes it, and reports row clicks to a host that
 * implements OnListItemClickListener.
 */
package net.eltevik.client.fragments;

import android.support.v4.app.ListFragment;

import net.eltevik.client.models.DataTree;
import net.eltevik.client.models.FilesListItemModel;

public abstract class BrowseBaseFragment extends ListFragment {

	public interface OnListItemClickListener {
		public boolean isClickEnabled();
		public void onListItemClick(FilesListItemModel item);
		public void onListItemClick(FilesListItemModel item, int action);
	}

	public abstract void clearList();
	public abstract void setItems(DataTree dataTree);
	public abstract void notifyDataSetChanged();
}
