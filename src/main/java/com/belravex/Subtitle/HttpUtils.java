/*
 * Fetches HTTP resources with HttpURLConnection: getString returns a whole response body as a
 * UTF-8 string, and downloadfile streams a resource into a local file. Both read in 4096-byte
 * chunks and use a 6000 ms connect timeout. They log failures instead of throwing, and report them
 * as a null or false result. getString also turns the query of a POST URL into a form body.
 */
package com.belravex.Subtitle;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class HttpUtils {
	private static final String TAG = "HttpUtils";

	/**
	 * Returns the UTF-8 body of a 2xx answer, or null. For POST the query part of url is sent as
	 * the form body.
	 */
	public static String getString(String url, String method)
	{
		HttpURLConnection urlConn = null;
		try {
			String form = null;
			int query = url.indexOf('?');
			if (method.equalsIgnoreCase("POST") && query >= 0)
			{
				form = url.substring(query + 1);
				url = url.substring(0, query);
			}
			urlConn = (HttpURLConnection) new URL(url).openConnection();
			urlConn.setConnectTimeout(6000);
			urlConn.setRequestMethod(method);
			if (form != null)
			{
				urlConn.setDoOutput(true);
				urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = urlConn.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			// Integer division keeps only the class of the status: 200 and 204 give 2 and pass,
			// while 304 gives 3 and makes the method return null.
			if (urlConn.getResponseCode() / 100 != 2)
			{
				Log.e(TAG, "http error " + urlConn.getResponseCode() + " for " + url);
				return null;
			}
			InputStream inputStream = urlConn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int per_read;
			while ((per_read = inputStream.read(buffer)) != -1)
			{
				body.write(buffer, 0, per_read);
			}
			inputStream.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			Log.e(TAG, "get string error " + e.toString());
			return null;
		} finally {
			// Runs on every exit, including the null results from a bad status or an exception, so
			// the connection is released on each path.
			if (urlConn != null)
			{
				urlConn.disconnect();
			}
		}
	}
	
	public static boolean downloadfile(String urlStr, String absName)
	{
		// Any earlier file at the target path is removed first; if it cannot be deleted, nothing
		// is fetched and the result is false.
		File downloadFile = new File(absName); 
		if (downloadFile.exists())
		{
			if (downloadFile.delete() == false)
			{
		    	Log.e(TAG, "can not delete previous download");
    			return false;
			}
		}
		try {
			downloadFile.createNewFile();
		} catch (IOException e1) {
	    	Log.e(TAG, "can not create download file");
			e1.printStackTrace();
			return false;
		}
        int per_read = 0;
        InputStream inputStream = null;
        OutputStream outputstream = null;
        HttpURLConnection urlConn = null;
        try {
			URL url=new URL(urlStr);
			urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setConnectTimeout(6000);
			// An error status makes HttpURLConnection throw here, which yields false; the file
			// created above is left in place, empty, or partial if a later read fails.
			inputStream = urlConn.getInputStream(); 
			outputstream=new FileOutputStream(downloadFile);
			byte[] buffer = new byte[4096];
			while ((per_read = inputStream.read(buffer)) != -1)
			{
			    outputstream.write(buffer, 0, per_read);
			}
			inputStream.close();
			outputstream.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
	    	Log.e(TAG, "down load subtitle error");
			return false;
		}
        finally {
        	try {
				if (inputStream != null)
				{
					inputStream.close();
				}     		
			} catch (IOException e) {
				e.printStackTrace();
			}
        	try {
				if (outputstream != null)
				{
					outputstream.close();
				}     		
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
	}

}
