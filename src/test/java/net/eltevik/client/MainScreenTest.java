package net.eltevik.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import net.eltevik.client.fragments.HelpDialogFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void launchShowsThreePagesOnTheButtonsPageAndHelpOnce() throws Exception {
		PcHost.install(new java.io.File("."));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		PcHost.waitFor(() -> false, 100);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		assertNotNull(activity.findViewById(R.id.button_plugin_change));
		assertNotNull(activity.findViewById(R.id.display_seekbar));
		assertNotNull(activity.findViewById(R.id.additional_buttons_wrapper));
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("helpDialog") instanceof HelpDialogFragment);

		controller.pause().stop().destroy();
		MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		PcHost.waitFor(() -> false, 100);
		assertNull(second.getSupportFragmentManager().findFragmentByTag("helpDialog"));
	}
}
