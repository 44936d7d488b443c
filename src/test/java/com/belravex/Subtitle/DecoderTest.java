/*
 * Feeds literal subtitle text to AssDecoder and SrtDecoder, then checks the parsed times in
 * milliseconds and the text bodies.
 */
package com.belravex.Subtitle;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** The decoders' time and cue rules. */
@RunWith(RobolectricTestRunner.class)
public class DecoderTest {
	private static ByteArrayInputStream text(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void assFractionIsCentisecondsAndSrtKeepsLastCueWithoutBlankLine() {
		TextItem ass = new AssDecoder().decodeText(text("Dialogue: 0,0:00:02.50,1:01:03.05,Default,,0,0,0,,Hi, there\n")).get(0);
		// ASS fractions are hundredths: 0:00:02.50 is 2500 ms and 1:01:03.05 is 3600000 + 60000 +
		// 3000 + 50 = 3663050, and the comma inside the text survives.
		assertEquals(2500, ass.getBeginTime());
		assertEquals(3663050, ass.getEndTime());
		assertEquals("Hi, there", ass.getTextBody());

		// The last cue has no trailing blank line but must still be kept, with its two lines
		// joined by a newline.
		ArrayList<TextItem> srt = new SrtDecoder().decodeText(text("1\n00:00:01,000 --> 00:00:02,000\nA\n\n2\n00:00:03,000 --> 00:01:04,500\nB\nC"));
		assertEquals(2, srt.size());
		assertEquals(3000, srt.get(1).getBeginTime());
		assertEquals(64500, srt.get(1).getEndTime());
		assertEquals("B\nC", srt.get(1).getTextBody());
	}
}
