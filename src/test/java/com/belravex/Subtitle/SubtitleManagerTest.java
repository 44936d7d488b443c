/*
 * Checks the online subtitle search and download path for cloud videos against a local
 * StandInServer, whose base URL replaces the two static PlayerConfigure URLs for each test and is
 * put back afterwards. Search answers come back on another thread through the callback built in
 * manager(), which queues each (path, list) pair so a test can poll for it with a timeout. Some
 * tests start a second HttpServer through serve() to control how bytes arrive, and the last test
 * drives DbHelper directly. Static state touched here, the URLs and SubtitleManager.fileDirStr, is
 * reset in tearDown so tests do not see each other's values.
 */
package com.belravex.Subtitle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import com.belravex.player.PlayerConfigure;
import com.belravex.standin.StandInServer;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Online subtitle search for a cloud file, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SubtitleManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Captured when the test object is built, before setUp overwrites the static URLs, so tearDown
	 * can restore the values the rest of the suite expects.
	 */
	private final String cloudUrl = PlayerConfigure.CLOUD_DOWNLOAD_URL, searchUrl = PlayerConfigure.SUBTITLE_SEARCH_URL;
	/**
	 * Filled from the search or download callback, which can fire on another thread; a blocking
	 * queue lets each test wait with poll and a timeout instead of sleeping.
	 */
	private final LinkedBlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
	private StandInServer server;
	private HttpServer http;
	private ExecutorService pool;
	private File movies;

	@Before
	public void setUp() throws Exception {
		// Layout under the server root: movies/a.mp4 with an .srt and a .chs.ass beside it,
		// movies/b.mp4 with no subtitle files, and no tiny.mp4 at all.
		movies = new File(tmp.getRoot(), "movies");
		movies.mkdir();
		video("a.mp4", 30000);
		video("b.mp4", 20000);
		Files.write(new File(movies, "a.srt").toPath(), "1\n00:00:01,000 --> 00:00:02,000\nA\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(movies, "a.chs.ass").toPath(), "Dialogue: 0,0:00:01.00,0:00:02.00,Default,,0,0,0,,A\n".getBytes(StandardCharsets.UTF_8));
		// Port 0 lets the system pick a free port, and getPort reports which one was taken.
		server = new StandInServer(tmp.getRoot(), 0);
		server.start();
		String base = "http://127.0.0.1:" + server.getPort();
		PlayerConfigure.CLOUD_DOWNLOAD_URL = base + "/rest/2.0/pcs/file";
		PlayerConfigure.SUBTITLE_SEARCH_URL = base + "/api/subapi.php";
	}

	@After
	public void tearDown() {
		// The extra server and its pool exist only if the test called serve, hence the null check.
		server.stop();
		if (http != null) {
			http.stop(0);
			pool.shutdownNow();
		}
		PlayerConfigure.CLOUD_DOWNLOAD_URL = cloudUrl;
		PlayerConfigure.SUBTITLE_SEARCH_URL = searchUrl;
		SubtitleManager.fileDirStr = null;
	}

	private void video(String name, int length) throws Exception {
		byte[] data = new byte[length];
		// Seeding with the length gives the same content on every run, so anything derived from it
		// is stable, and a.mp4 and b.mp4 differ because their seeds differ.
		new Random(length).nextBytes(data);
		Files.write(new File(movies, name).toPath(), data);
	}

	/** A server of the test's own, answering on its own threads. */
	private String serve(HttpHandler handler) throws IOException {
		// A cached pool gives each exchange its own thread, so a handler that blocks, as /slow
		// does below, cannot hold up other requests; the fields hold one server and pool, so one
		// call per test.
		pool = Executors.newCachedThreadPool();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.setExecutor(pool);
		http.createContext("/", handler);
		http.start();
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	private SubtitleManager manager() {
		// Each callback becomes a two-element array of path and subtitle list, queued for the test
		// to poll.
		return new SubtitleManager(RuntimeEnvironment.getApplication(), (path, list) -> results.add(new Object[] { path, list }));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void searchDownloadsKeepsAndAnswersFromDatabase() throws Exception {
		SubtitleManager first = manager();
		// With nothing stored yet the call returns null at once, and the answer arrives later
		// through the callback.
		assertNull(first.searchSubtitleForBCS("token", "/movies/a.mp4", 30000));
		Object[] result = results.poll(10, TimeUnit.SECONDS);
		assertEquals("/movies/a.mp4", result[0]);
		Vector<SubtitleInfo> found = (Vector<SubtitleInfo>) result[1];
		assertEquals(2, found.size());
		// Each downloaded file must match the served one byte for byte; an info whose ext is srt
		// is checked against a.srt, any other against a.chs.ass.
		for (SubtitleInfo info : found) {
			assertTrue(info.isReady);
			File served = new File(movies, info.ext.equals("srt") ? "a.srt" : "a.chs.ass");
			assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(new File(info.fileName).toPath()));
		}

		// b.mp4 has no subtitles beside it, so the callback still fires for its path, but with a
		// null list.
		assertNull(first.searchSubtitleForBCS("token", "/movies/b.mp4", 20000));
		result = results.poll(10, TimeUnit.SECONDS);
		assertEquals("/movies/b.mp4", result[0]);
		assertNull(result[1]);

		// A 100-byte length for a file that does not exist also ends in a callback with a null
		// list.
		assertNull(first.searchSubtitleForBCS("token", "/movies/tiny.mp4", 100));
		result = results.poll(10, TimeUnit.SECONDS);
		assertEquals("/movies/tiny.mp4", result[0]);
		assertNull(result[1]);

		// With the server gone, a fresh manager must answer synchronously from what the first one
		// stored: both entries ready, their files still on disk, and no callback queued.
		server.stop();
		Vector<SubtitleInfo> kept = manager().searchSubtitleForBCS("token", "/movies/a.mp4", 30000);
		assertEquals(2, kept.size());
		for (SubtitleInfo info : kept)
			assertTrue(info.isReady && new File(info.fileName).isFile());
		assertTrue(results.isEmpty());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void slicesArrivingInPartsGiveTheSameHash() throws Exception {
		// Each Range request is answered in two writes, 100 bytes and then the rest after a 100 ms
		// pause, so the search finds both subtitles only if the reader collects the whole slice.
		PlayerConfigure.CLOUD_DOWNLOAD_URL = serve(ex -> {
			// The path is everything after &path= in the raw query, so it must be the last
			// parameter; it is resolved under the temporary root, where movies/a.mp4 lives.
			String path = URLDecoder.decode(ex.getRequestURI().getRawQuery().replaceAll(".*&path=", ""), StandardCharsets.UTF_8);
			// substring(6) drops the bytes= prefix; the range end is inclusive, hence the + 1 when
			// copying, so bytes=0-999 gives 1000 bytes.
			String[] range = ex.getRequestHeaders().getFirst("Range").substring(6).split("-");
			byte[] slice = Arrays.copyOfRange(Files.readAllBytes(new File(tmp.getRoot(), path).toPath()),
					Integer.parseInt(range[0]), Integer.parseInt(range[1]) + 1);
			ex.sendResponseHeaders(206, slice.length);
			try (OutputStream out = ex.getResponseBody()) {
				// The split assumes every requested slice holds at least 100 bytes.
				out.write(slice, 0, 100);
				out.flush();
				Thread.sleep(100);
				out.write(slice, 100, slice.length - 100);
			} catch (InterruptedException e) {
			}
		}) + "/rest/2.0/pcs/file";
		assertNull(manager().searchSubtitleForBCS("token", "/movies/a.mp4", 30000));
		Object[] result = results.poll(10, TimeUnit.SECONDS);
		assertEquals(2, ((Vector<SubtitleInfo>) result[1]).size());
	}

	/**
	 * Builds a one-entry download list whose target is the video's name plus .srt in the movies
	 * folder, so /movies/a.mp4 gives movies/a.mp4.srt.
	 */
	private Vector<SubtitleInfo> batch(String bcsPath, String url) {
		SubtitleInfo info = new SubtitleInfo();
		info.bcsPath = bcsPath;
		info.downloadUrl = url;
		info.fileName = new File(movies, bcsPath.substring(bcsPath.lastIndexOf('/') + 1) + ".srt").getPath();
		Vector<SubtitleInfo> list = new Vector<>();
		list.add(info);
		return list;
	}

	@Test
	public void overlappingDownloadBatchesEachReportTheirOwn() throws Exception {
		// Holds the /slow response until the test counts it down, so batch a is still in flight
		// when batch b finishes.
		CountDownLatch slow = new CountDownLatch(1);
		String base = serve(ex -> {
			try {
				if (ex.getRequestURI().getPath().equals("/slow"))
					slow.await();
			} catch (InterruptedException e) {
			}
			ex.sendResponseHeaders(200, 1);
			try (OutputStream out = ex.getResponseBody()) {
				out.write('x');
			}
		});
		SubtitleDownloader downloader = new SubtitleDownloader((path, list) -> results.add(new Object[] { path, list }));
		Vector<SubtitleInfo> a = batch("/movies/a.mp4", base + "/slow"), b = batch("/movies/b.mp4", base + "/fast");
		downloader.downloadSubtitle(a, movies.getPath());
		downloader.downloadSubtitle(b, movies.getPath());
		// b's batch, started second, must report first, and with the very Vector it was given
		// rather than a copy or a's list.
		Object[] result = results.poll(10, TimeUnit.SECONDS);
		assertEquals("/movies/b.mp4", result[0]);
		assertSame(b, result[1]);
		// Releasing /slow lets a's batch finish; its own path and list must still come back, and
		// both entries end up ready.
		slow.countDown();
		result = results.poll(10, TimeUnit.SECONDS);
		assertNotNull(result);
		assertEquals("/movies/a.mp4", result[0]);
		assertSame(a, result[1]);
		assertTrue(a.get(0).isReady && b.get(0).isReady);
	}

	@Test
	public void deleteWorksAfterTheFirstInsert() {
		DbHelper helper = new DbHelper(RuntimeEnvironment.getApplication());
		ContentValues values = new ContentValues();
		values.put("bcsPath", "/movies/a.mp4");
		// del(1) relies on the first inserted row having id 1; afterwards the query must return no
		// rows.
		helper.insert(values);
		helper.del(1);
		Cursor cursor = helper.query();
		assertEquals(0, cursor.getCount());
		cursor.close();
	}
}
