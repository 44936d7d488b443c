/*
 * Exercises the local HTTP agent that sits between the player and an origin:
 * ProxyWapper.startAgent turns a source into an agent URL, and the agent fetches from the origin
 * and rewrites playlists so variant and segment lines point back at itself. setUp opens the agent
 * once per process and starts an origin HttpServer per test that serves the files map, answers 302
 * for paths in moved and 403 for anything else, and logs each request into seen. Tests fetch agent
 * URLs with get() and compare bodies, headers, rewritten playlist lines and the origin's request
 * log.
 */
package com.belravex.agent;

import static org.junit.Assert.*;

import android.widget.FrameLayout;

import com.belravex.agent.core.RequestInformation;
import com.belravex.http.HTTPRequest;
import com.belravex.player.PlayerConfigure;
import com.belravex.player.SetDataSourceParams;
import com.belravex.player.WhaleyPlayer;
import com.belravex.player.WhaleyPlayerStore;
import com.belravex.player.core.ProxyWapper;
import com.belravex.testing.Device;
import com.belravex.videoParser.result.ParsedResultInfo;
import com.sun.net.httpserver.HttpServer;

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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

/** The local agent, started by initPlayerModule and reached through ProxyWapper.startAgent. */
@RunWith(RobolectricTestRunner.class)
public class HttpAgentTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer origin;
	private String base;
	/**
	 * Origin content by request path; a path missing here gets a 403 with no body.
	 */
	private final Map<String, byte[]> files = new HashMap<>();
	/** path -> Location of a 302 */
	private final Map<String, String> moved = new HashMap<>();
	/** "path?query|header value" of each origin request */
	private final List<String> seen = Collections.synchronizedList(new ArrayList<>());

	@Before
	public void setUp() throws Exception {
		// initPlayerModule runs once per process: pick a free port only while no agent is open yet.
		if (!HttpAgent.getInstance().IsOpen()) {
			// Binding port 0 and closing it at once yields a port that was free a moment ago,
			// which the agent is then configured to open.
			try (ServerSocket s = new ServerSocket(0)) {
				PlayerConfigure.HTTPSERVER_PORT_AGENT = s.getLocalPort();
			}
		}
		// Every test calls this; the wait below covers both the first start and later calls where
		// the agent is already open.
		WhaleyPlayerStore.initPlayerModule(RuntimeEnvironment.getApplication());
		assertTrue(Device.waitFor(() -> HttpAgent.getInstance().IsOpen(), 5000));

		// A fresh origin per test on a random loopback port; with no executor set, requests are
		// handled one at a time on the server's own thread.
		origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		origin.createContext("/", ex -> {
			String q = ex.getRequestURI().getRawQuery();
			String app = ex.getRequestHeaders().getFirst("X-Params-Header");
			// A missing X-Head prints as null, and the X-Params-Header part is added only when
			// that header came in, as in /f.mp4|h1|p1.
			seen.add(ex.getRequestURI().getPath() + (q == null ? "" : "?" + q) + "|" + ex.getRequestHeaders().getFirst("X-Head")
					+ (app == null ? "" : "|" + app));
			if (moved.containsKey(ex.getRequestURI().getPath())) {
				ex.getResponseHeaders().set("Location", moved.get(ex.getRequestURI().getPath()));
				// A length of -1 means the response has no body.
				ex.sendResponseHeaders(302, -1);
				ex.close();
				return;
			}
			byte[] b = files.get(ex.getRequestURI().getPath());
			if (b == null) {
				ex.sendResponseHeaders(403, -1);
				ex.close();
				return;
			}
			String range = ex.getRequestHeaders().getFirst("Range");
			ex.getResponseHeaders().set("Content-Type", "video/test");
			if (range == null) {
				ex.sendResponseHeaders(200, b.length);
				ex.getResponseBody().write(b);
			} else {
				// Only the range start is read and the answer always runs to the end of the file:
				// bytes=100- on 1000 bytes gives Content-Range bytes 100-999/1000 and 900 bytes.
				int from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
				ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (b.length - 1) + "/" + b.length);
				ex.sendResponseHeaders(206, b.length - from);
				ex.getResponseBody().write(b, from, b.length - from);
			}
			ex.close();
		});
		origin.start();
		base = "http://127.0.0.1:" + origin.getAddress().getPort();
	}

	@After
	public void tearDown() {
		// The token is static, so a test that sets it would otherwise carry it into the next.
		SecurityInfo.setToken("");
		origin.stop(0);
	}

	static class Resp {
		int code;
		String contentRange, contentType;
		byte[] body;
		String text() { return new String(body, StandardCharsets.UTF_8); }
	}

	/**
	 * Redirects follow HttpURLConnection's defaults; for codes 400 and up the error stream is
	 * read, and a null stream gives an empty body.
	 */
	static Resp get(String url, String range) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setReadTimeout(5000);
		if (range != null)
			c.setRequestProperty("Range", range);
		Resp r = new Resp();
		r.code = c.getResponseCode();
		r.contentRange = c.getHeaderField("Content-Range");
		r.contentType = c.getContentType();
		try (InputStream in = r.code < 400 ? c.getInputStream() : c.getErrorStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (in != null)
				in.transferTo(out);
			r.body = out.toByteArray();
		}
		return r;
	}

	/** The lines of a playlist that are URLs. */
	static List<String> urls(String m3u8) {
		List<String> ret = new ArrayList<>();
		// The agent writes playlists with CRLF line ends even when the origin used bare LF, so the
		// split is on CRLF, and an LF-only text would come back as one line.
		for (String l : m3u8.split("\r\n"))
			if (!l.isEmpty() && !l.startsWith("#"))
				ret.add(l);
		return ret;
	}

	static byte[] bytes(int n, int seed) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) (i * 7 + seed);
		return b;
	}

	@Test
	public void remoteHlsWithHeadersAndToken() throws Exception {
		// The master names its variant relatively; the media playlist has one segment relative to
		// v/ and one absolute path on the origin host.
		files.put("/hls/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nv/index.m3u8\n".getBytes());
		files.put("/hls/v/index.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\nseg0.ts\n"
				+ "#EXTINF:5.0,\n/abs/seg1.ts\n#EXT-X-ENDLIST\n").getBytes());
		files.put("/hls/v/seg0.ts", bytes(40000, 1));
		files.put("/abs/seg1.ts", bytes(3000, 2));
		ParsedResultInfo info = new ParsedResultInfo();
		HashMap<String, String> head = new HashMap<>();
		head.put("X-Head", "h1");
		info.setHeadMap(head);
		// The request log below shows this token added as a query to every origin request except
		// the first master fetch.
		SecurityInfo.setToken("tk=9");
		ProxyWapper proxy = new ProxyWapper();
		proxy.setMediaInfo(info);

		String play = proxy.startAgent(base + "/hls/master.m3u8");
		String agent = "http://127.0.0.1:" + PlayerConfigure.HTTPSERVER_PORT_AGENT + "/";
		assertTrue(play, play.startsWith(agent));
		Resp master = get(play, null);
		assertEquals(200, master.code);
		assertTrue(master.text().contains("#EXT-X-STREAM-INF:BANDWIDTH=800000"));
		String variant = urls(master.text()).get(0);
		// The variant line is rewritten to an agent URL tagged with curExt=m3u8.
		assertTrue(variant, variant.startsWith(agent) && variant.endsWith("&curExt=m3u8"));

		Resp media = get(variant, null);
		List<String> segs = urls(media.text());
		assertEquals(2, segs.size());
		// preDur is the sum of earlier segment durations: 0.0 for the first, 10.0 for the second
		// after the 10-second one.
		assertTrue(segs.get(0), segs.get(0).startsWith(agent) && segs.get(0).endsWith("&preDur=0.0&duration=10.0&curExt=ts"));
		assertTrue(segs.get(1), segs.get(1).endsWith("&preDur=10.0&duration=5.0&curExt=ts"));
		assertArrayEquals(files.get("/hls/v/seg0.ts"), get(segs.get(0), null).body);
		assertArrayEquals(files.get("/abs/seg1.ts"), get(segs.get(1), null).body);

		// Four origin requests in order; X-Head from the head map went on all of them, the token
		// only on those after the master.
		assertEquals(Arrays.asList("/hls/master.m3u8|h1", "/hls/v/index.m3u8?tk=9|h1",
				"/hls/v/seg0.ts?tk=9|h1", "/abs/seg1.ts?tk=9|h1"), seen);
	}

	@Test
	public void redirectedPlaylistResolvesAgainstTheUrlThatAnswered() throws Exception {
		// The master is reached through a 302 to /cdn/edge/, and v1/index.m3u8 exists only there,
		// so the relative line must be resolved against the answering URL rather than /redir/.
		moved.put("/redir/master.m3u8", base + "/cdn/edge/master.m3u8");
		files.put("/cdn/edge/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nv1/index.m3u8\n".getBytes());
		files.put("/cdn/edge/v1/index.m3u8", "#EXTM3U\n#EXTINF:4.0,\nseg0.ts\n#EXT-X-ENDLIST\n".getBytes());
		files.put("/cdn/edge/v1/seg0.ts", bytes(2000, 5));

		String variant = urls(get(new ProxyWapper().startAgent(base + "/redir/master.m3u8"), null).text()).get(0);
		Resp media = get(variant, null);
		assertEquals(200, media.code);
		assertArrayEquals(files.get("/cdn/edge/v1/seg0.ts"), get(urls(media.text()).get(0), null).body);
	}

	/** The app's SetDataSourceParams headers reach the origin through a NATIVE_PLAYER's agent, beside the head map. */
	@Test
	public void appHeadersReachTheOriginBesideTheHeadMap() throws Exception {
		files.put("/f.mp4", bytes(1000, 3));
		Device.install(4000);
		List<String> sources = Collections.synchronizedList(new ArrayList<>());
		// Records the data source the native player was handed, the agent URL; MediaInfo(4000, 50)
		// gives a 4000 ms media with a 50 ms preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			sources.add(ReflectionHelpers.getField(ds, "dataSource"));
			return new ShadowMediaPlayer.MediaInfo(4000, 50);
		});
		FrameLayout layout = new FrameLayout(RuntimeEnvironment.getApplication());
		WhaleyPlayer player = WhaleyPlayerStore.getPlayer(WhaleyPlayer.PlayerTypes.NATIVE_PLAYER,
				RuntimeEnvironment.getApplication(), layout, new Device.Events(), null);
		Device.surfacesCreated(layout);
		SetDataSourceParams params = new SetDataSourceParams();
		// X-Head is set twice, p2 from the params and h1 from the head map; the log below expects
		// h1, alongside p1 from the params.
		params.setHeaders(Map.of("X-Params-Header", "p1", "X-Head", "p2"));
		ParsedResultInfo info = new ParsedResultInfo();
		info.setHeadMap(new HashMap<>(Map.of("X-Head", "h1")));
		params.setResultInfo(info);
		try {
			player.setDataSourceAndPlay(base + "/f.mp4", params);
			assertTrue(Device.waitFor(() -> !sources.isEmpty(), 3000));
			// the device's part: the player fetching the URL it was given
			assertArrayEquals(files.get("/f.mp4"), get(sources.get(0), null).body);
		} finally {
			player.destroy();
		}
		// Exactly one origin request, made when the test fetched the URL the player was given.
		assertEquals(Arrays.asList("/f.mp4|h1|p1"), seen);
	}

	@Test
	public void remoteFileRangeLiveAndErrors() throws Exception {
		files.put("/f.mp4", bytes(1000, 3));
		files.put("/live.m3u8", "#EXTM3U\n#EXTINF:4,\na.ts\n".getBytes());
		files.put("/ranged.m3u8", "#EXTM3U\n#EXTINF:4,\n#EXT-X-BYTERANGE:100@0\na.ts\n".getBytes());
		ProxyWapper proxy = new ProxyWapper();

		// origin headers reach the player (fillResponse used to stop at the status line)
		Resp whole = get(proxy.startAgent(base + "/f.mp4"), null);
		assertEquals(200, whole.code);
		assertEquals("video/test", whole.contentType);
		assertArrayEquals(files.get("/f.mp4"), whole.body);
		// The Range header is passed through, and the origin's 206 and Content-Range reach the
		// caller unchanged.
		Resp part = get(proxy.startAgent(base + "/f.mp4"), "bytes=100-");
		assertEquals(206, part.code);
		assertEquals("bytes 100-999/1000", part.contentRange);
		assertArrayEquals(Arrays.copyOfRange(files.get("/f.mp4"), 100, 1000), part.body);

		// live: segment lines carry no preDur/duration
		String seg = urls(get(proxy.startAgent(base + "/live.m3u8"), null).text()).get(0);
		// Without #EXT-X-ENDLIST the segment URL carries only id, a 32-character lowercase hex url
		// key and curExt.
		assertTrue(seg, seg.matches("http://127\\.0\\.0\\.1:\\d+/\\w+\\?id=\\d+&url=[0-9a-f]{32}&curExt=ts"));
		// a tag between #EXTINF and its segment stays, and the segment is still rewritten
		String ranged = get(proxy.startAgent(base + "/ranged.m3u8"), null).text();
		assertTrue(ranged, ranged.contains("#EXTINF:4,\r\n#EXT-X-BYTERANGE:100@0\r\n"));
		// Both playlists name a.ts under the same origin, so the ranged playlist's segment must
		// carry the same url key as the live one.
		assertTrue(ranged, urls(ranged).get(0).endsWith(seg.substring(seg.indexOf("&url="))));

		// an origin refusal (file and playlist) and unknown keys give the player a 404
		assertEquals(404, get(proxy.startAgent(base + "/denied.mp4"), null).code);
		assertEquals(404, get(proxy.startAgent(base + "/denied.m3u8"), null).code);
		// Hand-built agent URLs, an id with no url, an unknown key, and an unknown key with
		// curExt, all get 404.
		String agent = "http://127.0.0.1:" + PlayerConfigure.HTTPSERVER_PORT_AGENT + "/play?id=1";
		assertEquals(404, get(agent, null).code);
		assertEquals(404, get(agent + "&url=0123456789abcdef0123456789abcdef", null).code);
		assertEquals(404, get(agent + "&url=0123456789abcdef0123456789abcdef&curExt=ts", null).code);
	}

	/** An unknown key or an empty url, without curExt, leaves the request's url empty. */
	@Test
	public void unknownKeyLeavesTheUrlEmpty() throws Exception {
		for (String url : new String[] { "0123456789abcdef0123456789abcdef", "" }) {
			byte[] head = ("GET /play?id=1&url=" + url + " HTTP/1.1\r\n\r\n").getBytes();
			// An unconnected socket whose input is the fixed request text lets RequestInformation
			// parse a request with no network involved.
			Socket socket = new Socket() {
				@Override
				public InputStream getInputStream() {
					return new ByteArrayInputStream(head);
				}
			};
			assertEquals("", new RequestInformation(new HTTPRequest(socket), null).getUrl());
		}
	}

	@Test
	public void localHlsFileRangeAndMissing() throws Exception {
		// Local paths go through the agent too; their segment URLs carry the URL-encoded file path
		// instead of a 32-hex key.
		File dir = tmp.newFolder("hls");
		byte[] ts = bytes(5000, 4);
		Files.write(new File(dir, "s0.ts").toPath(), ts);
		Files.write(new File(dir, "index.m3u8").toPath(), "#EXTM3U\n#EXTINF:6.0,\ns0.ts\n#EXT-X-ENDLIST\n".getBytes());
		ProxyWapper proxy = new ProxyWapper();

		String seg = urls(get(proxy.startAgent(dir + "/index.m3u8"), null).text()).get(0);
		assertTrue(seg, seg.endsWith("&url=" + URLEncoder.encode(dir + "/s0.ts", "UTF-8") + "&preDur=0.0&duration=6.0&curExt=ts"));
		assertArrayEquals(ts, get(seg, null).body);
		// Open and closed ranges are both honoured for local files: bytes=1000- gives
		// 1000-4999/5000 and 4000 bytes, and bytes=10-19 gives exactly 10 bytes, the end being
		// inclusive.
		Resp part = get(seg, "bytes=1000-");
		assertEquals(206, part.code);
		assertEquals("bytes 1000-4999/5000", part.contentRange);
		assertArrayEquals(Arrays.copyOfRange(ts, 1000, 5000), part.body);
		Resp mid = get(seg, "bytes=10-19");
		assertEquals("bytes 10-19/5000", mid.contentRange);
		assertArrayEquals(Arrays.copyOfRange(ts, 10, 20), mid.body);
		// A blank line between the byte-range tag and the segment is kept as a blank CRLF line,
		// and the segment is still rewritten with the same encoded path.
		Files.write(new File(dir, "ranged.m3u8").toPath(), "#EXTM3U\n#EXTINF:6.0,\n#EXT-X-BYTERANGE:5000@0\n\ns0.ts\n#EXT-X-ENDLIST\n".getBytes());
		String ranged = get(proxy.startAgent(dir + "/ranged.m3u8"), null).text();
		assertTrue(ranged, ranged.contains("#EXTINF:6.0,\r\n#EXT-X-BYTERANGE:5000@0\r\n\r\n"));
		assertTrue(ranged, urls(ranged).get(0).endsWith(seg.substring(seg.indexOf("&url="))));
		// A missing local file, segment or playlist, also gives 404.
		assertEquals(404, get(proxy.startAgent(dir + "/none.ts"), null).code);
		assertEquals(404, get(proxy.startAgent(dir + "/none.m3u8"), null).code);
	}

	@Test
	public void rtmpPassesAndP2pWins() {
		ProxyWapper proxy = new ProxyWapper();
		// Non-HTTP schemes such as rtmp come back unchanged.
		assertEquals("rtmp://127.0.0.1/live/a", proxy.startAgent("rtmp://127.0.0.1/live/a"));
		// Once P2P info is set, startAgent returns that URL whatever source it is given.
		proxy.setP2PInfo(base + "/p2p.mp4", "code", "id");
		assertEquals(base + "/p2p.mp4", proxy.startAgent(base + "/other.mp4"));
	}
}
