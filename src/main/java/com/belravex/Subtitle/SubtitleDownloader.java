package com.belravex.Subtitle;

import android.util.Log;

import java.util.Vector;

/**
 * Downloads each subtitle on its own thread and reports once, after the last thread finishes.
 */
public class SubtitleDownloader {
	
	private final String TAG = "SubtitleManager";
	private DownloadResultListener mDownloadResultListener = null;
	private volatile int itemRemain = 0;
	private Vector<SubtitleInfo> downloadList = null;
	private String bcsPath = null;
	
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
			bcsPath = infoList.get(0).bcsPath;
			downloadList = infoList;
			// Set before any thread starts, so no thread can reach zero early.
			itemRemain = infoList.size();
			for (int i = 0; i < infoList.size(); i++) {
				SubtitleInfo info = infoList.get(i);
				new DownloadThread(info.downloadUrl, info.fileName).start();
			}
		}
	}

	private class DownloadThread extends  Thread{
		String url = null;
		String filename = null;
		DownloadThread(String url, String filename)
		{
			super();
			this.url = url;
			this.filename = filename;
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
            boolean allDone;
            // Decrementing and testing under one lock means exactly one thread sees zero and fires
            // the callback.
            synchronized (SubtitleDownloader.this) {
                itemRemain--;
                allDone = itemRemain == 0;
            }
            // The listener runs on this worker thread, not the caller's.
            if (allDone)
            {
            	// finish download all 
    			mDownloadResultListener.onDownloadResult(bcsPath, downloadList);
            }
		}
	}


}
