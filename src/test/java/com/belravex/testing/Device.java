/*
 * Simulates the device side of playback for Robolectric tests. install declares GL ES support and
 * gives every MediaPlayer source a fixed length. surfacesCreated stands in for the surfaces a
 * window would create, and waitFor moves the main looper's fake clock along with real time.
 * Created players are tracked in a weak map, so each one that prepares a new source gets a video
 * size callback while a test waits. Only players created after install are tracked, so install
 * must come first.
 */
package com.belravex.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.belravex.player.core.MediaEventCallback;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

/**
 * The device's part of a run under Robolectric: media lengths, video sizes, surfaces and time.
 */
public final class Device {
	private static final long STEP_MS = 10;
	/**
	 * Maps each created player to the data source whose size was last reported, or null before any
	 * report. Weak keys let released players be collected.
	 */
	private static final Map<MediaPlayer, DataSource> players = new WeakHashMap<>();

	private Device() {
	}

	/**
	 * A device with OpenGL ES 2.0 on which every MediaPlayer source has this length and prepares;
	 * once prepared it reports 1280x720.
	 */
	public static void install(final int mediaLengthMs) {
		ConfigurationInfo gl = new ConfigurationInfo();
		gl.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
		synchronized (players) {
			// Clears players left over from an earlier test.
			players.clear();
		}
		// The 50 is the shadow's preparation delay in ms, so preparing completes only as waitFor
		// advances the clock.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(mediaLengthMs, 50));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			synchronized (players) {
				players.put(player, null);
			}
		});
	}

	/** Reports a created surface for each SurfaceView (GL views aside) in the layout. */
	public static void surfacesCreated(ViewGroup layout) {
		// Nested groups are searched too, because players may wrap their SurfaceView in another
		// layout.
		for (int i = 0; i < layout.getChildCount(); i++) {
			View v = layout.getChildAt(i);
			if (v instanceof ViewGroup)
				surfacesCreated((ViewGroup) v);
			if (v instanceof SurfaceView && !(v instanceof GLSurfaceView)) {
				SurfaceHolder holder = shadowOf((SurfaceView) v).getFakeSurfaceHolder();
				// Iterates a copy, so a callback that adds or removes callbacks cannot break the
				// loop.
				for (SurfaceHolder.Callback cb : new ArrayList<>(shadowOf((SurfaceView) v).getFakeSurfaceHolder().getCallbacks()))
					cb.surfaceCreated(holder);
			}
		}
	}

	/** Runs the main looper with the fake clock following real time until cond holds. */
	public static boolean waitFor(BooleanSupplier cond, long timeoutMs) {
		// Each step advances the looper by the real time since the last step, at least 1 ms. For
		// example, a 12 ms pass moves the fake clock 12 ms, so timeouts and fake media time
		// roughly match.
		long last = System.currentTimeMillis(), end = last + timeoutMs;
		while (true) {
			// Runs before each check, so a player that has just prepared reports its size within
			// the same step.
			reportVideoSizes();
			if (cond.getAsBoolean())
				return true;
			long now = System.currentTimeMillis();
			if (now > end)
				return false;
			// The condition is checked before the clock moves, so a condition that already holds
			// returns at once without running the looper.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - last)));
			last = now;
			try {
				Thread.sleep(STEP_MS);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Runs the device for the given time. */
	public static void run(long ms) {
		waitFor(() -> false, ms);
	}

	/**
	 * Calls listeners only after the loop ends, so the map is not changed while it is iterated,
	 * even if a listener creates another player.
	 */
	private static void reportVideoSizes() {
		List<MediaPlayer> prepared = new ArrayList<>();
		synchronized (players) {
			for (Map.Entry<MediaPlayer, DataSource> e : players.entrySet()) {
				ShadowMediaPlayer shadow = shadowOf(e.getKey());
				// Compares by reference, so setting a different DataSource object on a prepared
				// player reports its size again.
				if (shadow.isPrepared() && e.getValue() != shadow.getDataSource()) {
					e.setValue(shadow.getDataSource());
					prepared.add(e.getKey());
				}
			}
		}
		for (MediaPlayer mp : prepared) {
			MediaPlayer.OnVideoSizeChangedListener l = ReflectionHelpers.getField(mp, "mOnVideoSizeChangedListener");
			if (l != null)
				l.onVideoSizeChanged(mp, 1280, 720);
		}
	}

	/** Records the events a player sends, and whether all came on the main thread. */
	public static class Events implements MediaEventCallback {
		private final List<Integer> codes = new ArrayList<>();
		private final List<Bundle> bundles = new ArrayList<>();
		/**
		 * Volatile, because allOnMain reads it without the lock.
		 */
		private volatile boolean allOnMain = true;

		@Override
		public synchronized void onPlayEvent(int eventType, Bundle b) {
			if (Looper.myLooper() != Looper.getMainLooper())
				allOnMain = false;
			codes.add(eventType);
			bundles.add(b);
		}

		public synchronized List<Integer> codes() {
			// Returns a copy, so callers may keep or search it while events are still added.
			return new ArrayList<>(codes);
		}

		public synchronized boolean has(int code) {
			return codes.contains(code);
		}

		public synchronized int count(int code) {
			int n = 0;
			for (int c : codes)
				if (c == code)
					n++;
			return n;
		}

		/** The bundle of the last event with this code. */
		public synchronized Bundle bundle(int code) {
			int i = codes.lastIndexOf(code);
			return i < 0 ? null : bundles.get(i);
		}

		public boolean allOnMain() {
			return allOnMain;
		}
	}
}
