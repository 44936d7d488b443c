package com.belravex.Subtitle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belravex.player.PlayerConfigure;
import com.belravex.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Job 12: online subtitle search for a cloud file, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SubtitleManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final String cloudUrl = PlayerConfigure.CLOUD_DOWNLOAD_URL, searchUrl = PlayerConfigure.SUBTITLE_SEARCH_URL;
	private final LinkedBlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
	private StandInServer server;
	private File movies;

	@Before
	public void setUp() throws Exception {
		movies = new File(tmp.getRoot(), "movies");
		movies.mkdir();
		video("a.mp4", 30000);
		video("b.mp4", 20000);
		Files.write(new File(movies, "a.srt").toPath(), "1\n00:00:01,000 --> 00:00:02,000\nA\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(movies, "a.chs.ass").toPath(), "Dialogue: 0,0:00:01.00,0:00:02.00,Default,,0,0,0,,A\n".getBytes(StandardCharsets.UTF_8));
		server = new StandInServer(tmp.getRoot(), 0);
		server.start();
		String base = "http://127.0.0.1:" + server.getPort();
		PlayerConfigure.CLOUD_DOWNLOAD_URL = base + "/rest/2.0/pcs/file";
		PlayerConfigure.SUBTITLE_SEARCH_URL = base + "/api/subapi.php";
	}

	@After
	public void tearDown() {
		server.stop();
		PlayerConfigure.CLOUD_DOWNLOAD_URL = cloudUrl;
		PlayerConfigure.SUBTITLE_SEARCH_URL = searchUrl;
		SubtitleManager.fileDirStr = null;
	}

	private void video(String name, int length) throws Exception {
		byte[] data = new byte[length];
		new Random(length).nextBytes(data);
		Files.write(new File(movies, name).toPath(), data);
	}

	private SubtitleManager manager() {
		return new SubtitleManager(RuntimeEnvironment.getApplication(), (path, list) -> results.add(new Object[] { path, list }));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void searchDownloadsKeepsAndAnswersFromDatabase() throws Exception {
		SubtitleManager first = manager();
		assertNull(first.searchSubtitleForBCS("token", "/movies/a.mp4", 30000));
		Object[] result = results.poll(10, TimeUnit.SECONDS);
		assertEquals("/movies/a.mp4", result[0]);
		Vector<SubtitleInfo> found = (Vector<SubtitleInfo>) result[1];
		assertEquals(2, found.size());
		for (SubtitleInfo info : found) {
			assertTrue(info.isReady);
			File served = new File(movies, info.ext.equals("srt") ? "a.srt" : "a.chs.ass");
			assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(new File(info.fileName).toPath()));
		}

		assertNull(first.searchSubtitleForBCS("token", "/movies/b.mp4", 20000));
		result = results.poll(10, TimeUnit.SECONDS);
		assertEquals("/movies/b.mp4", result[0]);
		assertNull(result[1]);

		server.stop();
		Vector<SubtitleInfo> kept = manager().searchSubtitleForBCS("token", "/movies/a.mp4", 30000);
		assertEquals(2, kept.size());
		for (SubtitleInfo info : kept)
			assertTrue(info.isReady && new File(info.fileName).isFile());
		assertTrue(results.isEmpty());
	}
}
