/*
 * Base for the Robolectric tests. Each test gets a freshly created RadioService, bound so that the
 * activity and the test share it. It also gets a media-info provider that lets any data source
 * prepare. Helpers launch the main activity, reach its pages and rows, idle the main looper until
 * a condition holds, and set location, menu and network state. icyServer serves ICY answers from a
 * local socket. launch rewrites every channel URL, and the activity's P1 URL arrays, to LOCAL
 * after setup. Playback is read from the static RadioService.mp and its shadow.
 */
package com.norlelin.norskradio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.location.Address;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What the phone does for the app: binds RadioService, knows every stream, gives the network, and
 * points the stations' URLs at this machine.
 */
public abstract class AppTest {

	/** Nothing listens here: a stream's metadata read fails at once. */
	static final String LOCAL = "http://127.0.0.1:9";

	/**
	 * Created anew for each test and stopped after it.
	 */
	RadioService service;

	/** The connections to icyServer that the app has not closed. */
	static final AtomicInteger open = new AtomicInteger();

	@Before
	public void setUpPhone() {
		// The counter is static, so it is reset for each test to count from zero.
		open.set(0);
		// Every data source reports a 1000 ms duration and no preparation delay, so prepare
		// succeeds for any URL.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		service = Robolectric.buildService(RadioService.class).create().get();
		// Binding to RadioService now returns this test's service binder, so the activity works
		// with the same instance that the test inspects.
		shadowOf((Application) RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), RadioService.class), service.onBind(null));
	}

	@After
	public void stopPlayback() {
		service.stop();
	}

	ActivityController<NorskRadio> launch() throws Exception {
		// The rewrite below runs after setup, so it acts on the channel list as the activity left
		// it.
		ActivityController<NorskRadio> c = Robolectric.buildActivity(NorskRadio.class).setup();
		for (Channel ch : Channel.getChannels()) {
			ch.setUrl_high(local(ch.getUrl_high()));
			ch.setUrl_low(local(ch.getUrl_low()));
		}
		// These static arrays are private, so they are reached by reflection and changed in place.
		for (String name : new String[] { "nrkp1_urls_high", "nrkp1_urls_low" }) {
			Field f = NorskRadio.class.getDeclaredField(name);
			f.setAccessible(true);
			String[] urls = (String[]) f.get(null);
			for (int i = 0; i < urls.length; i++)
				urls[i] = local(urls[i]);
		}
		return c;
	}

	/**
	 * Only the host prefix changes and the path stays, so a test can compare against LOCAL plus
	 * the original path.
	 */
	static String local(String url) {
		return url.replace("http://lyd.nrk.no", LOCAL);
	}

	/**
	 * Matches the exact name in the shared list; a missing name fails the test, with the name as
	 * its message.
	 */
	static Channel channel(String name) {
		for (Channel c : Channel.getChannels())
			if (c.getName().equals(name))
				return c;
		throw new AssertionError(name);
	}

	/** The list of a pager page: the activity's own for pages 0 and 1, the sectioned one for 2. */
	static ListView page(NorskRadio activity, int position) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager1);
		pager.setCurrentItem(position);
		// Idling lets the pager build the page's views before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		// For page 2, each pager child is taken to hold its list as its first child, and the one
		// with the sectioned adapter is returned.
		if (position < 2)
			return position == 0 ? activity.fav_lv : activity.local_lv;
		for (int i = 0; i < pager.getChildCount(); i++) {
			ListView lv = (ListView) ((ViewGroup) pager.getChildAt(i)).getChildAt(0);
			if (lv.getAdapter() instanceof SectionListAdapter)
				return lv;
		}
		throw new AssertionError("page " + position);
	}

	/** Lays the list out whole and gives the position of the channel's row. */
	static int row(ListView lv, String name) {
		// A 480 by 10000 pixel layout is tall enough for every row to get a child view from the
		// top, so a position is also its child index for performItemClick and getChildAt.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 10000);
		// Headers never match, because only Channel items are compared.
		for (int i = 0; i < lv.getCount(); i++) {
			Object item = lv.getAdapter().getItem(i);
			if (item instanceof Channel && ((Channel) item).getName().equals(name))
				return i;
		}
		throw new AssertionError(name);
	}

	static void tapRow(ListView lv, String name) {
		shadowOf(lv).performItemClick(row(lv, name));
	}

	/** Idles the main looper until the condition holds, for at most 10 s. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// 200 rounds with a 50 ms sleep give the 10 s limit; the sleep lets other threads move on
		// between idles.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(50);
		}
		// A last check, so the test fails with "timed out" only if the condition still does not
		// hold.
		assertTrue("timed out", condition.call());
	}

	static boolean started() {
		// mp is null until the service first creates its player.
		return RadioService.mp != null
				&& shadowOf(RadioService.mp).getState() == ShadowMediaPlayer.State.STARTED;
	}

	static boolean playing(String url) {
		// Both sides go through DataSource, so the URL is compared in the form the shadow player
		// stores it.
		return started() && DataSource.toDataSource(url).equals(shadowOf(RadioService.mp).getDataSource());
	}

	/** A location fix whose address lies in the county. */
	static void fix(NorskRadio activity, String county) {
		Address address = new Address(Locale.getDefault());
		address.setAdminArea(county);
		// The geocoder shadow answers any lookup with this one address, so the admin area alone
		// sets the county.
		shadowOf(activity.mLocation.geocoder).setFromLocation(Collections.singletonList(address));
		android.location.Location loc = new android.location.Location(LocationManager.NETWORK_PROVIDER);
		loc.setLatitude(69.65);
		loc.setLongitude(18.96);
		// The simulated fix reaches the activity's location listener, and the idle runs what it
		// posts.
		shadowOf(activity.mLocation.mlocManager).simulateLocation(loc);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Builds the options menu as the window's panel does and chooses the item with that title. */
	static void chooseMenu(NorskRadio activity, String title) {
		MenuItem item = findMenu(optionsMenu(activity), title);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
	}

	static Menu optionsMenu(NorskRadio activity) {
		// A MenuBuilder gives the activity a menu to fill. onPreparePanel runs as well, so the
		// icons reflect the current settings, as the menu tests read them.
		Menu menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	static MenuItem findMenu(Menu menu, String title) {
		// Searches depth first through submenus and returns the first item with that title, or
		// null.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(title))
				return item;
			if (item.hasSubMenu()) {
				MenuItem sub = findMenu(item.getSubMenu(), title);
				if (sub != null)
					return sub;
			}
		}
		return null;
	}

	static ConnectivityManager connectivity() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Makes this type the active network. For a non-WiFi type, WiFi is also marked disconnected,
	 * so a lookup of the WiFi network info does not find it connected.
	 */
	static void network(int type, int subtype) {
		ConnectivityManager cm = connectivity();
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true,
				NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(info);
		if (type != ConnectivityManager.TYPE_WIFI)
			shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false,
					NetworkInfo.State.DISCONNECTED));
	}

	/**
	 * A stream on 127.0.0.1 for each answer given: it sends the answer, waits up to 5 s for the app
	 * to close the connection and counts it in open until then. The thread ends after the last
	 * answer or 20 s.
	 */
	static int icyServer(final String... answers) throws Exception {
		// Port 0 takes a free port. The 20 s accept timeout ends the thread if the app never
		// connects.
		final ServerSocket server = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(20000);
		Thread t = new Thread() {
			public void run() {
				// An accept timeout or I/O error ends the thread quietly, and any answers not yet
				// sent are never served.
				try {
					for (String answer : answers) {
						Socket s = server.accept();
						open.incrementAndGet();
						InputStream in = s.getInputStream();
						// Reads until four CR or LF bytes in a row (the end of the request
						// headers) or end of stream; the request itself is ignored.
						int n = 0, b;
						while (n < 4 && (b = in.read()) != -1)
							n = (b == '\r' || b == '\n') ? n + 1 : 0;
						OutputStream out = s.getOutputStream();
						// ISO-8859-1 maps each char to one byte, so the length char from icyAnswer
						// goes out as a single byte.
						out.write(answer.getBytes("ISO-8859-1"));
						// Half-closing gives the app end of stream while the socket stays open, so
						// its own close can still be seen.
						s.shutdownOutput();
						s.setSoTimeout(5000);
						// The read returns only when the app closes the connection or sends data;
						// only then does open go down. A timeout leaves the connection counted.
						try {
							in.read();
							open.decrementAndGet();
						} catch (java.net.SocketTimeoutException e) {
						}
						s.close();
					}
				} catch (Exception e) {
				} finally {
					try {
						server.close();
					} catch (Exception e) {
					}
				}
			}
		};
		// A daemon thread, so a server that is still waiting does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	/** Whether the timer takes no more tasks, as after cancel(). */
	static boolean cancelled(Timer timer) {
		try {
			// Scheduled an hour ahead, so the task never runs within a test; it only probes
			// whether schedule throws IllegalStateException, as it does for a cancelled Timer.
			timer.schedule(new TimerTask() {
				public void run() {
				}
			}, 3600000);
			return false;
		} catch (IllegalStateException e) {
			return true;
		}
	}

	/** The timer that the activity or the service keeps in its field "timer". */
	static Timer timer(Object owner) throws Exception {
		// getDeclaredField looks only at the owner's runtime class, not its superclasses.
		Field f = owner.getClass().getDeclaredField("timer");
		f.setAccessible(true);
		return (Timer) f.get(owner);
	}

	/** An answer with metaint 16 and a block of one title, the metaint in the HTTP headers. */
	static String icyAnswer(String meta) {
		// The ICY length byte counts 16-byte units, so the block is padded with NULs to a multiple
		// of 16. "StreamTitle='A';" is exactly 16 chars: it needs no padding and its length byte
		// is 1. The 16 bytes of audio before it match metaint 16.
		StringBuilder block = new StringBuilder(meta);
		while (block.length() % 16 != 0)
			block.append('\0');
		return "HTTP/1.0 200 OK\r\nicy-metaint: 16\r\n\r\n" + "0123456789abcdef"
				+ (char) (block.length() / 16) + block;
	}
}
