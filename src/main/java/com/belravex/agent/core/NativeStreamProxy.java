/*
 * Serves HLS playlists and segments from the local file system, treating the request URL as a file
 * path, and posts each reply through RequestInformation. A playlist is read whole, and each
 * segment URI after an #EXTINF is rewritten to point at urlPrefix with the encoded file path and
 * timing parameters; the result is returned as text. A segment is returned as a 200 response that
 * streams the file under fixed headers. Any I/O failure, including a missing file, is answered
 * with a 404.
 */
package com.belravex.agent.core;

import com.belravex.agent.utils.AgentLog;
import com.belravex.agent.utils.HttpUtil;
import com.belravex.agent.utils.StringUtils;
import com.belravex.http.HTTPResponse;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class NativeStreamProxy  {
	
    private static final String TAG = "NativeFileProxy";
    private String urlPrefix = null;
    
    public NativeStreamProxy(String prefix)
    {
    	urlPrefix = prefix;
    }
    
    /**
     * Unlike the remote rewrite, every segment gets preDur and duration whatever the playlist
     * type, the path itself goes into the url parameter rather than a map key, and variant and end
     * tags are copied like any other line.
     */
    private String modifyLocalM3u8String(String m3u8String,String prefix, String folder) 
    		throws IOException
    {
    	AgentLog.d(TAG, "prefix: " +prefix);
    	AgentLog.d(TAG, "folder: " +folder);
    	BufferedReader br = new BufferedReader(new StringReader(m3u8String));
    	String line = null;
    	M3u8File retfile = new M3u8File();
    	double allDuration = 0.0;
		while ((line = br.readLine()) != null)
		{
			
			if(line.startsWith("#EXTINF:"))
			{
				retfile.addLine(line);
				String [] tList = line.split(":");
				double t = StringUtils.StringToDouble(tList[1]);
				line = br.readLine();
				while(line != null && (line.equals("") || line.startsWith("#")))
				{
					retfile.addLine(line);
					line = br.readLine();
				}
				if(line != null && !line.equals("") && !line.startsWith("#"))
				{
					// The segment name is joined to the folder by plain concatenation, so a
					// playlist in /sdcard/v/ listing "a.ts" yields url=%2Fsdcard%2Fv%2Fa.ts. With
					// durations 4 and 6, preDur is 0.0 and then 4.0.
					line = prefix + "&url=" + URLEncoder.encode(folder + line,"UTF-8") +
							"&preDur=" + allDuration + "&duration=" + t +"&curExt=ts";
					allDuration += t;
					retfile.addLine(line);
				}
			}
			else
			{
				retfile.addLine(line);
			}
		}

		return retfile.toString();
    }
    
    private void handleM3u8Request(RequestInformation requestInfo)
    {
    	FileInputStream inputStream = null;
    	HTTPResponse ret = null;
    	try 
    	{
            String url = requestInfo.getUrl();
            File file = new File(url);
            inputStream = new FileInputStream(file);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int read=-1;
            while ((read = inputStream.read(buf)) > 0)
            {
                outputStream.write(buf, 0, read);
            }
            String m3u8String = outputStream.toString("UTF-8");
            outputStream.close();
            // Keeps everything up to and including the last slash. For a path without one,
            // lastIndexOf returns -1, so the folder is empty and segment names are used as they
            // stand.
            String folder = url.substring(0,url.lastIndexOf('/')+1);
            String m3u8Ret = modifyLocalM3u8String(m3u8String,urlPrefix,folder);
           
            // No content type is passed here, unlike the remote playlist reply.
            ret = HttpUtil.EasyResponse(HttpURLConnection.HTTP_OK, m3u8Ret);
			requestInfo.post(ret);
    	}
    	catch(IOException e)
    	{
    		ret = HttpUtil.EasyResponse(HttpURLConnection.HTTP_NOT_FOUND, "Get M3u8 Error : IOException!");
			requestInfo.post(ret);
    	}
    	finally
    	{
    		try
    		{
    			if(inputStream != null)
    			{
    				inputStream.close();
    			}
    		}catch(IOException e)
    		{
    			e.printStackTrace();
    		}
    	}
    }
    
    private void handleTsRequest(RequestInformation requestInfo)
    {
    	FileInputStream inputStream = null;
    	HTTPResponse ret = null;
    	String url = requestInfo.getUrl();
    	try 
    	{
            File file = new File(url);
            inputStream = new FileInputStream(file);
            // The length is read after the stream has opened, so the file is known to exist at
            // that point; Content-Length is its size in bytes.
            long fileLen = file.length();
            ret = new HTTPResponse();
            ret.clearHeaders();
            Map<String,String> headers = new HashMap<String,String>();
            headers.put("Content-Length", fileLen + "");
            headers.put("Server", "Tengine");
            headers.put("Connection", "close");
            headers.put("Content-Type", "application/octet-stream");
            headers.put("Accept-Ranges", "bytes");
	        HttpUtil.fillResponse(ret,headers);
	        ret.setStatusCode(HttpURLConnection.HTTP_OK);
	        // The finally block closes this stream once post returns, so the body has to be
	        // written out during that call.
	        ret.setContentInputStream(inputStream);
			requestInfo.post(ret);    	}
    	catch(IOException e)
    	{
    		ret = HttpUtil.EasyResponse(HttpURLConnection.HTTP_NOT_FOUND, "Get M3u8 Error : IOException!");
			requestInfo.post(ret);
    	}
    	finally
    	{
    		try
    		{
    			if(inputStream != null)
    			{
    				inputStream.close();
    			}
    		}catch(IOException e)
    		{
    			e.printStackTrace();
    		}
    	}
    }
   
    public void handleRequest(RequestInformation requestInfo)
    {
    	if(requestInfo.getResouceType() == RequestInformation.ResouceType.TYPE_M3U8)
    	{
    		AgentLog.i(TAG, "handleM3u8Request "+requestInfo.getUrl());
    		handleM3u8Request(requestInfo);
    	}
    	else
    	{
    		AgentLog.i(TAG, "handleTsRequest "+requestInfo.getUrl());
    		handleTsRequest(requestInfo);
    	}
    }
}
