/*
 * Checks that ConnectionDetector reports, exactly once, the first URL in its list whose request
 * succeeds, or null when none does. Targets are a local HttpServer, a closed port and a socket
 * that never answers.
 */
package com.belravex.player.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConnectionDetectorTest {
	private HttpServer server;

	@After
	public void tearDown() {
		if (server != null)
			server.stop(0);
	}

	/**
	 * Waits up to ten seconds for the first report. It then waits 300 ms more and asserts that no
	 * second report came. A null result is queued as the string "null", because the queue cannot
	 * hold null.
	 */
	private String check(String... urls) throws InterruptedException {
		BlockingQueue<String> results = new ArrayBlockingQueue<>(4);
		new ConnectionDetector(url -> results.add(url == null ? "null" : url),
				new ArrayList<>(Arrays.asList(urls))).startCheck();
		String first = results.poll(10, TimeUnit.SECONDS);
		Thread.sleep(300);
		assertNull("reported once", results.poll());
		return first;
	}

	@Test
	public void reportsFirstUrlAnswering200ElseNull() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/ok") ? 200 : 404, -1);
			ex.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		int closed;
		// The port is read and the socket closed, so a connection to it is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		String refused = "http://127.0.0.1:" + closed + "/ok";

		// The refused URL and the 404 URL come before the 200 one, so only the third may be
		// reported.
		assertEquals(base + "/ok", check(refused, base + "/missing", base + "/ok"));
		assertEquals("null", check(refused, base + "/missing"));
		// A server that takes the connection but never answers counts as not connectable.
		try (ServerSocket silent = new ServerSocket(0)) {
			assertEquals("null", check("http://127.0.0.1:" + silent.getLocalPort() + "/ok"));
		}
	}
}
