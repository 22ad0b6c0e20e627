package com.norlelin.norskradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.adwhirl.AdWhirlLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NorskRadioTest extends AppTest {

	static String text(NorskRadio activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void mainScreenShowsChannelPagesAndAd() throws Exception {
		NorskRadio activity = launch().get();
		assertEquals("NRK P1 (Ditt distrikt)", text(activity, R.id.title));
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager1);
		assertEquals("Favoritter", pager.getAdapter().getPageTitle(0));
		assertEquals("I nærheten", pager.getAdapter().getPageTitle(1));
		assertEquals("Kanaler", pager.getAdapter().getPageTitle(2));
		LinearLayout ad = (LinearLayout) activity.findViewById(R.id.ad_layout);
		assertTrue(ad.getChildAt(0) instanceof AdWhirlLayout);
	}

	@Test
	public void tapOnChannelsPagePlaysIt() throws Exception {
		NorskRadio activity = launch().get();
		ListView lv = page(activity, 2);
		assertEquals("Nasjonale", lv.getAdapter().getItem(0));
		assertEquals("Oslo", lv.getAdapter().getItem(2));
		assertFalse(lv.getAdapter().isEnabled(2));
		tapRow(lv, "NRK P1 Troms");
		waitFor(AppTest::started);
		assertEquals("NRK P1 Troms", service.currentChannel.getName());
		assertEquals("NRK P1 Troms", text(activity, R.id.title));
		assertEquals(R.drawable.play, ((ImageButton) activity.findViewById(R.id.imageButton1)).getTag());
	}
}
