/*
 * Starts a native WhaleyPlayer under Robolectric and attaches two tracks: an SRT file with a
 * delay, and an ASS file fetched over HTTP from a StandInServer. Each Track logs what it draws
 * together with the player's time, and the assertions compare those times with the cues within
 * TOL. A second test checks that destroy ends ExtSubtitle's render thread while it waits.
 */
package com.belravex.Subtitle;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.FrameLayout;

import com.belravex.player.PlayerConfigure;
import com.belravex.player.SetDataSourceParams;
import com.belravex.player.WhaleyPlayer;
import com.belravex.player.WhaleyPlayerStore;
import com.belravex.standin.StandInServer;
import com.belravex.testing.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Two external subtitle tracks shown in step with a playing player. */
@RunWith(RobolectricTestRunner.class)
public class ExtSubtitleTest {
	/**
	 * Allowed drift in ms between a cue time and the player time at drawing, so a cue at 1100
	 * passes if it is drawn anywhere from 900 to 1300.
	 */
	private static final long TOL = 200;
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Context context = RuntimeEnvironment.getApplication();
	private final Device.Events events = new Device.Events();
	private WhaleyPlayer player;
	private StandInServer server;

	/** Each text the track draws, with the player time it was drawn at. */
	private class Track implements ExtSubtitle.OnTimedTextListener {
		final List<String> texts = new ArrayList<>();
		final List<Long> times = new ArrayList<>();

		/**
		 * Synchronized with the readers below so that the two lists are never seen half updated.
		 */
		public synchronized void drawText(String s) {
			texts.add(s);
			times.add(player.getCurrentTime());
		}

		synchronized boolean cleared(String text) {
			// True once the text has been drawn and something, normally its clearing null, came
			// after it.
			return texts.indexOf(text) >= 0 && texts.size() > texts.indexOf(text) + 1;
		}

		/** Drawn when its cue begins, and cleared (null) when it ends. */
		synchronized void assertCue(String text, long begin, long end) {
			// Assumes the text was drawn and then followed by an entry; a waitFor on cleared has
			// to succeed first, or get(i + 1) throws.
			int i = texts.indexOf(text);
			String seen = texts + " at " + times;
			assertTrue(seen, Math.abs(times.get(i) - begin) <= TOL);
			assertNull(seen, texts.get(i + 1));
			assertTrue(seen, Math.abs(times.get(i + 1) - end) <= TOL);
		}
	}

	@Before
	public void setUp() throws Exception {
		Device.install(10000);
		// Turned off here and back on in tearDown because it is a static setting shared by every
		// test.
		PlayerConfigure.USE_LOCAL_AGENT = false;
		// Port 0 lets the system pick a free port, which getPort reads back.
		server = new StandInServer(tmp.getRoot(), 0);
		server.start();
	}

	@After
	public void tearDown() {
		if (player != null)
			player.destroy();
		server.stop();
		PlayerConfigure.USE_LOCAL_AGENT = true;
	}

	private String write(String name, String text) throws Exception {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	@Test
	public void twoTracksFollowPlaybackWithDelayAndNewSource() throws Exception {
		String srt = write("one.srt", "1\n00:00:00,400 --> 00:00:01,100\nfirst\n\n2\n00:00:02,000 --> 00:00:02,900\nsecond\n\n");
		// Written into the server's root and fetched by URL below; the cue is checked later as
		// plain "two", so the bold tags must not reach drawText.
		write("two.ass", "[Events]\nDialogue: 0,0:00:00.50,0:00:01.20,Default,,0,0,0,,{\\b1}two{\\b0}\n");
		String replacement = write("new.srt", "1\n00:00:02,500 --> 00:00:03,200\nnew\n\n");
		FrameLayout layout = new FrameLayout(context);
		player = WhaleyPlayerStore.getPlayer(WhaleyPlayer.PlayerTypes.NATIVE_PLAYER, context, layout, events, null);
		Device.surfacesCreated(layout);
		player.setDataSourceAndPlay("/sdcard/movie.mp4", new SetDataSourceParams());
		assertTrue(Device.waitFor(() -> events.has(106), 3000));

		Track one = new Track(), two = new Track();
		player.setSubtitleOne(srt, 0, one);
		// 700 ms moves every track-one cue later, so "first" is expected from 1100 to 1800 instead
		// of 400 to 1100.
		player.setSubtitleOneDelay(700);
		player.setSubtitleTwo("http://127.0.0.1:" + server.getPort() + "/files/two.ass?v=1", 0, two);
		assertTrue(Device.waitFor(() -> one.cleared("first") && two.cleared("two"), 4000));
		two.assertCue("two", 500, 1200);
		one.assertCue("first", 400 + 700, 1100 + 700);

		// While track one waits for "second": a shorter list, with no delay, in its place.
		assertTrue(Device.waitFor(() -> player.getCurrentTime() >= 2000, 1000));
		// With the delay, "second" would start at 2700, so replacing at 2000 or later must drop
		// it; the new cue at 2500 instead of 3200 shows the old 700 ms offset is gone.
		player.setSubtitleOne(replacement, 0, one);
		assertTrue(Device.waitFor(() -> one.cleared("new"), 3000));
		one.assertCue("new", 2500, 3200);
		assertFalse(one.texts.contains("second"));
	}

	@Test
	public void destroyEndsTheRenderThreadWaitingForItems() throws Exception {
		// With a null first argument the render thread has nothing to show and is expected to
		// block in WAITING, which the test reads through reflection on the private field.
		ExtSubtitle sub = new ExtSubtitle(null, new Track());
		Field field = ExtSubtitle.class.getDeclaredField("mRenderThread");
		field.setAccessible(true);
		Thread render = (Thread) field.get(sub);
		assertTrue(Device.waitFor(() -> render.getState() == Thread.State.WAITING, 2000));
		sub.destroy();
		// The timeout keeps a stuck thread from hanging the test, and isAlive then gives the
		// result.
		render.join(2000);
		assertFalse(render.isAlive());
	}
}
