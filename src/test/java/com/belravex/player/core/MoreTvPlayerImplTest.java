/*
 * Drives WhaleyPlayer instances from WhaleyPlayerStore on Robolectric's ShadowMediaPlayer,
 * checking controls, errors and timeouts, engine switching, destroy, display-mode geometry and
 * speed figures. Each test builds a player on one shared FrameLayout and Device.Events recorder,
 * creates its surfaces through Device, calls setDataSourceAndPlay and waits for numbered events.
 * State changes sent to WhaleyPlayerStore's receiver are logged as strings in states. Static
 * switches such as USE_LOCAL_AGENT, the software player type, forceFFplay and LoadAction's
 * timeouts are set for the tests and restored in tearDown, where any remaining player is
 * destroyed.
 */
package com.belravex.player.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;
import android.net.TrafficStats;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import com.belravex.player.PlayerConfigure;
import com.belravex.player.PlayerStateSyncInterface;
import com.belravex.player.SetDataSourceParams;
import com.belravex.player.WhaleyPlayer;
import com.belravex.player.WhaleyPlayerStore;
import com.belravex.player.tools.LoadAction;
import com.belravex.testing.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MoreTvPlayerImplTest {
	private static final String URL = "/sdcard/movie.mp4";
	private final Context context = RuntimeEnvironment.getApplication();
	private final FrameLayout layout = new FrameLayout(context);
	private final Device.Events events = new Device.Events();
	/**
	 * Entries are time N, duration N or a STATES name, in the order the receiver got them.
	 */
	private final List<String> states = new ArrayList<>();
	private WhaleyPlayer player;

	@Before
	public void setUp() {
		Device.install(10000);
		PlayerConfigure.USE_LOCAL_AGENT = false;
		WhaleyPlayerStore.setPlayerStateReciver(new PlayerStateSyncInterface() {
			public void onTimeChanged(int newTime) { states.add("time " + newTime); }
			public void onDurationChanged(int newDuration) { states.add("duration " + newDuration); }
			public void onStateChanged(STATES newState) { states.add(newState.name()); }
		});
	}

	@After
	public void tearDown() {
		if (player != null)
			player.destroy();
		PlayerConfigure.USE_LOCAL_AGENT = true;
		PlayerConfigure.softwarePlayerType = MediaPlayerType.INSTANCE_NONE;
		PlayerConfigure.forceFFplay = false;
		// Puts the static timeouts back to 45 and 60 so values set during a test do not carry into
		// the next.
		LoadAction.STARTPLAY_TIMEOUT = 45;
		LoadAction.PLAYING_TIMEOUT = 60;
		WhaleyPlayerStore.setPlayerStateReciver(null);
	}

	private void play(WhaleyPlayer.PlayerTypes type, SetDataSourceParams params) {
		// SOHU_ONLY_PLAYER is built with getSohuPlayer, every other type with getPlayer.
		player = type == WhaleyPlayer.PlayerTypes.SOHU_ONLY_PLAYER
				? WhaleyPlayerStore.getSohuPlayer(context, layout, events, null)
				: WhaleyPlayerStore.getPlayer(type, context, layout, events, null);
		// Surfaces are created before the source is set; if event 106 never comes, the failure
		// message lists the codes seen so far.
		Device.surfacesCreated(layout);
		player.setDataSourceAndPlay(URL, params);
		assertTrue(events.codes().toString(), Device.waitFor(() -> events.has(106), 3000));
	}

	private static SetDataSourceParams startAt(long ms) {
		SetDataSourceParams params = new SetDataSourceParams();
		params.setStartPositionMilSec(ms);
		return params;
	}

	@Test
	public void nativePlayerPlaysAndObeysControls() {
		play(WhaleyPlayer.PlayerTypes.NATIVE_PLAYER, startAt(2000));
		assertEquals(WhaleyPlayer.PlayerTypes.NATIVE_PLAYER, player.getType());
		// Event 112 must come before 106, and every event must be delivered on the main thread.
		assertTrue(events.codes().indexOf(112) < events.codes().indexOf(106));
		assertTrue(events.allOnMain());
		assertTrue(states.contains("duration 10000"));
		long start = player.getCurrentTime();
		// The 2000 ms start position is honoured, and the clock must then move on by more than 200
		// ms.
		assertTrue(start >= 2000);
		assertTrue(Device.waitFor(() -> player.getCurrentTime() > start + 200, 2000));

		player.pause();
		// The first 200 ms let the pause settle; the time must then stay fixed over the next 300
		// ms.
		Device.run(200);
		long paused = player.getCurrentTime();
		Device.run(300);
		assertEquals(paused, player.getCurrentTime());
		player.resume();
		assertTrue(Device.waitFor(() -> player.getCurrentTime() > paused + 100, 2000));

		player.seekTo(6000);
		assertTrue(Device.waitFor(() -> player.getCurrentTime() >= 6000, 2000));
		player.stop();
		assertTrue(Device.waitFor(() -> !player.isPlaying(), 2000));
		// The first state entry is skipped; after it the receiver must see exactly PAUSE, RESUME,
		// the seek as time 6000, and STOP.
		assertEquals(List.of("PAUSE", "RESUME", "time 6000", "STOP"), states.subList(1, states.size()));
	}

	@Test
	public void pauseWhilePreparingHoldsTheStartUntilResume() {
		player = WhaleyPlayerStore.getPlayer(WhaleyPlayer.PlayerTypes.NATIVE_PLAYER, context, layout, events, null);
		Device.surfacesCreated(layout);
		player.setDataSourceAndPlay(URL, startAt(0));
		// Paused before preparation ends: 112 still arrives, but 106 must not within the next 500
		// ms, and the clock stays at 0 until resume.
		player.pause();
		assertTrue(Device.waitFor(() -> events.has(112), 3000));
		Device.run(500);
		assertFalse(events.has(106));
		assertEquals(0, player.getCurrentTime());
		player.resume();
		assertTrue(Device.waitFor(() -> events.has(106) && player.getCurrentTime() > 200, 2000));
	}

	@Test
	public void aSourceThatCannotBeSetIsReportedAsAnError() {
		String bad = "/sdcard/unreachable.mp4";
		// ShadowMediaPlayer throws this IOException when the player sets that exact data source.
		ShadowMediaPlayer.addException(DataSource.toDataSource(context, Uri.parse(bad)), new IOException("unreachable"));
		player = WhaleyPlayerStore.getPlayer(WhaleyPlayer.PlayerTypes.NATIVE_PLAYER, context, layout, events, null);
		Device.surfacesCreated(layout);
		player.setDataSourceAndPlay(bad, startAt(0));
		assertTrue(Device.waitFor(() -> events.has(109), 3000));
		// The error bundle carries type 300202, and the same player can then play a good source.
		assertEquals(300202, events.bundle(109).getInt("type"));
		assertTrue(events.allOnMain());
		player.setDataSourceAndPlay(URL, startAt(0));
		assertTrue(Device.waitFor(() -> events.has(106), 3000));
	}

	@Test
	public void timeoutsReportPrepareThenBufferingType() {
		// A preparation delay of -1; the test expects prepare not to finish before the timeouts of
		// 1 and 1 from setPlayTimeout expire, giving the prepare timeout type.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, -1));
		player = WhaleyPlayerStore.getPlayer(WhaleyPlayer.PlayerTypes.NATIVE_PLAYER, context, layout, events, null);
		player.setPlayTimeout(1, 1);
		Device.surfacesCreated(layout);
		player.setDataSourceAndPlay(URL, startAt(0));
		assertTrue(Device.waitFor(() -> events.has(109), 3000));
		assertEquals(MediaEventCallback.ERROR_CUSTOM_TIMEOUT_PREPARE, events.bundle(109).getInt("type"));
		player.destroy();

		// A stall after the start is a buffering timeout.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 50);
			// Playback starts, then runs dry 300 ms into the media for 3000 ms; events 106 and 103
			// must come with the 109 that carries the buffering timeout type.
			info.scheduleBufferUnderrunAtOffset(300, 3000);
			return info;
		});
		Device.Events second = new Device.Events();
		player = WhaleyPlayerStore.getPlayer(WhaleyPlayer.PlayerTypes.NATIVE_PLAYER, context, layout, second, null);
		Device.surfacesCreated(layout);
		player.setDataSourceAndPlay(URL, startAt(0));
		assertTrue(Device.waitFor(() -> second.has(109), 4000));
		assertTrue(second.has(106) && second.has(103));
		assertEquals(MediaEventCallback.ERROR_CUSTOM_TIMEOUT_BUFFERING, second.bundle(109).getInt("type"));
	}

	@Test
	public void skipTitleAndTailOnlyWhenEnabled() {
		SetDataSourceParams params = startAt(1000);
		// Starts at 1000 ms with a tail skip of 1800 ms; with skipping on, event 300 fires once
		// after 106, 301 fires once, and 301 does not repeat over the next 600 ms.
		params.setSkipEndMiSec(1800);
		player = WhaleyPlayerStore.getPlayer(WhaleyPlayer.PlayerTypes.NATIVE_PLAYER, context, layout, events, null);
		player.enableSkipTitleTail(true);
		Device.surfacesCreated(layout);
		player.setDataSourceAndPlay(URL, params);
		assertTrue(Device.waitFor(() -> events.has(301), 3000));
		assertEquals(1, events.count(300));
		assertTrue(events.codes().indexOf(106) < events.codes().indexOf(300));
		Device.run(600);
		assertEquals(1, events.count(301));

		// With skipping off, replaying the same params must add no 300 or 301 in the 1.5 s after
		// the second 106.
		player.enableSkipTitleTail(false);
		player.setDataSourceAndPlay(URL, params);
		Device.waitFor(() -> events.count(106) == 2, 3000);
		Device.run(1500);
		assertEquals(1, events.count(300));
		assertEquals(1, events.count(301));
	}

	@Test
	public void switchToThirdPartyResumesSameUrlAndPosition() throws Exception {
		// The software engine settings under which the switch to THRID_PARTY_PLAYER runs.
		PlayerConfigure.softwarePlayerType = MediaPlayerType.INSTANCE_B_CYBER;
		PlayerConfigure.forceFFplay = true;
		File srt = File.createTempFile("switch", ".srt");
		// One cue from 3.6 s to 9 s, so with play starting at 3 s it can only show after playback
		// has passed 3.6 s.
		Files.writeString(srt.toPath(), "1\n00:00:03,600 --> 00:00:09,000\nafter the switch\n\n");
		List<String> lines = Collections.synchronizedList(new ArrayList<>());
		play(WhaleyPlayer.PlayerTypes.NATIVE_PLAYER, startAt(3000));
		player.setSubtitleOne(srt.getPath(), 0, lines::add);
		assertTrue(player.switchType(WhaleyPlayer.PlayerTypes.THRID_PARTY_PLAYER));
		assertEquals(WhaleyPlayer.PlayerTypes.THRID_PARTY_PLAYER, player.getType());
		// The new engine needs its own surfaces; the switch must then give a second 106 at or
		// after the old 3000 ms position, with only one view left in the layout.
		Device.surfacesCreated(layout);
		assertTrue(Device.waitFor(() -> events.count(106) == 2, 4000));
		assertTrue(player.getCurrentTime() >= 3000);
		assertEquals(1, layout.getChildCount());
		// The subtitle follows the new engine's clock.
		assertTrue(Device.waitFor(() -> lines.contains("after the switch"), 3000));
	}

	@Test
	public void sohuPlayerPlaysButRefusesSwitch() {
		play(WhaleyPlayer.PlayerTypes.SOHU_ONLY_PLAYER, startAt(0));
		assertEquals(WhaleyPlayer.PlayerTypes.SOHU_ONLY_PLAYER, player.getType());
		// The refusal leaves the current playback running.
		assertFalse(player.switchType(WhaleyPlayer.PlayerTypes.THRID_PARTY_PLAYER));
		assertTrue(player.isPlaying());
	}

	@Test
	public void destroyEmptiesLayoutAndLaterCallsDoNothing() {
		play(WhaleyPlayer.PlayerTypes.NATIVE_PLAYER, startAt(0));
		assertEquals(1, layout.getChildCount());
		player.destroy();
		// Later calls are ignored and the time reads 0; player is nulled so tearDown does not
		// destroy it again.
		assertEquals(0, layout.getChildCount());
		player.pause();
		player.seekTo(100);
		assertEquals(0, player.getCurrentTime());
		assertFalse(player.switchType(WhaleyPlayer.PlayerTypes.THRID_PARTY_PLAYER));
		player = null;
	}

	@Test
	public void displayModesFitTheVideoIntoTheLayout() {
		// A 1920x1080 layout, so each mode's size can be checked in pixels.
		layout.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
		layout.layout(0, 0, 1920, 1080);
		play(WhaleyPlayer.PlayerTypes.NATIVE_PLAYER, startAt(0));
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) layout.getChildAt(0).getLayoutParams();

		// 4:3 in 1080 rows is 1440 wide, centred with (1920 - 1440) / 2 = 240 on the left.
		player.setDisplayMode(WhaleyPlayer.SURFACE_4_3, true);
		assertEquals(1440, lp.width);
		assertEquals(1080, lp.height);
		assertEquals(240, lp.leftMargin);
		// 2.35:1 across 1920 is 1920 / 2.35 = 817.02, kept as 817, with (1080 - 817) / 2 = 131
		// above.
		player.setDisplayMode(WhaleyPlayer.SURFACE_235_100, true);
		assertEquals(1920, lp.width);
		assertEquals(817, lp.height);
		assertEquals(131, lp.topMargin);
		// The original size is 1280 wide here, centred with (1920 - 1280) / 2 = 320 on the left.
		player.setDisplayMode(WhaleyPlayer.SURFACE_ORIGINAL, true);
		assertEquals(1280, lp.width);
		assertEquals(320, lp.leftMargin);
		// An unknown mode 6 is ignored: the mode and the size stay as they were.
		player.setDisplayMode(6, true);
		assertEquals(WhaleyPlayer.SURFACE_ORIGINAL, player.getDisplayMode());
		assertEquals(1280, lp.width);

		// setBoundary's box is exactly w x h
		player.setBoundary(0, 0, 960, 960);
		// In a 960x960 box, best fit gives 960x540 with (960 - 540) / 2 = 210 above.
		player.setDisplayMode(WhaleyPlayer.SURFACE_BEST_FIT, true);
		assertEquals(List.of(0, 210, 960, 540), List.of(lp.leftMargin, lp.topMargin, lp.width, lp.height));
		player.setBoundary(100, 50, 1280, 720);
		player.setDisplayMode(WhaleyPlayer.SURFACE_FILL, true);
		assertEquals(List.of(100, 50, 1280, 720), List.of(lp.leftMargin, lp.topMargin, lp.width, lp.height));
		player.setBoundary(-1, -1, -1, -1); // the whole layout again
		player.setDisplayMode(WhaleyPlayer.SURFACE_BEST_FIT, true);
		// Back to the whole layout: margins 0 and width and height -1, the value of
		// LayoutParams.MATCH_PARENT.
		assertEquals(List.of(0, 0, -1, -1), List.of(lp.leftMargin, lp.topMargin, lp.width, lp.height));
		player.destroy();

		// The rect given to getPlayer (inclusive) is the region once playing too, in every mode.
		player = WhaleyPlayerStore.getPlayer(WhaleyPlayer.PlayerTypes.NATIVE_PLAYER, context, layout, events,
				new Rect(100, 50, 1379, 769));
		Device.surfacesCreated(layout);
		player.setDataSourceAndPlay(URL, startAt(0));
		assertTrue(Device.waitFor(() -> events.count(106) == 2, 3000));
		Device.run(200);
		FrameLayout.LayoutParams inRect = (FrameLayout.LayoutParams) layout.getChildAt(0).getLayoutParams();
		// The inclusive rect from 100,50 to 1379,769 spans 1280x720 at 100,50.
		assertEquals(List.of(100, 50, 1280, 720), List.of(inRect.leftMargin, inRect.topMargin, inRect.width, inRect.height));
		// In every mode from 0 to 5 the view must stay inside the rect, ending by x 1380 and y
		// 770, and fill it in at least one dimension.
		for (int mode = 0; mode <= 5; mode++) {
			player.setDisplayMode(mode, true);
			assertTrue(mode + ": " + inRect.leftMargin + "," + inRect.topMargin + " " + inRect.width + "x" + inRect.height,
					inRect.leftMargin >= 100 && inRect.topMargin >= 50 && inRect.leftMargin + inRect.width <= 1380
							&& inRect.topMargin + inRect.height <= 770 && (inRect.width == 1280 || inRect.height == 720));
		}
	}

	@Test
	public void speedFollowsReceivedBytes() {
		player = WhaleyPlayerStore.getPlayer(WhaleyPlayer.PlayerTypes.NATIVE_PLAYER, context, layout, events, null);
		// The loop runs for 2.6 s of wall time.
		long end = System.currentTimeMillis() + 2600;
		while (System.currentTimeMillis() < end) {
			// 100 KB every 100 ms: about 1000 KB/s
			ShadowTrafficStats.setTotalRxBytes((int) TrafficStats.getTotalRxBytes() + 100 * 1024);
			Device.run(100);
		}
		// The bounds are wide: 500 to 1500 for the current speed, above 250 for the average, and
		// any nonzero jitter.
		assertTrue(player.getSpeed() > 500 && player.getSpeed() < 1500);
		assertTrue(player.getAverageSpeed() > 250);
		assertTrue(player.getSpeedJitter() > 0);
	}
}
