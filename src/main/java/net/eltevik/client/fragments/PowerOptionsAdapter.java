/*
 * Fills each row of the power dialog's list from a PowerOption, putting its image resource into
 * item_icon and its text into item_name. The inflater comes from the caller instead of the
 * context, and a row the list hands back for reuse is refilled, so only missing rows are inflated.
 */
package net.eltevik.client.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.eltevik.client.R;

/**
 * Rows of the power dialog: the option's icon and its name.
 */
class PowerOptionsAdapter extends ArrayAdapter<PowerOption> {

	private LayoutInflater mInflater;

	PowerOptionsAdapter(Context context, int textViewResourceId, List<PowerOption> options,
			LayoutInflater inflater) {
		super(context, textViewResourceId, options);
		mInflater = inflater;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// The parent is given for layout parameters, but the row is not attached to it because the
		// list adds the row itself.
		if (row == null) {
			row = mInflater.inflate(R.layout.power_dialog_list_item, parent, false);
		}
		PowerOption option = getItem(position);
		((ImageView) row.findViewById(R.id.item_icon)).setImageResource(option.getImgResourceId());
		((TextView) row.findViewById(R.id.item_name)).setText(option.getText());
		return row;
	}
}
