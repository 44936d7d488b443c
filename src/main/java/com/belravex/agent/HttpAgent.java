/*
 * A process-wide singleton. Start binds a loopback server socket and runs a daemon accept thread,
 * which gives each accepted socket its own daemon worker. generatePlayUrl builds the /play URL
 * that the player opens. The worker parses that request, wraps it together with the shared extra
 * headers into RequestInformation, and picks a proxy by whether the url it carries begins with
 * "/". Each connection is closed after one request. Buffering notices are kept per session id
 * under their own lock.
 */
package com.belravex.agent;

import com.belravex.agent.core.HttpStreamProxy;
import com.belravex.agent.core.NativeStreamProxy;
import com.belravex.agent.core.RequestInformation;
import com.belravex.agent.utils.AgentLog;
import com.belravex.agent.utils.HttpUtil;
import com.belravex.agent.utils.StringUtils;
import com.belravex.http.HTTPRequest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * The local HTTP agent on 127.0.0.1: each connection carries one request, served by
 * NativeStreamProxy (local paths) or HttpStreamProxy (remote urls).
 */
public class HttpAgent {

	private static final String TAG = "HttpAgent";
	private static final String PLAY_PATH = "/play";

	private static HttpAgent sInstance = null;

	private ServerSocket mServer = null;
	/**
	 * The port actually bound. It differs from Start's argument when that argument is 0, which
	 * lets the system choose a free port.
	 */
	private int mPort = 0;
	/**
	 * volatile because app threads set this reference while worker threads read it. The map passed
	 * in is stored as given.
	 */
	private volatile HashMap<String, String> mRequestHeaders = null;
	// session id -> play position (seconds) while that session's player is buffering
	private final HashMap<String, Integer> mBuffering = new HashMap<String, Integer>();

	public static synchronized HttpAgent getInstance() {
		if (sInstance == null)
			sInstance = new HttpAgent();
		return sInstance;
	}

	/** Binds 127.0.0.1:port; when the bind fails the agent stays closed. */
	public synchronized void Start(int port) {
		// A second Start keeps the first socket and port, even when it is called with a different
		// port.
		if (mServer != null)
			return;
		final ServerSocket server;
		try {
			server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		} catch (IOException e) {
			AgentLog.i(TAG, "Start failed on port " + port + ": " + e);
			return;
		}
		mPort = server.getLocalPort();
		mServer = server;
		AgentLog.i(TAG, "Start on port " + mPort);
		Thread accept = new Thread("agent_accept") {
			public void run() {
				// The loop ends only once the socket is closed. An accept error is printed and
				// accepting continues.
				while (!server.isClosed()) {
					try {
						final Socket socket = server.accept();
						Thread worker = new Thread("agent_worker") {
							public void run() {
								handleConnection(socket);
							}
						};
						// Daemon threads do not keep the process alive after the app's own threads
						// end.
						worker.setDaemon(true);
						worker.start();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		};
		accept.setDaemon(true);
		accept.start();
	}

	public synchronized boolean IsOpen() {
		return mServer != null;
	}

	private void handleConnection(Socket socket) {
		try {
			HTTPRequest request = new HTTPRequest(socket);
			String prefix = "http://127.0.0.1:" + mPort + request.getPath() + "?id=" + request.getParameterValue("id");
			RequestInformation info = null;
			// A malformed request shows up as a RuntimeException from RequestInformation and is
			// then answered like a request with no url.
			try {
				info = new RequestInformation(request, mRequestHeaders);
			} catch (RuntimeException e) {
				AgentLog.i(TAG, "bad request: " + e);
			}
			String url = (info == null) ? null : info.getUrl();
			// A missing or empty url gets a 404, posted on the same connection.
			if (url == null || url.equals("")) {
				request.post(HttpUtil.EasyResponse(HttpURLConnection.HTTP_NOT_FOUND, HttpUtil.RESPONSE_404));
			} else if (url.startsWith("/")) {
				new NativeStreamProxy(prefix).handleRequest(info);
			} else {
				new HttpStreamProxy(prefix).handleRequest(info);
			}
		} catch (IOException e) {
			AgentLog.i(TAG, "connection: " + e);
		} finally {
			// The socket is closed here whatever the proxy did, so each connection serves exactly
			// one request.
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** Open, and url is http://, https:// or a local path. */
	public boolean isSupportUrl(String url) {
		return IsOpen() && url != null
				&& (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("/"));
	}

	public synchronized String generateUID(String url) {
		return String.valueOf(StringUtils.newUniqueId());
	}

	public String generatePlayUrl(String sessionId, String url, String urlExt) {
		String ret;
		try {
			ret = "http://127.0.0.1:" + mPort + PLAY_PATH + "?id=" + sessionId + "&url=" + URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return url;
		}
		if (urlExt != null)
			ret = ret + "&curExt=" + urlExt;
		return ret;
	}

	/** Extra headers sent to the origin with every request; null for none. */
	public void setRequestHeaders(HashMap<String, String> headers) {
		mRequestHeaders = headers;
	}

	public void NotifyPlayBuffering(String sessionId, int bufferSeconds) {
		synchronized (mBuffering) {
			// The latest notice replaces any earlier position for the same session.
			mBuffering.put(sessionId, bufferSeconds);
		}
	}

	public void NotifyPlayBufferDone(String sessionId) {
		synchronized (mBuffering) {
			mBuffering.remove(sessionId);
		}
	}
}
