/*
 * A per-process singleton built from the first Context it is given. At construction it fixes
 * LibFfplay's library folder and opens private preferences that hold the installed package's MD5.
 * checkLibraryNeedUpdate compares the server's Content-MD5 with the stored value. When they
 * differ, or when the files are missing, it hands a LibInformation to a CyberPlayerLibDownloader
 * created on first need, whose listener stores the MD5 once the installed event arrives.
 */
package com.belravex.libs;

import android.content.Context;
import android.content.SharedPreferences;

import com.belravex.player.PlayerConfigure;
import com.belravex.player.tools.PlayerLog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.welnorel.ffplay.LibFfplay;

/**
 * Keeps the ffplay libraries (libffmpeg.so, libffplay.so) in a folder under the app's files dir
 * and updates them from PlayerConfigure.FFPLAY_LIB_URL. Cyber and ffplay are both gated on it.
 */
public class FfplayLibManager implements LibManagerInterface {
	private static final String TAG = "FfplayLibManager";
	private static final String KEY_MD5 = "installed_md5";
	private static FfplayLibManager sInstance = null;

	private String libFolder;
	private String downloadFolder;
	private SharedPreferences mPrefs;
	private LibInformation mLibInformation = new LibInformation();
	private CyberPlayerLibDownloader mDownloader = null;

	private FfplayLibManager(Context context) {
		downloadFolder = context.getFilesDir().getAbsolutePath();
		libFolder = downloadFolder + "/ffplay";
		mPrefs = context.getSharedPreferences("ffplay_lib", Context.MODE_PRIVATE);
		// LibFfplay is pointed at the same folder that isLibInstalled checks and that the
		// downloader is given.
		LibFfplay.SetLibFolder(libFolder);
	}

	public static synchronized FfplayLibManager getInstance(Context context) {
		if (sInstance == null) {
			// Later calls return this instance and ignore the context they pass.
			sInstance = new FfplayLibManager(context);
		}
		return sInstance;
	}

	/**
	 * With forceFFplay the libraries ship with the app and System.loadLibrary finds them.
	 */
	@Override
	public boolean isLibExist() {
		return PlayerConfigure.forceFFplay || isLibInstalled();
	}

	private boolean isLibInstalled() {
		// Both files must exist. Their content is not checked here.
		return new File(libFolder, "libffmpeg.so").exists()
				&& new File(libFolder, "libffplay.so").exists();
	}

	/**
	 * Asks the library server for the package's Content-MD5. Missing libraries or an MD5 other
	 * than the installed one start a download and give true.
	 */
	public synchronized boolean checkLibraryNeedUpdate() {
		String serverMd5 = null;
		HttpURLConnection conn = null;
		try {
			// Any connect or read failure returns false, the same answer as "no update needed".
			conn = (HttpURLConnection) new URL(PlayerConfigure.FFPLAY_LIB_URL).openConnection();
			conn.setConnectTimeout(6000);
			conn.setReadTimeout(6000);
			// Reading a header field makes the request. The response body is never read.
			serverMd5 = conn.getHeaderField("Content-MD5");
		} catch (Exception e) {
			PlayerLog.e(TAG, "check library update fail " + e.toString());
			return false;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		String installedMd5 = mPrefs.getString(KEY_MD5, null);
		PlayerLog.i(TAG, "server md5 " + serverMd5 + " installed md5 " + installedMd5);
		// A null server MD5 never matches, so a server without the header starts a download on
		// every check.
		if (isLibInstalled() && serverMd5 != null && serverMd5.equals(installedMd5)) {
			return false;
		}
		mLibInformation.url = PlayerConfigure.FFPLAY_LIB_URL;
		// One downloader and one listener serve all later checks, and each check restarts the same
		// downloader with the same LibInformation.
		if (mDownloader == null) {
			mDownloader = new CyberPlayerLibDownloader(mLibInformation, libFolder, downloadFolder);
			mDownloader.setOnLibEventListener(new OnLibEventListener() {
				@Override
				public void onLibEvent(int eventId, int extra1, int extra2) {
					PlayerLog.d(TAG, "onLibEvent " + eventId + " " + extra1);
					// 22 is the installed event. The MD5 is stored only then, so after a failed
					// install the stored value still differs and the next check downloads again.
					if (eventId == 22) {
						mPrefs.edit().putString(KEY_MD5, mLibInformation.md5).commit();
					}
				}
			});
		}
		mDownloader.startDownload();
		return true;
	}
}
