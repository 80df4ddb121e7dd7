/*
 * Base activity that ties each screen to three shared parts: a broadcast receiver that closes the
 * activity on a "kill" intent, a screen lock timer fed by user interaction, and a menu provider
 * that handles the options menu. The receiver is registered in onCreate and unregistered in
 * onDestroy, so subclasses must call through to these super methods. Resume and pause are also
 * reported to MyApplication.
 */
package net.eltevik.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import net.eltevik.client.guiComponents.MenuProvider;
import net.eltevik.client.guiComponents.MyApplication;
import net.eltevik.client.utils.ScreenTimeoutController;

public class BaseFragmentActivity extends FragmentActivity
{
	private ScreenTimeoutController mLockTimeout;
	private KillReceiver mKillReceiver;
	protected MenuProvider mMenuProvider;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mKillReceiver = new KillReceiver();
		// Matches only broadcasts with action "kill" and MIME type text/plain; an intent that does
		// not carry that type does not reach the receiver.
		registerReceiver(mKillReceiver, IntentFilter.create("kill", "text/plain"));
		mLockTimeout = ScreenTimeoutController.getInstance(this);
		mMenuProvider = new MenuProvider(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mLockTimeout.startLockTimer();
		MyApplication.activityResumed();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MyApplication.activityPaused();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(mKillReceiver);
		mLockTimeout.cancel();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return mMenuProvider.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The provider gets the first chance; the framework default runs only when the provider
		// reports the item as unhandled.
		boolean ret = mMenuProvider.onOptionsItemSelected(item);
		if (!ret) {
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	@Override
	public void onUserInteraction()
	{
		mLockTimeout.userInteracted();
	}

	private final class KillReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			finish();
		}
	}
}
