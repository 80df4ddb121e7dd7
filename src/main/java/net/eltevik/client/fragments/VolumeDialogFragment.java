package net.eltevik.client.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

import net.eltevik.client.utils.LLog;

/**
 * Shows the volume overlay, forwards volume keys pressed while it is open to the host, and
 * dismisses itself after a short idle delay.
 */
public class VolumeDialogFragment extends DialogFragment implements DialogInterface.OnKeyListener {

    private static final String TAG = "VolumeDialogFragment";
    /**
     * Any direction other than VOLUME_DOWN shows the up icon.
     */
    public static final short VOLUME_UP = 4;
    public static final short VOLUME_DOWN = 6;
    private VolumeDialog dialog;
    private HideDelayThread hideDelay;
    private static final int MSG_DISMISS_DIALOG = 5;
    private short volumeDirection;
    
    /**
     * The direction only picks the icon shown first.
     */
    public VolumeDialogFragment(short direction){
        volumeDirection = direction;
    }

    /**
     * Used when the system re-creates the overlay; it then shows the up icon.
     */
    public VolumeDialogFragment(){
    }
        
	// Declare the event listener object
	private OnVolumeChangeListener mCallback;

    // Container Activity must implement this interface
    public interface OnVolumeChangeListener {
        public void onVolumeChangeUp();
        public void onVolumeChangeDown();
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
				
		// Verify that the host activity implements the callback interface
	    Activity activity = getActivity();
        try {
            // Instantiate the OnVolumeChangeListener so we can send events to the host
            mCallback = (OnVolumeChangeListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement OnVolumeChangeListener");
        }
		
        // The key listener is attached before returning, so volume keys pressed while the overlay
        // is shown reach onKey.
        dialog = new VolumeDialog(activity);
		
		dialog.setOnKeyListener(this);
		
		if(volumeDirection == VOLUME_DOWN){
            dialog.volumeDownIcon();
        } 
        else{
            dialog.volumeUpIcon();
        }
		
        hideDelay = new HideDelayThread();
        hideDelay.start();
        
		return dialog;
	}
	
    @Override
    public void onResume() {
        super.onResume();
        // A delay that ran out while the screen was paused starts again.
        if (!hideDelay.isAlive()) {
            hideDelay = new HideDelayThread();
            hideDelay.start();
        }
    }

    /**
     * The dismiss is posted here so it runs on the thread that created the fragment, not on the
     * delay thread.
     */
    protected Handler mMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case MSG_DISMISS_DIALOG:
                // An overlay already closed is left alone, and one on a paused screen, which may
                // have saved its state, is hidden when the screen resumes.
                if (isResumed()) {
                    dismiss();
                }
                break;
            }
        }
    };
    
    /**
     * Sleeps in 500 ms rounds. A reset() during a round causes one more round, so the dialog hides
     * about 0.5–1 s after the last key press.
     */
    class HideDelayThread extends Thread {
        private volatile boolean sleep = true;
        @Override
        public void run() {
            while(sleep) {
                try {
                    sleep = false;
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    LLog.D(TAG, "Delay to show progress runs out. Progress not showing");
                    return;
                }
            }
            mMessageHandler.obtainMessage(MSG_DISMISS_DIALOG).sendToTarget();
        }
        
        public void reset() {
            sleep = true;
        }
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        
        // Volume key down and up events are both consumed so they skip default handling. Only
        // ACTION_DOWN triggers the callback and restarts the hide delay.
        boolean consumed = false;
        int action = keyEvent.getAction();
        int kCode = keyEvent.getKeyCode(); 
        
        // mCallback is set in onCreateDialog. Until then no key is consumed.
        if(mCallback != null){
            switch(kCode){
                case KeyEvent.KEYCODE_VOLUME_UP:
                    consumed = true;
                    if(action == KeyEvent.ACTION_DOWN){
                        dialog.volumeUpIcon();
                        hideDelay.reset();
                        mCallback.onVolumeChangeUp();
                    }
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    consumed = true;
                    if(action == KeyEvent.ACTION_DOWN){
                        dialog.volumeDownIcon();
                        hideDelay.reset();
                        mCallback.onVolumeChangeDown();
                    }
                    break;
            }
        }
        
        return consumed;
    }
}
