package com.belravex.Subtitle;

import android.util.Log;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads each subtitle on its own thread and reports once, after the last thread finishes.
 */
public class SubtitleDownloader {
	
	private final String TAG = "SubtitleManager";
	private DownloadResultListener mDownloadResultListener = null;
	
	public interface DownloadResultListener{
		public abstract void onDownloadResult(String bcsPath, Vector<SubtitleInfo> infoList);
	}

	public SubtitleDownloader(DownloadResultListener listener)
	{
		super();
		Log.d(TAG, "constructor of SubtitleDownloader");
		mDownloadResultListener = listener;
	}

	public void downloadSubtitle(Vector<SubtitleInfo> infoList, String folder)
	{
		if (infoList != null && infoList.size() > 0)
		{
			// The whole batch is reported under the first item's bcsPath.
			String bcsPath = infoList.get(0).bcsPath;
			// Each batch has its own count, set before any of its threads starts, so no thread can
			// reach zero early and a later batch cannot change it.
			AtomicInteger itemRemain = new AtomicInteger(infoList.size());
			for (int i = 0; i < infoList.size(); i++) {
				SubtitleInfo info = infoList.get(i);
				new DownloadThread(info.downloadUrl, info.fileName, bcsPath, infoList, itemRemain).start();
			}
		}
	}

	private class DownloadThread extends  Thread{
		String url = null;
		String filename = null;
		String bcsPath = null;
		Vector<SubtitleInfo> downloadList = null;
		AtomicInteger itemRemain = null;
		DownloadThread(String url, String filename, String bcsPath, Vector<SubtitleInfo> downloadList, AtomicInteger itemRemain)
		{
			super();
			this.url = url;
			this.filename = filename;
			this.bcsPath = bcsPath;
			this.downloadList = downloadList;
			this.itemRemain = itemRemain;
		}
		public void run()
		{
			boolean ret = HttpUtils.downloadfile(url, filename) ;
            for (int i = 0; i < downloadList.size(); i++) {
            	// Compares references with the same url String handed to this thread, taken from
            	// that entry's downloadUrl.
            	if (downloadList.get(i).downloadUrl == url)
            	{
            		downloadList.get(i).isReady = ret;
            		break;
            	}
			}
            // Decrementing and testing in one step means exactly one thread of the batch sees zero
            // and fires the callback.
            boolean allDone = itemRemain.decrementAndGet() == 0;
            // The listener runs on this worker thread, not the caller's.
            if (allDone)
            {
            	// finish download all 
    			mDownloadResultListener.onDownloadResult(bcsPath, downloadList);
            }
		}
	}


}
