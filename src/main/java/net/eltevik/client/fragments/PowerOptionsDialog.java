/*
 * Shows a list of power actions and reports the chosen action's id to the host activity.
 * onCreateDialog inflates power_dialog, builds the option list and hands it to a
 * PowerOptionsAdapter on the layout's android.R.id.list ListView, with this fragment as the click
 * listener. onItemClick maps the clicked position back into the same list, so the list order and
 * the row order must stay in step. The host receives the id only if it implements
 * OnPowerOptionClickListener.
 */
package net.eltevik.client.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.eltevik.client.R;

public class PowerOptionsDialog extends DialogFragment implements AdapterView.OnItemClickListener{

	/**
	 * Action ids passed to onPowerOptionClick; each value is distinct, so the host can switch on
	 * them.
	 */
	public static final int POWER_EXIT = 55;
	public static final int POWER_SHUTDOWN = 54;
	public static final int POWER_AFTER_END = 57;
	public static final int POWER_TIMER = 58;
	public static final int POWER_SUSPEND = 59;
	public static final int POWER_HIBERNATE = 61;
	public static final int POWER_REBOOT = 66;
	
	List<PowerOption> powerOptions;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	
    	final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.power_dialog, null);
        builder.setView(dialogView);
        
        // The list is rebuilt each time the dialog is created. The order of the adds below is the
        // row order, and so the index that onItemClick uses.
        powerOptions = new ArrayList<PowerOption>();

        powerOptions.add(new PowerOption(R.drawable.button_power_exit, "Exit application", POWER_EXIT));
        powerOptions.add(new PowerOption(R.drawable.button_power_off, "Shutdown PC", POWER_SHUTDOWN));
        powerOptions.add(new PowerOption(R.drawable.button_power_end, "Shutdown after end", POWER_AFTER_END));
        powerOptions.add(new PowerOption(R.drawable.button_power_timer, "Shutdown timer", POWER_TIMER));
        powerOptions.add(new PowerOption(R.drawable.button_power_exit, "Suspend", POWER_SUSPEND));
        powerOptions.add(new PowerOption(R.drawable.button_power_exit, "Hibernate", POWER_HIBERNATE));
        powerOptions.add(new PowerOption(R.drawable.button_power_exit, "Restart", POWER_REBOOT));

        PowerOptionsAdapter dataAdapter = new PowerOptionsAdapter(getActivity(), R.id.item_name, powerOptions, inflater);
        ListView listView = (ListView) dialogView.findViewById(android.R.id.list);
		listView.setAdapter(dataAdapter);
		listView.setOnItemClickListener(this);
        
        return builder.create();
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The dialog closes before the action is dispatched, so it is gone even when the host does
		// not take the action.
		dismiss();
    	PowerOption option = powerOptions.get(position);
    	OnPowerOptionClickListener act;

		try {
            // If the host does not implement the interface, the cast fails and the click is
            // dropped without notice.
            act = (OnPowerOptionClickListener)getActivity();
        } catch (ClassCastException e) {
            return;
        }
        
        act.onPowerOptionClick(option.getActionId());
	}
    
    public interface OnPowerOptionClickListener {
        public void onPowerOptionClick(int actionId);
    }
}
