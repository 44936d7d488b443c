/*
 * Downloader contract: register a listener for numbered events, then start or cancel the download.
 */
package com.belravex.libs;

public interface LibDownloaderInterface {
	public void startDownload();

	public void cancelDownload();

	public void setOnLibEventListener(OnLibEventListener listener);
}
