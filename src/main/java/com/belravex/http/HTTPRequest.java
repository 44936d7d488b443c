/*
 * The constructor reads the request line and the header block from the socket, keeping only the
 * URI and the headers. Any request body is left unread. Query and Range helpers parse the stored
 * URI and the Range header each time they are called. post turns an HTTPResponse into a status
 * line, filtered headers and a body on the same socket, and turns a full 200 into a 206 slice when
 * the request asked for a range.
 */
package com.belravex.http;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.util.ArrayList;

/**
 * A request read from the player's connection; post writes the answer back on that connection.
 */
public class HTTPRequest {

	private Socket socket;
	private String uri = "";
	private ArrayList<HTTPHeader> headers = new ArrayList<HTTPHeader>();

	/** Reads the request line and the headers; throws when the connection ends before them. */
	public HTTPRequest(Socket socket) throws IOException {
		this.socket = socket;
		InputStream in = socket.getInputStream();
		// A connection that closes before sending any byte gives null, and the request is refused
		// with an IOException.
		String line = readLine(in);
		if (line == null)
			throw new IOException("no request");
		// The method is ignored. "GET /play?id=1 HTTP/1.1" yields uri "/play?id=1", and a line
		// with no space leaves uri empty.
		String[] parts = line.split(" ");
		if (parts.length > 1)
			uri = parts[1];
		// Headers end at the first empty line or at the end of the stream. Lines with no colon, or
		// with a colon at position 0, are skipped.
		while ((line = readLine(in)) != null && line.length() > 0) {
			int colon = line.indexOf(':');
			if (colon > 0)
				headers.add(new HTTPHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim()));
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		// Reading one byte at a time takes nothing past the newline from the stream, so the next
		// readLine starts exactly at the next line.
		while ((c = in.read()) != -1 && c != '\n')
			line.write(c);
		// A last line with no newline is still returned. Only a stream that is already at its end
		// gives null.
		if (c == -1 && line.size() == 0)
			return null;
		// ISO-8859-1 maps every byte to one char, so no byte sequence can fail to decode.
		String ret = line.toString("ISO-8859-1");
		return ret.endsWith("\r") ? ret.substring(0, ret.length() - 1) : ret;
	}

	/** The path part of the request URI, without the query. */
	public String getPath() {
		int q = uri.indexOf('?');
		return q < 0 ? uri : uri.substring(0, q);
	}

	/** The value as it came (still URL-encoded), or "" when the query has no such parameter. */
	public String getParameterValue(String name) {
		int q = uri.indexOf('?');
		if (q < 0)
			return "";
		// The first matching key wins. For the query "a&id=5", asking for id gives "5", and a bare
		// "id" with no '=' gives "".
		for (String pair : uri.substring(q + 1).split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			if (key.equals(name))
				return eq < 0 ? "" : pair.substring(eq + 1);
		}
		return "";
	}

	public int getNHeaders() {
		return headers.size();
	}

	public HTTPHeader getHeader(int n) {
		return headers.get(n);
	}

	public boolean hasHeader(String name) {
		return getHeaderValue(name) != null;
	}

	private String getHeaderValue(String name) {
		for (HTTPHeader h : headers) {
			if (h.getName().equalsIgnoreCase(name))
				return h.getValue();
		}
		return null;
	}

	/** N of "Range: bytes=N-" or "bytes=N-M"; 0 when absent or unreadable. */
	public long getContentRangeFirstPosition() {
		return rangePart(0, 0);
	}

	/**
	 * index 0 is the first position and index 1 the last. "bytes=100-" split with limit -1 gives
	 * ["100", ""], so part 1 fails to parse and def is returned; a missing part does the same.
	 */
	private long rangePart(int index, long def) {
		String range = getHeaderValue("Range");
		if (range == null || !range.startsWith("bytes="))
			return def;
		String[] parts = range.substring(6).split("-", -1);
		try {
			return Long.parseLong(parts[index].trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	public void post(HTTPResponse res) throws IOException {
		post(res, false);
	}

	/**
	 * Writes the response. Unless alreadyRanged, a 200 of known length answering a Range request
	 * goes out as 206 with Content-Range and the asked slice.
	 */
	public void post(HTTPResponse res, boolean alreadyRanged) throws IOException {
		int code = res.getStatusCode();
		long length = res.getContentLength();
		long first = 0;
		long count = length;
		// Only a 200 with a known positive length is sliced. A streamed body of unknown length
		// (-1) always goes out whole as a 200.
		if (!alreadyRanged && code == HttpURLConnection.HTTP_OK && length > 0 && hasHeader("Range")) {
			long start = getContentRangeFirstPosition();
			// Example: length 1000 with bytes=100- gives start 100, last 999, count 900 and
			// Content-Range "bytes 100-999/1000". With bytes=100-5000, last is clamped to 999.
			long last = Math.min(rangePart(1, length - 1), length - 1);
			// A range that starts at or past the end, or ends before its start, falls back to the
			// full 200 answer.
			if (start < length && start <= last) {
				code = HttpURLConnection.HTTP_PARTIAL;
				first = start;
				count = last - start + 1;
				res.setHeader("Content-Range", "bytes " + start + "-" + last + "/" + length);
				// Content-Length is replaced so that it matches the slice, not the whole body.
				res.setHeader("Content-Length", String.valueOf(count));
			}
		}
		StringBuilder head = new StringBuilder();
		head.append("HTTP/1.1 ").append(code).append(' ').append(reason(code)).append("\r\n");
		for (HTTPHeader h : res.getHeaders()) {
			// The body goes out as it is read (already de-chunked), and the connection ends with it.
			if (h.getName().equalsIgnoreCase("Transfer-Encoding") || h.getName().equalsIgnoreCase("Connection"))
				continue;
			head.append(h.getName()).append(": ").append(h.getValue()).append("\r\n");
		}
		// The connection is always declared closed, which matches handleConnection closing the
		// socket after one answer.
		head.append("Connection: close\r\n\r\n");
		OutputStream out = new BufferedOutputStream(socket.getOutputStream());
		out.write(head.toString().getBytes("ISO-8859-1"));
		// first and count are the slice found above, or 0 and the full length. A length of -1
		// means the stream is copied to its end.
		res.writeContent(out, first, count);
		// The buffered stream is never closed here, so the flush is what pushes the last bytes to
		// the socket before the caller closes it.
		out.flush();
	}

	private static String reason(int code) {
		switch (code) {
		case HttpURLConnection.HTTP_OK: return "OK";
		case HttpURLConnection.HTTP_PARTIAL: return "Partial Content";
		case HttpURLConnection.HTTP_MOVED_TEMP: return "Found";
		case HttpURLConnection.HTTP_NOT_FOUND: return "Not Found";
		// Codes without their own phrase still get one, so the status line keeps its three parts.
		default: return "Status";
		}
	}
}
