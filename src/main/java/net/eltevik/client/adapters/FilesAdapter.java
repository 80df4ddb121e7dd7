/*
 * Backs a file-browser list with FilesListItemModel rows, each shown as a name plus an icon chosen
 * from the name and type. Rows come from one of two sources. setItems(DataTree) keeps the tree and
 * has refreshItems build one row per top-level key from its "type" and "path" values.
 * setItems(Map) builds one row per key and uses the value as the type. getView reuses row views
 * through ViewHolder tags.
 */
package net.eltevik.client.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import net.eltevik.client.R;
import net.eltevik.client.models.DataTree;
import net.eltevik.client.models.FilesListItemModel;

/**
 * Adapter for file browser rows. A name of ".." gets the parent icon, a directory gets the folder
 * icon, and anything else gets the media icon.
 */
public class FilesAdapter extends ArrayAdapter<FilesListItemModel> {
	
	private ArrayList<FilesListItemModel> mFiltered;
	private ArrayList<FilesListItemModel> mData;
	private LayoutInflater mInflater;
	private Filter mFilter;
	private Context mContext;
	private DataTree mFilesList;

	public FilesAdapter(Context context, int resId, ArrayList<FilesListItemModel> aEntries, LayoutInflater aInflater) {
	    super(context, resId, aEntries);
	    mContext = context;
	    mFiltered=new ArrayList<FilesListItemModel>();
	    // An empty list is not kept in mData, so mData stays null and mFiltered stays a fresh
	    // empty list, though the superclass is given aEntries in both cases.
	    if(aEntries.size()>0){
	    	this.mData=aEntries;
	    	this.mFiltered=mData;
	    }
	    mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    ViewHolder holder;

	    // A reused row already carries its ViewHolder as its tag, so the findViewById lookups run
	    // once per inflated row.
	    if (convertView == null) {
	        convertView = mInflater.inflate(R.layout.files_list_item, parent, false);
	        holder = new ViewHolder();
	        holder.text = (TextView) convertView.findViewById(R.id.filename);
	        holder.icon = (ImageView) convertView.findViewById(R.id.file_icon);
	        convertView.setTag(holder);
	    } else {
	        holder = (ViewHolder) convertView.getTag();
	    }
	    
	    FilesListItemModel fileModel = getItem(position);
	    holder.text.setText(fileModel.getFileName());

	    int imageResource=R.drawable.filebrowser_media_icon;
	    
	    // ".." is tested before the type, so the parent entry keeps its own icon even when it
	    // is a directory.
	    if(fileModel.getFileName().equals("..")){
	    	imageResource=R.drawable.filebrowser_parent_icon;
	    }
	    else if (fileModel.getFileType() == FilesListItemModel.TYPE_DIRECTORY){
	    	imageResource=R.drawable.filebrowser_folder_icon;
	    }
	    holder.icon.setImageResource(imageResource);
	    return convertView;
	}
	
	public void setItems(DataTree filesMap){
		mFilesList=filesMap;
		// refreshItems only appends, so this clear is what keeps rows from the previous tree out
		// of the list.
		clear();
		refreshItems();
	}
	
	public void refreshItems(){
		if(mFilesList!=null){
			// Holding the tree's monitor stops writers that lock the same tree from changing it
			// during the loop. Rows follow the order keySet gives.
			synchronized(mFilesList){
				for(String fileNameOrig : mFilesList.keySet()){
					FilesListItemModel model = new FilesListItemModel();
					model.setFileName(fileNameOrig);
					Map<String,String> paramMap=mFilesList.get(fileNameOrig).getFirstLevel();

					// A key without "type" or "path" leaves that field at the model's default.
					if(paramMap.containsKey("type")){
						model.setFileType(paramMap.get("type"));
					}
					if(paramMap.containsKey("path")){
						model.setResponsePath(paramMap.get("path"));
					}
					add(model);

				}
			}
		}
	}
	
	static class ViewHolder {
	    TextView text;
	    ImageView icon;
	}

	/**
	 * For example, {"a.mp3": x} gives one row named a.mp3 whose type is set from x. Rows follow
	 * the map's key order.
	 */
	public void setItems(Map<String, String> pluginMap) {
		clear();
		for(String fileNameOrig : pluginMap.keySet()){
			FilesListItemModel model = new FilesListItemModel();
			model.setFileName(fileNameOrig);
			model.setFileType(pluginMap.get(fileNameOrig));
			add(model);
		}
		
	}
}
