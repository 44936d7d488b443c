/*
 * Downloads a zip archive from LibInformation.url to a fixed file on a background thread, checks
 * it against the server's Content-MD5 header, then unpacks it into the lib dir and deletes the
 * archive. Each stage is reported to the listener as a numeric event. startDownload and
 * cancelDownload share cancelFlag and isDownloading with the worker thread. The listener must be
 * set before startDownload to see every event.
 */
package com.belravex.libs;

import android.util.Log;

import com.belravex.player.tools.PlayerLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CyberPlayerLibDownloader implements LibDownloaderInterface {
	private static final String TAG = "CyberPlayerLibDownloader";

	private LibInformation mLibInformation = null;
	private String absLibDirName = null;
	private String absDownloadDirName = null;
	private String downloadFileName = null;
	/**
	 * Polled by the read loop between chunks; cancelDownload sets it and every startDownload
	 * clears it.
	 */
	private boolean cancelFlag = false;
	/**
	 * Blocks a second worker while one runs. It is cleared by terminal events in notifyObservers
	 * and again when the worker finishes.
	 */
	private boolean isDownloading = false;
	private OnLibEventListener mOnLibEventListener = null;

	CyberPlayerLibDownloader(LibInformation info, String libDir,
			String downloadDir) {
		mLibInformation = info;
		absLibDirName = libDir;
		absDownloadDirName = downloadDir;
		// The archive name is fixed, so each download replaces the previous file in the download
		// dir.
		downloadFileName = absDownloadDirName + "/" + "cyberplayer.zip";
	}

	@Override
	public void startDownload() {

		cancelFlag = false; // 重置取消标志

		if (isDownloading) {// 如果正在下载中直接返回
			return;
		}
		isDownloading = true;

		new Thread() {
			public void run() {
				// Unzip runs only when downloadLib returns true, meaning the download was not
				// cancelled and the MD5 matched.
				boolean ret = downloadLib(mLibInformation.url); // 下载
				if (ret) { // 成功后才解压
					unzipLib();
				}

				isDownloading = false;
			}
		}.start();
	}

	@Override
	public void cancelDownload() {
		cancelFlag = true;
	}

	/**
	 * Event ids as this class uses them: 11 is progress with the percent in extra1, 12 download
	 * failure, 13 cancelled, 14 MD5 verified, 20 unzip start, 21 unzip failure and 22 unzip done.
	 * The listener runs on the worker thread.
	 */
	private void notifyObservers(int eventId, int extra1, int extra2) {
		// 下载失败、取消或解压结束时结束下载状态
		if (eventId == 12
				|| eventId == 13
				|| eventId == 21
				|| eventId == 22) {
			isDownloading = false;
		}

		if (mOnLibEventListener != null) {
			mOnLibEventListener.onLibEvent(eventId, extra1, extra2);
		}
	}

	private boolean unzipLib() {
		notifyObservers(20, 0, 0);

		try {
			PlayerLog.i(TAG, "UnZiping " + downloadFileName + " to "
					+ absLibDirName);
			// 解压文件
			LibDownloaderUtils.UnZipFolder(downloadFileName, absLibDirName);
			PlayerLog.i(TAG, "UnZipFolder success");
			// 删除下载的文件

			File zipFile = new File(downloadFileName);
			// The result of delete is ignored; event 22 is sent either way.
			zipFile.delete();
			notifyObservers(22, 0, 0);
			return true;
		} catch (Exception e) {
			PlayerLog.e(TAG, "UnZipFolder fail" + e.toString());
			notifyObservers(21, 0, 0);
			return false;
		}
	}

	private boolean downloadLib(String urlStr) {
		Log.d(TAG, "download url is " + urlStr);
		Log.d(TAG, "save name is" + downloadFileName);

		File zip = new File(downloadFileName);

		// The stale archive is removed and a new empty file created before any network access. A
		// failure at either step reports event 12.
		if (zip.exists()) {
			if (!zip.delete()) {
				Log.e(TAG, "can not delete previous download");
				notifyObservers(12, 0, 0);
				return false;
			}
		}

		try {
			zip.createNewFile();
		} catch (IOException e) {
			Log.e(TAG, "can not create download file: " + e.toString());
			notifyObservers(12, 0, 0);
			return false;
		}

		InputStream inputStream = null;
		OutputStream outputstream = null;
		URL url;
		HttpURLConnection urlConn = null;
		try {

			int fileSize = 0;
			int per_read = 0;
			int downloadedSize = 0;
			int downloadPercent = 0;
			float percent = 0;
			url = new URL(urlStr);
			urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setConnectTimeout(6000);
			inputStream = urlConn.getInputStream();
			// Stores the server's Content-MD5 value on the shared LibInformation, and checkMd5
			// later compares the file against it.
			mLibInformation.md5 = urlConn.getHeaderField("Content-MD5");

			fileSize = urlConn.getContentLength();

			// A missing or zero length is only logged, and the download goes on.
			if (fileSize <= 0) {
				Log.e(TAG, "download file getContentLength 0");
			}

			outputstream = new FileOutputStream(zip);

			byte[] buffer = new byte[1024];

			while (!cancelFlag && (per_read = inputStream.read(buffer)) != -1) {
				downloadedSize += per_read;
				// Progress is recomputed for each read of up to 1 KB, but an event is sent only
				// when the whole percent rises. With fileSize 10240 and full 1024-byte reads, the
				// events are 10, 20, up to 100.
				percent = (float) downloadedSize / fileSize;
				if ((int) (percent * 100) > downloadPercent) {
					downloadPercent = (int) (percent * 100);
					notifyObservers(11,
							downloadPercent, 0);
				}
				outputstream.write(buffer, 0, per_read);
			}

			// Both streams are closed before the checksum so the whole file is written before
			// checkMd5 reads it.
			inputStream.close();
			outputstream.close();

			if (!cancelFlag) {// 判断是否是用户取消
				if (LibDownloaderUtils.checkMd5(mLibInformation.md5,
						downloadFileName)) {
					notifyObservers(14, 0, 0);
				} else {
					notifyObservers(12, 0, 0);
					return false;
				}
			} else {
				// A cancel is detected only after the loop ends. The partial file stays until the
				// next download deletes it.
				notifyObservers(13, 0, 0);
				return false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "down load lib error 111");
			notifyObservers(12, 0, 0);
			return false;
		} finally {
			// 关闭打开的流
			try {
				if (inputStream != null) {
					inputStream.close();
					inputStream = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (outputstream != null) {
					outputstream.close();
					outputstream = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	@Override
	public void setOnLibEventListener(OnLibEventListener listener) {
		mOnLibEventListener = listener;
	}

}
