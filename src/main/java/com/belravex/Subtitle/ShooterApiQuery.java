/*
 * querySubTitie builds a query from the hash and the cloud path and runs it on a new thread. It
 * parses the JSON answer into ShooterSubinfo entries and calls the listener with bcsPath and the
 * list on that same thread. A thrown exception, a null answer and an answer with no usable entry
 * all reach the listener as a null list, so a set listener is called exactly once per query.
 */
package com.belravex.Subtitle;

import android.util.Log;

import com.belravex.player.PlayerConfigure;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Asks the subtitle service (PlayerConfigure.SUBTITLE_SEARCH_URL) for the subtitles of a file hash
 * on its own thread, and reports the entries that have an srt or ass file; null when none is found
 * (the service then answers the single byte 0xFF) or on any error.
 */
class ShooterApiQuery {
	private static final String TAG = "ShooterApiQuery";
	/**
	 * When this is null, query results are dropped.
	 */
	private SearchResultListener mSearchResultListener = null;

	public interface SearchResultListener {
		void onSearchResult(String bcsPath, ArrayList<ShooterSubinfo> sublist);
	}

	ShooterApiQuery(SearchResultListener listener) {
		mSearchResultListener = listener;
	}

	public void querySubTitie(final String fileHash, final String bcsPath) {
		new Thread() {
			public void run() {
				ArrayList<ShooterSubinfo> list = null;
				try {
					// HttpUtils.getString posts the query part as the form body
					String url = PlayerConfigure.SUBTITLE_SEARCH_URL + "?filehash=" + URLEncoder.encode(fileHash, "UTF-8")
							+ "&pathinfo=" + URLEncoder.encode(bcsPath, "UTF-8") + "&format=json&lang=Chn";
					String result = HttpUtils.getString(url, "POST");
					if (result != null) {
						list = parse(result, fileHash);
					}
				} catch (Exception e) {
					Log.w(TAG, "query failed " + e.toString());
					list = null;
				}
				// The callback runs on the query thread, not the caller's thread, so a listener
				// that touches views must post to the main thread itself.
				if (mSearchResultListener != null) {
					mSearchResultListener.onSearchResult(bcsPath, list);
				}
			}
		}.start();
	}

	// [{"Desc","Delay","Files":[{"Ext","Link"}]}]; anything else (such as 0xFF) throws
	private static ArrayList<ShooterSubinfo> parse(String result, String fileHash) throws Exception {
		JSONArray array = new JSONArray(result);
		ArrayList<ShooterSubinfo> list = new ArrayList<ShooterSubinfo>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			ShooterSubinfo info = new ShooterSubinfo();
			info.setDesctribe(obj.optString("Desc"));
			// optInt gives 0 when Delay is missing or not a number, and a missing Desc, Ext or
			// Link becomes an empty string instead of throwing.
			info.setDelay(obj.optInt("Delay"));
			info.setFileHash(fileHash);
			JSONArray files = obj.optJSONArray("Files");
			for (int j = 0; files != null && j < files.length(); j++) {
				JSONObject file = files.getJSONObject(j);
				info.addFile(file.optString("Ext"), file.optString("Link"));
			}
			// srt is preferred to ass; an entry with neither is left out
			for (ShooterSubinfo.FileInfo file : info.getFiles()) {
				// Example: files [ass, srt] end with ext srt, because ass is set first and srt
				// then overwrites it. Files [srt, ass] stay srt, because ass only fills an ext
				// that is still null.
				if (file.ext.equalsIgnoreCase(ExtSubtitle.FORMAT_SRT))
					info.setExt(ExtSubtitle.FORMAT_SRT);
				else if (file.ext.equalsIgnoreCase(ExtSubtitle.FORMAT_ASS) && info.getExt() == null)
					info.setExt(ExtSubtitle.FORMAT_ASS);
			}
			if (info.getExt() != null) {
				list.add(info);
			}
		}
		// An empty result becomes null, so callers only need to test for null.
		return list.size() > 0 ? list : null;
	}
}
