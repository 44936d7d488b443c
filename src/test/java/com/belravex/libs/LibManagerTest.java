/*
 * Covers FfplayLibManager and CyberPlayerLibDownloader: fetching the ffplay library package over
 * HTTP, refusing a package whose MD5 check fails, recording an installed one, and falling back to
 * the native engine when no library is present. Packages are built by zipping libffmpeg.so and
 * libffplay.so found on java.library.path, and the installed state is read back from the
 * ffplay_lib shared preferences. The manager singleton is cleared through reflection before and
 * after each test, and the static PlayerConfigure fields a test changes are reset afterwards, so
 * each test starts from no manager and default configuration.
 */
package com.belravex.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.FrameLayout;

import com.belravex.player.PlayerConfigure;
import com.belravex.player.SetDataSourceParams;
import com.belravex.player.WhaleyPlayer;
import com.belravex.player.WhaleyPlayerStore;
import com.belravex.player.core.MediaPlayerType;
import com.belravex.player.utils.MD5Util;
import com.belravex.standin.StandInServer;
import com.belravex.testing.Device;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LibManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Context context = RuntimeEnvironment.getApplication();

	/** The library package: the built libffmpeg.so and libffplay.so (on java.library.path), zipped. */
	public static File zipLibraries(File folder, String comment) throws IOException {
		File nativeDir = null;
		// The last path entry that holds libffplay.so wins, and both libraries are read from that
		// one folder.
		for (String p : System.getProperty("java.library.path").split(File.pathSeparator))
			if (new File(p, "libffplay.so").exists())
				nativeDir = new File(p);
		File zip = new File(folder, "ffplay.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String lib : new String[] {"libffmpeg.so", "libffplay.so"}) {
				out.putNextEntry(new ZipEntry(lib));
				out.write(Files.readAllBytes(new File(nativeDir, lib).toPath()));
			}
			// The comment changes the zip's bytes and so its MD5, which is how a second, different
			// package is made from the same libraries.
			out.setComment(comment);
		}
		return zip;
	}

	/** Waits until the manager has recorded the package as installed. */
	public static boolean installed(Context context, File zip) throws IOException {
		// The package counts as installed once the MD5 of the whole zip equals installed_md5 in
		// the ffplay_lib preferences, polled for up to 5 seconds.
		String md5 = MD5Util.getMD5String(Files.readAllBytes(zip.toPath()));
		return Device.waitFor(() -> md5.equals(context.getSharedPreferences("ffplay_lib", 0)
				.getString("installed_md5", null)), 5000);
	}

	@Before
	public void setUp() {
		// Clearing sInstance makes LibManagerFactory build a fresh manager instead of reusing one
		// from an earlier test.
		ReflectionHelpers.setStaticField(FfplayLibManager.class, "sInstance", null);
	}

	@After
	public void tearDown() {
		ReflectionHelpers.setStaticField(FfplayLibManager.class, "sInstance", null);
		PlayerConfigure.FFPLAY_LIB_URL = null;
		PlayerConfigure.softwarePlayerType = MediaPlayerType.INSTANCE_NONE;
		PlayerConfigure.USE_LOCAL_AGENT = true;
	}

	@Test
	public void updateCheckDownloadsVerifiesAndInstallsNewPackages() throws Exception {
		File folder = tmp.newFolder();
		File zip = zipLibraries(folder, "1");
		// Serves the folder holding ffplay.zip, which FFPLAY_LIB_URL reaches under /files/.
		StandInServer server = new StandInServer(folder, 0);
		server.start();
		try {
			PlayerConfigure.FFPLAY_LIB_URL = "http://127.0.0.1:" + server.getPort() + "/files/ffplay.zip";
			FfplayLibManager manager = (FfplayLibManager) LibManagerFactory.getLibManager(context,
					LibManagerFactory.LibTypes.LIB_CYBERPLAYER);
			assertFalse(manager.isLibExist());
			// The first check must report an update and start the install that installed() waits
			// for; after that the same package is no longer an update.
			assertTrue(manager.checkLibraryNeedUpdate());
			assertTrue(installed(context, zip));
			assertTrue(manager.isLibExist());
			assertFalse(manager.checkLibraryNeedUpdate());

			// A new package on the server is an update.
			zip = zipLibraries(folder, "2");
			// Rebuilding with comment 2 overwrote ffplay.zip in the served folder with different
			// bytes, which must count as an update.
			assertTrue(manager.checkLibraryNeedUpdate());
			assertTrue(installed(context, zip));
		} finally {
			server.stop();
		}
	}

	@Test
	public void packageFailingTheMd5CheckIsNotInstalled() throws Exception {
		byte[] zip = Files.readAllBytes(zipLibraries(tmp.newFolder(), "").toPath());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// /bad sends the MD5 of other bytes, /none sends none.
			if (ex.getRequestURI().getPath().equals("/bad"))
				ex.getResponseHeaders().add("Content-MD5", MD5Util.getMD5String("other"));
			ex.sendResponseHeaders(200, zip.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(zip);
			}
		});
		server.start();
		try {
			// A wrong Content-MD5 and a missing one must end the same way: events 11 and 12 seen,
			// none of 14, 20 or 22, and nothing in the library folder.
			for (String path : new String[] {"/bad", "/none"}) {
				LibInformation info = new LibInformation();
				info.url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
				File libDir = tmp.newFolder();
				CyberPlayerLibDownloader downloader = new CyberPlayerLibDownloader(info,
						libDir.getPath(), tmp.newFolder().getPath());
				List<Integer> events = new ArrayList<>();
				// The listener can run on another thread, so the list is guarded by its own lock
				// on both sides.
				downloader.setOnLibEventListener((id, e1, e2) -> {
					synchronized (events) {
						events.add(id);
					}
				});
				downloader.startDownload();
				assertTrue(Device.waitFor(() -> {
					synchronized (events) {
						return events.contains(12);
					}
				}, 5000));
				assertTrue(events.contains(11));
				assertFalse(events.contains(14) || events.contains(20) || events.contains(22));
				assertEquals(0, libDir.list().length);
			}
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void withoutLibrariesThirdPartyPlaysOnTheSystemEngine() {
		Device.install(3000);
		PlayerConfigure.USE_LOCAL_AGENT = false;
		// softwarePlayerType FFPLAY asks for the library-backed engine, with no library package
		// installed in this test.
		PlayerConfigure.softwarePlayerType = MediaPlayerType.INSTANCE_FFPLAY;
		FrameLayout layout = new FrameLayout(context);
		Device.Events events = new Device.Events();
		WhaleyPlayer player = WhaleyPlayerStore.getPlayer(WhaleyPlayer.PlayerTypes.THRID_PARTY_PLAYER,
				context, layout, events, null);
		try {
			// getPlayer hands back a NATIVE_PLAYER although THRID_PARTY_PLAYER was asked for.
			assertEquals(WhaleyPlayer.PlayerTypes.NATIVE_PLAYER, player.getType());
			Device.surfacesCreated(layout);
			player.setDataSourceAndPlay("/sdcard/movie.mp4", new SetDataSourceParams());
			assertTrue(Device.waitFor(() -> events.has(106), 3000));
		} finally {
			player.destroy();
		}
	}
}
