/*
 * Callback through which a downloader reports numbered progress and result events.
 */
package com.belravex.libs;

public interface OnLibEventListener {
	/**
	 * 11 progress (extra1 percent), 12 failed, 13 cancelled, 14 verified, 20 unzipping,
	 * 21 unzip failed, 22 installed.
	 */
	public void onLibEvent(int eventId, int extra1, int extra2);
}
