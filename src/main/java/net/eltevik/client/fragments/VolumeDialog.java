/*
 * An untitled overlay dialog showing a volume-up or volume-down icon near the top of the screen;
 * VolumeDialogFragment creates it and switches the icon on each key press.
 */
package net.eltevik.client.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import net.eltevik.client.R;

class VolumeDialog extends Dialog{
    
    VolumeDialog(Context context) {
        super(context);
        
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_volume);
        
        
        // The attributes object is changed in place: no dimming behind the overlay, anchored
        // top-centre, and a vertical margin of 0.2 of the container's height.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = 0.0f;
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        lp.verticalMargin = 0.2f;
                
        getWindow().setBackgroundDrawableResource(R.drawable.dialog_volume_background);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    public void volumeUpIcon(){
        // Does nothing if the layout holds no volume_icon view.
        ImageView image = (ImageView) this.findViewById(R.id.volume_icon);
        
        if(image != null){
            image.setImageResource(R.drawable.dialog_volume_up);
        }
    } 
    
    public void volumeDownIcon(){
        ImageView image = (ImageView) this.findViewById(R.id.volume_icon);
        
        if(image != null){
            image.setImageResource(R.drawable.dialog_volume_down);
        }
    }
}
