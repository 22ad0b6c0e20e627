/*
 * Checks that a second fill replaces the list instead of adding to it, and that regions come once
 * each in first-seen order, with "" for the national line. Also checks that a line's fields become
 * the name, both URLs and the drawable id.
 */
package com.norlelin.norskradio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class ChannelTest {

	@Test
	public void fillChannelsGroupsByRegionAndRefills() throws Exception {
		String text = "Riks||rh|rl|nrk_p1\nTromsø|Troms|th|tl|nrk_p1\nBodø|Nordland|bh|bl|nrk_p1\nHarstad|Troms|hh|hl|nrk_p1\n";
		Channel.fillChannels(text);
		Channel.fillChannels(text);
		assertEquals(4, Channel.getChannels().size());
		assertEquals(Arrays.asList("", "Troms", "Nordland"), Channel.getRegions());
		assertEquals("Riks", Channel.getChannelsByRegion("").get(0).getName());
		Channel harstad = Channel.getChannelsByRegion("Troms").get(1);
		assertEquals("Harstad", harstad.getName());
		assertEquals("hh", harstad.getUrl_high());
		assertEquals("hl", harstad.getUrl_low());
		assertEquals(R.drawable.nrk_p1, harstad.getBitmap());
	}
}
