/*
 * Plays one radio channel's stream through a shared MediaPlayer and keeps the service in the
 * foreground with a notification while playing. play(Channel) chooses the low or high URL from the
 * quality setting and the network type. play() then prepares the stream on a worker thread and
 * starts a timer that polls the stream's ICY metadata for a title. Bound clients reach the service
 * through LocalBinder and get updates through UI_UPDATE_LISTENER. Receivers pause on a ringing
 * phone, stop on headset unplug, restart on network changes and handle play, pause and terminate
 * broadcasts; stop() ends playback and polling, releases the WiFi lock and leaves the foreground.
 */
package com.norlelin.norskradio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RadioService extends Service {

	private NotificationManager mNM;

	public static int playCounter = 0;
	public static int serviceCounter = 0;
	/**
	 * isPlaying turns true when loading starts, before any audio plays, and onUnbind and the
	 * receivers read it. isLoading stays true until the prepared callback starts the player.
	 */
	public boolean isPlaying = false;
	public boolean isLoading = false;

	// Binder
	public NorskRadio.ServiceUpdateUIListener UI_UPDATE_LISTENER;
	private final IBinder mBinder = new LocalBinder();

	private Timer timer;

	// Player
	public static MediaPlayer mp;
	public String latestDesc = "";

	private WifiManager wm;
	private boolean wifi_only = false;
	/**
	 * The user's choice: LOW or HIGH fixes the URL, and AUTO lets setStreamForConnection choose by
	 * network type.
	 */
	private int quality = LOW;
	static final int LOW=0, HIGH=1, AUTO=2;

	// Streams
	public ArrayList<Channel> channels;
	public Channel currentChannel;
	private String currentUrl;
	/**
	 * Quality of the URL chosen last. In AUTO mode on 3G it decides whether to step up to the high
	 * URL.
	 */
	private int currentStreamQuality = LOW;
	private int currentStreamConnectionType = 0;
	private Handler handler;
	
	/**
	 * Held from load() until stop(), onDestroy or the next load(), which releases the previous
	 * lock first.
	 */
	private WifiManager.WifiLock wm_lock;

	// Intent actions
	public static final String ACTION = "action.ACTION";
	/**
	 * ACTION is the int extra key that actionReceiver reads, holding PLAY, PAUSE or TERMINATE; a
	 * missing extra reads as -1.
	 */
	public static final String ACTION_INTENT = "com.norlelin.norskradio.action.ACTION";
	public static final int PLAY = 100;
	public static final int PAUSE = 101;
	public static final int TERMINATE = 102;
	private boolean resumeAfterIntent = false;
	/**
	 * Set when an incoming call paused playback, so that the next idle phone state restarts the
	 * channel.
	 */
	private boolean playAfterCall = false;

	@Override
	public void onCreate() {
		super.onCreate();
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The four receivers registered here are unregistered in onDestroy. The pairs must match,
		// because unregistering a receiver that was never registered throws.
		registerReceiver(callBroadcastReceiver, new IntentFilter(
				"android.intent.action.PHONE_STATE"));
		registerReceiver(headsetBroadcastReceiver,
				new IntentFilter("android.intent.action.HEADSET_PLUG"));
		registerReceiver(connectionBroadcastReceiver, new IntentFilter(
				"android.net.conn.CONNECTIVITY_CHANGE"));
		registerReceiver(actionReceiver, new IntentFilter(ACTION_INTENT));
		wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		mp = new MediaPlayer();
		mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

			public void onBufferingUpdate(MediaPlayer mp, int percent) {
			}
		});
		// Starts audio once preparation ends and tells the UI that playback runs; only then is
		// isLoading cleared.
		mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				mp.start();
				if (UI_UPDATE_LISTENER != null) {
					UI_UPDATE_LISTENER.updateUIPlay();
				}
				isLoading = false;
			}
		});
		handler = new Handler();
	}

	/**
	 * Acts only on intents flagged widgetstart. The channel, quality (default AUTO) and wifi_only
	 * (default true) come from the extras, and a null channel extra makes play(Channel) stop the
	 * service.
	 */
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Check if background start or from UI
		if (intent != null && intent.getBooleanExtra("widgetstart", false)) {
			currentChannel = (Channel) intent.getSerializableExtra("currentChannel");
			quality = intent.getIntExtra("quality", AUTO);
			wifi_only = intent.getBooleanExtra("wifi_only", true);

			play(currentChannel);
		}
	}

	public void setUpdateListener(
			NorskRadio.ServiceUpdateUIListener serviceUpdateUIListener) {
		UI_UPDATE_LISTENER = serviceUpdateUIListener;
	}

	/**
	 * Runs on a worker thread because prepare() blocks until the stream is buffered. reset()
	 * returns the player to idle so setDataSource is accepted after an earlier stream. stop()
	 * waits until it returns, so the player is never reset while it prepares.
	 */
	public synchronized void load() throws IllegalStateException, IOException {
		isLoading = true;
		isPlaying = true;

		// Setup locks
		mp.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);

		if(wm_lock != null && wm_lock.isHeld())
			wm_lock.release();
		// WIFI_MODE_FULL keeps the WiFi radio active while the screen is off, alongside the
		// partial wake lock the player holds.
		wm_lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "norskradiowifi");
		wm_lock.acquire();
		mp.reset();

		// Start the player
		mp.setDataSource(currentUrl);
		mp.prepare();

	}

	/**
	 * With t == HIGH it prefers the high URL and falls back to the low one when high is missing or
	 * empty. When neither exists currentUrl stays "" and play() does nothing. The result is always
	 * false and callers ignore it.
	 */
	public boolean setURL(int t) {
		currentUrl = "";

		if (t == HIGH && currentChannel != null
				&& currentChannel.getUrl_high() != null
				&& !currentChannel.getUrl_high().equals("")) {
			currentUrl = currentChannel.getUrl_high();
		}

		else if (currentChannel != null && currentChannel.getUrl_low() != null
				&& !currentChannel.getUrl_low().equals("")
				&& (t == LOW || currentUrl.equals("") || currentUrl == null)) {
			currentUrl = currentChannel.getUrl_low();
		} else if (UI_UPDATE_LISTENER != null) {
			// Reached when the channel is null or has no usable URL for the request, for example t
			// == LOW with an empty low URL. The message shows only if a listener is bound.
			latestDesc = "Har ikke valgt kvalitet for kanal...";
			UI_UPDATE_LISTENER.updateDescription(latestDesc);
		}

		return false;
	}

	/**
	 * A null channel stops the service. Otherwise currentUrl is cleared first, so if
	 * setStreamForConnection picks nothing, play() finds it empty and does nothing.
	 */
	public void play(Channel c) {
		currentChannel = c;
		if (currentChannel == null) {
			stopSelf();
		} else {
			currentUrl = "";
			setStreamForConnection();
			play();
		}
	}

	/**
	 * Enters the foreground before loading, which builds the notification from currentChannel.
	 */
	public synchronized void play() {
		if (currentUrl != null && !currentUrl.equals("")) {
			latestDesc = "";
			isPlaying = true;
			goForeground();
			
			try {
				if (UI_UPDATE_LISTENER != null)
					UI_UPDATE_LISTENER.updateUILoad(100);
				// load() is synchronized like this method, so the worker starts preparing only
				// after play() returns and releases the lock. Any failure in the worker ends in
				// stop(), and an IOException also tells the UI.
				Thread t = new Thread() {

					public void run() {
						try {
							load();
						} catch (IllegalStateException e) {
							e.printStackTrace();
							RadioService.this.stop();
						} catch (IOException e) {
							if (UI_UPDATE_LISTENER != null) {

								UI_UPDATE_LISTENER
										.updateUISetToast("Kunne ikke laste kanal..");
								UI_UPDATE_LISTENER.updateUIStop();
							}
							latestDesc = "Kunne ikke laste kanal..";
							e.printStackTrace();
							RadioService.this.stop();
						}
					}
				};
				t.start();
				// Polls stream metadata immediately and then every 10 s. stop() or the next play cancels it.
				if (timer != null) {
					timer.cancel();
				}
				timer = new Timer();
				timer.schedule(new UpdateTask(), 0, 10000);

			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The player is only reset, not released, so a later load() reuses it. Cancelling the timer
	 * ends metadata polling, and stopForeground(true) also removes the notification.
	 */
	public synchronized void stop() {
		isPlaying = false;
		isLoading = false;
		if (mp != null) {
			mp.stop();
			mp.reset();
		}
		if (timer != null) {
			timer.cancel();
		}
		if (UI_UPDATE_LISTENER != null) {
			UI_UPDATE_LISTENER.updateUIStop();
		}

		if(wm_lock != null && wm_lock.isHeld())
			wm_lock.release();

		stopForeground(true);

	}

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

	public void goForeground() {
		// Display a notification about us starting. We put an icon in the
		// status bar.
		startForeground(R.string.local_service_started, getNotification());
		serviceCounter++;
	}
	

	/**
	 * Undoes onCreate, then releases any WiFi lock and the static player.
	 */
	@Override
	public void onDestroy() {
		mNM.cancel(R.string.local_service_started);
		unregisterReceiver(callBroadcastReceiver);
		unregisterReceiver(headsetBroadcastReceiver);
		unregisterReceiver(connectionBroadcastReceiver);
		unregisterReceiver(actionReceiver);
		if(wm_lock != null && wm_lock.isHeld())
			wm_lock.release();
		if (mp != null) {
			mp.stop();
			mp.release();
			mp = null;
		}

	}

	/**
	 * The service stops here only if nothing is playing. Returning true makes later binds go
	 * through onRebind.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		super.onUnbind(intent);
		if (!isPlaying) {
			stopSelf();
		}
		return true;
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	/**
	 * Gives clients in the same process the service object itself.
	 */
	public class LocalBinder extends Binder {
		RadioService getService() {
			return RadioService.this;
		}
	}

	/**
	 * Each run, on the Timer thread, opens a new connection to currentUrl, reads one metadata
	 * block and sends its title to the listener. Errors are only printed, and the next run tries
	 * again.
	 */
	class UpdateTask extends TimerTask {
		boolean running = true;

		public void run() {
			if (running) {
				try {
					IcyStreamMeta icy = new IcyStreamMeta(new URL(currentUrl));

					latestDesc = icy.getFullTitle();

					if (UI_UPDATE_LISTENER != null) {
						UI_UPDATE_LISTENER.updateDescription(latestDesc);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				cancel();
			}
		}
	}

	/**
	 * PLAY reloads the last channel with a freshly chosen URL. PAUSE and TERMINATE both just call
	 * stop(), so the service itself keeps running.
	 */
	private BroadcastReceiver actionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("RADIO", "ACTION: " + intent.getAction());
			if (intent.getAction().equals(ACTION_INTENT)) {

				int action = intent.getIntExtra(ACTION, -1);
				Log.d("RADIO", action + "");
				switch (action) {
				case (-1):
					Log.d("RADIO", "Empty intent!");
					break;
				case (PLAY):
					play(currentChannel);
					Log.d("RADIO", "Play!");
					break;
				case (PAUSE):
					stop();
					Log.d("RADIO", "Pause!");
					break;
				case (TERMINATE):
					stop();
					break;
				}
			}
		}
	};

	/**
	 * Ringing while playing pauses the player and sets playAfterCall. The next IDLE state reloads
	 * the channel through play(Channel) instead of resuming the paused player. An outgoing call
	 * goes straight to OFFHOOK, so it does not pause playback.
	 */
	private BroadcastReceiver callBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle b = intent.getExtras();
			if (b != null) {
				String state = b.getString("state");
				if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)
						&& isPlaying) {
					mp.pause();
					if (UI_UPDATE_LISTENER != null)
						UI_UPDATE_LISTENER.updateUIStop();
					playAfterCall = true;
				}

				if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)
						&& playAfterCall) {
					play(currentChannel);
					if (UI_UPDATE_LISTENER != null)
						UI_UPDATE_LISTENER.updateUIPlay();
					playAfterCall = false;
				}
			}
		}
	};

	/**
	 * HEADSET_PLUG reports state 0 for an unplugged headset, and playback stops only then.
	 */
	private BroadcastReceiver headsetBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle b = intent.getExtras();
			if (b != null) {
				int state = b.getInt("state");
				if (state == 0 && isPlaying) {
					stop();
					if (UI_UPDATE_LISTENER != null) {
						UI_UPDATE_LISTENER.updateUIStop();
					}
				}

			}
		}
	};

	/**
	 * On every connectivity change while playing, the URL is chosen again. Whenever
	 * setStreamForConnection returns true the stream restarts, even if the URL did not change.
	 */
	private BroadcastReceiver connectionBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle b = intent.getExtras();
			if (b != null) {
				if (isPlaying && setStreamForConnection()) {
					if (UI_UPDATE_LISTENER != null) {
						UI_UPDATE_LISTENER.updateUILoad(100);
						UI_UPDATE_LISTENER.updateUISetToast("Bytter nettverk...");
					}
					replay();
				}
			}
		}
	};

	/**
	 * Needs a non-null currentChannel. Tapping the notification reopens NorskRadio with
	 * FLAG_ACTIVITY_SINGLE_TOP, so an instance already on top is reused.
	 */
	public Notification getNotification() {
		CharSequence text = currentChannel.getName();

		Notification notification = new Notification(R.drawable.statusbar_icon,
				text, System.currentTimeMillis());

		Intent notificationIntent = new Intent(this, NorskRadio.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		notification.setLatestEventInfo(this, "Norsk Radio", text,
				contentIntent);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Render the channel logo on a white background
			Drawable drawable = getResources().getDrawable(currentChannel.getBitmap());
			// The drawable needs a positive intrinsic width and height, because createBitmap
			// rejects zero sizes.
			Bitmap tempIcon = Bitmap.createBitmap(
					drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas tempCanvas = new Canvas(tempIcon);
			tempCanvas.drawColor(Color.WHITE);
			drawable.setBounds(0, 0, tempCanvas.getWidth(),
					tempCanvas.getHeight());
			drawable.draw(tempCanvas);
			// Generate large icon for Android 3.0+
			Bitmap largeIcon = Bitmap.createScaledBitmap(tempIcon, getResources()
					.getDimensionPixelSize(
							android.R.dimen.notification_large_icon_width),
					getResources()
							.getDimensionPixelSize(
									android.R.dimen.notification_large_icon_height),
					false);
			tempIcon.recycle();
			notification.largeIcon = largeIcon;
		}

		return notification;
	}

	/**
	 * Fetches ICY inline metadata. It asks the server to mix metadata into the audio and learns
	 * the interval (metaint) from HTTP headers or from headers sent in the body. It then skips
	 * that many audio bytes and decodes the next block into key/value pairs. Results are cached
	 * until setStreamUrl resets them.
	 */
	public class IcyStreamMeta {
		protected URL streamUrl;

		private Map<String, String> metadata;
		private boolean isError;

		public IcyStreamMeta(URL streamUrl) {
			setStreamUrl(streamUrl);
			isError = false;
		}

		/**
		 * Returns the trimmed StreamTitle, or "Ingen info" when there is no block or it has none.
		 */
		public String getFullTitle() throws IOException {
			Map<String, String> data = getMetadata();
			if (data == null || !data.containsKey("StreamTitle")) {

				return "Ingen info";

			}
			return data.get("StreamTitle").trim();
		}

		public Map<String, String> getMetadata() throws IOException {
			if (metadata == null) {
				refreshMeta();
			}
			return metadata;
		}

		public void refreshMeta() throws IOException {
			retrieveMetadata();
		}

		private void retrieveMetadata() throws IOException {

			URLConnection con = streamUrl.openConnection();
			// Icy-MetaData: 1 requests the interleaved blocks. Connection: close asks the server
			// not to keep the connection alive, since only one block is read.
			con.setRequestProperty("Icy-MetaData", "1");
			con.setRequestProperty("Connection", "close");
			con.setRequestProperty("Accept", null);
			con.connect();

			int metaDataOffset = 0;
			Map<String, List<String>> headers = con.getHeaderFields();
			InputStream stream = con.getInputStream();
			try {
				if (headers.containsKey("icy-metaint")) {
					// Headers are sent via HTTP
					metaDataOffset = Integer.parseInt(headers.get("icy-metaint")
							.get(0));
				} else {
					// Headers are sent within a stream
					StringBuilder strHeaders = new StringBuilder();
					// Reads one byte at a time until CRLF CRLF ends the headers. The stream then
					// sits at the first audio byte, where the offset count below starts.
					int read;
					while ((read = stream.read()) != -1) {
						char c = (char) read;
						strHeaders.append(c);
						if (strHeaders.length() > 5
								&& (strHeaders.substring((strHeaders.length() - 4),
										strHeaders.length()).equals("\r\n\r\n"))) {
							// end of headers
							break;
						}
					}

					// Match headers to get metadata offset within a stream
					Pattern p = Pattern
							.compile("\\r\\n(icy-metaint):\\s*(.*)\\r\\n");
					// The pattern needs a CRLF before icy-metaint, so it never matches the first
					// line. A non-numeric value makes parseInt throw out of the method.
					Matcher m = p.matcher(strHeaders.toString());
					if (m.find()) {
						metaDataOffset = Integer.parseInt(m.group(2));
					}
				}

				// In case no data was sent
				if (metaDataOffset == 0) {
					// metadata stays null here, so getFullTitle reports no info and the next
					// getMetadata call connects again.
					isError = true;
					return;
				}

				// Read metadata
				int b;
				int count = 0;
				// This starting value matters only before the length byte arrives, where it keeps
				// the end test false while the audio bytes are skipped.
				int metaDataLength = 4080; // 255 * 16
				boolean inData = false;
				// The block's bytes, without the zero padding
				ArrayList<Integer> metaDataBytes = new ArrayList<Integer>();

				// Loop through the metadata block
				while ((b = stream.read()) != -1) {
					// count is 1-based, so byte metaDataOffset+1 is the length byte. With metaint
					// 16000 and length byte 2, bytes 16002 to 16033 are kept and reading stops at byte
					// 16033. Zero bytes are padding and are skipped. Length byte 0 gives an empty map.
					count++;
					// # blocs of metadata byte*16 (max. 255*16 = 4080)
					if (count == metaDataOffset + 1) {
						metaDataLength = b * 16;
					}

					// Bytes after the length byte belong to the metadata block
					inData = (count > metaDataOffset + 1 && count <= (metaDataOffset
							+ 1 + metaDataLength));

					if (inData) {
						if (b != 0) {
							metaDataBytes.add(b);
						}
					}

					// When count reaches metadata length, the metadata block has ended
					if (count > metaDataOffset + metaDataLength) {
						break;
					}
				}
				// The bytes came from read() as 0–255 ints, and byteValue restores each byte
				// before UTF-8 decoding.
				byte[] bytes = new byte[metaDataBytes.size()];
				for (int i = 0; i < metaDataBytes.size(); i++) {
					bytes[i] = metaDataBytes.get(i).byteValue();
				}
				// Set the data
				metadata = parseMetadata(new String(bytes, "utf8"));
			} finally {
				stream.close();
			}

		}

		public boolean isError() {
			return isError;
		}

		public URL getStreamUrl() {
			return streamUrl;
		}

		/**
		 * Set new stream url. Metadata will be fetched on the next call of
		 * getMetadata()
		 */
		public void setStreamUrl(URL streamUrl) {
			// streams metadata
			metadata = null;
			this.streamUrl = streamUrl;
			isError = false;
		}

		/**
		 * Splits on every ';' and keeps only parts shaped Key='value' with a letters-only key. A
		 * value holding ';' or a quote is therefore dropped, and a repeated key keeps its last
		 * value. For StreamTitle='A - B';StreamUrl=''; the map gets StreamTitle as A - B and
		 * StreamUrl as empty.
		 */
		public Map<String, String> parseMetadata(String metaString) {
			Map<String, String> metadata = new HashMap<String, String>();
			String[] metaParts = metaString.split(";");
			Pattern p = Pattern.compile("^([a-zA-Z]+)=\\'([^\\']*)\\'$");
			Matcher m;
			for (int i = 0; i < metaParts.length; i++) {
				m = p.matcher(metaParts[i]);
				if (m.find()) {
					metadata.put(m.group(1), m.group(2));
				}
			}

			return metadata;
		}

	}

	/**
	 * Stops at once if WiFi-only is turned on while WiFi is unavailable. Turning it off does not
	 * restart playback.
	 */
	public void setWifiOnly(boolean w) {
		wifi_only = w;
		ConnectivityManager mConnectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = mConnectivity
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (w == true && !wifi.isAvailable()) {
			stop();
		}
	}

	/**
	 * Chooses currentUrl and returns whether a stream should start or restart. LOW and HIGH skip
	 * the network check and return true. AUTO reads the active network: WiFi picks high, mobile
	 * with a subtype constant at or above UMTS picks high, and lower subtypes pick low. Any other
	 * network type returns false without touching the URL.
	 */
	private boolean setStreamForConnection() {
		if (quality == LOW) {
			setURL(LOW);
			currentStreamQuality = LOW;
		} else if (quality == HIGH) {
			setURL(HIGH);
			currentStreamQuality = HIGH;
		} else {
			ConnectivityManager mConnectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = mConnectivity.getActiveNetworkInfo();

			// With no active network the method shows a toast and returns false, leaving
			// currentUrl as it was.
			if (info == null) {
				if (UI_UPDATE_LISTENER != null) {
					UI_UPDATE_LISTENER.updateUISetToast("Ingen aktiv tilkobling");
				}
				return false;
			}
			int netType = info.getType();
			int netSubtype = info.getSubtype();

			if (netType == ConnectivityManager.TYPE_WIFI) {

				// WiFi

				if (quality == AUTO) {
					setURL(HIGH);
					currentStreamQuality = HIGH;
					currentStreamConnectionType = 1;
				} else {
					setURL(LOW);
					currentStreamQuality = LOW;
				}

			} else if (netType == ConnectivityManager.TYPE_MOBILE
					&& netSubtype >= TelephonyManager.NETWORK_TYPE_UMTS) {

				// 3G
				if (wifi_only == true) {
					// WiFi-only on a mobile network stops playback and returns false, so callers
					// neither play nor replay.
					if (UI_UPDATE_LISTENER != null) {
						latestDesc = "Kun WiFi er aktivert";
						UI_UPDATE_LISTENER.updateDescription(latestDesc);
					}
					stop();
					return false;
				} else {
					// AUTO (2) is at least HIGH (1), so in AUTO mode both of the first two tests
					// pick the high URL.
					if (quality == AUTO && currentStreamQuality == LOW) {
						setURL(HIGH);
						currentStreamQuality = HIGH;
					} else if (quality >= HIGH) {
						setURL(HIGH);
						currentStreamQuality = HIGH;
					} else {
						setURL(LOW);
						currentStreamQuality = LOW;
					}
				}
			} else if (netType == ConnectivityManager.TYPE_MOBILE
					&& netSubtype < TelephonyManager.NETWORK_TYPE_UMTS) {
				// 2G
				if (wifi_only == true) {
					stop();
					if (UI_UPDATE_LISTENER != null) {
						latestDesc = "Kun WiFi er aktivert";
						UI_UPDATE_LISTENER.updateDescription(latestDesc);
					}
					return false;
				} else {
					if (quality == AUTO && currentStreamQuality == HIGH) {
						setURL(LOW);
						currentStreamQuality = LOW;
					} else {
						setURL(LOW);
						currentStreamQuality = LOW;
					}
				}
			} else {
				return false;
			}
			return true;
		}
		return true;
	}

	/**
	 * stop() clears the player, timer and locks before play(Channel) chooses the URL again for the
	 * current network.
	 */
	public void replay() {
		stop();
		play(currentChannel);
	}

	/**
	 * Applies the quality stored by setQuality to a running stream. While stopped it does nothing,
	 * and the setting waits for the next play.
	 */
	public void changeQuality() {
		if (isPlaying && setStreamForConnection()) {
			if (UI_UPDATE_LISTENER != null) {
				UI_UPDATE_LISTENER.updateUILoad(100);
				UI_UPDATE_LISTENER.updateUISetToast("Bytter kvalitet...");
			}
			replay();
		}
	}

	public void setQuality(int q) {
		quality = q;
	}

}
