/*
 * A LinearLayout that turns a Back key release into the activity's onBackPressed while an input
 * method is active, catching the key before the keyboard does. The activity sits in a static field
 * shared by all instances and is set with setActivity; until then the layout acts like a plain
 * LinearLayout.
 */
package net.eltevik.client.guiComponents;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

public class LinearLayoutBackPress extends LinearLayout {

    private static final String TAG = "SearchLayout";
    private static Activity mActivity = null;


    public LinearLayoutBackPress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayoutBackPress(Context context) {
        super(context);
    }

    public static void setActivity(Activity activity) {
        mActivity = activity;
    }


    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if(mActivity!=null ){
            InputMethodManager manager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

            if ( manager.isActive() ) {
                // A press comes as a down and an up event; it goes back once, on the up.
                if ( event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    mActivity.onBackPressed();
                }
            }
        }
        
        // The event still goes on to normal pre-IME dispatch, so the input method also gets the
        // Back key.
        return super.dispatchKeyEventPreIme(event);
    }

}
