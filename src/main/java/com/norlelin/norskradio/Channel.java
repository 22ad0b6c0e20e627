/*
 * Parses the channel text into one static list that every caller shares, and answers two queries
 * over it: the distinct regions in first-seen order, and the channels of one region. fillChannels
 * must run before the other static methods return anything. Each call replaces the whole list. All
 * callers hold the same Channel instances, so a favourite flag or a rewritten URL set through one
 * caller is seen by all the others.
 */
package com.norlelin.norskradio;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One radio channel. The static list is filled from res/raw/channels, one channel a line:
 * name|region|high stream URL|low stream URL|logo drawable name. National channels have an
 * empty region.
 */
public class Channel implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * getChannels returns this list itself, not a copy, so changes made through it reach every
	 * caller.
	 */
	private static ArrayList<Channel> channels = new ArrayList<Channel>();

	private String name;
	private String region = "";
	private String url_high;
	private String url_low;
	private int bitmap;
	private boolean favorite = false;

	/**
	 * Replaces the list with the channels of the given text. An unknown drawable name throws.
	 */
	public static void fillChannels(String text) throws Exception {
		channels.clear();
		// split drops trailing empty strings, so a final newline adds no line. A blank line in the
		// middle has no f[1], which throws and leaves the list only partly filled.
		for (String line : text.split("\r?\n")) {
			// The -1 limit keeps empty fields, so "Riks||rh|rl|nrk_p1" still gives five fields,
			// with region "".
			String[] f = line.split("\\|", -1);
			Channel c = new Channel();
			c.setName(f[0]);
			// region has no setter and is assigned directly.
			c.region = f[1];
			c.setUrl_high(f[2]);
			c.setUrl_low(f[3]);
			// Finds the drawable id by field name through reflection; getInt(null) works because R
			// fields are static.
			c.setBitmap(R.drawable.class.getField(f[4]).getInt(null));
			channels.add(c);
		}
	}

	public static ArrayList<Channel> getChannels() {
		return channels;
	}

	/**
	 * Each region once, in file order; "" stands for the national channels.
	 */
	public static ArrayList<String> getRegions() {
		ArrayList<String> regions = new ArrayList<String>();
		for (Channel c : channels)
			if (!regions.contains(c.region))
				regions.add(c.region);
		return regions;
	}

	/**
	 * Matches the region exactly, so "" selects the national channels.
	 */
	public static ArrayList<Channel> getChannelsByRegion(String region) {
		ArrayList<Channel> list = new ArrayList<Channel>();
		for (Channel c : channels)
			if (c.region.equals(region))
				list.add(c);
		return list;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRegion() {
		return region;
	}

	public String getUrl_high() {
		return url_high;
	}

	public void setUrl_high(String url_high) {
		this.url_high = url_high;
	}

	public String getUrl_low() {
		return url_low;
	}

	public void setUrl_low(String url_low) {
		this.url_low = url_low;
	}

	public int getBitmap() {
		return bitmap;
	}

	public void setBitmap(int bitmap) {
		this.bitmap = bitmap;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}
}
