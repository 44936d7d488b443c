/*
 * Static factories for the HTTPResponse objects the agent sends. Every builder clears the headers,
 * then sets a fixed Server value, Connection: close and the given status; they differ in body
 * source (string or stream), content type, and whether they add a Location or Transfer-Encoding
 * header. The fillResponse overloads copy headers onto an existing response, either from an
 * upstream HttpURLConnection or from a map.
 */
package com.belravex.agent.utils;

import com.belravex.http.HTTPResponse;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.Map;

public class HttpUtil {

	public static final String RESPONSE_200 = "<h1>Tip : Your Request is OK!</h1>";
	public static final String RESPONSE_404 = "<h1>Warnning : 404 File Not Found</h1>";	
	
	/**
	 * Sends a string as a text/html body. The RESPONSE_200 and RESPONSE_404 constants give
	 * ready-made bodies for quick status pages.
	 */
	public static HTTPResponse EasyResponse(int statusCode, String contentString){
		HTTPResponse ret = new HTTPResponse();	
		ret.clearHeaders();
		ret.setServer("Linux/2.6.34-g4150423-dirty HTTP/1.0");
		ret.setContentType("text/html");
		ret.setContent(contentString, true);
		ret.setConnection("close");
		ret.setStatusCode(statusCode);
		return ret;
	}
	
	public static HTTPResponse EasyResponse(int statusCode, String contentString,String contentType){
		HTTPResponse ret = new HTTPResponse();	
		ret.clearHeaders();
		ret.setServer("Linux/2.6.34-g4150423-dirty HTTP/1.1");
		ret.setContentType(contentType);
		ret.setContent(contentString, true);
		ret.setConnection("close");
		ret.setStatusCode(statusCode);
		return ret;
	}	
	
	/**
	 * Builds a 302 redirect that carries only the Location header and no body.
	 */
	public static HTTPResponse EasyLocation(String location){
		HTTPResponse ret = new HTTPResponse();	
		ret.clearHeaders();
		ret.setServer("Linux/2.6.34-g4150423-dirty HTTP/1.1");
		ret.addHeader("Location", location);
		ret.setConnection("close");
		ret.setStatusCode(HttpURLConnection.HTTP_MOVED_TEMP);
		return ret;
	}
	
	/**
	 * The body is streamed from in, and no content length is set here.
	 */
	public static HTTPResponse EasyResponse(int statusCode, InputStream in, String contentType){
		HTTPResponse ret = new HTTPResponse();	
		ret.clearHeaders();
		ret.setServer("Linux/2.6.34-g4150423-dirty HTTP/1.0");		
		ret.setContentType(contentType);
		ret.setContentInputStream(in);
		ret.setConnection("close");
		ret.setStatusCode(statusCode);
		return ret;
	}
	
	/**
	 * No Content-Type is set. With bChunk, this method only adds the Transfer-Encoding header and
	 * leaves the body stream as given.
	 */
	public static HTTPResponse EasyResponse(int statusCode, boolean bChunk, InputStream in){
		HTTPResponse ret = new HTTPResponse();
		ret.clearHeaders();
		ret.setServer("Linux/2.6.34-g4150423-dirty");
		if (bChunk){
			ret.setHeader("Transfer-Encoding", "Chunked");
		}
		ret.setContentInputStream(in);
		ret.setConnection("close");
		ret.setStatusCode(statusCode);
		return ret;
	}
	
	/**
	 * HttpURLConnection numbers header fields from 0. The status line has a null key in the JDK
	 * implementation and is skipped, and the loop stops at the first index whose value is null.
	 */
	public static void fillResponse(HTTPResponse ret, HttpURLConnection connect){
		int i = 0;
		for (;;i++){
			String key = connect.getHeaderFieldKey(i);
			String value = connect.getHeaderField(i);
			if (value == null) break;
			if (key == null) continue;
			ret.setHeader(key, value);
		}
	}
	
	public static void fillResponse(HTTPResponse ret, Map<String, String> map){
		Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();   
		while (iter.hasNext()) {   
		    Map.Entry<String, String> entry = iter.next();
		    String key = entry.getKey();
		    String value = entry.getValue();
		    // Entries with an empty key are skipped, not sent as headers.
		    if(!key.equals("")){
		    	ret.setHeader(key, value);
		    }
		}  		
	}
}
