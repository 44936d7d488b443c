/*
 * Stand-in for the outside services the library calls, served from one folder on this machine:
 * - the cloud storage download API (GET /rest/2.0/pcs/file?method=download&access_token=..&path=<cloud path>,
 *   with Range): the cloud path is taken relative to the folder;
 * - the subtitle search API (form POST /api/subapi.php with filehash, pathinfo, format=json, lang=Chn):
 *   each video's hash is computed the way FileHashUtil does, and a match is answered with the .srt/.ass
 *   files beside that video whose names start with its base name; no match gives the single byte 0xFF;
 * - plain file download (GET /files/<path relative to the folder>, with Range and a Content-MD5 header of
 *   32 lowercase hex digits), used for subtitle files and the player library zip.
 * Run on its own: java com.belravex.standin.StandInServer <folder> <port>
 */
package com.belravex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {
	private final File folder;
	private final int port;
	private HttpServer server;
	private ExecutorService executor;

	public StandInServer(File folder, int port) {
		this.folder = folder;
		this.port = port;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/rest/2.0/pcs/file", ex -> handle(ex, () -> {
			String path = query(ex.getRequestURI().getRawQuery()).get("path");
			sendFile(ex, path == null ? null : new File(folder, path), false);
		}));
		server.createContext("/files/", ex -> handle(ex, () ->
				sendFile(ex, new File(folder, ex.getRequestURI().getPath().substring("/files/".length())), true)));
		server.createContext("/api/subapi.php", ex -> handle(ex, () -> search(ex)));
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private interface Body {
		void run() throws IOException;
	}

	private static void handle(HttpExchange ex, Body body) throws IOException {
		try {
			body.run();
		} catch (Exception e) {
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	private static Map<String, String> query(String s) {
		Map<String, String> map = new HashMap<>();
		if (s == null || s.isEmpty())
			return map;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	private boolean inside(File f) throws IOException {
		return f.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
	}

	private void sendFile(HttpExchange ex, File f, boolean md5) throws IOException {
		if (f == null || !f.isFile() || !inside(f)) {
			ex.sendResponseHeaders(404, -1);
			return;
		}
		long len = f.length(), start = 0, end = len - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			String[] se = range.substring(6).split("-", 2);
			start = Long.parseLong(se[0].trim());
			if (se.length > 1 && !se[1].trim().isEmpty())
				end = Math.min(end, Long.parseLong(se[1].trim()));
			if (start > end) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + len);
		}
		if (md5)
			ex.getResponseHeaders().set("Content-MD5", md5(Files.readAllBytes(f.toPath())));
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		long count = end - start + 1;
		ex.sendResponseHeaders(range != null ? 206 : 200, count == 0 ? -1 : count);
		if (count == 0)
			return;
		try (RandomAccessFile raf = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
			raf.seek(start);
			byte[] buf = new byte[(int) Math.min(count, 64 * 1024)];
			while (count > 0) {
				int n = raf.read(buf, 0, (int) Math.min(buf.length, count));
				if (n < 0)
					break;
				out.write(buf, 0, n);
				count -= n;
			}
		}
	}

	private void search(HttpExchange ex) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = ex.getRequestBody()) {
			in.transferTo(body);
		}
		String hash = query(body.toString(StandardCharsets.UTF_8)).get("filehash");
		StringBuilder json = new StringBuilder();
		for (File video : listFiles(folder, new ArrayList<>())) {
			if (hash == null || isSubtitle(video) || !hash.equals(fileHash(video)))
				continue;
			String name = video.getName();
			String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
			File[] beside = video.getParentFile().listFiles();
			for (File sub : beside == null ? new File[0] : beside) {
				if (!isSubtitle(sub) || !sub.getName().startsWith(base))
					continue;
				String ext = sub.getName().substring(sub.getName().lastIndexOf('.') + 1).toLowerCase();
				String link = "http://" + ex.getRequestHeaders().getFirst("Host") + "/files/" + relative(sub);
				json.append(json.length() == 0 ? "[" : ",").append("{\"Desc\":\"").append(escape(sub.getName()))
						.append("\",\"Delay\":0,\"Files\":[{\"Ext\":\"").append(ext)
						.append("\",\"Link\":\"").append(escape(link)).append("\"}]}");
			}
		}
		byte[] answer = json.length() == 0 ? new byte[] { (byte) 0xFF }
				: json.append("]").toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", json.length() == 0 ? "application/octet-stream" : "application/json");
		ex.sendResponseHeaders(200, answer.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(answer);
		}
	}

	private static List<File> listFiles(File dir, List<File> into) {
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files) {
				if (f.isDirectory())
					listFiles(f, into);
				else
					into.add(f);
			}
		return into;
	}

	private static boolean isSubtitle(File f) {
		String n = f.getName().toLowerCase();
		return n.endsWith(".srt") || n.endsWith(".ass");
	}

	private String relative(File f) throws IOException {
		String rel = folder.getCanonicalFile().toPath().relativize(f.getCanonicalFile().toPath()).toString();
		StringBuilder sb = new StringBuilder();
		for (String seg : rel.split(File.separator.equals("\\") ? "\\\\" : File.separator))
			sb.append(sb.length() == 0 ? "" : "/").append(URLEncoder.encode(seg, StandardCharsets.UTF_8).replace("+", "%20"));
		return sb.toString();
	}

	private static String escape(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/** "h0;h1;h2;h3" over the 4096-byte slices at 4096, len/3*2, len/3 and len-8192, as FileHashUtil joins them. */
	static String fileHash(File f) throws IOException {
		long len = f.length();
		if (len < 8192)
			return null;
		long[] pos = { 4096, len / 3 * 2, len / 3, len - 8192 };
		StringBuilder sb = new StringBuilder();
		try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
			for (int i = 0; i < 4; i++) {
				byte[] slice = new byte[4096];
				raf.seek(pos[i]);
				raf.read(slice);
				sb.append(i == 0 ? "" : ";").append(md5(slice));
			}
		}
		return sb.toString();
	}

	static String md5(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder(32);
			for (byte b : MessageDigest.getInstance("MD5").digest(data))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		StandInServer s = new StandInServer(new File(args[0]), Integer.parseInt(args[1]));
		s.start();
		System.out.println("stand-in server on http://127.0.0.1:" + s.getPort() + "/ serving " + args[0]);
	}
}
