/*
 * Tests RadioService directly. It covers start intents, broadcasts for calls, headset, network
 * change and the service's own actions, and how quality and WiFi only pick a stream. It also
 * covers the ICY metadata reader against icyServer. Channels are built here instead of coming from
 * the channel file, and the player state is read from the shadow of the static RadioService.mp.
 */
package com.norlelin.norskradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.URL;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RadioServiceTest extends AppTest {

	static final String HIGH = LOCAL + "/high", LOW = LOCAL + "/low";

	/**
	 * A bare channel with no region; either URL may be passed empty to test the fallback.
	 */
	static Channel channel(String high, String low) {
		Channel c = new Channel();
		c.setName("Testkanal");
		c.setUrl_high(high);
		c.setUrl_low(low);
		c.setBitmap(R.drawable.nrk_p1);
		return c;
	}

	static void broadcast(Intent intent) {
		// Idling runs the receivers on the main looper before the test checks the outcome.
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent action(int action) {
		// An intent for the service's own control receiver, with the action code as an extra.
		return new Intent(RadioService.ACTION_INTENT).putExtra(RadioService.ACTION, action);
	}

	@Test
	public void startIntentPlaysWhatItCarriesAndNetworkChangeRepicks() throws Exception {
		Intent start = new Intent(RuntimeEnvironment.getApplication(), RadioService.class)
				.putExtra("widgetstart", true).putExtra("currentChannel", channel(HIGH, LOW))
				.putExtra("quality", 0).putExtra("wifi_only", false);
		// The channel travels in the intent as a Serializable extra, together with the quality and
		// WiFi-only settings.
		service.onStartCommand(start, 0, 1);
		waitFor(() -> playing(LOW));
		assertEquals("Testkanal", service.currentChannel.getName());
		// A sticky restart after the process was killed brings no intent.
		service.onStartCommand(null, 0, 2);

		// Automatic quality on WiFi: the connectivity broadcast makes the service choose again,
		// and it moves to HIGH.
		service.setQuality(2);
		network(ConnectivityManager.TYPE_WIFI, 0);
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("noConnectivity", false));
		waitFor(() -> playing(HIGH));
	}

	@Test
	public void callsHeadsetAndActionsControlPlayback() throws Exception {
		service.play(channel(HIGH, LOW));
		waitFor(AppTest::started);
		// Kept so the test can check below that this timer was cancelled.
		Timer polling = timer(service);
		broadcast(new Intent("android.intent.action.PHONE_STATE").putExtra("state", TelephonyManager.EXTRA_STATE_RINGING));
		// A ringing call pauses the player instead of stopping it.
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(RadioService.mp).getState());
		broadcast(new Intent("android.intent.action.PHONE_STATE").putExtra("state", TelephonyManager.EXTRA_STATE_IDLE));
		waitFor(AppTest::started);
		// The stream plays again without a stop: the first stream's metadata polling ends.
		assertTrue(cancelled(polling));

		// Unplugging the headset (state 0) stops playback entirely.
		broadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 0));
		assertFalse(service.isPlaying);
		assertFalse(started());

		broadcast(action(RadioService.PLAY));
		waitFor(AppTest::started);
		broadcast(action(RadioService.PAUSE));
		assertFalse(started());
		broadcast(action(RadioService.PLAY));
		waitFor(AppTest::started);
		broadcast(action(RadioService.TERMINATE));
		assertFalse(service.isPlaying);

		// A pause while the stream still prepares waits for it, and the stream stays paused.
		CountDownLatch preparing = new CountDownLatch(1), prepared = new CountDownLatch(1);
		// Prepare blocks until the second latch is released, so the stream stays in preparing.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			preparing.countDown();
			try {
				prepared.await();
			} catch (InterruptedException e) {
			}
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
		broadcast(action(RadioService.PLAY));
		// Waits until prepare has begun before the pause is sent.
		preparing.await();
		// Releases prepare 300 ms later, after the pause broadcast below has been sent.
		CompletableFuture.runAsync(prepared::countDown, CompletableFuture.delayedExecutor(300, TimeUnit.MILLISECONDS));
		broadcast(action(RadioService.PAUSE));
		prepared.await();
		// Gives the prepared callback time to be posted, then runs it; the player must still not
		// have started.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(started());
	}

	@Test
	public void streamFollowsQualityAndNetwork() throws Exception {
		// Fixed high quality ignores the slow mobile network.
		service.setQuality(1);
		service.play(channel(HIGH, LOW));
		waitFor(() -> playing(HIGH));
		// Automatic quality: high on 3G, low on 2G.
		service.setQuality(2);
		network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS);
		// replay connects again with the settings in force now.
		service.replay();
		waitFor(() -> playing(HIGH));
		network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
		service.replay();
		waitFor(() -> playing(LOW));
		// A channel without a high stream falls back to its low one.
		service.setQuality(1);
		service.play(channel("", LOCAL + "/only"));
		waitFor(() -> playing(LOCAL + "/only"));
		// WiFi only refuses mobile streams.
		service.setWifiOnly(true);
		// On mobile, turning WiFi only on stops playback at once, and a later play is refused.
		assertFalse(service.isPlaying);
		service.setQuality(2);
		service.play(channel(HIGH, LOW));
		assertFalse(service.isPlaying);
	}

	String title(String answer) throws Exception {
		// Each call starts its own single-answer server on a fresh port.
		return service.new IcyStreamMeta(new URL("http://127.0.0.1:" + icyServer(answer) + "/")).getFullTitle();
	}

	@Test
	public void icyMetadataIsReadFromHeadersOrStream() throws Exception {
		// The space at the end inside the quotes is trimmed from the title.
		assertEquals("Artist - Sang", title(icyAnswer("StreamTitle='Artist - Sang ';StreamUrl='';")));
		// A block filled to its last byte, with no padding.
		assertEquals("A", title(icyAnswer("StreamTitle='A';")));
		// Moves metaint out of the HTTP headers into a second header block after an ICY status
		// line, where the reader must still find it.
		String inStream = icyAnswer("StreamTitle='Fra strommen';").replace("HTTP/1.0 200 OK\r\nicy-metaint: 16\r\n\r\n",
				"HTTP/1.0 200 OK\r\n\r\nICY 200 OK\r\nicy-metaint: 16\r\n\r\n");
		assertEquals("Fra strommen", title(inStream));
		// Without a StreamTitle, the reader returns its fixed fallback text.
		assertEquals("Ingen info", title(icyAnswer("StreamUrl='http://p1.no';")));
		// A stream that gives no metaint sends no block, and its connection is closed all the same.
		service.new IcyStreamMeta(new URL("http://127.0.0.1:" + icyServer("HTTP/1.0 200 OK\r\n\r\nICY 200 OK\r\n\r\n") + "/"))
				.refreshMeta();
		// open falls back to zero only once the app has closed the socket.
		waitFor(() -> open.get() == 0);
	}

	@Test
	public void parseMetadataKeepsQuotedPairsOnly() throws Exception {
		Map<String, String> meta = service.new IcyStreamMeta(new URL(LOCAL))
				.parseMetadata("StreamTitle='A - B';StreamUrl='';Bad=x;Semi='a;b'");
		assertEquals("A - B", meta.get("StreamTitle"));
		assertEquals("", meta.get("StreamUrl"));
		assertEquals(2, meta.size());
	}
}
