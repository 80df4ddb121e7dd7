/*
 * Resolves between button view ids and method names. The base buttons are built once from
 * BaseButtonsEnum, resolving each name through the Context. setSupportedButtonMethods then adds
 * server methods missing from that list as extra buttons. getMethodString searches base buttons
 * before extra ones, and getExtraButtonIcon maps a method name to a drawable.
 */
package net.eltevik.client.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.Map;

import net.eltevik.client.models.ExtraButtonModel;

public class ButtonMethodConversionUtils {
    private ArrayList<ExtraButtonModel> mBaseButtons;
    private ArrayList<ExtraButtonModel> mExtraButtons;
    private ArrayList<ExtraButtonModel> mBaseMethods;
    private Context mContext;

    public ButtonMethodConversionUtils(Context context) {
        mContext = context;
        mExtraButtons = new ArrayList<>();
        mBaseButtons = new ArrayList<>();

        for (BaseButtonsEnum baseButton : BaseButtonsEnum.values()) {
     	   ExtraButtonModel bButton = new ExtraButtonModel(baseButton.buttonViewId(),context.getString(baseButton.methodNameId()));
               mBaseButtons.add(bButton);
        }
    }

    public void setSupportedButtonMethods(Map<String, String> supportedMethods) {
        // Each call rebuilds the extras from scratch, so only the latest method set is kept.
        mExtraButtons.clear();
        for (String methodId : supportedMethods.keySet()) {
            // Extra buttons start with view id 0. While it stays 0, getMethodString(0) returns a
            // base name first, so an extra is reached only after its id is set.
            ExtraButtonModel bButton = new ExtraButtonModel(0, methodId);
            // contains uses ExtraButtonModel.equals, so the match is by method name only.
            if (!mBaseButtons.contains(bButton))
                mExtraButtons.add(bButton);
        }
    }

    public String getMethodString(int viewId) {

        for (ExtraButtonModel baseButton : mBaseButtons) {
            if (baseButton.getButtonViewResourceId() == viewId)
                return baseButton.getButtonMethodName();
        }

        for (ExtraButtonModel extraButton : mExtraButtons) {
            if (extraButton.getButtonViewResourceId() == viewId)
                return extraButton.getButtonMethodName();
        }

        // Returned when neither list has the view id.
        return "__unknown__";
    }
    
    public ArrayList<ExtraButtonModel> getExtraButtons(){
    	// Returns the list itself, so changes a caller makes through it are seen here.
    	return mExtraButtons;
    }
    
    
    public int getExtraButtonIcon(String methodName){
   	 // Stays 0 when no entry matches, and the first match wins.
   	 int iconId = 0;   	 
   	 for (ExtraButtonsIconsEnum baseButton : ExtraButtonsIconsEnum.values()) {
   		 if (methodName.equals(baseButton.methodName())){
                iconId = baseButton.iconId();
                break;
            }
        } 
   	 
         return iconId;
    }
    

}
