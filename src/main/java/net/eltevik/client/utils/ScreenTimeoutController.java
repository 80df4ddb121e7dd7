/*
 * Locks the device screen once the user has been idle in the visible activity for a number of
 * seconds set in the preferences. One shared instance is built from an activity. The constructor
 * reads the system screen-off timeout and, if this app's device-admin component is not active,
 * asks the user to enable it. startLockTimer starts a background thread that counts idle seconds,
 * and userInteracted resets that count. When the count passes the limit, the thread posts LOCK_MSG
 * to mMessageHandler, which stops the timer and calls lockNow; if the activity stops being visible
 * first, the thread ends without locking.
 */
package net.eltevik.client.utils;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.eltevik.client.guiComponents.MyApplication;

public final class ScreenTimeoutController {

    private static final boolean D = false;
    /**
     * Request code for the device-admin prompt; the result comes back to the activity's
     * onActivityResult with this code.
     */
    private static final int REQUEST_ENABLE = 20;
    /**
     * Code of the only message the timer thread sends to mMessageHandler.
     */
    private static final int LOCK_MSG = 652;
    private Thread mThread;
    private static ScreenTimeoutController instance;
    private static Activity mActivity;
    private KeyguardManager.KeyguardLock mLock;
    /**
     * Static, so the keyguard state is shared by every instance; it keeps disableKeyguard and
     * reenableKeyguard paired, so each takes effect only once.
     */
    private static boolean disabledKeyguard = false;

    private PowerManager mManager;
    private ScreenTimeoutRunnable mScreenTimeoutRunnable;
    /**
     * Set before the thread starts, and cleared by the thread when it ends on timeout or
     * invisibility, or by stopLockTimer after a join.
     */
    private static boolean mTimeoutThreadRunning = false;
    private PowerManager.WakeLock mWakeLock;
    
    private int mSystemLockTimeout = 0;
    private int mAppLockTimeout = 0;
    /**
     * Idle seconds counted by the timer thread; userInteracted sets it to zero, as does each
     * normal exit of the thread.
     */
    private int mUnactiveTime = 0;
    private boolean mEnableScreenLock = true;
    
    /**
     * The no-argument Handler uses the looper of the thread that builds the controller, so the
     * lock runs there and not on the timer thread.
     */
    protected Handler mMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOCK_MSG:
                    stopLockTimer();
                    screenLock();
                    break;
            }
        }
    };
    private SharedPreferences settings;
    private DevicePolicyManager mDPM;
    private ComponentName mDeviceAdminSample;

    public ScreenTimeoutController(Activity activity) {

        mActivity = activity;
        KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);

        mLock = keyguardManager.newKeyguardLock("keyguard");
        mManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        mScreenTimeoutRunnable = new ScreenTimeoutRunnable();
        mWakeLock = mManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Your Tag");
  
       
        //save standard timeout
        try {
            // Screen-off timeout in milliseconds, falling back to 0 when the setting is absent.
            mSystemLockTimeout = Settings.System.getInt(mActivity.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
        } catch (Settings.SettingNotFoundException e) {
            mSystemLockTimeout = 0;
        }

        if (AndroidVersionUtils.sdkVersion() >= Build.VERSION_CODES.FROYO) {
            mDPM = (DevicePolicyManager) mActivity.getSystemService(Context.DEVICE_POLICY_SERVICE);
            mDeviceAdminSample = new ComponentName(mActivity, DeviceAdminForScreenOff.class);

        }

        // Starts the system's add-device-admin screen, because lockNow only works once this
        // component is an active admin.
        if (!mDPM.isAdminActive(mDeviceAdminSample)) {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdminSample);
            mActivity.startActivityForResult(intent, REQUEST_ENABLE);
        }
        
        settings = PreferenceManager.getDefaultSharedPreferences(mActivity);
    }

    /**
     * Lazy singleton: only the first caller's activity is used, and later arguments are ignored.
     */
    public static ScreenTimeoutController getInstance(Activity activity) {
        if (instance == null) {
            instance = new ScreenTimeoutController(activity);
        }
        return instance;
    }

    synchronized public void startLockTimer() {

        // Seconds are stored as a string, defaulting to "0", and a non-numeric value makes
        // Integer.parseInt throw NumberFormatException. Example: "30" locks on the 31st one-second
        // tick, because the thread checks with >.
        String timeoutString = settings.getString("keylock_timer_preference", "0");
        mAppLockTimeout = Integer.parseInt(timeoutString);

        // A timeout of zero or less disables locking, and a thread that is already running is not
        // started a second time.
        if ((mTimeoutThreadRunning == false) && (mAppLockTimeout > 0)) {
            mThread = new Thread(mScreenTimeoutRunnable);
            mThread.setName("ScreenTimeoutTrhead");
            mTimeoutThreadRunning = true;
            mThread.start();
            mSystemLockTimeout = 0;

        }
    }

    synchronized public void stopLockTimer() {
        if (mTimeoutThreadRunning) {

            // The interrupt ends the thread's wait. The join repeats until it finishes without
            // interruption, so mThread is only cleared once the thread has ended.
            while (mThread != null) {
                try {
                    mThread.interrupt();
                    mThread.join();
                    mThread = null;
                } catch (InterruptedException ex) {
                    Logger.getLogger(ScreenTimeoutController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            // Cleared only after the join loop has set mThread to null.
            mTimeoutThreadRunning = false;
        }
    }



    synchronized public void cancel() {
        if (mTimeoutThreadRunning) {
        }
    }

    /**
     * mEnableScreenLock starts as true, so a timeout normally goes on to screenOff.
     */
    private void screenLock() {
        if (mEnableScreenLock) {
            screenOff();
            if (disabledKeyguard) {
                
            }
               
        }
    }

    /**
     * lockNow is called only on Froyo or later, and only while the admin is active. Any exception
     * it throws is swallowed, so a failed lock does not reach the handler.
     */
    private void screenOff() {

        if (AndroidVersionUtils.sdkVersion() >= Build.VERSION_CODES.FROYO) {
            boolean adminActive = mDPM.isAdminActive(mDeviceAdminSample);
            if (adminActive) {
                try {
                    mDPM.lockNow();

                    if (AndroidVersionUtils.sdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        Runnable lockCommand = new Runnable() {

                            public void run() {
                                if (mDPM != null) {
                                    try {
                                        mDPM.lockNow();
                                    } catch (Exception ex) {
                                    }
                                }
                            }
                        };
                    }
                } catch (Exception ex) {
                }
            }
        }

    }

    /**
     * Turns off the keyguard through the lock created in the constructor, and records this so a
     * second call does nothing.
     */
    private void disableScreenLock() {
        if (mEnableScreenLock) {

            if (!disabledKeyguard) {

                mLock.disableKeyguard();
                disabledKeyguard = true;
            }
        }

    }

    private void reenableScreenLock() {
        if (mEnableScreenLock) {
            if (disabledKeyguard) {
                mLock.reenableKeyguard();
                disabledKeyguard = false;
            }
        }
    }

    /**
     * Called on user input to restart the idle count. The thread reads the count after each
     * one-second sleep, so the full timeout starts again.
     */
    public void userInteracted() {
        mUnactiveTime = 0;
    }

    class ScreenTimeoutRunnable implements Runnable {

        public void run() {

            mTimeoutThreadRunning = true;

            while (true) {
                try {
                    Thread.sleep(1000);
                    mUnactiveTime++;
                    // Visibility is checked on every tick, so leaving the activity ends the timer
                    // quietly rather than locking later.
                    if (!MyApplication.isActivityVisible()) {

                        mTimeoutThreadRunning = false;
                        mUnactiveTime = 0;
                        return;

                    }
                    if (mUnactiveTime > mAppLockTimeout) {
                        // The lock is handed to the handler's thread instead of running on this
                        // background thread.
                        Message msg = Message.obtain(null, LOCK_MSG);
                        mMessageHandler.sendMessage(msg);
                        mTimeoutThreadRunning = false;
                        mUnactiveTime = 0;
                        return;
                    }
                } catch (InterruptedException ex) {
                    Logger.getLogger(ScreenTimeoutController.class.getName()).log(Level.SEVERE, null, ex);
                    // stopLockTimer asks the thread to end.
                    return;
                }
            }


        }
    }
}
