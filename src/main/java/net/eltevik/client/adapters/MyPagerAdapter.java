/*
 * Supplies the main screen's ViewPager with three fixed pages and keeps its fields pointing at the
 * fragments that are actually attached, so callers reach the live pages through the getters.
 * getItem hands out the fields, which start as new fragments. instantiateItem then overwrites each
 * field with what the FragmentManager returns, which after a re-creation can be a restored
 * fragment rather than the one getItem made.
 */
package net.eltevik.client.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import net.eltevik.client.fragments.MediaButtonsFragment;
import net.eltevik.client.fragments.MediaDisplayFragment;
import net.eltevik.client.fragments.MediaExtraButtonsFragment;

/**
 * The three pages of the main screen: display, remote buttons and extra buttons.
 */
public class MyPagerAdapter extends FragmentPagerAdapter {

	private MediaDisplayFragment mMediaDisplayFragment = new MediaDisplayFragment();
	private MediaButtonsFragment mMediaButtonsFragment = new MediaButtonsFragment();
	private MediaExtraButtonsFragment mMediaExtraButtonsFragment = new MediaExtraButtonsFragment();

	public MyPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		// Any position other than 0 or 1 maps to the extra-buttons page; with getCount at 3 that
		// can only be position 2.
		switch (position) {
			case 0:
				return mMediaDisplayFragment;
			case 1:
				return mMediaButtonsFragment;
			default:
				return mMediaExtraButtonsFragment;
		}
	}

	/**
	 * The fragment manager may hand back a fragment it already holds, so the getters return the
	 * one that is shown.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// super either re-attaches the fragment the manager already holds for this position or
		// asks getItem for a new one.
		Object fragment = super.instantiateItem(container, position);
		switch (position) {
			case 0:
				mMediaDisplayFragment = (MediaDisplayFragment) fragment;
				break;
			case 1:
				mMediaButtonsFragment = (MediaButtonsFragment) fragment;
				break;
			default:
				mMediaExtraButtonsFragment = (MediaExtraButtonsFragment) fragment;
				break;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return 3;
	}

	/**
	 * Until instantiateItem has run for page 0, this returns the fragment created with the
	 * adapter, which may never be attached.
	 */
	public MediaDisplayFragment getMediaDisplayFragment() {
		return mMediaDisplayFragment;
	}

	public MediaButtonsFragment getMediaButtonsFragment() {
		return mMediaButtonsFragment;
	}

	public MediaExtraButtonsFragment getMediaExtraButtonsFragment() {
		return mMediaExtraButtonsFragment;
	}
}
