/*
 * Drives the main screen end to end. Each test launches NorskRadio through AppTest and acts on its
 * pager lists, play button and options menu. It then checks the screen texts, icons, toasts,
 * dialogs, saved preferences and the shared RadioService. Playback starts on other threads, so
 * results after a tap are read with waitFor. Stream URLs point at LOCAL or at an icyServer port.
 * Preferences last from one launch to the next within a test, and the favourite, dialog and
 * return-to-playback tests depend on that.
 */
package com.norlelin.norskradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.adwhirl.AdWhirlLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NorskRadioTest extends AppTest {

	/**
	 * These constants hold the URLs after launch has rewritten the host to LOCAL; the low URL is
	 * what a plain tap plays in these tests.
	 */
	static final String NORDLAND = "NRK P1 Nordland";
	static final String NORDLAND_LOW = LOCAL + "/nrk_radio_p1_nordland_mp3_l";
	static final String NORDLAND_HIGH = LOCAL + "/nrk_radio_p1_nordland_mp3_h";

	static String text(NorskRadio activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static ImageButton button(NorskRadio activity) {
		return (ImageButton) activity.findViewById(R.id.imageButton1);
	}

	/**
	 * Gives the resource id the drawable was loaded from, so icons can be compared by id.
	 */
	static int drawn(android.graphics.drawable.Drawable d) {
		return shadowOf(d).getCreatedFromResId();
	}

	static SharedPreferences settings() {
		// The same preferences file the activity uses, so a test can seed or read its settings.
		return RuntimeEnvironment.getApplication().getSharedPreferences(NorskRadio.PREFS_NAME, 0);
	}

	/** Launches the screen and taps the channel on the "Kanaler" page. */
	NorskRadio play(String name) throws Exception {
		NorskRadio activity = launch().get();
		tapRow(page(activity, 2), name);
		return activity;
	}

	@Test
	public void mainScreenShowsChannelPagesAndAd() throws Exception {
		// Seeds the last played channel so that the title shows it on launch.
		settings().edit().putString("lastPlayed", NORDLAND).commit();
		NorskRadio activity = launch().get();
		assertEquals(NORDLAND, text(activity, R.id.title));
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager1);
		assertEquals("Favoritter", pager.getAdapter().getPageTitle(0));
		assertEquals("I nærheten", pager.getAdapter().getPageTitle(1));
		assertEquals("Kanaler", pager.getAdapter().getPageTitle(2));
		LinearLayout ad = (LinearLayout) activity.findViewById(R.id.ad_layout);
		// The ad view is the first child of the ad layout.
		assertTrue(ad.getChildAt(0) instanceof AdWhirlLayout);
	}

	@Test
	public void firstLaunchShowsWelcomeAndVersionDialogsOnce() throws Exception {
		NorskRadio activity = launch().get();
		// With no saved channel, the title shows the district entry.
		assertEquals("NRK P1 (Ditt distrikt)", text(activity, R.id.title));
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// A first launch shows both dialogs, the version dialog first; only that dialog has the
		// second button.
		assertEquals(2, shown.size());
		Dialog version = shown.get(0), welcome = shown.get(1);
		assertNull(welcome.findViewById(R.id.button02));
		assertEquals(activity.getString(R.string.welcome), ((TextView) welcome.findViewById(R.id.text)).getText());
		// The second button starts an activity with the link checked below.
		version.findViewById(R.id.button02).performClick();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=com.norlelin.norskradiopaid", market.getDataString());

		// A second launch shows no further dialog, so the count stays at two.
		launch();
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void channelsPageGroupsByRegionAndTapPlays() throws Exception {
		NorskRadio activity = play("NRK P1 Troms");
		ListView lv = page(activity, 2);
		// Headers and channels alternate here: a header at 0, its one channel at 1, the next
		// header at 2. So each of these regions holds a single channel, and the header rows are
		// disabled.
		assertEquals("Nasjonale", lv.getAdapter().getItem(0));
		assertEquals("NRK P1 (Ditt distrikt)", ((Channel) lv.getAdapter().getItem(1)).getName());
		assertEquals("Oslo", lv.getAdapter().getItem(2));
		assertFalse(lv.getAdapter().isEnabled(2));
		assertEquals("Akershus", lv.getAdapter().getItem(4));
		assertEquals("Troms", lv.getAdapter().getItem(6));
		// The player starts only after the service has prepared the stream, so the tap's result
		// has to be awaited.
		waitFor(AppTest::started);
		assertEquals("NRK P1 Troms", service.currentChannel.getName());
	}

	@Test
	public void starTogglesFavouriteThatSurvivesRestart() throws Exception {
		ActivityController<NorskRadio> controller = launch();
		ListView all = page(controller.get(), 2);
		// Because the list is laid out from the top, the row's position is also its child index.
		View star = all.getChildAt(row(all, NORDLAND)).findViewById(R.id.favorite);
		star.performClick();
		// The star shows as selected at once after the click.
		assertEquals(R.drawable.star_selected, drawn(star.getBackground()));
		ListView favourites = page(controller.get(), 0);
		assertEquals(1, favourites.getAdapter().getCount());
		assertEquals(NORDLAND, ((Channel) favourites.getAdapter().getItem(0)).getName());
		// The favourite must survive the activity being destroyed and launched again.
		controller.pause().stop().destroy();

		NorskRadio again = launch().get();
		assertTrue(channel(NORDLAND).isFavorite());
		assertEquals(1, page(again, 0).getAdapter().getCount());
	}

	@Test
	public void nearbyPageListsTheCountysChannels() throws Exception {
		NorskRadio activity = launch().get();
		final ListView nearby = page(activity, 1);
		// The page is empty until a location fix has been geocoded.
		assertEquals(0, nearby.getAdapter().getCount());
		fix(activity, "Sør-Trøndelag");
		// The lookup finishes later, so the test waits; this county maps to exactly one channel.
		waitFor(() -> nearby.getAdapter().getCount() > 0);
		assertEquals(1, nearby.getAdapter().getCount());
		assertEquals("NRK P1 Trøndelag", ((Channel) nearby.getAdapter().getItem(0)).getName());
	}

	@Test
	public void tapLoadsThenPlaysInForeground() throws Exception {
		NorskRadio activity = play(NORDLAND);
		// runOneTask is used instead of idle so the passing "Laster..." title is caught before
		// playback replaces it; at most 200 tries of 10 ms.
		for (int i = 0; i < 200 && !text(activity, R.id.title).equals("Laster..."); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertEquals("Laster...", text(activity, R.id.title));
		waitFor(AppTest::started);
		assertEquals(NORDLAND, text(activity, R.id.title));
		assertEquals(R.drawable.pause, drawn(button(activity).getDrawable()));
		assertTrue(playing(NORDLAND_LOW));
		// Playback runs in the foreground, with a notification that names the channel and carries
		// a large icon.
		Notification n = shadowOf(service).getLastForegroundNotification();
		assertEquals(NORDLAND, n.tickerText);
		assertNotNull(n.largeIcon);

		// A stream that fails to load is stopped whole.
		ShadowMediaPlayer.addException(DataSource.toDataSource(NORDLAND_LOW), new IOException("nede"));
		tapRow(page(activity, 2), NORDLAND);
		waitFor(() -> "Kunne ikke laste kanal..".equals(ShadowToast.getTextOfLatestToast()));
		// After the failure the service is neither playing nor loading, and it has left the
		// foreground.
		waitFor(() -> !service.isPlaying);
		assertFalse(service.isLoading);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void tapWhileOfflineOnlyWarns() throws Exception {
		// There is no active network at all.
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		play(NORDLAND);
		// The warning appears during the tap itself, so no wait is needed.
		assertEquals("Kan ikke koble til internett.", ShadowToast.getTextOfLatestToast());
		assertFalse(service.isPlaying);
	}

	@Test
	public void channelWithoutStreamsSaysSo() throws Exception {
		NorskRadio activity = launch().get();
		// With both URLs empty, there is no stream to pick for any quality.
		channel(NORDLAND).setUrl_high("");
		channel(NORDLAND).setUrl_low("");
		tapRow(page(activity, 2), NORDLAND);
		waitFor(() -> text(activity, R.id.description).equals("Har ikke valgt kvalitet for kanal..."));
		assertFalse(started());
	}

	@Test
	public void districtEntryPlaysTheCountysP1() throws Exception {
		NorskRadio activity = launch().get();
		// The fix comes before the tap so that the district entry resolves to this county's
		// channel.
		fix(activity, "Troms");
		tapRow(page(activity, 2), "NRK P1 (Ditt distrikt)");
		waitFor(() -> playing(LOCAL + "/nrk_radio_p1_troms_mp3_l"));
		assertEquals("NRK P1 Troms", service.currentChannel.getName());
	}

	@Test
	public void buttonStopsAndPlaysAgain() throws Exception {
		NorskRadio activity = play(NORDLAND);
		waitFor(AppTest::started);
		button(activity).performClick();
		// Stopping takes effect at once, while starting again has to be awaited.
		assertFalse(service.isPlaying);
		assertEquals(R.drawable.play, drawn(button(activity).getDrawable()));
		button(activity).performClick();
		waitFor(() -> playing(NORDLAND_LOW));
	}

	@Test
	public void qualityMenuSwitchesStreamAndIcon() throws Exception {
		NorskRadio activity = play(NORDLAND);
		waitFor(() -> playing(NORDLAND_LOW));
		// Choosing "Høy" switches to the high URL, changes the quality menu icon and stores
		// quality 1.
		chooseMenu(activity, "Høy");
		waitFor(() -> playing(NORDLAND_HIGH));
		assertEquals("Bytter kvalitet...", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.quality_high, drawn(findMenu(optionsMenu(activity), "Kvalitet").getIcon()));
		assertEquals(1, settings().getInt("quality", -1));
	}

	@Test
	public void wifiOnlyStopsAndRefusesMobile() throws Exception {
		// On this 3G mobile network, a plain tap plays the high stream.
		network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS);
		ActivityController<NorskRadio> controller = launch();
		NorskRadio activity = controller.get();
		tapRow(page(activity, 2), NORDLAND);
		waitFor(() -> playing(NORDLAND_HIGH));
		// Turning WiFi only on stops playback at once. A new tap on mobile then only sets the
		// description, and the player does not start.
		chooseMenu(activity, "Kun WiFi");
		assertFalse(service.isPlaying);
		assertEquals(R.drawable.network_wifi, drawn(findMenu(optionsMenu(activity), "Nettverk").getIcon()));
		tapRow(page(activity, 2), NORDLAND);
		waitFor(() -> text(activity, R.id.description).equals("Kun WiFi er aktivert"));
		assertFalse(started());
		// The setting is read after pause, by which point it is expected to be stored.
		controller.pause();
		assertTrue(settings().getBoolean("wifi_only", false));
	}

	@Test
	public void aboutMenuOpensAboutScreen() throws Exception {
		NorskRadio activity = launch().get();
		chooseMenu(activity, "Om program");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Starts the about screen from the intent that the menu produced.
		About about = Robolectric.buildActivity(About.class, intent).setup().get();
		ViewGroup content = (ViewGroup) about.findViewById(android.R.id.content);
		// The layout's first child is the text with the app's name and version.
		assertTrue(((TextView) content.getChildAt(0)).getText().toString().startsWith("Norsk Radio 1.2.1"));
	}

	@Test
	public void nowPlayingShowsStreamTitle() throws Exception {
		// The server answers one connection with a metadata block holding this title.
		int port = icyServer(icyAnswer("StreamTitle='Nyheter';StreamUrl='';"));
		NorskRadio activity = launch().get();
		// The channel plays from the local server, so the metadata read reaches it.
		channel(NORDLAND).setUrl_low("http://127.0.0.1:" + port + "/p1");
		tapRow(page(activity, 2), NORDLAND);
		// The stream title goes to the description, while the title keeps the channel name.
		waitFor(() -> text(activity, R.id.description).equals("Nyheter"));
		assertEquals(NORDLAND, text(activity, R.id.title));
	}

	@Test
	public void screenAdoptsPlaybackAfterReturn() throws Exception {
		ActivityController<NorskRadio> first = launch();
		tapRow(page(first.get(), 2), NORDLAND);
		waitFor(AppTest::started);
		// Destroying the first screen cancels its timer, while the service keeps playing.
		first.pause().stop().destroy();
		assertTrue(cancelled(timer(first.get())));
		// Another channel is saved as last played, to show that the new screen takes its title
		// from the playing service and not from the preferences.
		settings().edit().putString("lastPlayed", "NRK P1 Troms").commit();
		assertTrue(started());

		NorskRadio again = launch().get();
		waitFor(() -> text(again, R.id.title).equals(NORDLAND));
		assertEquals(R.drawable.pause, drawn(button(again).getDrawable()));
	}
}
