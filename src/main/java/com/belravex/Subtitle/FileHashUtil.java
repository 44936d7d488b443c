/*
 * Fingerprints a remote file from four 4096-byte slices, fetched by four threads with HTTP Range
 * requests to a download URL built from an access token and the file path. Each thread stores the
 * MD5 of its slice in hashList. The last thread to finish, counted down under syncObj, joins the
 * four hashes with ";" and passes the result to the listener, or null if any slice failed.
 */
package com.belravex.Subtitle;

import android.util.Log;

import com.belravex.player.PlayerConfigure;
import com.belravex.player.utils.MD5Util;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

class FileHashUtil {
	private static final String TAG = "FileHashUtil";
	private String[] hashList = new String[4];   //供存放获取到的MD5值
	private Object syncObj = new Object(); // guards runningThreads
	/**
	 * Counts down from 4 and is not reset, so one instance reports one hash.
	 */
	private int runningThreads = 4;  // hash threads still running
	private OnHashResultListener mOnHashResultListener = null; //回调计算结果

	private void notifyListener(String path) {

		if(mOnHashResultListener != null) {
			String hash=""; //每段MD5结果是32个16进制数
			for (int i  = 0; i <4; ++i) {  
				// A single missing slice makes the whole result null.
				if(hashList[i] == null) {
					Log.d(TAG,"get hash failed");
					mOnHashResultListener.onHashResult(path, null);
					return;
				}else {
					hash+=hashList[i] ;
					hash += i<3?";":"";
				}
				
			}
			mOnHashResultListener.onHashResult(path, hash);
		}

	}

	public interface OnHashResultListener {
		void onHashResult(String path,String result);
	}

	FileHashUtil(OnHashResultListener listener)	{  //传入初始化时是一个实现了OnHashResultListener接口的对象
		mOnHashResultListener = listener;   
	}

	public void getHashFromBCS(String apiKey,String path,long length) {	
		String url = null;
		String urlPathEncode = path;
		
		try {
			// If encoding fails, the raw path is used.
			urlPathEncode = URLEncoder.encode(path,"UTF-8"); // URL-encode the path
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		url = PlayerConfigure.CLOUD_DOWNLOAD_URL + "?method=download&access_token=" 
				+apiKey + "&path=" + urlPathEncode;
		Log.d(TAG,"BCS download url is"+url);
		// Files under 8192 bytes are reported at once as a failed hash (null).
		if(length < 8192) {
			Log.e(TAG, "length is too short:"+url);
			notifyListener(path);
			return;
		}
		// Example for a length of 30000: the slices start at 4096, 20000, 10000 and 21808, each
		// 4096 bytes with an inclusive end; the hash keeps this order, not file order.
		long position[] = new long[4];
		position[3] = length -8192;

		position[2] = length /3;
		position[1] = length /3*2;
		position[0] = 4096;

		for(int i =0 ; i<4; i++) {

			hashList[i] = null;
			new BCSHashThread(i,position[i],position[i]+4095,url,path).start(); //多线程
		}
	}

	private class BCSHashThread extends Thread {
		private int index;
		private long startPos;
		private long endPos;
		private String urlstr;
		private String path;
		BCSHashThread(int _index,long _startPos, long _endPos,String _url,String pathstr) {
			index = _index;
			startPos = _startPos;
			endPos = _endPos;
			urlstr = _url;
			path = pathstr;
		}
		@Override
		public void run() {
			HttpURLConnection connection=null;
			InputStream is = null; 
			try {
				URL url = new URL(urlstr);
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(5000);    //设置超时5s
				connection.setRequestMethod("GET");
				connection.setRequestProperty("Range", "bytes=" + startPos + "-" +endPos);  // request only this slice
				// Follows temporary redirects by hand; each new connection repeats the timeout,
				// method and Range header.
				while(connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
					url = new URL(connection.getHeaderField("Location"));
					connection.disconnect();
					connection = (HttpURLConnection) url.openConnection();
					connection.setConnectTimeout(5000);
					connection.setRequestMethod("GET");
					connection.setRequestProperty("Range", "bytes=" + startPos + "-" +endPos); 
				}
				is = connection.getInputStream();
				byte[] buffer = new byte[4096];
				int length=0;
				int per_read;

				// A slice may arrive in several reads; the hash needs all of it.
				while(length < buffer.length && (per_read = is.read(buffer, length, buffer.length - length)) != -1)
					length += per_read;
				
				Log.d(TAG,"index " + index  + " length " + length);

				// The full buffer is hashed, so a slice shorter than 4096 bytes is hashed with
				// zero bytes after its data.
				hashList[index] = MD5Util.getMD5String(buffer);
			} catch (Exception e) {
				Log.w(TAG,"index " + index + " exception " + e.toString());
				e.printStackTrace();
			}finally{
				try {
					synchronized (syncObj) {
						// Done in finally so failed threads count too; the listener is called
						// while syncObj is held.
						if (--runningThreads == 0) { // the last finished thread reports the result
							notifyListener(path);
						}
					}
					if(is != null)
						is.close();
					connection.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

	}
}
