/*
 * Exercises the VR player and its meshes under Robolectric, with two shadows standing in for the
 * device. Gl records matrix uploads, draw sizes and the last vertex buffer, and Output records
 * which Surface each MediaPlayer decodes into. Tests call the GLSurfaceView renderer on the test
 * thread in place of a GL thread, first through surfaceCreated and then through frame for each
 * drawn frame, and read Gl's static lists after each. Device supplies media lengths and moves the
 * clock in waitFor, and events records what the player sent. The TextureView tests instrument
 * com.taltenia and pause the choreographer, so vsync follows the fake clock.
 */
package com.taltenia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.belravex.player.PlayerConfigure;
import com.belravex.player.SetDataSourceParams;
import com.belravex.player.SetDataSourceParams.VideoPatterns;
import com.belravex.player.WhaleyPlayer;
import com.belravex.player.WhaleyPlayerStore;
import com.belravex.player.core.MediaPlayerType;
import com.belravex.player.core.VrMediaPlayerTextureV;
import com.belravex.testing.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { VrTest.Gl.class, VrTest.Output.class })
public class VrTest {
	private static final String URL = "/sdcard/vr.mp4";
	private final Context context = RuntimeEnvironment.getApplication();
	private final FrameLayout layout = new FrameLayout(context);
	private final Device.Events events = new Device.Events();
	private WhaleyPlayer player;
	// Set only by surfaceCreated, so frame must not run before it.
	private GLSurfaceView.Renderer gl;

	/** The device's GL as far as the test reads it: uploaded matrices, draws, the mesh drawn. */
	@Implements(GLES20.class)
	public static class Gl extends ShadowGLES20 {
		/**
		 * Static, because shadow methods are static; frame clears them before each draw.
		 */
		static final List<float[]> matrices = new ArrayList<>();
		static final List<Integer> draws = new ArrayList<>();
		static FloatBuffer mesh;

		@Implementation
		protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
			// Copies the 16 floats from offset, so later changes to the caller's array do not
			// alter what was recorded.
			matrices.add(Arrays.copyOfRange(value, offset, offset + 16));
		}

		@Implementation
		protected static void glDrawArrays(int mode, int first, int count) {
			// Records only the vertex count of each draw, one entry per eye in stereo.
			draws.add(count);
		}

		@Implementation
		protected static void glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, Buffer ptr) {
			// Keeps the buffer of the latest call, which is the buffer read by range when a test
			// inspects texture coordinates.
			mesh = (FloatBuffer) ptr;
		}
	}

	/** The device's video output: the surface each MediaPlayer decodes into, in order of the players. */
	@Implements(MediaPlayer.class)
	public static class Output extends ShadowMediaPlayer {
		/**
		 * Insertion order follows the order in which players first set a surface. A later surface
		 * from the same player replaces the value but keeps its place. The map is synchronized
		 * because the shadow may be called off the test thread.
		 */
		static final Map<Output, Surface> surfaces = Collections.synchronizedMap(new LinkedHashMap<>());

		@Implementation
		protected void _setVideoSurface(Surface surface) {
			// Records the surface instead of passing it on, so the test can compare surfaces
			// across players.
			surfaces.put(this, surface);
		}
	}

	@Before
	public void setUp() {
		// A 10000 ms length leaves room for the 6000 ms seek and the 4000 ms start positions.
		Device.install(10000);
		// The map is static and would otherwise carry surfaces over from earlier tests.
		Output.surfaces.clear();
		PlayerConfigure.USE_LOCAL_AGENT = false;
	}

	@After
	public void tearDown() {
		if (player != null)
			player.destroy();
		PlayerConfigure.softwarePlayerType = MediaPlayerType.INSTANCE_NONE;
		PlayerConfigure.USE_LOCAL_AGENT = true;
	}

	/** The GL thread creating the VR view's 1920x1080 surface. */
	private void surfaceCreated() {
		// The newest child is taken, so after a switch back to VR this picks the renderer of the
		// new GL view.
		gl = (GLSurfaceView.Renderer) layout.getChildAt(layout.getChildCount() - 1);
		gl.onSurfaceCreated(null, null);
		gl.onSurfaceChanged(null, 1920, 1080);
	}

	/** One frame drawn by the GL thread; returns the mesh sizes drawn, one per eye. */
	private List<Integer> frame() {
		Gl.draws.clear();
		Gl.matrices.clear();
		gl.onDrawFrame(null);
		return new ArrayList<>(Gl.draws);
	}

	// The GL surface is created before the source is set, so the decoder has a target when
	// preparation ends. The method returns once the first 106 event has arrived.
	private void play(VideoPatterns pattern, long startMs) {
		player = WhaleyPlayerStore.getVrPlayer(context, layout, events, null);
		assertTrue(layout.getChildAt(0) instanceof VrView);
		surfaceCreated();
		SetDataSourceParams params = new SetDataSourceParams();
		params.setVideoPattern(pattern);
		params.setStartPositionMilSec(startMs);
		player.setDataSourceAndPlay(URL, params);
		assertTrue(Device.waitFor(() -> events.has(106), 3000));
	}

	@Test
	public void vrPlayerPlaysPatternAndObeysControls() {
		play(VideoPatterns.VIDEOPATTERN_VR_OCTAHEDRON, 2000);
		// The 112 event must come before the first 106 event.
		assertTrue(events.codes().indexOf(112) < events.codes().indexOf(106));
		assertTrue(player.getCurrentTime() >= 2000);
		// The octahedron mesh has 24 vertices and is drawn once for each eye.
		assertEquals(Arrays.asList(24, 24), frame());

		player.pause();
		assertTrue(Device.waitFor(() -> !player.isPlaying(), 2000));
		player.resume();
		assertTrue(Device.waitFor(() -> player.isPlaying(), 2000));
		player.seekTo(6000);
		assertTrue(Device.waitFor(() -> player.getCurrentTime() >= 6000, 2000));
		player.stop();
		// Stop must also rewind the position to 0, not only halt playback.
		assertTrue(Device.waitFor(() -> !player.isPlaying() && player.getCurrentTime() == 0, 2000));
		// The first player's surface is captured before destroy, so the test can then check that
		// it is released.
		Surface output = Output.surfaces.values().iterator().next();
		player.destroy();
		player = null;
		assertEquals(0, layout.getChildCount());
		assertTrue(Device.waitFor(() -> !output.isValid(), 2000));
	}

	@Test
	public void aSourceThatCannotBeSetIsReportedAsAnError() {
		// Makes setDataSource throw for this path, so the error happens before preparation starts.
		ShadowMediaPlayer.addException(DataSource.toDataSource(URL), new IOException("no such file"));
		player = WhaleyPlayerStore.getVrPlayer(context, layout, events, null);
		surfaceCreated();
		player.setDataSourceAndPlay(URL, new SetDataSourceParams());
		assertTrue(Device.waitFor(() -> events.has(109), 3000));
		// No 112 event may follow a source that was never set.
		assertFalse(events.has(112));
	}

	/** The media server dies 300 ms into the first source played. */
	private static void serverDiesDuringFirstSource() {
		// The provider is called once for each source set, so only the first source gets the
		// error; every later source plays normally.
		AtomicBoolean first = new AtomicBoolean(true);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 50);
			if (first.getAndSet(false))
				info.scheduleErrorAtOffset(300, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
			return info;
		});
	}

	// Exactly two players must have set a surface, and both the same non-null object. This shows
	// the replacement player reuses the first one's output rather than a new surface.
	private static void assertBothPlayersDecodeIntoOneSurface() {
		List<Surface> outputs = new ArrayList<>(Output.surfaces.values());
		assertEquals(2, outputs.size());
		assertNotNull(outputs.get(0));
		assertSame(outputs.get(0), outputs.get(1));
	}

	@Test
	public void afterTheMediaServerDiesTheNewPlayerDecodesIntoTheSameSurface() {
		serverDiesDuringFirstSource();
		play(VideoPatterns.VIDEOPATTERN_VR_SPHEROME, 0);
		assertTrue(Device.waitFor(() -> events.has(109), 3000));
		player.setDataSourceAndPlay(URL, new SetDataSourceParams());
		assertTrue(Device.waitFor(() -> events.count(106) == 2, 3000));
		assertBothPlayersDecodeIntoOneSurface();
	}

	/*
	 * The TextureView engine and the vsync source. Robolectric instruments com.taltenia for these,
	 * so the VR SDK's native library, which is not here, loads and runs as a no-op.
	 */

	/** A TextureView VR player on an activity, its view's surface reported available. */
	private VrMediaPlayerTextureV textureViewPlayer() {
		// vsync frames come as the clock advances, one each 16 ms
		ShadowChoreographer.setPaused(true);
		// Pausing makes the shadow deliver frames only as the looper clock moves, at one frame per
		// 16 ms of fake time.
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		VrMediaPlayerTextureV vr = new VrMediaPlayerTextureV(activity, layout, events, null);
		((TextureView) layout.getChildAt(0)).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1920, 1080);
		return vr;
	}

	private static boolean tracking() {
		// Reads VrSDK's static tracking flag directly, because the native library that would track
		// is absent.
		return ReflectionHelpers.getStaticField(VrSDK.class, "sTracking");
	}

	@Test
	@Config(instrumentedPackages = "com.taltenia")
	public void textureViewPlayerTracksTheNextSourceAndStopsAtDestroy() {
		VrMediaPlayerTextureV vr = textureViewPlayer();
		vr.setDataSourceAndPlay(URL, false, new SetDataSourceParams());
		assertTrue(Device.waitFor(() -> events.has(106), 3000));
		// The same URL is set again while the first source plays, to check that tracking survives
		// the change of source.
		vr.setDataSourceAndPlay(URL, false, new SetDataSourceParams());
		assertTrue(Device.waitFor(() -> events.count(106) == 2, 3000));
		assertTrue(tracking());
		Surface output = Output.surfaces.values().iterator().next();
		vr.destroy(true);
		// destroy(true) must both stop tracking and release the output surface.
		assertFalse(tracking());
		assertFalse(output.isValid());
	}

	@Test
	@Config(instrumentedPackages = "com.taltenia")
	public void textureViewPlayerRenewedAfterTheMediaServerDiesDecodesIntoTheSameSurface() {
		serverDiesDuringFirstSource();
		VrMediaPlayerTextureV vr = textureViewPlayer();
		vr.setDataSourceAndPlay(URL, false, new SetDataSourceParams());
		assertTrue(Device.waitFor(() -> events.has(109), 3000));
		vr.setDataSourceAndPlay(URL, false, new SetDataSourceParams());
		assertTrue(Device.waitFor(() -> events.count(106) == 2, 3000));
		assertBothPlayersDecodeIntoOneSurface();
		vr.destroy(true);
	}

	@Test
	@Config(instrumentedPackages = "com.taltenia")
	public void stoppingVsyncBeforeItEverStartedIsHarmless() {
		// Clearing the static instance stands for a vsync source that was never created; the stop
		// call must then return without throwing.
		VrChoreographer.choreographerInstance = null;
		VrChoreographer.stopVsyncByActivity(Robolectric.buildActivity(Activity.class).setup().get());
	}

	@Test
	public void vrCallsChangeWhatIsDrawn() {
		play(VideoPatterns.VIDEOPATTERN_VR_SPHEROME, 0);
		// The sphere's vertex count is kept to check, at the end, that switching back restores the
		// same mesh.
		int sphere = frame().get(0);
		// The first matrix uploaded in a frame, taken with no rotation, serves as the reference
		// view.
		float[] ahead = Gl.matrices.get(0);
		player.vrSetRotation(0, 30, 0);
		frame();
		assertFalse(Arrays.equals(ahead, Gl.matrices.get(0)));
		player.vrResetRotation();
		frame();
		// A reset must return the matrix to the reference within 1e-6.
		assertArrayEquals(ahead, Gl.matrices.get(0), 1e-6f);
		player.vrSetFOV(40);
		frame();
		assertFalse(Arrays.equals(ahead, Gl.matrices.get(0)));

		player.switchMonocularOrStereo(true);
		// Monocular mode draws once per frame, and stereo mode draws twice.
		assertEquals(1, frame().size());
		player.switchMonocularOrStereo(false);
		assertEquals(2, frame().size());

		player.switchWatchMode(WhaleyPlayer.WatchModes.WATCHMODE_PLAN);
		// The flat mode draws 6 vertices, two triangles.
		assertEquals(6, (int) frame().get(0));
		player.switchVideoFormat(WhaleyPlayer.WPVideoFormat.VF_3D_OVERUNDER);
		assertEquals(12, (int) frame().get(0));
		// With side 1, range looks at vertices with x ≥ 0. Over-under maps them to t from 0 to 0.5
		// while s spans the full width.
		assertArrayEquals(new float[] { 0, 1, 0, 0.5f }, range(Gl.mesh, 12, 1), 0);
		player.switchVideoFormat(WhaleyPlayer.WPVideoFormat.VF_3D_SIDEBYSIDE);
		frame();
		// Side by side maps the same vertices to s from 0 to 0.5 instead.
		assertArrayEquals(new float[] { 0, 0.5f, 0, 1 }, range(Gl.mesh, 12, 1), 0);
		player.switchWatchMode(WhaleyPlayer.WatchModes.WATCHMODE_PANO_OCTAHEDRON);
		assertEquals(24, (int) frame().get(0));
		player.switchWatchMode(WhaleyPlayer.WatchModes.WATCHMODE_PANO_SPHEROME);
		assertEquals(sphere, (int) frame().get(0));
	}

	@Test
	public void switchingBackToVrPlaysFromTheSamePosition() {
		play(VideoPatterns.VIDEOPATTERN_VR_OCTAHEDRON, 4000);
		assertTrue(player.switchType(WhaleyPlayer.PlayerTypes.NATIVE_PLAYER));
		Device.surfacesCreated(layout);
		assertTrue(Device.waitFor(() -> player.isPlaying() && player.getCurrentTime() >= 4000, 3000));
		// getVrPlayer made VR the third-party engine
		assertTrue(player.switchType(WhaleyPlayer.PlayerTypes.THRID_PARTY_PLAYER));
		surfaceCreated();
		assertTrue(Device.waitFor(() -> player.isPlaying() && player.getCurrentTime() >= 4000, 3000));
		assertEquals(2, frame().size());
	}

	@Test
	public void meshesHaveTheirCountsAndTextureRanges() {
		GeoBuffer sphere = new GeoBuffer(GeoBuffer.Type.DEFAULT);
		// The vertex buffer holds three floats per vertex, so capacity / 3 is the vertex count,
		// which must stay below 32768.
		assertTrue(sphere.mVertexData.capacity() / 3 < 32768);
		// makeBuffer interleaves five floats per vertex: x, y, z, then the texture coordinates s
		// and t.
		FloatBuffer b = sphere.makeBuffer();
		float r = length(b, 0);
		for (int i = 0; i < sphere.getNum(); i++) {
			// Every vertex must be at the first vertex's distance r from the origin, within a
			// relative 1e-4.
			assertEquals(r, length(b, i), r * 1e-4f);
			float x = b.get(i * 5), y = b.get(i * 5 + 1), z = b.get(i * 5 + 2), s = b.get(i * 5 + 3), t = b.get(i * 5 + 4);
			// equirectangular: the frame's centre ahead (-z), its top above, its right half to the right
			if (s == 0.5f && t == 0.5f)
				assertTrue(z < -0.99f * r);
			if (t == 0)
				assertEquals(r, y, r * 1e-4f);
			if (s == 0.75f && t == 0.5f)
				assertTrue(x > 0.99f * r);
		}
		// Side 0 includes every vertex, so the sphere must cover the whole texture from 0 to 1 in
		// both s and t.
		assertArrayEquals(new float[] { 0, 1, 0, 1 }, range(b, sphere.getNum(), 0), 0);

		GeoBuffer oct = new GeoBuffer(GeoBuffer.Type.CUBE_OCTAHEDRON);
		b = oct.makeBuffer();
		assertEquals(24, oct.getNum());
		for (int i = 0; i < 24; i++)
			assertEquals(r, Math.abs(b.get(i * 5)) + Math.abs(b.get(i * 5 + 1)) + Math.abs(b.get(i * 5 + 2)), 1e-3f);
		assertArrayEquals(new float[] { 0, 1, 0, 1 }, range(b, 24, 0), 0);

		GeoBuffer plan = new GeoBuffer(GeoBuffer.Type.PLAN_2D);
		b = plan.makeBuffer();
		assertEquals(6, plan.getNum());
		for (int i = 0; i < 6; i++)
			assertEquals(0, b.get(i * 5 + 2), 0);
		assertArrayEquals(new float[] { 0, 1, 0, 1 }, range(b, 6, 0), 0);

		GeoBuffer sbs = new GeoBuffer(GeoBuffer.Type.PLAN_3D_SIDEBYSIDE);
		b = sbs.makeBuffer();
		assertEquals(12, sbs.getNum());
		for (int i = 0; i < 12; i++)
			assertEquals(1024, Math.abs(b.get(i * 5)), 1);
		assertArrayEquals(new float[] { 0, 0.5f, 0, 1 }, range(b, 12, 1), 0);
		// Side -1 keeps vertices with x ≤ 0, which must use the other half of the texture, s from
		// 0.5 to 1.
		assertArrayEquals(new float[] { 0.5f, 1, 0, 1 }, range(b, 12, -1), 0);

		GeoBuffer ou = new GeoBuffer(GeoBuffer.Type.PLAN_3D_OVERUNDER);
		b = ou.makeBuffer();
		assertEquals(12, ou.getNum());
		assertArrayEquals(new float[] { 0, 1, 0, 0.5f }, range(b, 12, 1), 0);
		// For over-under the left half takes the lower half of t, from 0.5 to 1.
		assertArrayEquals(new float[] { 0, 1, 0.5f, 1 }, range(b, 12, -1), 0);
	}

	private static float length(FloatBuffer b, int i) {
		float x = b.get(i * 5), y = b.get(i * 5 + 1), z = b.get(i * 5 + 2);
		// Returns the Euclidean length of vertex i's position, read from the five-float layout.
		return (float) Math.sqrt(x * x + y * y + z * z);
	}

	/** Min and max of s and t over the n interleaved entries whose x has this sign (0: all). */
	private static float[] range(FloatBuffer b, int n, int side) {
		// Starts with minima at 1 and maxima at 0, so a side with no vertices returns {1, 0, 1,
		// 0}. With s values 0 and 0.5 on a side, m[0] becomes 0 and m[1] becomes 0.5.
		float[] m = { 1, 0, 1, 0 };
		for (int i = 0; i < n; i++) {
			// side * x < 0 skips vertices on the other side. A side of 0 makes the product 0, so
			// no vertex is skipped.
			if (side * b.get(i * 5) < 0)
				continue;
			float s = b.get(i * 5 + 3), t = b.get(i * 5 + 4);
			m[0] = Math.min(m[0], s);
			m[1] = Math.max(m[1], s);
			m[2] = Math.min(m[2], t);
			m[3] = Math.max(m[3], t);
		}
		return m;
	}
}
