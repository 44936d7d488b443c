/*
 * Builds a per-request description for the proxy agent from an incoming HTTPRequest: it resolves
 * the target URL from the "url" query parameter or from a key in M3u8UrlConfig, copies the request
 * headers (except Host) and adds any extra headers, reads the Range start and the duration/preDur
 * parameters, and classifies the resource as M3U8 or single file. All parsing happens once in the
 * constructor. The getters then expose the results, and post sends a response back through the
 * original request.
 */
package com.belravex.agent.core;

import com.belravex.agent.utils.AgentLog;
import com.belravex.agent.utils.M3u8UrlConfig;
import com.belravex.http.HTTPHeader;
import com.belravex.http.HTTPRequest;
import com.belravex.http.HTTPResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class RequestInformation {
	private static final String TAG = "RequestInformation";
	
	/**
	 * The originating request, kept so both post overloads can hand responses back through it.
	 */
	private HTTPRequest mHTTPRequest;
	
	/**
	 * Ends up as an http URL, a path starting with "/", a stored config expression, or "" when
	 * decoding or the config lookup fails.
	 */
	private String realUrl = "";
	private String id = "";
	
	/**
	 * Returned live by getHttpHeader, so changes made by callers and by addHttpHeader go into the
	 * same map.
	 */
	private Map<String, String> httpHeaders = new HashMap<String, String>();
	
	public static enum ResouceType{
		TYPE_UNKNOWN,
		TYPE_SINGLEFILE,
		TYPE_M3U8
	}
	
	/**
	 * Stays TYPE_UNKNOWN only when curExt is empty and realUrl starts with neither "/" nor "http",
	 * for example after a failed lookup left it "".
	 */
	private ResouceType resouceType = ResouceType.TYPE_UNKNOWN;
	/**
	 * Set to -1 when the request has no Range header; otherwise it holds the first byte position
	 * taken from that header.
	 */
	private long startPos = 0;
	private int m3u8Duration = 0;
	private int tsPreDuration = 0;
	
	public RequestInformation(HTTPRequest mRequest, Map<String, String> extraHeaders) {
		
		if(mRequest != null){

			try {
				
				/*
				 * 解析某些不规则的连接地址: 先把不构成转义序列的%编码为%25, 再解码
				 */
				realUrl = URLDecoder.decode(mRequest.getParameterValue("url").replaceAll("%(?![0-9a-fA-F]{2})", "%25"), "UTF-8");
				// Same repair as for url: "a%zz%41" becomes "a%25zz%41" and decodes to "a%zzA",
				// where decoding the raw "%zz" would make URLDecoder throw
				// IllegalArgumentException.
				String m3u8Id = URLDecoder.decode(mRequest.getParameterValue("id").replaceAll("%(?![0-9a-fA-F]{2})", "%25"), "UTF-8");
				setId(m3u8Id);				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				realUrl="";
			}

			/*
			 * 可能连接地址(url参数)被替换成了m3u8UrlConfig的key, m3u8UrlConfig中保存的是m3u8的处理表达式
			 */
			if(!realUrl.startsWith("http") && !realUrl.startsWith("/")){
				String url_key=realUrl;
				AgentLog.d(TAG, "url_key = " + url_key);
				realUrl = (String)M3u8UrlConfig.getExpMap(url_key);
				if(realUrl == null){
					realUrl = "";
				}
			}
			
			AgentLog.d(TAG, "realUrl = " + realUrl);

			mHTTPRequest = mRequest;
			
			// save all the http headers
			int nHeaders = mRequest.getNHeaders();	
			for( int n = 0; n < nHeaders; n ++ ){	
				HTTPHeader header = mRequest.getHeader(n);						
				String headerName = header.getName();
				String headerValue = header.getValue();
				// Host is never copied. For other headers, a repeated name overwrites the earlier
				// entry, so the last value wins.
				if(headerName.equalsIgnoreCase("Host")){
					continue;
				}
				httpHeaders.put(headerName, headerValue);
			}
			
			// collect all the extra header and add them
			if (extraHeaders != null){
				// Applied after the request's own headers, so extra headers override same-named
				// entries (HashMap keys are case-sensitive).
				httpHeaders.putAll(extraHeaders);	
			}
			
			// parse header to get range
			if (mRequest.hasHeader("Range")){
				startPos = mRequest.getContentRangeFirstPosition();
			}else{
				startPos = -1;
			}
			m3u8Duration = getDuration(mRequest);
			tsPreDuration = getPreDuration(mRequest);
			
			// determine the request data
			String ext = mRequest.getParameterValue("curExt");
			if (ext.equalsIgnoreCase("")){
				// analyze from url
				if (realUrl.startsWith("/")){
					if (realUrl.endsWith(".m3u8")){
						setResouceType(ResouceType.TYPE_M3U8);
					}else{
						setResouceType(ResouceType.TYPE_SINGLEFILE);
					}
				} else if(realUrl.startsWith("http")) {
					if (realUrl.endsWith(".m3u8")){
						setResouceType(ResouceType.TYPE_M3U8);
					}else{
						setResouceType(ResouceType.TYPE_SINGLEFILE);
					}
				}
			}else if (ext.equalsIgnoreCase("m3u8")){
				setResouceType(ResouceType.TYPE_M3U8);
			}else{
				setResouceType(ResouceType.TYPE_SINGLEFILE);
			}
	    }
	}
	
	/**
	 * Parses "duration" as a double and truncates toward zero, so "12.9" gives 12; an empty or
	 * unparsable value gives 0.
	 */
	private static int getDuration(HTTPRequest mRequest){
		int allDuration = 0;
		String s = mRequest.getParameterValue("duration");
		if (s.length() > 0){
			try{
				allDuration = (int)Double.parseDouble(s);
			}catch(NumberFormatException n){ 
				allDuration = 0;				
			}
		}		
		return allDuration;
	}
	
	/**
	 * Parses "preDur" the same way as getDuration: "3.7" gives 3, and empty or bad input gives 0.
	 */
	private static int getPreDuration(HTTPRequest mRequest){
		int preDur = 0;
		String s = mRequest.getParameterValue("preDur");
		if (s.length() > 0){
			try{
				preDur = (int)Double.parseDouble(s);
			}catch(NumberFormatException n){ 
				preDur = 0;				
			}
		}		
		return preDur;
	}
	
	public String getUrl(){
		return realUrl;
	}
	
	public Map<String, String> getHttpHeader(){
		return httpHeaders;
	}
	
	public void addHttpHeader(String key, String value){
		httpHeaders.put(key, value);
	}
	
	public long getStartPos(){
		return startPos;
	}
	
	public int getDuration(){
		return m3u8Duration;
	}
	
	public int getPreduration(){
		return tsPreDuration;
	}
	
	/**
	 * Any exception during sending is printed and swallowed, so callers get no failure signal.
	 */
	public void post(HTTPResponse mHTTPResponse){
		try {
			mHTTPRequest.post(mHTTPResponse);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Passes alreadyRanged through to HTTPRequest.post unchanged, with the same exception
	 * swallowing as the single-argument overload.
	 */
	public void post(HTTPResponse mHTTPResponse, boolean alreadyRanged){
		try {
			mHTTPRequest.post(mHTTPResponse, alreadyRanged);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ResouceType getResouceType() {
		return resouceType;
	}

	public void setResouceType(ResouceType resouceType) {
		this.resouceType = resouceType;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
