/*
 * Points PlayerConfigure.SUBTITLE_SEARCH_URL at a loopback HttpServer that records the posted form
 * and replies with a status and body chosen for each call. It then checks how ShooterApiQuery
 * turns those replies into ShooterSubinfo lists or null.
 */
package com.belravex.Subtitle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belravex.player.PlayerConfigure;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** What the subtitle service's answers become. */
@RunWith(RobolectricTestRunner.class)
public class ShooterApiQueryTest {
	private final String searchUrl = PlayerConfigure.SUBTITLE_SEARCH_URL;
	private HttpServer server;
	/**
	 * Volatile because the server's handler thread writes form and reads answer and status, which
	 * the test thread sets.
	 */
	private volatile String form, answer;
	private volatile int status;

	@Before
	public void setUp() throws Exception {
		// Port 0 picks a free port, and tearDown restores the real URL because the field is
		// static.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(status, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		PlayerConfigure.SUBTITLE_SEARCH_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/subapi.php";
	}

	@After
	public void tearDown() {
		server.stop(0);
		PlayerConfigure.SUBTITLE_SEARCH_URL = searchUrl;
	}

	@SuppressWarnings("unchecked")
	private ArrayList<ShooterSubinfo> query(int status, String answer) throws Exception {
		this.status = status;
		this.answer = answer;
		LinkedBlockingQueue<Object> result = new LinkedBlockingQueue<>();
		// A null list is queued as the path instead, so query returns null for a failure and also
		// after a 10 s timeout.
		new ShooterApiQuery((path, list) -> result.add(list == null ? path : list)).querySubTitie("h0;h1", "/a b.mp4");
		Object got = result.poll(10, TimeUnit.SECONDS);
		return got instanceof ArrayList ? (ArrayList<ShooterSubinfo>) got : null;
	}

	@Test
	public void srtIsPreferredEntriesWithoutSrtOrAssAreLeftOutAndErrorsGiveNull() throws Exception {
		String answer = "[{\"Desc\":\"d\",\"Delay\":120,\"Files\":[{\"Ext\":\"ass\",\"Link\":\"l1\"},"
				+ "{\"Ext\":\"SRT\",\"Link\":\"l2\"}]},{\"Desc\":\"x\",\"Delay\":0,\"Files\":[{\"Ext\":\"sub\",\"Link\":\"l3\"}]}]";
		ArrayList<ShooterSubinfo> list = query(200, answer);
		// The form fields are URL-encoded: ';' becomes %3B, '/' becomes %2F and the space becomes
		// '+'.
		assertEquals("filehash=h0%3Bh1&pathinfo=%2Fa+b.mp4&format=json&lang=Chn", form);
		// The entry with only a sub file is dropped, and the other yields one item whose ext is
		// srt, lower-cased from SRT and preferred over ass, with both files kept.
		assertEquals(1, list.size());
		ShooterSubinfo info = list.get(0);
		assertEquals("srt d 120 h0;h1 2", info.getExt() + " " + info.getDesctribe() + " " + info.getDelay() + " "
				+ info.getFileHash() + " " + info.getFiles().size());

		// A 500 status and a non-JSON body both reach the callback with a null list.
		assertNull(query(500, answer));
		assertNull(query(200, "<html>"));
	}
}
