/*
 * Gathers options-menu, About dialog and menu-item handling for one activity; its public methods
 * mirror that activity's menu and dialog callbacks. onCreateOptionsMenu inflates main_menu,
 * onOptionsItemSelected acts on the settings, about and quit items, and onCreateDialog builds the
 * dialog the about item requests through showDialog. getInstance keeps one cached instance, tied
 * to the last activity it was given.
 */
package net.eltevik.client.guiComponents;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import net.eltevik.client.R;
import net.eltevik.client.SettingsActivity;

public class MenuProvider {

    /**
     * This is the request code passed to startActivityForResult when the settings screen opens.
     */
    public static final int REQUEST_SHOW_HELP = 10;
    public static final int REQUEST_SELECT_BT_DEVICE = 800;
    public static final int REQUEST_SELECT_PLUGIN = 5;

    /**
     * Dialog id passed to showDialog; onCreateDialog builds a dialog only for DIALOG_ABOUT.
     */
    public static final int DIALOG_ABOUT = 8899;
    public static final int DIALOG_CONNECTED = 6699;
    public static final int DIALOG_CONNECTING = 6698;
    public static final int DIALOG_NTPTIME = 5441;
    public static final int DIALOG_QUIT = 6147;

    private SharedPreferences mSharedPrefs;
    private Activity mActivity;
    private static MenuProvider mMenuProviderInstance = null;

    /**
     * Every message, whatever its what value, shows the unknown-error toast.
     */
    private Handler mMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            default:
                showToastOnUiThread(R.string.msg_err_unknown, Toast.LENGTH_SHORT);
                break;
            }
        }
    };

    public MenuProvider(Activity activity) {
        mActivity = activity;
        // The default shared preferences come through the application context, so they are the
        // same app-wide file whichever activity built this instance.
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity
                .getApplicationContext());
    }

    /**
     * The instance is bound to the activity passed; a different activity gets a new one.
     */
    public static MenuProvider getInstance(Activity activity) {
        // The activity is compared by reference, so a new activity, including one re-created after
        // rotation, replaces the cached instance.
        if (mMenuProviderInstance == null || mMenuProviderInstance.mActivity != activity) {
            mMenuProviderInstance = new MenuProvider(activity);
        }
        return mMenuProviderInstance;
    }

    /**
     * Returns true, so the menu is always shown.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflaterMenu = mActivity.getMenuInflater();
        inflaterMenu.inflate(R.menu.main_menu, menu);
        
        return true;
    }

    public Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_ABOUT:
            dialog = buildAboutDialog();
            break;
        default:
            // Any other id, including DIALOG_CONNECTED and DIALOG_QUIT, yields null.
            dialog = null;
        }

        return dialog;
    }

    private Dialog buildAboutDialog() {
        LayoutInflater factory = (LayoutInflater) mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = factory.inflate(R.layout.about_dialog,
                (ViewGroup) mActivity.findViewById(R.id.layout_root));
   
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.dlg_title_about);
        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface di, int i) {
                di.dismiss();
            }
        });

        return builder.create();
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        boolean lResult = true;
        switch (item.getItemId()) {
        case R.id.settings:
            Intent i = new Intent(mActivity.getBaseContext(), SettingsActivity.class);
            mActivity.startActivityForResult(i, REQUEST_SHOW_HELP);
            break;
        case R.id.about:
            mActivity.showDialog(DIALOG_ABOUT);
            break;
        case R.id.quit:
            // Quit only sends a broadcast with action "kill" and type text/plain; this class ends
            // nothing itself.
            Intent intent = new Intent("kill");
            intent.setType("text/plain");
            mActivity.sendBroadcast(intent);
            break;
        default:
            // Returning false tells the caller the item was not handled here, so other handlers
            // can take it.
            lResult = false;
        }

        return lResult;
    }
    

    private void showToastOnUiThread(final int pStringId, final int pLength) {
        ToastMessage.show(mActivity, mActivity.getString(pStringId), pLength);
    }
}
