/*
 * Probes a list of URLs in parallel with one DetectorThread each. It reports through resultItf the
 * first URL that answers HTTP 200, or null once every probe has failed.
 */
package com.belravex.player.tools;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

class UrlDecector {
	ConnectionDetector.NotifyInterface resultItf;
	ArrayList<String> urlList;
	private boolean cancleFlag = false;
	private int urlToCheck = 0;
	private int connectableUrl = 0;

	UrlDecector(ConnectionDetector.NotifyInterface itf, ArrayList<String> urlList) {
		this.resultItf = itf;
		this.urlList = urlList;
	}
	
	/**
	 * An empty list starts no thread, so it never reports.
	 */
	public void startCheck() {
		urlToCheck = urlList.size();
		connectableUrl = 0;
		for (Iterator<String> iterator = urlList.iterator();iterator.hasNext();) {
			String url = iterator.next();
			new DetectorThread(this, url).start();
		}
	}
	
	public void cancleCheck() {
		synchronized (this) {
			cancleFlag = true;
		}
	}
	
	/**
	 * Runs on the probing threads. The lock orders the counter updates so that only the first
	 * success is reported, and after cancleCheck every later result is dropped for good.
	 */
	public void feedback(String url, boolean isConnectAble) {
		synchronized(this) {
			if (cancleFlag)
				return;
			urlToCheck--;
			if (isConnectAble) {
				connectableUrl++;
				if (connectableUrl==1) {
					Log.d("URL", "first url is"+urlList.indexOf(url));
					resultItf.notifyDetectResult(url);
				}
			}
			if (urlToCheck ==0 && connectableUrl==0)
				resultItf.notifyDetectResult(null);
		}
	}
}
