/*
 * Lists plugin names and maps a chosen row back to its plugin id. setItems splits each map entry
 * into two parallel lists, with the id and name at the same index, and also adds the name to the
 * adapter. getView inflates a new row on every call and labels it from the names list.
 */
package net.eltevik.client.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import net.eltevik.client.R;

public class PluginListAdapter extends ArrayAdapter<String> {
	private ArrayList<String> mFiltered;
	private LayoutInflater mInflater;
	private Filter mFilter;
	private ArrayList<String> mPluginNames;
	private ArrayList<String> mPluginIds;

	public PluginListAdapter(Context context, int resId, ArrayList<String> aEntries, LayoutInflater aInflater) {
	    super(context, resId);
	    mInflater = aInflater;
	    if(aEntries.size()>0){
	    	mPluginNames=aEntries;
	    }
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row;
		row = mInflater.inflate(R.layout.plugin_list_item, parent, false);
	    
	    TextView label=(TextView)row.findViewById(R.id.plugin_name);
	    // A position past the end of the names list leaves the label as inflated.
	    if(mPluginNames.size()>position){
	    	label.setText(mPluginNames.get(position));
	    }

	    return(row);
	}
	
	public void setItems(Map<String, String> pluginMap) {
		clear();
		mPluginNames=new ArrayList<String>();
		mPluginIds=new ArrayList<String>();
		Iterator<Map.Entry<String, String>> i = pluginMap.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry<String, String> pairs = i.next();
			mPluginIds.add(pairs.getKey());
			String pluginName=pairs.getValue();
			mPluginNames.add(pluginName);
			add(pluginName);
		}
	}
	
	/**
	 * This only works after setItems has created mPluginIds. pos refers to the same entry as the
	 * row at that position.
	 */
	public String getItemIdOnPosition(int pos){
		return mPluginIds.get(pos);
	}
	
	public String getItemNameOnPosition(int pos){
		return mPluginNames.get(pos);
	}
}
