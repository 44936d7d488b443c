/*
 * Finds subtitles for a remote video path. A search first looks in an in-memory list, filled from
 * SubtitleDatabase at construction. On a miss it asks FileHashUtil for the file hash and passes it
 * to ShooterApiQuery. The matches become SubtitleInfo entries, which SubtitleDownloader fetches;
 * the ready ones are stored in the database and the list is reported through QueryResultListener.
 * A missing hash, no search results, or no usable candidate reach the listener as a null list.
 */
package com.belravex.Subtitle;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

public class SubtitleManager {
	private static final String TAG = "SubtitleManager";
	private QueryResultListener mQueryResultListener = null;
	private ShooterApiQuery mShooterApiQuery = null;
	private final String folderName = "subtitles";
	/**
	 * Static and set once per process by the first instance; later instances reuse it, and it is
	 * set even when the folder cannot be made.
	 */
	public static String fileDirStr = null;
	/**
	 * Holds entries loaded from the database plus every accepted search candidate, added before
	 * its download finishes.
	 */
	private Vector<SubtitleInfo> srtList = new Vector<SubtitleInfo>();
	private SubtitleDownloader mSubtitleDownloader = null;
	private SubtitleDatabase mSubtitleDatabase = null;
	
	public interface QueryResultListener{
		public abstract void onQueryResult(String bcsPath, Vector<SubtitleInfo> infoList);
	}

	public SubtitleManager(Context context, QueryResultListener searchResult)
	{
		super();
		prepareSubtitleFolder(context);
		mSubtitleDatabase = new SubtitleDatabase(context);
		srtList = mSubtitleDatabase.getFromDb();
		mSubtitleDownloader = new SubtitleDownloader(new MyDownloadResultListener());
		mQueryResultListener = searchResult;
	}

	public void setQueryResultListener(QueryResultListener searchResult) {
		mQueryResultListener = searchResult;
	}

	private void prepareSubtitleFolder(Context context)
	{
		if (fileDirStr != null)
		{
			return;
		}
		fileDirStr = context.getFilesDir().getAbsolutePath() + "/" + folderName;
		File downloadDir = new File(fileDirStr);
		if (!downloadDir.exists())
		{
			if (downloadDir.mkdir() == false)
			{
		    	Log.e(TAG, "can not make dir " + downloadDir.getAbsolutePath());
				return ;
			}
		}
	}
	
	private class MyOnHashResultListener implements FileHashUtil.OnHashResultListener {
		@Override
		public void onHashResult(String bcsPath, String fileHash) {
			if (fileHash != null)
			{
				Log.d(TAG,"FileHashUtil.OnHashResultListener get hash success");
				mShooterApiQuery = new ShooterApiQuery(new MySearchResultListener());
				mShooterApiQuery.querySubTitie(fileHash, bcsPath);
			}
			else
			{
				Log.w(TAG,"FileHashUtil.OnHashResultListener get hash fail");
				if (mQueryResultListener != null)
				{
					mQueryResultListener.onQueryResult(bcsPath, null);
				}
			}
		}
	}
	
	private class MySearchResultListener implements ShooterApiQuery.SearchResultListener {
		@Override
		public void onSearchResult(String bcsPath, ArrayList<ShooterSubinfo> sublist) {
			if (sublist != null && sublist.size() > 0)
			{
				Log.d(TAG,"ShooterApiQuery.SearchResultListener get json success");
				Vector<SubtitleInfo> localInfoList = new Vector<SubtitleInfo>();
				for (int i = 0; i < sublist.size(); i++) {
					ShooterSubinfo shooterInfo = sublist.get(i);
					SubtitleInfo subinfo = new SubtitleInfo();
					subinfo.index = i;
					subinfo.delay = shooterInfo.getDelay();
					subinfo.ext = shooterInfo.getExt();
					subinfo.description = shooterInfo.getDesctribe();
					subinfo.bcsPath = bcsPath;
					subinfo.bcsFileHash = shooterInfo.getFileHash();
					// Built from hash, position and extension: hash "abc", i 1 and ext "srt" give
					// fileDirStr + "/abc1.srt".
					subinfo.fileName = fileDirStr + "/" + subinfo.bcsFileHash + i + "." + subinfo.ext;
					ArrayList<ShooterSubinfo.FileInfo>files = shooterInfo.getFiles();

					// select prefered subtitle type
					for (int j = 0; j < files.size(); j++) {
						// Takes the first file whose extension matches the preferred one, ignoring
						// case; without a match downloadUrl keeps its initial value, and if that
						// is null the candidate is dropped below.
						if (files.get(j).ext.equalsIgnoreCase(shooterInfo.getExt()))
						{
							subinfo.downloadUrl = files.get(j).link;
							break;
						}
					}

					// Server values go into the path, so a name that resolves outside the folder,
					// such as a hash containing "../", is rejected.
					if (subinfo.downloadUrl != null && isInsideFolder(fileDirStr, subinfo.fileName))
					{
						// Added to the cache at once, so a repeated search for the same path
						// returns these entries even while they are still downloading.
						srtList.add(subinfo);
						localInfoList.add(subinfo);
					}
				}
				if (localInfoList.size() > 0)
				{
					mSubtitleDownloader.downloadSubtitle(localInfoList, fileDirStr);
				}
				else if (mQueryResultListener != null)
				{
					// Nothing to download: reported as a failed search.
					mQueryResultListener.onQueryResult(bcsPath, null);
				}
			}
			else
			{
				Log.w(TAG,"ShooterApiQuery.SearchResultListener get json fail");
				if (mQueryResultListener != null)
				{
					mQueryResultListener.onQueryResult(bcsPath, null);
				}
			}
		}
	}
	
	private static boolean isInsideFolder(String folder, String path)
	{
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The appended separator keeps a sibling like "subtitles2" from passing the prefix
			// test; the folder path itself fails too.
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			Log.e(TAG, "can not resolve path " + path);
			return false;
		}
	}

	private class MyDownloadResultListener implements SubtitleDownloader.DownloadResultListener {
		@Override
		public void onDownloadResult(String bcsPath, Vector<SubtitleInfo> infoList) {
			Log.d(TAG,"DownloadResultListener.onDownloadResult finish: " + infoList.size());
			// Only ready entries are stored, but the listener gets the whole batch, failed
			// downloads included.
			mSubtitleDatabase.insertList(infoList);
			if ( mQueryResultListener != null)
			{
				mQueryResultListener.onQueryResult(bcsPath, infoList);
			}
		}
	}

	private Vector<SubtitleInfo> getCatchedSubtitle(String bcsPath, long fileSize)
	{
		Vector<SubtitleInfo> retList = new Vector<SubtitleInfo>();
		for (int i = 0; i < srtList.size(); i++) {
			// Matching ignores case; with no match the method returns null, which makes
			// searchSubtitleForBCS start a network lookup.
			if (srtList.get(i).bcsPath.equalsIgnoreCase(bcsPath))
			{
				retList.add(srtList.get(i));
			}
		}
		if (retList.size() > 0)
		{
			return retList;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Cached entries come back synchronously; otherwise the result is null and the list arrives
	 * later through QueryResultListener.
	 */
	public Vector<SubtitleInfo> searchSubtitleForBCS(String access_token, String bcsPath, long fileSize )
	{
		Vector<SubtitleInfo> cachedList = getCatchedSubtitle(bcsPath, fileSize);
		if (cachedList != null)
		{
			return cachedList;
		}
		FileHashUtil fileHashUtil = new FileHashUtil(new MyOnHashResultListener());
		fileHashUtil.getHashFromBCS(access_token, bcsPath, fileSize);
		return null;
	}
	
}
