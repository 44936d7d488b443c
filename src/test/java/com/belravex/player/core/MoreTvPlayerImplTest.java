package com.belravex.player.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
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

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MoreTvPlayerImplTest {
	private static final String URL = "/sdcard/movie.mp4";
	private final Context context = RuntimeEnvironment.getApplication();
	private final FrameLayout layout = new FrameLayout(context);
	private final Device.Events events = new Device.Events();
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
		LoadAction.STARTPLAY_TIMEOUT = 45;
		LoadAction.PLAYING_TIMEOUT = 60;
		WhaleyPlayerStore.setPlayerStateReciver(null);
	}

	private void play(WhaleyPlayer.PlayerTypes type, SetDataSourceParams params) {
		player = type == WhaleyPlayer.PlayerTypes.SOHU_ONLY_PLAYER
				? WhaleyPlayerStore.getSohuPlayer(context, layout, events, null)
				: WhaleyPlayerStore.getPlayer(type, context, layout, events, null);
		Device.surfacesCreated(layout);
		player.setDataSourceAndPlay(URL, params);
		assertTrue(Device.waitFor(() -> events.has(106), 3000));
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
		assertTrue(events.codes().indexOf(112) < events.codes().indexOf(106));
		assertTrue(events.allOnMain());
		assertTrue(states.contains("duration 10000"));
		long start = player.getCurrentTime();
		assertTrue(start >= 2000);
		assertTrue(Device.waitFor(() -> player.getCurrentTime() > start + 200, 2000));

		player.pause();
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
		assertEquals(List.of("PAUSE", "RESUME", "time 6000", "STOP"), states.subList(1, states.size()));
	}

	@Test
	public void timeoutsReportPrepareThenBufferingType() {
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

		player.enableSkipTitleTail(false);
		player.setDataSourceAndPlay(URL, params);
		Device.waitFor(() -> events.count(106) == 2, 3000);
		Device.run(1500);
		assertEquals(1, events.count(300));
		assertEquals(1, events.count(301));
	}

	@Test
	public void switchToThirdPartyResumesSameUrlAndPosition() {
		PlayerConfigure.softwarePlayerType = MediaPlayerType.INSTANCE_B_CYBER;
		PlayerConfigure.forceFFplay = true;
		play(WhaleyPlayer.PlayerTypes.NATIVE_PLAYER, startAt(3000));
		assertTrue(player.switchType(WhaleyPlayer.PlayerTypes.THRID_PARTY_PLAYER));
		assertEquals(WhaleyPlayer.PlayerTypes.THRID_PARTY_PLAYER, player.getType());
		Device.surfacesCreated(layout);
		assertTrue(Device.waitFor(() -> events.count(106) == 2, 4000));
		assertTrue(player.getCurrentTime() >= 3000);
		assertEquals(1, layout.getChildCount());
	}

	@Test
	public void sohuPlayerPlaysButRefusesSwitch() {
		play(WhaleyPlayer.PlayerTypes.SOHU_ONLY_PLAYER, startAt(0));
		assertEquals(WhaleyPlayer.PlayerTypes.SOHU_ONLY_PLAYER, player.getType());
		assertFalse(player.switchType(WhaleyPlayer.PlayerTypes.THRID_PARTY_PLAYER));
		assertTrue(player.isPlaying());
	}

	@Test
	public void destroyEmptiesLayoutAndLaterCallsDoNothing() {
		play(WhaleyPlayer.PlayerTypes.NATIVE_PLAYER, startAt(0));
		assertEquals(1, layout.getChildCount());
		player.destroy();
		assertEquals(0, layout.getChildCount());
		player.pause();
		player.seekTo(100);
		assertEquals(0, player.getCurrentTime());
		assertFalse(player.switchType(WhaleyPlayer.PlayerTypes.THRID_PARTY_PLAYER));
		player = null;
	}
}
