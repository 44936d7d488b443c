/*
 * A thin front for UrlDecector: the constructor builds one from the listener and the URL list, and
 * startCheck and cancelCheck hand straight to it, so all probing state lives there.
 */
package com.belravex.player.tools;

import java.util.ArrayList;

/**
 * Finds the first of several URLs that answers HTTP 200. Each URL is checked on its own thread;
 * the result reaches NotifyInterface on one of those threads: the first URL that answers, or null
 * once every URL has failed.
 */
public class ConnectionDetector {

	public interface NotifyInterface {
		public void notifyDetectResult(String url);
	}

	private UrlDecector decector;

	public ConnectionDetector(NotifyInterface itf, ArrayList<String> urlList) {
		decector = new UrlDecector(itf, urlList);
	}

	public void startCheck() {
		decector.startCheck();
	}

	/**
	 * Results that arrive after this are dropped.
	 */
	public void cancelCheck() {
		decector.cancleCheck();
	}
}
