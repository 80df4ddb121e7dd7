/*
 * Main screen of a remote-control client that drives media and power plugins on a server over a
 * Bluetooth link held by BluetoothServiceConnector. Button clicks, seek moves, volume keys, typed
 * keys and power choices each become a PluginRequest, which bluetoothSendData turns into JSON and
 * sends. Replies come back through mMessageHandler, are parsed into a PluginResponse and routed by
 * handlePluginResponse, and some replies send the next request in a chain (metadata, then
 * position, then playback status). Device, plugin and file pickers are separate activities whose
 * results return through onActivityResult by request code. The selected plugin id is read through
 * PluginController's static getter, and showingDialogId, isActivityFocused and
 * mIsAfterOnSaveInstance gate dialogs, incoming data and key handling across the lifecycle
 * callbacks.
 */
package net.eltevik.client;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.eltevik.client.adapters.MyPagerAdapter;
import net.eltevik.client.bluetooth.BluetoothServiceConnector;
import net.eltevik.client.bluetooth.protocol.JsonConvertor;
import net.eltevik.client.fragments.HelpDialogFragment;
import net.eltevik.client.fragments.PowerOptionsDialog;
import net.eltevik.client.fragments.ServerDialogFragment;
import net.eltevik.client.fragments.TimerPickerDialog;
import net.eltevik.client.fragments.VolumeDialogFragment;
import net.eltevik.client.guiComponents.LinearLayoutBackPress;
import net.eltevik.client.guiComponents.MenuProvider;
import net.eltevik.client.guiComponents.ToastMessage;
import net.eltevik.client.models.PluginController;
import net.eltevik.client.models.PluginRequest;
import net.eltevik.client.models.PluginResponse;
import net.eltevik.client.utils.ButtonMethodConversionUtils;
import net.eltevik.client.utils.LLog;
import net.eltevik.client.utils.PlayingStatus;
import net.eltevik.client.utils.SoundPlayer;

/**
 * The activity registers as the listener for the pager and for the power, timer and volume dialog
 * fragments, so their choices come back as calls to the overridden methods below.
 */
public class MainActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener,
        PowerOptionsDialog.OnPowerOptionClickListener,
        TimerPickerDialog.OnTimerSetListener,
        VolumeDialogFragment.OnVolumeChangeListener
{

    /* This constants are used to find the corresponding action on the dispatched event. it can be
     * the return of a selected Sub-Activity
     */
    private static final String TAG = "MainActivity";
    /**
     * Request codes must stay distinct from each other and from MenuProvider.REQUEST_SHOW_HELP,
     * because results are told apart only by this code.
     */
    public static final int REQUEST_ENABLE_BT = 0;
    public static final int REQUEST_SELECT_BT_DEVICE = 1;
    public static final int REQUEST_SELECT_PLUGIN = 5;
    /**
     * All three browse buttons start their activities with this one code, and onActivityResult
     * does nothing with their results.
     */
    public final static int REQUEST_FILE_BROWSER = 7;
    /* Dialog ids */
    public static final int DLG_WAITING = 1;
    /**
     * Dialog ids are only used here if mMenuProvider.onCreateDialog returns null for them, because
     * the menu provider is asked first.
     */
    public static final int DLG_CONNECTING_TO_BLUETOOTH = 8;
    public static final int DLG_ENABLING_BLUETOOTH = 12;
   
    /*
     * the Bluetooth Controller object that provides the Bluetooth connection. 
     */
    private BluetoothServiceConnector bluetoothServiceConnector;
    private SoundPlayer mSoundPlayer;
    /**
     * Holds the address picked in the device list. It is also written to preferences under
     * "last_used_btdevice" so the next onCreate can reconnect.
     */
    private String macAddress = ""; //currently selected device
    /**
     * Zero means no tracked progress dialog is showing. Only dialogShow sets it to another value,
     * and dialogDismiss resets it to zero.
     */
    private int showingDialogId = 0; 
    private String prefs_mac_address; //Device remembered in prefs
    private SharedPreferences sharedPrefs;
    private boolean showHelp;
    /**
     * True between onResume and onPause. Data messages that arrive while it is false are dropped
     * rather than queued.
     */
    private boolean isActivityFocused;
    /**
     * Set once the state is saved and cleared in onResume. While it is set, dispatchKeyEvent does
     * nothing, so key presses cannot open dialog fragments after the state has been saved.
     */
    private boolean mIsAfterOnSaveInstance;

    private MyPagerAdapter mPagerAdapter;
    private ViewPager mViewPager;
    
    /**
     * Stores the selected plugin's description through this instance. The selected id is read
     * through the class-level static getter everywhere in this file.
     */
    private PluginController pluginController;
    /**
     * Maps button view ids to method names. It is filled from the getMethodList reply and read by
     * onClickMediaButton and onClickExtraButton.
     */
    private ButtonMethodConversionUtils buttonMethodConversion;
    
    /**
     * Armed by the first back press and cleared by a background thread two seconds later, so only
     * a second press inside that window passes through.
     */
    private boolean isQuitConfirmed;
    /**
     * Receives messages from the Bluetooth service
     * used to control the main data stream
     */
     protected Handler mMessageHandler = new Handler() { 

        /** Gets called on every message that is received */
        @Override
        public void handleMessage(Message msg) {

            // Every message first removes the tracked progress dialog. This is how the connecting
            // dialog shown after a device pick is closed, whatever the outcome.
            dialogDismiss();
            switch (msg.what) {
                case BluetoothServiceConnector.MSG_SERVICE_DISCONNECTED:
                    // After a disconnect, the info text shows the disconnected state and all media
                    // display data is erased.
                    mPagerAdapter.getMediaButtonsFragment().changeInfoText(getString(R.string.btn_bluetooth_disconnected));
                    mPagerAdapter.getMediaDisplayFragment().eraseAllData();
                                
                    break;
                case BluetoothServiceConnector.MSG_SERVICE_CONNECTED:
                    // As soon as the link is up, the "core" plugin is asked for its plugin list,
                    // before any plugin is chosen.
                    PluginRequest pRequest = new PluginRequest();
                    pRequest.setPluginName("core");
                    pRequest.setMethod(getString(R.string.method_getPluginList));
                    
                    String requestString = JsonConvertor.toJson(pRequest);
                    bluetoothServiceConnector.send(requestString);
                    
                    showToast(R.string.msg_bluetooth_connection_succeed, Toast.LENGTH_SHORT);
                    // An empty id means no plugin has been chosen yet, so the user is prompted to
                    // pick one. Otherwise the stored description is shown.
                    if(PluginController.getSelectedPluginId().isEmpty()) {
                        mPagerAdapter.getMediaButtonsFragment().changeInfoText(getString(R.string.btn_select_plugin));
                    }
                    else {
                        mPagerAdapter.getMediaButtonsFragment().changeInfoText(pluginController.getSelectedPluginDescription());
                    }
                    break;

                case BluetoothServiceConnector.MSG_DATA_RECEIVED:
                    // Replies are parsed only while the activity is in the foreground.
                    if (isActivityFocused) {
                        Bundle data = msg.getData();
                        // The connector delivers the raw JSON text under the bundle key "data".
                        String message = data.getString("data");
                        PluginResponse pluginResponse = JsonConvertor.toPluginResponse(message);
                        handlePluginResponse(pluginResponse);
                    }
                    break;
                default:
                    // Any other message code only shows a generic error toast.
                    showToast(R.string.msg_err_unknown, Toast.LENGTH_SHORT);
                    break;
            }
        }
    };

    
    /*--------------------------------------------------------------------------------------------*/
    // Override functions
    /*--------------------------------------------------------------------------------------------*/

    /**
     * Function called when activity is started for the first time


     * @param icicle if not NULL we continue from an existing state else fresh start.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
  
        // This must run before setContentView below, because Android rejects window feature
        // requests once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Hide the status panel
        if (sharedPrefs.getBoolean("pref_hideSysPanel", false)) {
            // The full-screen flag is applied only when the "pref_hideSysPanel" preference is on.
            // It defaults to off.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // assign the inflated view to a class member and use that as input for setContentView
        View mainView = View.inflate(this, R.layout.main_view, null);
        setContentView(mainView);
        
        pluginController = new PluginController();
        buttonMethodConversion = new ButtonMethodConversionUtils(this);
        
        /* Create a BluetoothClient object for Bluetooth connection-related operation */
        bluetoothServiceConnector = new BluetoothServiceConnector(this, mMessageHandler);

        // Read preferences
        showHelp = sharedPrefs.getBoolean("pref_showFirstimeHelp", true);
        // An empty default means no device has been remembered yet, and then no address is given
        // to the connector.
        prefs_mac_address = sharedPrefs.getString("last_used_btdevice", "");
        macAddress = "";
        
        mSoundPlayer = SoundPlayer.getInstance(this);
        
        // macAddress was cleared on the line above, so at startup only the remembered preference
        // address can be applied.
        if (macAddress.length() != 0) {
            bluetoothServiceConnector.setMacAddress(macAddress);
        } else if (!prefs_mac_address.equals("")) {
            bluetoothServiceConnector.setMacAddress(prefs_mac_address);
        }
        // Binding happens on every create. The matching unbind is in onDestroy.
        bluetoothServiceConnector.bind();
       
        // Paging is set up last because it looks up the view pager inside the content view set
        // above.
        initialisePaging(icicle);
    }

    
    /**
     * Shows the first-time help dialog once
    */
    @Override
    protected void onResume() {
        super.onResume();
        // From here on, incoming data messages are handled again.
        isActivityFocused = true;
        mIsAfterOnSaveInstance = false;
        // The help dialog shows at most once per arming. The flag is persisted right away, and a
        // successful result for REQUEST_SHOW_HELP sets it again for the next resume.
        if (showHelp) {
            showHelpDialog();
            showHelp = false;
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean("pref_showFirstimeHelp", false);
            editor.commit();
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Stops reply handling while another activity, such as a picker, is on top.
        isActivityFocused = false;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The binding made in onCreate is released with the screen.
        bluetoothServiceConnector.unbind();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // From now until the next onResume, dispatchKeyEvent returns false for every key.
        mIsAfterOnSaveInstance = true;
    }

    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only portrait and landscape changes toggle the soft keyboard. Other orientation values
        // leave it as it is.
        if ((newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) ||
                (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            toggleKeyboard();
        }
    }

    /**
     * Process a selection from an options menu resource.
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to
     * proceed, true to consume it here.
     * @see android.app.Activity#onOptionsItemSelected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here report true. Any other item is passed to mMenuProvider but still
        // reports false, so normal menu processing continues.
        boolean processed = true;
        switch (item.getItemId()) {
        case R.id.bluetooth_select:
            selectBluetoothDevice();
            break;
        case R.id.plugin_select:
            showPluginList();
            break;
        case R.id.keyboard_toggle:
            toggleKeyboard();
            break;
        default:
            processed = false;
            mMenuProvider.onOptionsItemSelected(item);
            break;
        }
        return processed;
    }

    /*--------------------------------------------------------------------------------------------*/
    /* Button-related function */
    /*--------------------------------------------------------------------------------------------*/

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // if we get no data from the sub-activity make and empty "intent" to avoid errors accessing data.
        if (data == null) data = new Intent();

        // The request code alone decides the branch. An unexpected code is only logged.
        switch (requestCode) {
        case REQUEST_ENABLE_BT:
            // The enabling dialog from selectBluetoothDevice is removed whether or not the user
            // agreed. If they agreed, the device picker opens at once.
            dialogDismiss();
            if (resultCode == Activity.RESULT_OK) selectBluetoothDevice();
            else Toast.makeText(this, R.string.msg_bluetooth_enable_failed, Toast.LENGTH_LONG).show();
            break;
        case REQUEST_SELECT_BT_DEVICE:
            if (resultCode == Activity.RESULT_OK) {
                // This dialog stays up until the next handler message, which dismisses it.
                dialogShow(DLG_CONNECTING_TO_BLUETOOTH);
                macAddress = data.getExtras().getString("mac-address");
                // The address is remembered so that onCreate can reconnect to it on the next
                // start.
                sharedPrefs.edit().putString("last_used_btdevice", macAddress).commit();
                //tell bluetooth client that the mac address has changed
                bluetoothServiceConnector.setMacAddress(macAddress);
                // Unbinding and binding again makes the connector connect to the address set on
                // the line above. A successful connect then requests the plugin list.
                bluetoothServiceConnector.unbind();
                bluetoothServiceConnector.bind();
            } else {
                Toast.makeText(this, R.string.msg_no_device_selected, Toast.LENGTH_LONG).show();
            }
            break;
        case REQUEST_SELECT_PLUGIN:
        if (resultCode == Activity.RESULT_OK) {
                
                // The plugin picker returns the id under "pluginId" and the display name under
                // "pluginName".
                String pluginId = data.getExtras().getString("pluginId");
                String pluginName = data.getExtras().getString("pluginName");
                
                pluginController.setSelectedPluginId(pluginId);
                pluginController.setSelectedPluginDescription(pluginName);
                
                PluginRequest pluginRequest = new PluginRequest();
                pluginRequest.setPluginName(pluginId);
                pluginRequest.setMethod(getString(R.string.method_getMethodList));
                // The chosen plugin is asked for its method list. The reply rebuilds the extra
                // buttons through handlePluginResponse.
                bluetoothSendData(pluginRequest);
                
                mPagerAdapter.getMediaButtonsFragment().changeInfoText(pluginName);
            }
        break;
        case REQUEST_FILE_BROWSER:
            // Results from the file, playlist and media browsers need no handling here.
            break;
        case MenuProvider.REQUEST_SHOW_HELP:
            if(resultCode == RESULT_OK) {
                // The help dialog is armed again. It shows on the onResume that follows the return
                // from the help screen.
                showHelp = true;
            }
            break;
        default:
        	LLog.D(TAG, String.format("Undefined request code received: %s", requestCode));
            break;
        }
    }



    
    /*--------------------------------------------------------------------------------------------*/
    /* UI button-related functions */
    /*--------------------------------------------------------------------------------------------*/

    /**
     * Function called when power button clicked
     */
    public void onClickPowerButton(View v) {
        showPowerDialog();
    }

    /**
     * Function called when an option of the power dialog is clicked
     */
    @Override
    public void onPowerOptionClick(int powerOption) {
        // method stays null unless the option maps to a request, and plugin defaults to the power
        // manager plugin.
        String method = null;
        String plugin = getString(R.string.plugin_powermanager);
        switch (powerOption) {
            case PowerOptionsDialog.POWER_SHUTDOWN:
                method = getString(R.string.method_power_shutdown);
                break;
            case PowerOptionsDialog.POWER_HIBERNATE:
                method = getString(R.string.method_power_hibernate);
                break;
            case PowerOptionsDialog.POWER_REBOOT:
                method = getString(R.string.method_power_reboot);
                break;
            case PowerOptionsDialog.POWER_SUSPEND:
                method = getString(R.string.method_power_suspend);
                break;
            case PowerOptionsDialog.POWER_EXIT:
                method = getString(R.string.method_power_exit);
                // Exit and after-end are sent to the selected media plugin instead of the power
                // manager.
                plugin = PluginController.getSelectedPluginId();
                break;
            case PowerOptionsDialog.POWER_AFTER_END:
                method = getString(R.string.method_power_afterend);
                plugin = PluginController.getSelectedPluginId();
                break;
            case PowerOptionsDialog.POWER_TIMER:
                // The timer option sends nothing here because method stays null. Its request goes
                // out later from onTimerSet.
                showPowerTimerDialog();
                break;
            default:
                break;
        }

        // The guard skips the timer option, unknown options, and the case where no plugin id is
        // available.
        if (plugin != null && method != null) {
            PluginRequest pluginRequest = new PluginRequest();
            pluginRequest.setPluginName(plugin);
            pluginRequest.setMethod(method);
            bluetoothSendData(pluginRequest);
        }
    }

    /**
     * Function called when timer option is selected from pc_shutdown dialog
     */
    @Override
    public void onTimerSet(int seconds) {
        // Sends shutdown with the chosen delay as the timeout parameter. For example, picking 90
        // seconds sends shutdown with a timeout of 90.
        PluginRequest pluginRequest = new PluginRequest();
        pluginRequest.setPluginName(getString(R.string.plugin_powermanager));
        pluginRequest.setMethod(getString(R.string.method_power_shutdown));
        pluginRequest.addParam(getString(R.string.param_timeout), seconds);
        bluetoothSendData(pluginRequest);
    }

    /**
     * Function called when main control button clicked
     */
    public void onClickMediaButton(View v) {
        // The method name comes from the pressed view's id and is sent to the currently selected
        // plugin.
        String method = this.buttonMethodConversion.getMethodString(v.getId());
        PluginRequest pluginRequest = new PluginRequest();
        pluginRequest.setPluginName(PluginController.getSelectedPluginId());
        pluginRequest.setMethod(method);
        bluetoothSendData(pluginRequest);
        // After the command is sent, some buttons trigger follow-up requests so that the display
        // stays current.
        serverMethodCallback(v.getId());
    }

    /**
     * Works like onClickMediaButton but sends no follow-up requests.
     */
    public void onClickExtraButton(View v) {
        String method = this.buttonMethodConversion.getMethodString(v.getId());
        PluginRequest pluginRequest = new PluginRequest();
        pluginRequest.setPluginName(PluginController.getSelectedPluginId());
        pluginRequest.setMethod(method);
        bluetoothSendData(pluginRequest);
    }

    public void onDisplayClick(View view) {
        // Asking for metadata starts the reply chain: metadata, then position, then playback
        // status.
        String method = getString(R.string.method_getMetadata);
        PluginRequest pluginRequest = new PluginRequest();
        pluginRequest.setPluginName(PluginController.getSelectedPluginId());
        pluginRequest.setMethod(method);
        bluetoothSendData(pluginRequest);
    }

    /**
     * Files button callback method, shows file browser
     */
    public void onClickFilesButton(View v) {
        Intent intent = new Intent();
        intent.setClass(this, BrowseFilesListActivity.class);
        startActivityForResult(intent, REQUEST_FILE_BROWSER);
    }

    /**
     * This shares REQUEST_FILE_BROWSER with the file and media browsers.
     */
    public void onClickPlaylistButton(View v) {
        Intent intent = new Intent();
        intent.setClass(this, BrowsePlaylistListActivity.class);
        startActivityForResult(intent, REQUEST_FILE_BROWSER);
    }
    
    public void onClickMediaBrowserButton(View v) {
        Intent intent = new Intent();
        intent.setClass(this, BrowseMediaListActivity.class);
        startActivityForResult(intent, REQUEST_FILE_BROWSER);
    }


    /**
     * MainActivity seekbar callback function triggered from MediaDisplayFragment
     *
     * @param progressPercentage - percentage of media that player should be seek to
     *
     */
    public void onClickSeekBar(int progressPercentage) {

        String method = getString(R.string.method_playerSeek);
        PluginRequest pluginRequest = new PluginRequest();
        pluginRequest.setPluginName(PluginController.getSelectedPluginId());
        pluginRequest.setMethod(method);
        // Multiplying before dividing keeps the percentage from being lost to integer division.
        // For example, a length of 240 at 25 percent gives 240*25/100 = 60.
        long seekTime = PlayingStatus.getTimeLength() * progressPercentage / 100L;

        pluginRequest.addParam(getString(R.string.param_time), seekTime);
        // Both the computed time and the raw percentage are sent with the request.
        pluginRequest.addParam(getString(R.string.param_position), progressPercentage);
        bluetoothSendData(pluginRequest);
    }
    
    public void onClickSelectPlugin(View v) {
        // Without a bound connection, this starts the device selection flow instead of the plugin
        // list.
        if (bluetoothServiceConnector.isBound()) {
            showPluginList();
        } else {
            selectBluetoothDevice();
        }
    }

    /**
     * Play and the fast seek buttons request fresh position info. Skipping forward or backward
     * clears the displayed remaining time.
     */
    void serverMethodCallback(int id) {
        switch (id)
        {
            case R.id.button_fast_backward:
            case R.id.button_play:
            case R.id.button_fast_forward:

                getTimeInfo();
                break;
            case R.id.button_forward:
            case R.id.button_backward:
                mPagerAdapter.getMediaDisplayFragment().clearLeftTime();
                break;
            default:
                break;
        }
    }



    @Override
    public void onVolumeChangeUp() {
        // Sends a volume step to the selected plugin. It is called both from the volume dialog
        // listener and from the hardware volume keys.
        String method = getString(R.string.method_volumeUp);
        PluginRequest pluginRequest = new PluginRequest();
        pluginRequest.setPluginName(PluginController.getSelectedPluginId());
        pluginRequest.setMethod(method);
        bluetoothSendData(pluginRequest);
    }

    @Override
    public void onVolumeChangeDown() {
        String method = getString(R.string.method_volumeDown);
        PluginRequest pluginRequest = new PluginRequest();
        pluginRequest.setPluginName(PluginController.getSelectedPluginId());
        pluginRequest.setMethod(method);
        bluetoothSendData(pluginRequest);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // After the state is saved, every key returns false so it is not consumed and nothing is
        // sent.
        if (!mIsAfterOnSaveInstance) {
            int action = event.getAction();
            int keyCode = event.getKeyCode();
            switch (keyCode) {
                // Volume keys are consumed on both down and up, but only the down event shows the
                // dialog and sends a step, so one press makes one request.
                case KeyEvent.KEYCODE_VOLUME_UP:
                    if (action == KeyEvent.ACTION_DOWN) {
                        showVolumeDialog(VolumeDialogFragment.VOLUME_UP);
                        onVolumeChangeUp();
                    }
                    return true;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    if (action == KeyEvent.ACTION_DOWN) {
                        showVolumeDialog(VolumeDialogFragment.VOLUME_DOWN);
                        onVolumeChangeDown();
                    }
                    return true;
                case KeyEvent.KEYCODE_MENU:
                    // The menu key goes to default handling so the options menu still opens.
                    return super.dispatchKeyEvent(event);
                case KeyEvent.KEYCODE_BACK:
                    // A second back press inside the two-second window falls through to the
                    // default back handling.
                    if (isQuitConfirmed) {
                        return super.dispatchKeyEvent(event);
                    }
                    ToastMessage.show(this, R.string.msg_double_back_to_quit, Toast.LENGTH_SHORT);
                    isQuitConfirmed = true;
                    // reset the quit confirmation after two seconds
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // Waiting on a separate thread keeps the UI thread free during the
                                // two-second window.
                                Thread.sleep(2000);
                            } catch (InterruptedException ex) {
                                Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
                            }

                            isQuitConfirmed = false;
                        }
                    }.start();
                    return true;

            }
            // Any other key that goes down or repeats is forwarded as a character to the selected
            // plugin. Lone shift keys are excluded because they only change the meta state of the
            // next key.
            if ((action == KeyEvent.ACTION_DOWN || action == KeyEvent.ACTION_MULTIPLE) &&
                    event.getKeyCode() != KeyEvent.KEYCODE_SHIFT_LEFT && event.getKeyCode() != KeyEvent.KEYCODE_SHIFT_RIGHT) {
                char key;
                // Passing the current meta state makes shifted keys map to their shifted
                // character, for example shift plus a gives 'A'.
                int keyunicode = event.getUnicodeChar(event.getMetaState());
                if (action == KeyEvent.ACTION_MULTIPLE) {
                    // For a multiple-character event only the first character is sent. For
                    // example, "abc" sends "a".
                    key = event.getCharacters().charAt(0);
                } else {
                    key = (char) keyunicode;
                }

                PluginRequest pluginRequest = new PluginRequest();
                pluginRequest.setPluginName(PluginController.getSelectedPluginId());
                pluginRequest.setMethod(getString(R.string.method_keyboardInput));
                pluginRequest.addParam("key", Character.toString(key));
                bluetoothSendData(pluginRequest);
                return true;
            }
            // Key-up events and the shift keys go to default handling.
            return super.dispatchKeyEvent(event);
        }
        return false;
    }

    /*--------------------------------------------------------------------------------------------*/
    /* UI paging-related functions */
    /*--------------------------------------------------------------------------------------------*/    
    private void initialisePaging(Bundle icicle) {
    		mPagerAdapter = new MyPagerAdapter(super.getSupportFragmentManager());
            
    		mViewPager = (ViewPager)findViewById(R.id.viewpager);
            
            // Up to three pages on each side of the current one are kept alive, so off-screen
            // pages are not destroyed while swiping.
            mViewPager.setOffscreenPageLimit(3);
            mViewPager.setDrawingCacheEnabled(true);
            if (mViewPager != null) {
            	mViewPager.setAdapter(mPagerAdapter);
            	// The pager opens on its second page, at index 1.
            	mViewPager.setCurrentItem(1);
            }
            
    }

    /*--------------------------------------------------------------------------------------------*/
    /* Connection-related functions */
    /*--------------------------------------------------------------------------------------------*/

    private void bluetoothSendData(PluginRequest pluginRequest){
        String data = JsonConvertor.toJson(pluginRequest);
        // A null connector silently drops the request.
        if(bluetoothServiceConnector != null) bluetoothServiceConnector.send(data);
    }

    private void handlePluginResponse(PluginResponse pluginResponse) {
        String method = pluginResponse.getMethod();
        // Only the top level of the reply data is handed to the fragments, as string pairs.
        Map<String, String> data = pluginResponse.getDataFirstLevel();

        // Ok, not the greatest solution but does the trick
        switch (getResId("method_"+method,this)) {
            // The switch compares the id that getResId finds for "method_" plus the reply's method
            // name. For example, "getMetadata" maps to R.string.method_getMetadata, and an unknown
            // name gives 0, which matches no case.
            case R.string.method_getMetadata:
                mPagerAdapter.getMediaDisplayFragment().setDisplayData(data);
                // Metadata is shown and then position is requested. The position reply in turn
                // requests playback status.
                getTimeInfo();
                break;

            case R.string.method_playerGetPosition:
                mPagerAdapter.getMediaDisplayFragment().setTimeData(data);
                getPlaybackStatus();
                break;

            case R.string.method_playbackStatus:
                mPagerAdapter.getMediaDisplayFragment().setPlaybackStatus(data);
                break;

            case R.string.method_getMethodList:
                // The supported methods are stored first, so the extra-buttons page reads the new
                // set when it rebuilds its view.
                buttonMethodConversion.setSupportedButtonMethods(data);
                mPagerAdapter.getMediaExtraButtonsFragment().recreateView();
                break;

            case R.string.method_dialog:
                // The server can open a dialog on this client by sending a reply with the dialog
                // method.
                buildDialog(data);
                break;
        }

    }
    /*--------------------------------------------------------------------------------------------*/
    /* paging-related event function */
    /*--------------------------------------------------------------------------------------------*/    
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
    @Override
    public void onPageSelected(int position) {}
	@Override
	public void onPageScrollStateChanged(int state) {}

	
    /*--------------------------------------------------------------------------------------------*/
    /* Dialog-related functions */
    /*--------------------------------------------------------------------------------------------*/

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        // The menu provider gets the first chance to build the dialog. The local ids apply only
        // when it returns null, and unknown ids fall through to super.
        dialog = mMenuProvider.onCreateDialog(id);
        
        if(dialog == null) {
            switch (id) {
                case DLG_ENABLING_BLUETOOTH:
                    dialog = new ProgressDialog(this);
                    ((ProgressDialog) dialog).setTitle(getString(R.string.dlg_please_wait));
                    ((ProgressDialog) dialog).setMessage(getString(R.string.dlg_enabling_bluetooth));
                    break;

                case DLG_WAITING:
                    dialog = new ProgressDialog(this);
                    ((ProgressDialog) dialog).setTitle(getString(R.string.dlg_please_wait));
                    ((ProgressDialog) dialog).setMessage(getString(R.string.dlg_connecting));
                    ((ProgressDialog) dialog).setIndeterminate(true);
                    break;
                case DLG_CONNECTING_TO_BLUETOOTH:
                    dialog = new ProgressDialog(this);
                    ((ProgressDialog) dialog).setTitle(getString(R.string.dlg_please_wait));
                    ((ProgressDialog) dialog).setMessage(getString(R.string.dlg_connecting_to_bluetooth));
                    ((ProgressDialog) dialog).setIndeterminate(true);
                    break;
                default:
                    dialog = super.onCreateDialog(id);
                    break;
            }
        }
        
        return dialog;
    }
    
    
    /**
     * Any tracked dialog is removed before the new one is shown, so at most one progress dialog is
     * tracked at a time.
     */
    private void dialogShow(int id) {
        dialogDismiss();
        showingDialogId = id;
        showDialog(showingDialogId);
    }

    private void dialogDismiss() {
        if(showingDialogId != 0) {
            // runOnUiThread runs the removal at once on the UI thread, and otherwise posts it
            // there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    removeDialog(showingDialogId);       
                }               
            });
            // Resetting to zero makes later dismiss calls do nothing until dialogShow runs again.
            showingDialogId = 0;
        }
    }
    
    /**
     * Replaces any fragment tagged "dialog" with a ServerDialogFragment filled from the server's
     * data. The transaction is added to the back stack so that back closes the dialog.
     */
    private void buildDialog(Map<String, String> dataMap) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        ServerDialogFragment dialog = new ServerDialogFragment();
        dialog.setDialogData(dataMap);
        dialog.show(ft, "dialog");
    }
    
    /**
     * The chosen option comes back through onPowerOptionClick.
     */
    private void showPowerDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        PowerOptionsDialog dialog = new PowerOptionsDialog();
        dialog.show(ft, "powerDialog");
    }
    
    /**
     * Any earlier help dialog is removed first, so repeated calls never stack help dialogs.
     */
    private void showHelpDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("helpDialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        HelpDialogFragment dialog = new HelpDialogFragment();
        dialog.show(ft, "helpDialog");
    }
    

    /**
     * Removing the previous volume dialog lets repeated key presses replace it instead of stacking
     * new ones.
     */
    private void showVolumeDialog(short volumeDirection) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("volumeDialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        VolumeDialogFragment dialog = new VolumeDialogFragment(volumeDirection);
        dialog.show(ft, "volumeDialog");
    }
    
    /**
     * The picked duration comes back through onTimerSet.
     */
    private void showPowerTimerDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("timerDialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        TimerPickerDialog dialog = new TimerPickerDialog();
        dialog.show(ft, "timerDialog");
    }
    
    /*--------------------------------------------------------------------------------------------*/
    /* Public functions */
    /*--------------------------------------------------------------------------------------------*/
    /**
     * Function to determin string resource id from the name
     * @param variableName - name of the string resource e.g. "method_getMetadata"
     * @param context - context
     * @return int resource id
     */
    public static int getResId(String variableName, Activity context) { 
        // getIdentifier returns 0 when no string resource has that name, and handlePluginResponse
        // then matches no case.
        return context.getResources().getIdentifier(variableName,"string",context.getPackageName());
    }
    
    public ButtonMethodConversionUtils getButtonMethodConversion() {
        return this.buttonMethodConversion;
    }
    /*--------------------------------------------------------------------------------------------*/
    /* Public functions */
    /*--------------------------------------------------------------------------------------------*/
    public void getTimeInfo () {
        // The position reply sets the time data and then asks for playback status.
        String method = getString(R.string.method_playerGetPosition);
        PluginRequest pluginRequest = new PluginRequest();
        pluginRequest.setPluginName(PluginController.getSelectedPluginId());
        pluginRequest.setMethod(method);
        bluetoothSendData(pluginRequest);
    }

    /**
     * This is the last request in the reply chain, because the playbackStatus reply triggers no
     * further request.
     */
    public void getPlaybackStatus () {
        String method = getString(R.string.method_playbackStatus);
        PluginRequest pluginRequest = new PluginRequest();
        pluginRequest.setPluginName(PluginController.getSelectedPluginId());
        pluginRequest.setMethod(method);
        bluetoothSendData(pluginRequest);
    }
    
    
    /*--------------------------------------------------------------------------------------------*/
    /* Public functions */
    /*--------------------------------------------------------------------------------------------*/
	public void selectBluetoothDevice() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device without a Bluetooth adapter gets no feedback and nothing happens.
        if (bluetoothAdapter == null) return; //Function not supported
        if (!bluetoothAdapter.isEnabled()) {
            // The enabling dialog stays up until the system enable request returns to
            // onActivityResult under REQUEST_ENABLE_BT.
            dialogShow(DLG_ENABLING_BLUETOOTH);
            Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBT, REQUEST_ENABLE_BT);
        } else {
            // With Bluetooth already on, the device list opens directly.
            showDeviceList();
        }
    }
	
    public void showDeviceList() {
        Intent intent = new Intent();
        intent.setClass(this, BluetoothDeviceListActivity.class);
        startActivityForResult(intent, REQUEST_SELECT_BT_DEVICE);
    }
    
    public void showPluginList() {
        Intent intent = new Intent();
        intent.setClass(this, PluginListActivity.class);
        startActivityForResult(intent, REQUEST_SELECT_PLUGIN);
    }
	
    public void showToast(int message, int duration) {
    	ToastMessage.show(this, message, duration);
    }
    
    public void toggleKeyboard() {
        // Registers this activity with LinearLayoutBackPress before the keyboard is toggled.
        LinearLayoutBackPress.setActivity(MainActivity.this);                            
        InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // toggleSoftInput shows the soft keyboard if it is hidden and hides it if it is shown.
        mgr.toggleSoftInput(0, 0);
    }
    

}
