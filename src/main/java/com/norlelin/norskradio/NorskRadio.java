/*
 * Runs the radio player screen. It loads the channel list from a raw resource, restores favorites,
 * quality, network choice and the last channel from shared preferences, and builds three swipeable
 * lists: favorites, nearby channels, and all channels grouped by region. Playback is delegated to
 * RadioService, which is started and then bound in onResume; once connected, the activity hands it
 * the channel list, quality and WiFi flag and registers a listener whose callbacks are re-posted
 * to the UI thread. A list click or the button goes through setChannel and the Play task to the
 * service. Settings are written on every quality change and in onPause, and a timer refreshes the
 * detected county every ten minutes and repopulates the nearby list.
 */
package com.norlelin.norskradio;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class NorskRadio extends SherlockActivity {

	/**
	 * Name of the SharedPreferences file read by loadSettings and written by saveSettings.
	 */
	public static final String PREFS_NAME = "RadioSettings";
	
	
	/**
	 * These strings are both the shown menu titles and the keys matched in onOptionsItemSelected,
	 * so editing one changes both the label and the match.
	 */
	private static final String OPT_QUALITY_AUTO = "Automatisk";
	private static final String OPT_QUALITY_HIGH = "Høy";
	private static final String OPT_QUALITY_LOW  = "Lav";
	
	private static final String OPT_NETWORK_ALL = "3G/WiFi";
	private static final String OPT_NETWORK_WIFI = "Kun WiFi";
	
    /**
     * Four parallel arrays of 19 entries each: index i of nrkp1_region is a county, and the same
     * index in the other three gives its regional P1 name and its high- and low-quality stream
     * addresses. Several counties share one district, which is why names and addresses repeat; for
     * example, Oslo at 0 and Akershus at 1 both map to Østlandssendingen. Any edit must keep all
     * four arrays aligned.
     */
    private static String[] nrkp1_names = new String[]{"NRK P1 Østlandssendingen", "NRK P1 Østlandssendingen","NRK P1 Troms","NRK P1 Trøndelag","NRK P1 Trøndelag","NRK P1 Sørlandet","NRK P1 Sørlandet","NRK P1 Telemark","NRK P1 Østfold","NRK P1 Rogaland","NRK P1 Sogn Og Fjordane","NRK P1 Hedmark og Oppland","NRK P1 Hedmark og Oppland","NRK P1 Møre Og Romsdal","NRK P1 Buskerud" , "NRK P1 Finnmark","NRK P1 Hordaland","NRK P1 Vestfold","NRK P1 Nordland"  };
    private static String[] nrkp1_urls_high = new String[]{"http://lyd.nrk.no/nrk_radio_p1_ostlandssendingen_mp3_h","http://lyd.nrk.no/nrk_radio_p1_ostlandssendingen_mp3_h" ,"http://lyd.nrk.no/nrk_radio_p1_troms_mp3_h","http://lyd.nrk.no/nrk_radio_p1_trondelag_mp3_h","http://lyd.nrk.no/nrk_radio_p1_trondelag_mp3_h","http://lyd.nrk.no/nrk_radio_p1_sorlandet_mp3_h","http://lyd.nrk.no/nrk_radio_p1_sorlandet_mp3_h","http://lyd.nrk.no/nrk_radio_p1_telemark_mp3_h","http://lyd.nrk.no/nrk_radio_p1_ostfold_mp3_h","http://lyd.nrk.no/nrk_radio_p1_rogaland_mp3_h","http://lyd.nrk.no/nrk_radio_p1_sogn_og_fjordane_mp3_h","http://lyd.nrk.no/nrk_radio_p1_hedmark_og_oppland_mp3_h","http://lyd.nrk.no/nrk_radio_p1_hedmark_og_oppland_mp3_h","http://lyd.nrk.no/nrk_radio_p1_more_og_romsdal_mp3_h","http://lyd.nrk.no/nrk_radio_p1_buskerud_mp3_h", "http://lyd.nrk.no/nrk_radio_p1_finnmark_mp3_h","http://lyd.nrk.no/nrk_radio_p1_hordaland_mp3_h","http://lyd.nrk.no/nrk_radio_p1_vestfold_mp3_h","http://lyd.nrk.no/nrk_radio_p1_nordland_mp3_h"   };
    private static String[] nrkp1_urls_low = new String[]{"http://lyd.nrk.no/nrk_radio_p1_ostlandssendingen_mp3_l","http://lyd.nrk.no/nrk_radio_p1_ostlandssendingen_mp3_l" ,"http://lyd.nrk.no/nrk_radio_p1_troms_mp3_l","http://lyd.nrk.no/nrk_radio_p1_trondelag_mp3_l","http://lyd.nrk.no/nrk_radio_p1_trondelag_mp3_l","http://lyd.nrk.no/nrk_radio_p1_sorlandet_mp3_l","http://lyd.nrk.no/nrk_radio_p1_sorlandet_mp3_l","http://lyd.nrk.no/nrk_radio_p1_telemark_mp3_l","http://lyd.nrk.no/nrk_radio_p1_ostfold_mp3_l","http://lyd.nrk.no/nrk_radio_p1_rogaland_mp3_l","http://lyd.nrk.no/nrk_radio_p1_sogn_og_fjordane_mp3_l","http://lyd.nrk.no/nrk_radio_p1_hedmark_og_oppland_mp3_l","http://lyd.nrk.no/nrk_radio_p1_hedmark_og_oppland_mp3_l","http://lyd.nrk.no/nrk_radio_p1_more_og_romsdal_mp3_l","http://lyd.nrk.no/nrk_radio_p1_buskerud_mp3_l", "http://lyd.nrk.no/nrk_radio_p1_finnmark_mp3_l","http://lyd.nrk.no/nrk_radio_p1_hordaland_mp3_l","http://lyd.nrk.no/nrk_radio_p1_vestfold_mp3_l","http://lyd.nrk.no/nrk_radio_p1_nordland_mp3_l"   };
    private static String[] nrkp1_region= new String[]{"Oslo","Akershus","Troms","Sør-Trøndelag","Nord-Trøndelag","Aust-Agder","Vest-Agder","Telemark","Østfold","Rogaland","Sogn og Fjordane","Hedmark","Oppland" ,"Møre og Romsdal","Buskerud" , "Finnmark","Hordaland","Vestfold","Nordland"};	
	
	/**
	 * The play/stop button; its tag is set by the updateUI methods and tells the click handler
	 * which state the screen is in.
	 */
	ImageButton btn;
	TextView chantitle;
	TextView playingtitle;
	ImageView logo;
	LayoutInflater inflater;
	Menu menu;
	
	ListView lv;
	ListView fav_lv;
	ListView local_lv;
	private boolean mIsBound = false;
	private RadioService mBoundService;
	/**
	 * All channels parsed by initChannels; favorite flags, the adapters and the service's channel
	 * list all refer to these same Channel objects.
	 */
	private ArrayList<Channel> channels;
	private ArrayList<Channel> favorites;
	/**
	 * Channel shown in the header and passed to the service on play; it comes from preferences,
	 * from a list click, or from the service's own current channel once binding completes.
	 */
	private Channel currentChan;
	private boolean firstRun;
	/**
	 * Last description text applied to playingtitle, used to skip repeated updates; setChannel
	 * clears it.
	 */
	private String currentDescription="";
	/**
	 * Overwritten by loadSettings before it is first used.
	 */
	private int quality=RadioService.LOW;
	private boolean wifi_only;
	private boolean MenuOpen=false;
	
	/**
	 * County found by the location helper; populateLocalListView asks mLocation only while this is
	 * still empty, and reuses it after that.
	 */
	String localCacheCounty="";
	Location mLocation;
	Timer timer;
	
	private ChannelAdapter m_allchannels, m_favorites, m_local;
	private SectionListAdapter m_adapter;
	
	public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		

		inflater = this.getLayoutInflater();
		
		this.logo = (ImageView) findViewById(R.id.imageView1);
				
		this.chantitle = (TextView) findViewById(R.id.title);
		this.playingtitle = (TextView) findViewById(R.id.description);
		

		playingtitle.setFocusable(true);
		playingtitle.requestFocus();
		playingtitle.setEnabled(true);
		

        btn = (ImageButton) findViewById(R.id.imageButton1);
        
		Ad ad = new Ad();
		ad.AdLoad(this);
		// The tag is the inverse of the shown icon. updateUIStop shows the play image with tag
		// pause, while updateUIPlay and updateUILoad show the pause image with tag play.
		btn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if ((Integer) v.getTag() == R.drawable.pause) // Stopped: start playing the current channel
			     {
				

					setChannel(currentChan);
					new Play().execute("");
					return;
				} else {
					stop();
					return;
				}
			}

		});
		
		// The pager supplies three list pages, and the indicator takes their titles from
		// ViewPagerAdapter.getPageTitle.
		ViewPager pager = (ViewPager) findViewById(R.id.viewPager1);
		pager.setAdapter(new ViewPagerAdapter(this));

		TitlePageIndicator titleIndicator = (TitlePageIndicator) findViewById(R.id.titles);
		titleIndicator.setViewPager(pager);
		
		
		// Channels must be loaded before loadSettings, which walks the list to restore favorites
		// and the last channel.
		initChannels();

		loadSettings();
		// firstRun is read before setQuality below calls saveSettings, which stores firstrun as
		// false, so this welcome dialog appears only on the first launch.
		if (firstRun) {
			showDialog(0);

		}
		
		
		// Besides storing the quality, this saves all settings at once, including the first-run
		// and version flags.
		setQuality(quality);
		
		// Any failure here is ignored and leaves mLocation null, which turns off the nearby list
		// and the regional P1 lookup.
		try{
			mLocation = new Location( (LocationManager) getSystemService(Context.LOCATION_SERVICE),this);
		}catch(Exception e){

		}
        
        // First run after 2 seconds, then every 10 minutes (600000 ms); onDestroy cancels it.
        timer = new Timer();
        timer.schedule(new UpdateTask(), 2000, 10*60*1000);	
        

	}
	

	
	
	/**
	 * Reads the whole raw resource into one byte array sized by available(), decodes it with the
	 * platform default charset, and lets Channel parse it; the parsed list is then fetched back
	 * from Channel. On any exception a toast is shown and channels keeps its previous value.
	 */
	private void initChannels() {

		try {
			InputStream in_s = getResources().openRawResource(R.raw.channels);

			byte[] b = new byte[in_s.available()];
			in_s.read(b);
			in_s.close();
			
			Channel.fillChannels( new String(b));
			
			this.channels = Channel.getChannels();
        		       
		} catch (Exception e) {

			Toast.makeText(
					this,
					"Kunne ikke laste kanaler..ukjent feil.", Toast.LENGTH_LONG).show();
		}
		
		
	}
	

	/**
	 * Forwards the flag when a service is bound and rebuilds the menu so the network icon follows;
	 * the flag itself is persisted later by saveSettings.
	 */
	public void setWifiOnly(boolean w) {
		if (mBoundService != null)
			mBoundService.setWifiOnly(w);
		this.invalidateOptionsMenu();
	}

	/**
	 * Asks the bound service to apply the quality it was last given; does nothing while unbound.
	 */
	public void changeQuality() {
		if (mBoundService!= null)
		mBoundService.changeQuality();
		
	}

	/**
	 * Stores the level, forwards it when bound, refreshes the menu icon and saves every setting.
	 * While unbound, the level reaches the service later through onServiceConnected.
	 */
	public void setQuality(int q) {
		this.quality = q;
		if (mBoundService != null)
			mBoundService.setQuality(q);
		this.invalidateOptionsMenu();
		saveSettings();
	}

	
	/**
	 * Dispatches on the item's title text rather than an id, comparing it with the same strings
	 * onCreateOptionsMenu adds. Quality items store the level first and then ask the service to
	 * switch; network items only change the flag. Submenu headers and unmatched items fall
	 * through, and true is returned for every item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		
		if(item.getTitle().equals(OPT_QUALITY_AUTO))
		{
			
			setQuality(RadioService.AUTO);
			changeQuality();
		}
		else if (item.getTitle().equals(OPT_QUALITY_HIGH))
		{
			
			setQuality(RadioService.HIGH);
			changeQuality();
		}
		else if(item.getTitle().equals(OPT_QUALITY_LOW))
		{
			setQuality(RadioService.LOW);
			changeQuality();
		}
		else if(item.getTitle().equals(OPT_NETWORK_ALL))
		{
			wifi_only=false;
			setWifiOnly(wifi_only);
		}
		else if(item.getTitle().equals(OPT_NETWORK_WIFI))
		{
			wifi_only=true;
			setWifiOnly(wifi_only);
		}
		else if(item.getTitle().equals("Om program"))
		{
			Intent about = new Intent(this, About.class);
		
			startActivity(about);
		}
		
		return true;
	}
	
	/**
	 * Rebuilt whenever invalidateOptionsMenu is called, so the icons follow the current quality
	 * and wifi_only values. A quality value other than LOW, HIGH or AUTO leaves the quality item
	 * without an icon.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    
	    SubMenu subMenu1 = menu.addSubMenu("Kvalitet");
	    subMenu1.add(OPT_QUALITY_AUTO);
	    subMenu1.add(OPT_QUALITY_HIGH);
	    subMenu1.add(OPT_QUALITY_LOW);
	    MenuItem subMenu1Item = subMenu1.getItem();
	    if(this.quality==RadioService.LOW)
	    	 subMenu1Item.setIcon(R.drawable.quality_low);
	    else if(this.quality==RadioService.HIGH)
	    	 subMenu1Item.setIcon(R.drawable.quality_high);
	    else if	(this.quality==RadioService.AUTO)
	    	 subMenu1Item.setIcon(R.drawable.quality_auto);
	    subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    
	    SubMenu subMenu2 = menu.addSubMenu("Nettverk");
	    subMenu2.add(OPT_NETWORK_ALL);
	    subMenu2.add(OPT_NETWORK_WIFI);
	    MenuItem subMenu2Item = subMenu2.getItem();
	    if(this.wifi_only)
	    	 subMenu2Item.setIcon(R.drawable.network_wifi);
	    else
	    	subMenu2Item.setIcon(R.drawable.network_all);
	    subMenu2Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    
	    
	    
	    MenuItem about = menu.add("Om program");
	    about.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	    return super.onCreateOptionsMenu(menu); 
	}
	

	/**
	 * Builds the dialogs requested through showDialog; ids other than 0 and 1 yield null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		switch (id) {
		case 0: // Shown on first run

			dialog = new Dialog(this);
			dialog.setContentView(R.layout.first_start);
			dialog.setTitle("Norsk Radio");

			Button b1 = (Button) dialog.findViewById(R.id.button01);

			b1.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			break;
		case 1: // Shown when the version_121 flag has not been saved yet
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.start);
			dialog.setTitle("Norsk Radio");

			Button ba1 = (Button) dialog.findViewById(R.id.button01);
			Button ba2 = (Button) dialog.findViewById(R.id.button02);

			ba1.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			ba2.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Opens the store page of the paid package through a market: URI; the dialog
					// itself stays open.
					Intent intent = new Intent(Intent.ACTION_VIEW);

					intent.setData(Uri
							.parse("market://details?id=com.norlelin.norskradiopaid"));
					startActivity(intent);
				}
			});

			break;
		default:
			dialog = null;
		}
		return dialog;
	}


	
	/**
	 * Starting the service before binding lets it keep running after onPause unbinds. The UI is
	 * first drawn in the stopped state and corrected once onServiceConnected reads the service's
	 * real state.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		startService(new Intent(this,RadioService.class));
		
		doBindService();
	
		initUI();
	}

	private void initUI(){
		updateUIStop();
	}

	
	/**
	 * The header shows the channel name, and the button now offers stopping.
	 */
	private void updateUIPlay(){		
		chantitle.setText(currentChan.getName());

		chantitle.setFocusableInTouchMode(true);
		chantitle.requestFocus();
		btn.setImageResource(R.drawable.pause);

		chantitle.setEnabled(true);
		btn.setTag(R.drawable.play);
		return;			
	}
	
	/**
	 * Shows the loading text and clears the description; the percentage is not used.
	 */
	private void updateUILoad(int pct){
		btn.setImageResource(R.drawable.pause);
		chantitle.setText("Laster...");
		playingtitle.setText("");
		btn.setTag(R.drawable.play);
		return;	
	}
	
	/**
	 * Needs currentChan to be set, which loadSettings ensures whenever the channel list is not
	 * empty.
	 */
	private void updateUIStop(){
		chantitle.setText(this.currentChan.getName());
		chantitle.setFocusableInTouchMode(true);
		chantitle.requestFocus();
		btn.setImageResource(R.drawable.play);
		
		chantitle.setEnabled(true);
		btn.setTag(R.drawable.pause);
		return;	
	}

	/**
	 * Toast helper reached through the listener for messages from the service.
	 */
	private void updateUISetToast(String message){
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		return;	
	}
	
	/**
	 * Row adapter used on all three pages. Each row shows a channel's name, its icon drawable, and
	 * a star that toggles the favorite flag.
	 */
	private class ChannelAdapter extends ArrayAdapter<Channel> {

		private ArrayList<Channel> items;

		public ChannelAdapter(Context context, int textViewResourceId,
				ArrayList<Channel> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// A recycled row view is reused, so every part, including the star listener, is
			// rebound for the new position.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_item, null);
			}

			final Channel channel = items.get(position);
			
			if (channel != null) {
			
				TextView tt = (TextView) v.findViewById(R.id.text03);
				ImageView im = (ImageView) v.findViewById(R.id.icon03);
				final ImageView fav = (ImageView) v.findViewById(R.id.favorite);
		
				if (tt != null) {
					tt.setText(channel.getName());
				}
				if (im != null) {
					Drawable icon = getResources().getDrawable(
							channel.getBitmap());
					
					im.setImageDrawable(icon);
				}
				if (fav != null) {
					if(channel.isFavorite())
						fav.setBackgroundResource(R.drawable.star_selected);
					else
						fav.setBackgroundResource(R.drawable.star_notselected);
					
					// Toggling changes the shared Channel object, so every list showing that
					// channel sees the new star state. The favorites page is rebuilt at once,
					// while the flag reaches preferences only on the next saveSettings.
					fav.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							channel.setFavorite(!channel.isFavorite());
							if(channel.isFavorite())
								fav.setBackgroundResource(R.drawable.star_selected);
							else
								fav.setBackgroundResource(R.drawable.star_notselected);
							
							populateFavoriteListView();
						}
					});
				}
			}
			return v;
		}
	}
	
	/**
	 * Rebuilds the favorites page from channels, in list order. Returns early while the first page
	 * has not been instantiated yet.
	 */
	private void populateFavoriteListView() {
		if(fav_lv==null || fav_lv.getAdapter()==null)
			return;
		final ChannelAdapter channel_adapter = (ChannelAdapter) fav_lv.getAdapter();
		channel_adapter.clear();
		for (Channel c : channels) {
			if (c.isFavorite())
				channel_adapter.add(c);
		}
		channel_adapter.notifyDataSetChanged();
	}
	
	/**
	 * Fills the nearby page with every channel whose region equals the cached county, ignoring
	 * case. Returns early when there is no page or no location helper; with an empty county the
	 * list is cleared and left empty.
	 */
	private void populateLocalListView() {
		if(local_lv==null || mLocation==null)
			return;
		
		ChannelAdapter channel_adapter = (ChannelAdapter) local_lv.getAdapter();
		channel_adapter.clear();
		
		if (localCacheCounty.equals(""))
			localCacheCounty= mLocation.getLocalCounty();
		if (!localCacheCounty.equals(""))
			for (Channel c : Channel.getChannels()) 
				if (c.getRegion().equalsIgnoreCase(localCacheCounty)) 
					channel_adapter.add(c);

		channel_adapter.notifyDataSetChanged();
	}
	
	/**
	 * Resets currentDescription so the next description from the service is shown even if it
	 * matches the previous channel's text, then swaps logo and title with 800 ms alpha animations.
	 */
	private void setChannel(Channel c)
	{
		currentDescription="";
		currentChan = c;
		AlphaAnimation alpha = new AlphaAnimation(1F, 0F);	
		alpha.setDuration(800);
		logo.startAnimation(alpha);
		chantitle.startAnimation(alpha);
		
		logo.setImageResource(c.getBitmap());
		logo.invalidate();
		chantitle.setText(c.getName());
		
		AlphaAnimation alpha2 = new AlphaAnimation(0F, 1F);	
		alpha2.setDuration(800);
		logo.startAnimation(alpha2);
		chantitle.startAnimation(alpha2);
	}
	
	/**
	 * Plays currentChan off the UI thread; onPreExecute runs on the UI thread first and decides
	 * whether doInBackground does anything.
	 */
	private class Play extends AsyncTask<String, String, String> {

		private boolean isOnline = false;

		@Override
		protected String doInBackground(String... search) {

			// Any exception from play, including one caused by an unbound service, is printed and
			// swallowed.
			if (isOnline) {
				try {			
						mBoundService.play(currentChan);
				
				} catch (Exception e) {
							
					e.printStackTrace();
				}
			} 
			return "";
		}

		/**
		 * Without a connected or connecting network, a toast is shown and the background step
		 * returns without calling the service.
		 */
		@Override
		protected void onPreExecute() {
			isOnline = isOnline();
			if (!isOnline) {
				Toast.makeText(NorskRadio.this,
						"Kan ikke koble til internett.", Toast.LENGTH_LONG).show();
			}

		}

		@Override
		protected void onPostExecute(String result) {

		}
	}

	/**
	 * Writes every channel's favorite flag with the channel name as key, so channels sharing a
	 * name share one entry. lastPlayed is stored only when a channel is current, and only under a
	 * name found (case-insensitively) in the loaded list; otherwise the first channel's name is
	 * stored, as happens for a regional P1 channel built by the page click handler under a name
	 * the list lacks. Writing firstrun and version_121 here stops dialogs 0 and 1 from showing
	 * again.
	 */
	public boolean saveSettings()
	{
		   SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		   SharedPreferences.Editor editor = settings.edit();
		   for (Channel c : channels)
		   {
		   editor.putBoolean(c.getName(), c.isFavorite());
		   }
			editor.putBoolean("firstrun", false);
			editor.putInt("quality",quality );
			editor.putBoolean("wifi_only", wifi_only);

			if(currentChan!=null)
			{
			String name = "";
			for(int i=0; i<Channel.getChannels().size(); i++)
			{
				if(currentChan.getName().equalsIgnoreCase(Channel.getChannels().get(i).getName()))
				{
					name= currentChan.getName();
					break;
				}
				
			}
			if(name==null || name.equals(""))
				name=Channel.getChannels().get(0).getName();
			
			
				editor.putString("lastPlayed", name);
			}
			editor.putBoolean("version_121", true);
			editor.commit();
			return true;
	}
	
	/**
	 * Must run after initChannels. A missing or unmatched lastPlayed falls back to the first
	 * channel, which needs a non-empty list. The version check runs on every load, so dialog 1
	 * keeps appearing until a save has stored the flag.
	 */
	public boolean loadSettings()
	{
		   SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); 
		   // The default is the channel name that the page click handler resolves to a regional P1
		   // station.
		   String lastPlayed = settings.getString("lastPlayed","NRK P1 (Ditt distrikt)" );
		  	for (Channel c : channels)
			{
				c.setFavorite(settings.getBoolean(c.getName(), false));
	
				if(lastPlayed.equals(c.getName()))
					currentChan=c;
						
			}
			if(currentChan==null)
				currentChan=channels.get(0);
			
			firstRun = settings.getBoolean("firstrun", true);
			// A fresh install starts at AUTO.
			quality = settings.getInt("quality", RadioService.AUTO);
			wifi_only = settings.getBoolean("wifi_only", false);
			
			boolean version_121 = settings.getBoolean("version_121", false);
			if(!version_121)
			{
				showDialog(1);
			}
			
		
			
			return true;
	}

	
	/**
	 * A network that is still connecting counts as online; no active network means offline.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * Resets the UI to stopped even when no service is bound.
	 */
	private void stop()
	{
		if (mBoundService != null)
			mBoundService.stop();
		updateUIStop();
		return;
	}

	/**
	 * On connection the service gets the quality at once. The rest of the hand-over runs on the UI
	 * thread: the activity adopts the service's current channel if it has one, gives the service
	 * the channel list and WiFi flag, and sets the button and texts from the service's loading or
	 * playing state.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        // This is called when the connection with the service has been
	        // established, giving us the service object we can use to
	        // interact with the service.  Because we have bound to a explicit
	        // service that we know is running in our own process, we can
	        // cast its IBinder to a concrete class and directly access it.
	        mBoundService = ((RadioService.LocalBinder)service).getService();
	        mBoundService.setQuality(quality);
	        
	        
	        
	        Runnable update = new Runnable() {
				public void run() {
					
					
					try {
						// Waits 100 ms before reading the service's state; because
						// onServiceConnected is called on the main thread, runOnUiThread runs this
						// at once and the sleep happens on the UI thread.
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Take over the channel the service is already on
					if(mBoundService!= null)
					{
		
						if(mBoundService.currentChannel!=null)
						{
						currentChan= mBoundService.currentChannel;
						}
					}
					
					if(currentChan != null)
					{
						setChannel(currentChan);
					}
				
					if(mBoundService!=null)
					{
						// The service gets the activity's own list, so favorite toggles and
						// playback refer to the same Channel objects.
						mBoundService.channels=channels;
						mBoundService.setWifiOnly(wifi_only);
					}
					
					
					
					setChannel(currentChan);
					if (mBoundService.isLoading) {
						updateUILoad(100);
						playingtitle.setText(mBoundService.latestDesc);
					} else if (mBoundService.isPlaying) {
						updateUIPlay();
						playingtitle.setText(mBoundService.latestDesc);
					} else {
						updateUIStop();
					}
					
				}

			};

			runOnUiThread(update);
			
	        // Each callback wraps its work in runOnUiThread, so views are touched only on the UI
	        // thread whichever thread the service calls from; each one forwards to the activity
	        // method of the same name.
	        mBoundService.setUpdateListener(new ServiceUpdateUIListener() {

	
	        	public void updateDescription(String desc)
	        	{
	        		final String newDesc = desc;
					Runnable update = new Runnable() {
		
						public void run() {
							// Repeated identical descriptions are ignored; a new one is faded in
							// over 400 ms and then remembered.
							if(!currentDescription.equals(newDesc)) {
								
								
								AlphaAnimation alpha = new AlphaAnimation(1F, 0F);	
								alpha.setDuration(400);
								

								playingtitle.startAnimation(alpha);
								playingtitle.setVisibility(View.VISIBLE);
							    playingtitle.setText(newDesc);
							    playingtitle.setFocusable(true);
								playingtitle.requestFocus();
								playingtitle.setEnabled(true);
								
								AlphaAnimation alphaB = new AlphaAnimation(0F, 1F);	
								alphaB.setDuration(400);
								
								playingtitle.startAnimation(alphaB);
								
							    
							    currentDescription = newDesc;
								
							}
						}
					};
					
					runOnUiThread(update);
	        	}
	        	
				public void updateUIPlay() {
					Runnable update = new Runnable() {
	
						public void run() {
							NorskRadio.this.updateUIPlay();
						}
					};
					
					runOnUiThread(update);
					
				}

				public void updateUILoad(int pct) {
					final int percent = pct;
					Runnable update = new Runnable() {
	
						public void run() {
							NorskRadio.this.updateUILoad(percent);
						}
					};
	
					runOnUiThread(update);
					
				}

				public void updateUIStop() {
					Runnable update = new Runnable() {
	
						public void run() {
							NorskRadio.this.updateUIStop();
						}
					};
	
					runOnUiThread(update);
				}

				public void updateUISetToast(String message) {
					final String msg = message;
					Runnable update = new Runnable() {
	
						public void run() {
							NorskRadio.this.updateUISetToast(msg);
						}
					};
	
					runOnUiThread(update);
				}
	        });
	    }

	    // Called when the connection is lost, not on unbind; service calls guarded by a null check
	    // then do nothing.
	    public void onServiceDisconnected(ComponentName className) {
	        // This is called when the connection with the service has been
	        // unexpectedly disconnected -- that is, its process crashed.
	        mBoundService = null;
	    }
	};

	/**
	 * mIsBound is set as soon as the bind is requested, so doUnbindService unbinds once per
	 * request.
	 */
	void doBindService() {
		// Establish a connection with the service. We use an explicit
		// class name because we want a specific service implementation that
		// we know will be running in our own process.

		bindService(new Intent(this, RadioService.class), mConnection,
				Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	void doUnbindService() {
		if (mIsBound) {
			// Detach our existing connection.
			unbindService(mConnection);
			mIsBound = false;
		}

	}

	/**
	 * Settings are saved first. Clearing the listener before unbinding stops the service from
	 * posting updates to a paused screen, and a new listener is set on the next connection.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		saveSettings();

		if (mBoundService != null)
			mBoundService.UI_UPDATE_LISTENER = null;

		doUnbindService();

		

	}

	/**
	 * Cancelling the timer stops further county refreshes and list updates once the screen is
	 * gone.
	 */
	@Override
	protected void onDestroy() {
		timer.cancel();
		super.onDestroy();
	}
	
	
	/**
	 * Callbacks the service uses to report playing, loading, stopped, description text and
	 * messages back to the screen.
	 */
	public interface ServiceUpdateUIListener {
		public void updateUIPlay();

		public void updateDescription(String desc);

		public void updateUILoad(int pct);

		public void updateUIStop();

		public void updateUISetToast(String message);
	};
	
    /**
     * Runs on the timer's own thread: it refreshes the county through mLocation, then repopulates
     * the nearby list on the UI thread. Exceptions are caught and printed, so one failure does not
     * stop the later scheduled runs.
     */
    class UpdateTask extends TimerTask {
    	boolean running=true;
        public void run() {
          // run on another thread
          if(running)
          {
          try{
          if(mLocation != null)
        	  mLocation.setLocalCounty();
          
          runOnUiThread(new Runnable(){
  			public void run() {
			NorskRadio.this.populateLocalListView();
  			} });
          }catch(Exception e)
          { e.printStackTrace();}
          }
          else
          {
        	  cancel();
          }
        }
    };
    
	/**
	 * Supplies the three pages, each a ListView inflated from the same layout: favorites at 0,
	 * nearby at 1 and all channels at 2.
	 */
	public class ViewPagerAdapter extends PagerAdapter  {
    private String[] titles = { "Favoritter", "I nærheten", "Kanaler"};
	
	  private final Context context;

	  public ViewPagerAdapter(Context c) {
	      context = c;
	  }

	  public CharSequence getPageTitle(int position) {
		  		  
		  // Feeds the title indicator; position must be 0, 1 or 2.
		  return titles[position];
	  }
	  
	  @Override
	  public int getCount() {
	    return titles.length;
	  }

	  /**
	   * instantiateItem returns the page view itself, so the key object and the view are the same.
	   */
	  @Override
	  public boolean isViewFromObject(View view, Object object) {
	    return view.equals(object);
	  }

	  
	  /**
	   * Each call inflates a fresh list, attaches the shared click handler and creates new
	   * adapters. It then fills the list according to position and records the favorites or nearby
	   * list in fav_lv or local_lv for later repopulation.
	   */
	  @Override
	  public Object instantiateItem(View container, int position) {
		  View v = inflater.inflate(R.layout.list,null);
		    
		
		  final ListView lv = (ListView) v.findViewById(R.id.list);
		  
		  lv.setOnItemClickListener(new OnItemClickListener(){

				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Playback is stopped before any new channel is chosen.
					stop();				
					Channel c=null;
					
					// The row named "NRK P1 (Ditt distrikt)" is replaced by the regional station
					// when a location fix exists. The county is looked up in nrkp1_region, and its
					// index picks the name and addresses from the parallel arrays; for example,
					// "Troms" at index 2 gives "NRK P1 Troms" with its _mp3_h and _mp3_l streams.
					if(((Channel) lv.getAdapter().getItem(position)).getName().equals("NRK P1 (Ditt distrikt)") && mLocation != null && mLocation.getListener().currentBestLocation!=null)
					{
						try{
							 
			    			 String addressString=mLocation.getCounty();
	  					
			    			 for(int i =0; i<nrkp1_region.length; i++)
	  						{
	  						if (nrkp1_region[i].equalsIgnoreCase(addressString))
	  							{
	  							 c = new Channel();
	  							 
	  							c.setName(nrkp1_names[i]);
	  							c.setUrl_high(nrkp1_urls_high[i]);
	  							c.setUrl_low(nrkp1_urls_low[i]);
	  							c.setBitmap(R.drawable.nrk_p1);
	  							
	  							break;
	  							}
	  						}

	  					
			    			// When no county matches, or any exception occurs during the lookup,
			    			// the row's own channel is played.
			    			if(c==null)
			    				c = (Channel)lv.getAdapter().getItem(position);
						}catch(Exception e)
						{
							c = (Channel)lv.getAdapter().getItem(position);
						}
					}
					else
					{
						c = (Channel)lv.getAdapter().getItem(position);
					}
					
					setChannel(c);
					new Play().execute("");
					return;
					
				}
				  });
		  
		  registerForContextMenu(lv);
			// New adapters are made each time a page is instantiated; only the ones matching
			// position are attached below.
			m_allchannels = new ChannelAdapter(NorskRadio.this, R.layout.list_item, channels);
	        
			
			m_local = new ChannelAdapter(NorskRadio.this, R.layout.list_item, new ArrayList<Channel>());
			favorites = new ArrayList<Channel>();
		    m_favorites = new ChannelAdapter(NorskRadio.this, R.layout.list_item, favorites);
		    
		    if(position==0)
		    {
		    	m_favorites.clear();
		    	lv.setAdapter(m_favorites);
				fav_lv=lv;
				populateFavoriteListView();
				
		    	
		    }
		    else if(position==1)
		    {
		    	local_lv = lv;
		    	local_lv.setAdapter(m_local);
		    	populateLocalListView();
		    	
		    }
		    else if(position==2)
		    {
		    	
		    	// One section per region from Channel.getRegions; a null or empty region is
		    	// labelled "Nasjonale".
		    	SectionListAdapter m_adapter = new SectionListAdapter(NorskRadio.this);
		    	
				
		    	for(String region : Channel.getRegions())
				{
					if(region!=null && !region.equals(""))
						m_adapter.addSection(region, new ChannelAdapter(NorskRadio.this, R.layout.list_item, Channel.getChannelsByRegion(region) ));
					else
						m_adapter.addSection("Nasjonale", new ChannelAdapter(NorskRadio.this, R.layout.list_item, Channel.getChannelsByRegion(region) ));
				}

		    	
		    	lv.setAdapter(m_adapter);
		    	lv.setFastScrollEnabled(true);
		    }

		    ((ViewPager) container).addView(v, 0);  
	    return v;
	  }

	  /**
	   * Relies on the root of R.layout.list being a LinearLayout, as the cast requires.
	   */
	  @Override
	  public void destroyItem(View container, int position, Object object) {
	    ((ViewPager) container).removeView((LinearLayout) object);
	  }

	  @Override
	  public void restoreState(Parcelable state, ClassLoader loader) {
	  }

	  /**
	   * Returning null saves no pager state, so restoreState has nothing to restore.
	   */
	  @Override
	  public Parcelable saveState() {
	    return null;
	  }

	  @Override
	  public void startUpdate(View container) {
	  }

	  @Override
	  public void finishUpdate(View container) {
	  }

	}

}
