/*
 * Stand-in for the outside P2P engine. No peers exist here, so the play URL it gives back is the
 * source URL itself.
 */
package com.moretv.peertopeer;

public class Moretvp2p {

	private static final Moretvp2p sInstance = new Moretvp2p();

	private String mUrl = null;

	public static Moretvp2p getInstance() {
		return sInstance;
	}

	public synchronized void setDataSource(String url, String code, String id) {
		mUrl = url;
	}

	public synchronized String getP2pPlayUrl() {
		return mUrl;
	}

	public synchronized void stop() {
		mUrl = null;
	}
}
