/*
 * Callers set a status, headers, and either a byte body or a stream; setting one kind of body
 * drops the other. HTTPRequest.post reads the status, headers and length, then calls writeContent
 * with the slice to send. Headers stay in insertion order, and setHeader replaces a header in
 * place, so it keeps its position.
 */
package com.belravex.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * A response the agent pushes to the player through HTTPRequest.post: status, headers and a body
 * held either as bytes or as a stream.
 */
public class HTTPResponse {

	/**
	 * Stays 0 until set. post writes whatever value is here, with the reason "Status".
	 */
	private int statusCode = 0;
	private ArrayList<HTTPHeader> headers = new ArrayList<HTTPHeader>();
	private byte[] content = null;
	private InputStream contentInputStream = null;

	public void clearHeaders() {
		headers.clear();
	}

	public void addHeader(String name, String value) {
		headers.add(new HTTPHeader(name, value));
	}

	/** Replaces a header of the same name (any case), or adds it. */
	public void setHeader(String name, String value) {
		for (int i = 0; i < headers.size(); i++) {
			if (headers.get(i).getName().equalsIgnoreCase(name)) {
				// The new name's case replaces the old one. Example: setting "content-length" over
				// "Content-Length" leaves "content-length".
				headers.set(i, new HTTPHeader(name, value));
				return;
			}
		}
		addHeader(name, value);
	}

	public void setServer(String server) {
		setHeader("Server", server);
	}

	/** A null type leaves the header out. */
	public void setContentType(String type) {
		if (type != null)
			setHeader("Content-Type", type);
	}

	public void setConnection(String connection) {
		setHeader("Connection", connection);
	}

	public void setStatusCode(int code) {
		statusCode = code;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setContent(String data, boolean updateWithContentLength) {
		try {
			// The length recorded here counts UTF-8 bytes, not chars. Example: "é" gives 2.
			content = data.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			content = data.getBytes();
		}
		contentInputStream = null;
		if (updateWithContentLength)
			setHeader("Content-Length", String.valueOf(content.length));
	}

	public void setContentInputStream(InputStream in) {
		contentInputStream = in;
		content = null;
	}

	String getHeaderValue(String name) {
		for (HTTPHeader h : headers) {
			if (h.getName().equalsIgnoreCase(name))
				return h.getValue();
		}
		return null;
	}

	ArrayList<HTTPHeader> getHeaders() {
		return headers;
	}

	/** Body length in bytes, or -1 when a stream comes without Content-Length. */
	long getContentLength() {
		// A byte body's real size wins over any Content-Length header.
		if (content != null)
			return content.length;
		String len = getHeaderValue("Content-Length");
		if (len != null) {
			try {
				return Long.parseLong(len.trim());
			} catch (NumberFormatException e) {
				return -1;
			}
		}
		// With no body at all the length is 0. A stream with no readable Content-Length gives -1,
		// which post leaves unsliced.
		return contentInputStream == null ? 0 : -1;
	}

	/** Skips first bytes of the body, then reads up to count bytes (to its end when count < 0). */
	void writeContent(OutputStream out, long first, long count) throws IOException {
		if (content != null) {
			// For a byte body, post has already kept first and count inside the array. A count of
			// -1 writes from first to the end.
			out.write(content, (int) first, (int) (count < 0 ? content.length - first : count));
			return;
		}
		if (contentInputStream == null)
			return;
		byte[] buf = new byte[16 * 1024];
		// A stream cannot seek, so the first bytes are read and thrown away. If the stream ends
		// during this skip, nothing is written.
		while (first > 0) {
			int n = contentInputStream.read(buf, 0, (int) Math.min(buf.length, first));
			if (n < 0)
				return;
			first -= n;
		}
		// A negative count copies until the stream ends. Otherwise copying stops after count
		// bytes, or earlier if the stream ends. Example: first 100 and count 900 read 100 bytes
		// away, then copy 900 in chunks of at most 16 KiB.
		while (count != 0) {
			int n = contentInputStream.read(buf, 0, (int) (count < 0 ? buf.length : Math.min(buf.length, count)));
			if (n < 0)
				break;
			out.write(buf, 0, n);
			if (count > 0)
				count -= n;
		}
	}
}
