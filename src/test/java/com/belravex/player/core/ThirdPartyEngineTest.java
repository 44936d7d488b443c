/*
 * Drives the third-party player engines end to end under Robolectric. Device stands in for media
 * lengths, surfaces and the clock, and Device.Events records each event code the player sends.
 * Each test sets engine choices in the static PlayerConfigure fields, gets one WhaleyPlayer from
 * WhaleyPlayerStore through play, and then waits on event counts and playback time with
 * Device.waitFor, which is what lets posted callbacks run. setUp and tearDown reset the static
 * configuration and the FfplayLibManager singleton, since both outlive a single test. One test
 * drives CyberMediaPlayer with a view injected by reflection, and another serves the ffplay
 * libraries from a local StandInServer.
 */
package com.belravex.player.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.cyberplayer.core.BVideoView;
import com.belravex.libs.FfplayLibManager;
import com.belravex.libs.LibManagerTest;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.welnorel.ffplay.EventHandler;
import org.welnorel.ffplay.LibFfplay;
import org.welnorel.ffplay.SubtitleHandler;

import java.io.File;
import java.util.concurrent.Semaphore;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartyEngineTest {
	/**
	 * Holds the zipped libraries served in the download test and the empty movie files played by
	 * the ffplay tests; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Context context = RuntimeEnvironment.getApplication();
	private final FrameLayout layout = new FrameLayout(context);
	private final Device.Events events = new Device.Events();
	private WhaleyPlayer player;

	@Before
	public void setUp() {
		// Every MediaPlayer source reports 4000 ms, so a seek to 3000 leaves one second before the
		// end.
		Device.install(4000);
		PlayerConfigure.USE_LOCAL_AGENT = false;
		// Clearing the singleton makes each test build a fresh library manager instead of one
		// shaped by an earlier test's URL or force flag.
		ReflectionHelpers.setStaticField(FfplayLibManager.class, "sInstance", null);
	}

	@After
	public void tearDown() {
		// The player is destroyed before the statics are reset, so it shuts down under the
		// configuration it was built with.
		if (player != null)
			player.destroy();
		PlayerConfigure.USE_LOCAL_AGENT = true;
		PlayerConfigure.softwarePlayerType = MediaPlayerType.INSTANCE_NONE;
		PlayerConfigure.forceFFplay = false;
		PlayerConfigure.FFPLAY_LIB_URL = null;
		FfplayMediaPlayer.FfplayEglSupport = true;
		ReflectionHelpers.setStaticField(FfplayLibManager.class, "sInstance", null);
	}

	/**
	 * Sets the engine type before the player exists, because the store reads it when it creates
	 * the player. Later calls reuse the same player and only set a new source.
	 */
	private void play(MediaPlayerType engine, String url) {
		PlayerConfigure.softwarePlayerType = engine;
		if (player == null) {
			player = WhaleyPlayerStore.getPlayer(WhaleyPlayer.PlayerTypes.THRID_PARTY_PLAYER, context, layout, events, null);
			// Reports surfaces only once, right after creation, because the views added to layout
			// at that point need a created surface before anything can be drawn.
			Device.surfacesCreated(layout);
		}
		player.setDataSourceAndPlay(url, new SetDataSourceParams());
	}

	/**
	 * Passes when the player has reached the expected number of 106 events and its playback clock
	 * then advances by at least one second of fake time within two seconds.
	 */
	private void assertPlays(int starts) {
		assertTrue(Device.waitFor(() -> events.count(106) == starts, 3000));
		assertEquals(WhaleyPlayer.PlayerTypes.THRID_PARTY_PLAYER, player.getType());
		assertTrue(events.codes().lastIndexOf(112) < events.codes().lastIndexOf(106));
		// Captured after the start is seen, so the following wait proves playback moves forward
		// rather than only having started.
		long t = player.getCurrentTime();
		assertTrue(Device.waitFor(() -> player.getCurrentTime() >= t + 1000, 2000));
	}

	/**
	 * Depth-first search that returns the first TextView found in the tree, or null when there is
	 * none.
	 */
	private static TextView subtitleView(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			TextView found = v instanceof TextView ? (TextView) v
					: v instanceof ViewGroup ? subtitleView((ViewGroup) v) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void cyberPlaysControlsBuffersAndTakesASecondUrl() {
		PlayerConfigure.forceFFplay = true; // the libraries ship with the app
		// Replaces the length-only provider set by Device.install for this test, keeping 4000 ms
		// and a 50 ms preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(4000, 50);
			// Stalls playback for 200 ms at 1500 ms, which the engine should report between pause
			// and resume.
			info.scheduleBufferUnderrunAtOffset(1500, 200);
			// The shadow offers no direct way to send a buffering percentage, so the listener the
			// engine registered is read by reflection and called with 40.
			info.scheduleEventAtOffset(1500, (mp, s) -> ((MediaPlayer.OnBufferingUpdateListener) ReflectionHelpers
					.getField(mp, "mOnBufferingUpdateListener")).onBufferingUpdate(mp, 40));
			return info;
		});
		play(MediaPlayerType.INSTANCE_B_CYBER, "/sdcard/one.mp4");
		assertPlays(1);
		player.pause();
		assertTrue(Device.waitFor(() -> !player.isPlaying(), 2000));
		player.resume();
		assertTrue(Device.waitFor(() -> player.isPlaying() && events.has(105), 2000));
		// Reads the bundle of the last 104 event, so a later percentage would replace the 40 set
		// above.
		assertEquals(40, events.bundle(104).getInt("percent"));
		assertTrue(events.codes().indexOf(103) < events.codes().indexOf(104));
		player.seekTo(3000);
		assertTrue(Device.waitFor(() -> events.has(113) && player.getCurrentTime() >= 3000, 2000));

		// A second URL while the first plays: the view stops, then the new source starts.
		player.setDataSourceAndPlay("/sdcard/two.mp4", new SetDataSourceParams());
		// Counting 106 events, rather than waiting for a state, tells the second start apart from
		// the first.
		assertTrue(Device.waitFor(() -> events.count(106) == 2, 3000));
		// Seeking 1000 ms before the 4000 ms end lets the source finish within the wait, and
		// exactly one 110 event must follow.
		player.seekTo(3000);
		assertTrue(Device.waitFor(() -> events.has(110), 3000));
		assertEquals(1, events.count(110));
		// After a completed source, the next one still starts at its start position.
		SetDataSourceParams from2s = new SetDataSourceParams();
		from2s.setStartPositionMilSec(2000);
		player.setDataSourceAndPlay("/sdcard/three.mp4", from2s);
		assertTrue(Device.waitFor(() -> events.count(106) == 3, 3000));
		assertTrue(player.getCurrentTime() >= 2000);
		assertTrue(events.allOnMain());
	}

	@Test
	public void cyberTakesASecondUrlWhenTheStopsCompletionComesFirst() {
		// Built directly so that its view can be swapped before any source is set.
		CyberMediaPlayer cyber = new CyberMediaPlayer(context, layout, events, null);
		// A view whose completion for a stop arrives before stopPlayback has returned.
		Semaphore completed = new Semaphore(0);
		BVideoView view = new BVideoView(context) {
			@Override
			public void stopPlayback() {
				super.stopPlayback();
				// Blocks until the completion listener below has released, so completion is always
				// delivered before stopPlayback returns.
				completed.acquireUninterruptibly();
			}
		};
		// The substitute view gets the engine's own listeners, so events still reach the engine as
		// they would from its own view.
		view.setOnPreparedListener(cyber.mOnPreparedListener);
		view.setOnCompletionListener(() -> {
			cyber.mOnCompletionListener.onCompletion();
			completed.release();
		});
		ReflectionHelpers.setField(cyber, "videoView", view);
		try {
			cyber.setDataSourceAndPlay("/sdcard/one.mp4", false, 0);
			assertTrue(Device.waitFor(() -> events.count(106) == 1, 3000));
			cyber.setDataSourceAndPlay("/sdcard/two.mp4", false, 0);
			assertTrue(Device.waitFor(() -> events.count(106) == 2, 3000));
		} finally {
			// Runs even when a wait fails, so the view cannot keep playing into later tests.
			cyber.destroy(true);
		}
	}

	@Test
	public void ffplayPlaysWithLibrariesDownloadedFromTheServer() throws Exception {
		// The folder is served as the server's root, and the zip written into it is what the
		// player must download.
		File folder = tmp.newFolder();
		File zip = LibManagerTest.zipLibraries(folder, "");
		// Port 0 lets the system choose a free port, which getPort reports for the URL.
		StandInServer server = new StandInServer(folder, 0);
		server.start();
		// Saved so that the finally block can restore the store's init state for other tests.
		boolean inited = ReflectionHelpers.getStaticField(WhaleyPlayerStore.class, "isPlayerInited");
		try {
			PlayerConfigure.softwarePlayerType = MediaPlayerType.INSTANCE_FFPLAY;
			PlayerConfigure.FFPLAY_LIB_URL = "http://127.0.0.1:" + server.getPort() + "/files/ffplay.zip";
			// Cleared so that initPlayerModule runs its setup again and fetches from
			// FFPLAY_LIB_URL.
			ReflectionHelpers.setStaticField(WhaleyPlayerStore.class, "isPlayerInited", false);
			WhaleyPlayerStore.initPlayerModule(context);
			assertTrue(LibManagerTest.installed(context, zip));
			assertTrue(WhaleyPlayerStore.isFfplayPlayerUpdate());
		} finally {
			server.stop();
			ReflectionHelpers.setStaticField(WhaleyPlayerStore.class, "isPlayerInited", inited);
			// Cleared because the update flag is static and would otherwise carry over into later
			// tests.
			WhaleyPlayerStore.setFfplayPlayerUpdate(false);
		}
		// An empty file is enough, since playback here comes from the libraries the test provided
		// rather than from real media.
		play(MediaPlayerType.INSTANCE_FFPLAY, tmp.newFile("movie.mp4").getPath());
		assertPlays(1);
	}

	@Test
	public void ffplayShowsEngineSubtitlesReportsErrorsAndFallsBackOnEglFailure() throws Exception {
		PlayerConfigure.forceFFplay = true;
		play(MediaPlayerType.INSTANCE_FFPLAY, "/sdcard/missing.mp4");
		assertTrue(Device.waitFor(() -> events.has(109), 3000));
		// Checks the type field of the last 109 event bundle.
		assertEquals(300202, events.bundle(109).getInt("type"));

		String movie = tmp.newFile("movie.mp4").getPath();
		// Reuses the player that reported the error, so the engine must be able to start again
		// after a failed source.
		play(MediaPlayerType.INSTANCE_FFPLAY, movie);
		assertPlays(1);
		TextView text = subtitleView(layout);
		// The expected text starts after the ninth comma of the line and turns \N into a newline,
		// while commas inside the text stay.
		SubtitleHandler.getInstance().onParse(1, "0,0:00:01.00,0:00:02.00,Default,,0,0,0,,Hi,\\Nthere");
		assertTrue(Device.waitFor(() -> text.getText().toString().equals("Hi,\nthere"), 1000));
		SubtitleHandler.getInstance().onParse(0, "plain,,line");
		assertTrue(Device.waitFor(() -> text.getText().toString().equals("plain,,line"), 1000));
		// A negative first argument clears the view; the text passed with it is not shown.
		SubtitleHandler.getInstance().onParse(-1, "gone");
		assertTrue(Device.waitFor(() -> text.getText().length() == 0, 1000));

		// The native side reports that EGL could not start: the system engine replays the URL.
		EventHandler.getInstance().callback(LibFfplay.MEDIA_ERROR, 256, 0, null);
		assertTrue(Device.waitFor(() -> player.getType() == WhaleyPlayer.PlayerTypes.NATIVE_PLAYER, 2000));
		// The system engine adds its own SurfaceView, which needs its surface reported before it
		// can start.
		Device.surfacesCreated(layout);
		assertTrue(Device.waitFor(() -> events.count(106) == 2, 3000));
		// The fallback replays the URL without sending a second 109 event.
		assertEquals(1, events.count(109));

		// The library player takes a reset after its release.
		LibFfplay ffplay = LibFfplay.getInstance();
		ffplay.release();
		ffplay.reset();
		ffplay.deinit();
	}
}
