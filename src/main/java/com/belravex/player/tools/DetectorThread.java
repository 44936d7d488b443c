package com.belravex.player.tools;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

class DetectorThread extends Thread{

	private String url;
	UrlDecector detector;
	
	public DetectorThread(UrlDecector decector, String targetUrl) {
		detector = decector;
		url = targetUrl;
	}
	@Override
	public void run() {
		super.run();
		HttpURLConnection connection;
		int responseCode = 0;
		try {
			connection = (HttpURLConnection)(new URL(url)).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			// Only HTTP 200 counts as connectable. Any other status, a failed connect or the 5000
			// ms connect or read timeout reports false, so every run reports exactly once.
			responseCode = connection.getResponseCode();
			connection.disconnect();
		} catch (IOException e) {
			// responseCode stays 0, reported as not connectable below
		}
		if (responseCode==HttpURLConnection.HTTP_OK) {
			detector.feedback(url, true);
		}
		else {
			detector.feedback(url, false);
		}
	}
}
