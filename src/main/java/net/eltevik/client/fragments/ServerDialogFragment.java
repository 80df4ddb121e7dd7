/*
 * Shows a one-button alert whose title and message come from a string map given through
 * setDialogData. The map is copied into the saved state and read back in onCreateDialog when the
 * system re-creates the dialog.
 */
package net.eltevik.client.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.HashMap;
import java.util.Map;

public class ServerDialogFragment extends DialogFragment{
    
    Map<String, String> mData;
            
    /**
     * Must be called before the dialog is created, because onCreateDialog reads mData directly. A
     * dialog that the system re-creates gets it back from its saved state.
     */
    public void setDialogData(Map<String, String> map){
        this.mData = map;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The map is copied into a HashMap because putSerializable needs a Serializable value, and
        // the Map type does not promise one.
        outState.putSerializable("data", new HashMap<String, String>(mData));
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mData = (Map<String, String>) savedInstanceState.getSerializable("data");
        }
        // A missing key leaves its text empty. For example, {"type":"error"} gives the title
        // "ERROR" and no message.
        String type = "";
        String msg = "";
        if(mData.containsKey("type")){
            type = mData.get("type");
        }
        
        if(mData.containsKey("msg")){
            msg = mData.get("msg");
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(type.toUpperCase());
        builder.setMessage(msg);
        // The OK listener does nothing, because the AlertDialog closes itself when a button is
        // pressed.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
                
            }
        });
        
        return builder.create();
    }
}
