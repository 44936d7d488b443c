/*
 * Tests the m3u8 playlist parser and its helpers without a network. parse feeds text to
 * M3u8Info.ParserString with the playlist's own location, and the tests check how entries resolve
 * against it, whether the list is live, and what PickSame keeps. The last test gives
 * GetStringFromStream a stream that fails.
 */
package com.belravex.player.m3u8;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

/** The m3u8 playlist utilities. */
@RunWith(RobolectricTestRunner.class)
public class M3u8Test {

	/**
	 * location is the playlist's own URL, and relative entries resolve against it.
	 */
	static M3u8Info parse(String text, String location) throws Exception {
		M3u8Info info = new M3u8Info();
		info.ParserString(text, location);
		return info;
	}

	@Test
	public void parseAddAgentPickSame() throws Exception {
		M3u8Info master = parse("#EXTM3U\n#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=500000\nlow/i.m3u8\n"
				+ "#EXT-X-STREAM-INF:BANDWIDTH=900000\nhttp://cdn/hi.m3u8\n", "http://h/a/m.m3u8");
		assertEquals(M3u8Info.M3u8_Type_Index, master.M3u8_type);
		assertEquals(2, master.ItemCount());
		assertEquals("http://h/a/low/i.m3u8", master.m3u8Index_.list_.get(0).url_);
		assertEquals(900000, master.m3u8Index_.list_.get(1).band_);
		assertFalse(master.IsLive());
		master.m3u8Index_.AddAgent("http://127.0.0.1:1/?url=");
		// AddAgent rewrites each entry as the agent prefix followed by the URL-encoded original.
		assertEquals("http://127.0.0.1:1/?url=" + URLEncoder.encode("http://cdn/hi.m3u8", "UTF-8"), master.m3u8Index_.list_.get(1).url_);

		String media = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\ns1.ts\n#EXTINF:4.5,\n/x/s2.ts\n";
		M3u8Info old = parse(media + "#EXT-X-ENDLIST\n", "http://h/a/v.m3u8");
		assertEquals(M3u8Info.M3u8_Type_Url, old.M3u8_type);
		// An entry starting with / keeps only the scheme and host of the location.
		assertEquals("http://h/x/s2.ts", old.m3u8Url_.list_.get(1).url_);
		// The total is the sum of the EXTINF durations: 10.0 + 4.5 = 14.5.
		assertEquals(14.5, old.m3u8Url_.allDuration_, 1e-9);
		assertEquals(10, old.m3u8Url_.maxDuration);
		assertFalse(old.IsLive());

		M3u8Info fresh = parse(media + "#EXTINF:6.0,\ns3.ts\n", "http://h/a/v.m3u8");
		// The same segments without EXT-X-ENDLIST count as live.
		assertTrue(fresh.IsLive());
		M3u8Util.PickSame(fresh, old);
		// PickSame leaves in the new list only the segment the old list lacked, and appends it to
		// the old list, which grows from 2 to 3 entries.
		assertEquals(1, fresh.m3u8Url_.list_.size());
		assertEquals("http://h/a/s3.ts", fresh.m3u8Url_.list_.get(0).url_);
		assertEquals(3, old.m3u8Url_.list_.size());
		assertEquals("http://h/a/s3.ts", old.m3u8Url_.list_.get(2).url_);
	}

	@Test
	public void httpsPlaylistsKeepAbsoluteAndHostPaths() throws Exception {
		M3u8Info media = parse("#EXTM3U\n#EXTINF:10,\nhttps://cdn/x.ts\n#EXTINF:10,\n/abs/y.ts\n#EXTINF:10,\nz.ts\n",
				"https://h/a/v.m3u8");
		assertEquals("https://cdn/x.ts", media.m3u8Url_.list_.get(0).url_);
		assertEquals("https://h/abs/y.ts", media.m3u8Url_.list_.get(1).url_);
		assertEquals("https://h/a/z.ts", media.m3u8Url_.list_.get(2).url_);
		M3u8Info master = parse("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nhttps://cdn/v.m3u8\n"
				+ "#EXT-X-STREAM-INF:BANDWIDTH=2\n/w.m3u8\n", "https://h/a/m.m3u8");
		assertEquals("https://cdn/v.m3u8", master.m3u8Index_.list_.get(0).url_);
		assertEquals("https://h/w.m3u8", master.m3u8Index_.list_.get(1).url_);
	}

	@Test
	public void readingStopsWhenTheStreamFails() {
		int[] reads = {0};
		InputStream reset = new InputStream() {
			@Override
			public int read() throws IOException {
				if (++reads[0] > 3)
					return -1; // lets a loop that keeps reading end
				throw new IOException("connection reset");
			}
		};
		// The text already read is returned unchanged when the first read fails.
		assertEquals("#EXTM3U\n", M3u8Util.GetStringFromStream("#EXTM3U\n", reset));
		// A single read shows the loop stops at the first IOException instead of retrying.
		assertEquals(1, reads[0]);
	}
}
