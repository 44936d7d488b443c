/*
 * Fetches remote HLS playlists and segments and posts each answer back through the
 * RequestInformation it was given. handleRequest dispatches on resource type. A playlist is
 * downloaded in full, rewritten by modifyRemoteM3u8String so every variant or segment URI points
 * back at urlPrefix, and returned as text. A segment streams the upstream body straight through.
 * Both paths share the same connection setup, follow 302 replies by hand and answer any failure
 * with a 404; segment URLs are replaced by MD5 keys kept in M3u8UrlConfig, and that map is cleared
 * at the start of every playlist rewrite.
 */
package com.belravex.agent.core;

import com.belravex.agent.SecurityInfo;
import com.belravex.agent.utils.AgentLog;
import com.belravex.agent.utils.HttpUtil;
import com.belravex.agent.utils.M3u8UrlConfig;
import com.belravex.agent.utils.StringUtils;
import com.belravex.http.HTTPResponse;
import com.belravex.player.utils.MD5Util;
import com.belravex.security.Security;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpStreamProxy
{
	private static final String TAG = "HttpStreamProxy";
	/**
	 * Every rewritten URI is this prefix followed directly by "&url=..." with no "?" added, so the
	 * prefix has to carry the start of the query string itself.
	 */
	private String urlPrefix = null;
    /**
     * Milliseconds, applied to every connection in setConnectionProperty, including each redirect
     * hop.
     */
    public static final int DEFAULT_CONTIMEOUT = 15 * 1000;
    public static final int DEFAULT_READTIMEOUT = 30 * 1000;
    public static final String DEFAULT_USERAGENT = "Mozilla/5.0 (Windows NT 5.1) AppleWebKit/537.31 (KHTML, like Gecko) Chrome/26.0.1410.64 Safari/537.31";
    public static final String DEFAULT_CONNECTION = "close";


	public HttpStreamProxy(String prefix)
	{
		urlPrefix = prefix;
	}

	public void handleRequest(RequestInformation requestInfo)
	{
		// Only the handlers' own IOException paths post a reply; any other exception thrown inside
		// them is printed here, and the request then gets no response at all.
		try
		{
			if(requestInfo.getResouceType() == RequestInformation.ResouceType.TYPE_M3U8)
			{
				handleM3u8Request(requestInfo);
			}
			else
			{
				handleTsRequest(requestInfo);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

    private void setConnectionProperty(HttpURLConnection connection,Map<String,String> headers)
    {
		// The defaults are set before the caller's headers because setRequestProperty overwrites
		// an existing value, so a request header with the same name replaces them. Entries with a
		// null or empty key are skipped.
		connection.setRequestProperty("User-Agent", DEFAULT_USERAGENT);
		connection.setRequestProperty("Connection", DEFAULT_CONNECTION);
		Iterator<Entry<String, String>> iter = headers.entrySet().iterator();
		while (iter.hasNext())
		{
			Entry<String, String> entry = iter.next();
			String key = entry.getKey();
			String val = entry.getValue();
			if ((key != null) && !key.equals(""))
				connection.setRequestProperty(key, val);
		}
		connection.setConnectTimeout(DEFAULT_CONTIMEOUT);
		connection.setReadTimeout(DEFAULT_READTIMEOUT);
		AgentLog.d(TAG, "setConnectionProperty printConnectMap");
		printConnectMap(connection.getRequestProperties());
	}
	
	private void handleM3u8Request(RequestInformation requestInfo)
	{
		String urlString = requestInfo.getUrl();
		HTTPResponse ret = null;
		HttpURLConnection urlConnection = null;
		// Each call installs a new process-wide default socket factory, which affects every
		// HttpsURLConnection created afterwards, not only this one.
		if(requestInfo.getUrl().startsWith("https"))
		{
			useDefaultServerTrust();
		}
		InputStream inputStream = null;
		try
		{
			URL url = new URL(urlString);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setInstanceFollowRedirects(true);
			setConnectionProperty(urlConnection,requestInfo.getHttpHeader());
			// getResponseCode is what sends the request. Only 302 is followed here: each hop gets
			// a fresh connection with the same headers and timeouts, and the loop repeats until
			// the reply is anything other than 302.
			while(urlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP)
			{
				AgentLog.i(TAG, "redirect to " +urlConnection.getHeaderField("Location"));
				urlString = urlConnection.getHeaderField("Location");
				url = new URL(urlString);
				urlConnection.disconnect();
				urlConnection = (HttpURLConnection) url.openConnection();
				setConnectionProperty(urlConnection,requestInfo.getHttpHeader());
			}
			int responseCode = urlConnection.getResponseCode();
			AgentLog.d(TAG, "urlConnection.getHeaderFields() printConnectMap");
			printConnectMap(urlConnection.getHeaderFields());
			
			// Any status outside 2xx, including 304 or a redirect code that was not followed,
			// reaches the client as a 404.
			if (responseCode >= 200  && responseCode < 300)
			{
				inputStream = urlConnection.getInputStream();
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int read=-1;
				while ((read = inputStream.read(buf)) > 0)
				{
					outputStream.write(buf, 0, read);
				}
				// The whole body is buffered and decoded as UTF-8 before rewriting, so the rewrite
				// always sees the complete playlist.
				String m3u8String = outputStream.toString("UTF-8");
				outputStream.close();
                // Relative lines resolve against the URL that answered, after any redirect.
                String folder = GetFolderFromUrl(urlConnection.getURL().toString());

				String m3u8Ret = modifyRemoteM3u8String(m3u8String, urlPrefix,folder);
				AgentLog.d(TAG, "handleM3u8Request---> m3u8Ret:\r\n"+m3u8Ret);
				if(m3u8Ret.startsWith("#EXTM3U"))
				{
					// The upstream Content-Type is passed through with the rewritten text.
					ret = HttpUtil.EasyResponse(HttpURLConnection.HTTP_OK, m3u8Ret, urlConnection.getContentType());
				}
				else
				{
					ret = HttpUtil.EasyResponse(HttpURLConnection.HTTP_NOT_FOUND, "Get M3u8 Error : IOException!");
				}
				requestInfo.post(ret);				
			}
			else
			{
				ret = HttpUtil.EasyResponse(HttpURLConnection.HTTP_NOT_FOUND, "Get M3u8 Error : IOException!");
				requestInfo.post(ret);
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
			ret = HttpUtil.EasyResponse(HttpURLConnection.HTTP_NOT_FOUND, "Get M3u8 Error : IOException!");
			requestInfo.post(ret);
		}
		finally
		{
			try
			{
				if (inputStream != null) {
					inputStream.close();
					AgentLog.d(TAG, "handleM3u8Request inputStream.close()");
				}
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	private void handleTsRequest(RequestInformation requestInfo)
	{
		String urlString = requestInfo.getUrl();
		HTTPResponse ret = null;
		HttpURLConnection urlConnection = null;
		if(requestInfo.getUrl().startsWith("https"))
		{
			useDefaultServerTrust();
		}
		InputStream inputStream = null;
		try
		{
			URL url = new URL(urlString);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setInstanceFollowRedirects(true);
			setConnectionProperty(urlConnection,requestInfo.getHttpHeader());
			while(urlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP)
			{
				AgentLog.i(TAG, "redirect to " +urlConnection.getHeaderField("Location"));
				urlString = urlConnection.getHeaderField("Location");
				url = new URL(urlString);
				urlConnection.disconnect();
				urlConnection = (HttpURLConnection) url.openConnection();
				setConnectionProperty(urlConnection,requestInfo.getHttpHeader());
			}
			int responseCode = urlConnection.getResponseCode();
			AgentLog.d(TAG, "urlConnection.getHeaderFields() printConnectMap 1");
			printConnectMap(urlConnection.getHeaderFields());
			AgentLog.d(TAG, "urlConnection.getHeaderFields() printConnectMap 2");
			if (responseCode >= 200  && responseCode < 300)
			{
				// The response carries the live upstream stream, not a buffered copy, so segment
				// bytes are relayed without being held in memory. The finally block closes that
				// stream as soon as post returns, so the body has to be written out within the
				// post call.
				inputStream = urlConnection.getInputStream();
				ret = new HTTPResponse();
		        ret.clearHeaders();
		        HttpUtil.fillResponse(ret, urlConnection);
		        ret.setStatusCode(responseCode);
		        ret.setContentInputStream(inputStream);
		        requestInfo.post(ret, true);
			}
			else
			{
				ret = HttpUtil.EasyResponse(HttpURLConnection.HTTP_NOT_FOUND, "Get M3u8 Error : IOException!");
				requestInfo.post(ret);
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
			ret = HttpUtil.EasyResponse(HttpURLConnection.HTTP_NOT_FOUND, "Get M3u8 Error : IOException!");
			requestInfo.post(ret);
		}
		finally
		{
			try
			{
				if (inputStream != null) {
					inputStream.close();
					AgentLog.d(TAG, "handleTsRequest inputStream.close()");
				}
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	// Looks up the platform's default X509 trust manager for server certificate checks
	private static X509TrustManager getDefaultTrustManager() throws CertificateException
	{
		// A null KeyStore makes the factory use the platform's default trusted CAs. Any factory
		// error is rethrown as CertificateException so it fails the handshake; the same happens
		// when no X509 manager is offered.
		try
		{
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers())
			{
				if (tm instanceof X509TrustManager)
					return (X509TrustManager) tm;
			}
		}
		catch(GeneralSecurityException e)
		{
			throw new CertificateException(e);
		}
		throw new CertificateException("No default X509TrustManager");
	}
	
	/**
	 * Builds a TLS context whose server check asks the platform default trust manager, looked up
	 * again on each handshake, and makes it the JVM-wide default for HttpsURLConnection. If the
	 * context cannot be created or initialised, the error is only printed and the previous default
	 * stays in place.
	 */
	private void useDefaultServerTrust()
	{
		TrustManager[] trustManagers = new TrustManager[] { new X509TrustManager()
		{
			@Override
			public X509Certificate[] getAcceptedIssuers()
			{
				return new X509Certificate[] {};
			}

			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
			{
				AgentLog.d(TAG, "checkClientTrusted");
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
			{
				AgentLog.d(TAG, "checkServerTrusted");
				// Throwing here rejects the handshake and returning accepts it, so the verdict is
				// entirely the default manager's.
				getDefaultTrustManager().checkServerTrusted(chain, authType);
			}
		} };
		try
		{
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustManagers, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	 
	/**
	 * Logs one line per entry in the form "key:value1, value2, ". HttpURLConnection reports the
	 * status line under a null key, so that entry is logged as its values alone, for example
	 * "HTTP/1.1 200 OK, ".
	 */
	private void printConnectMap(Map<String,List<String>> maps)
	{
		if(maps == null)
			return;
		Iterator<Entry<String, List<String> > > keyValuePairs = maps.entrySet().iterator();
		String line = "";
		for (int i = 0; i < maps.size(); i++)
		{
			line = "";
			Entry<String, List<String> > entry = keyValuePairs.next();
			String key = entry.getKey();
			if (key != null)
				line = key + ":";
			List<String> value = entry.getValue();
			Iterator<String> it = value.iterator();
			while (it.hasNext())
			{
				line = line + it.next() + ", ";
			}
			AgentLog.d(TAG, line);
		}     
	}

	private String modifyRemoteM3u8String(String m3u8Str,String prefix,String folder)
            throws IOException
    {
        // The end tag is searched for in the whole text up front, so before any segment is written
        // it is already known whether segment URIs carry timing parameters.
        boolean is_vod = m3u8Str.contains("#EXT-X-ENDLIST");
		BufferedReader br = new BufferedReader(new StringReader(m3u8Str));
		String line = null;
		M3u8File retfile = new M3u8File();
		double allDuration = 0.0;
		// After this clear the map holds only the segments of the playlist being rewritten; keys
		// issued for an earlier playlist are gone.
		M3u8UrlConfig.clearExpMap();
        while ((line = br.readLine()) != null)
		{
			if(line.startsWith("#EXT-X-STREAM-INF"))
			{
				retfile.setType(M3u8File.M3u8Type.Index);
				retfile.addLine(line);
				// The line after a variant tag is taken as its URI. The token is appended before
				// the URI is made absolute, joined with "&" when a "?" appears after the first
				// character and with "?" otherwise. A following line that is empty or a comment is
				// consumed here and not written out.
				line = br.readLine();
				if (line != null && SecurityInfo.getToken().length()>0)
				{
					if( line.indexOf("?") > 0) {
						line = line + "&" + SecurityInfo.getToken();
					}else	{
						line = line + "?" + SecurityInfo.getToken();
					}
				}
				if(line != null && !line.equals("") && !line.startsWith("#"))
				{
					// Variant URIs stay readable: the absolute URL is percent-encoded into the url
					// parameter and tagged curExt=m3u8, so a request for it goes to the prefix
					// again as a playlist and is rewritten in turn.
					line = prefix + "&url=" + URLEncoder.encode(HttpStreamProxy.toAbsUrl(line, folder),"UTF-8") + "&curExt=m3u8";
					retfile.addLine(line);
				}
			}
			else if(line.startsWith("#EXTINF:"))
			{
				retfile.setType(M3u8File.M3u8Type.Url);
				retfile.addLine(line);
				String [] tList = line.split(":");
				// The duration is the text after the first colon, converted by
				// StringUtils.StringToDouble; it feeds both the duration parameter and the running
				// preDur total.
				double t = StringUtils.StringToDouble(tList[1]);
				line = br.readLine();
				// Tags and blank lines between #EXTINF and its URI are copied unchanged, so they
				// stay attached to the segment.
				while(line != null && (line.equals("") || line.startsWith("#")))
				{
					retfile.addLine(line);
					line = br.readLine();
				}
				if(line != null && !line.equals("") && !line.startsWith("#"))
				{
					String absUrl = toAbsUrl(line, folder);
					if (SecurityInfo.getToken().length()>0)
					{
						if( absUrl.indexOf("?") > 0) {
							absUrl = absUrl + "&" + SecurityInfo.getToken();
						}else	{
							absUrl = absUrl + "?" + SecurityInfo.getToken();
						}
					}
					// The token is added to the absolute URL before Security transforms it, so the
					// stored value is the final fetch URL with both applied.
					absUrl = Security.GetInstance().GetUrl(absUrl,Security.ALG_MOGUV_CDN);
					AgentLog.d(TAG,"modifyRemoteM3u8String: absUrl= " + absUrl);
					// The MD5 of that final URL becomes the key, and the real URL never appears in
					// the output. If no key is produced, the URI line is dropped and allDuration
					// is not advanced, although the #EXTINF line has already been written.
					String url_key = MD5Util.getMD5String(absUrl);
					if( url_key == null || "".equals(url_key)){
						continue;
					}
					//1. 存入map,创建md5(absUrl)为url_key
					M3u8UrlConfig.setExpMap(url_key,absUrl);
					AgentLog.d(TAG,"modifyRemoteM3u8String: url_key= " + url_key);
					AgentLog.d(TAG,"modifyRemoteM3u8String: url_value= " + absUrl);
					//2. 用url_key代替url字段的请求,设置curExt=ts
					if (is_vod)
					{
						line = prefix + "&url=" + url_key + "&preDur=" + allDuration + "&duration="
								+ t + "&curExt=ts";
					} else {
						line = prefix + "&url=" + url_key + "&curExt=ts";
					}
					AgentLog.d(TAG,"modifyRemoteM3u8String: line = " + line);
					allDuration += t;
					retfile.addLine(line);
				}
			}else if(line.indexOf("#EXT-X-ENDLIST") != -1)
			{
				retfile.setIsLive(false);
				retfile.addLine(line);
				break;
			}
			else
			{
                retfile.addLine(line);
			}
		}
		AgentLog.i(TAG, "ParserString end =======>");
		// Only the text is returned; the type and live flag recorded on retfile are not read here.
		return retfile.toString();
	}

	private static String toAbsUrl(String url, String location)
	{
	    if(url == null || url.equals(""))
                return "";
		String ret = url;
		if(ret.startsWith("http"))
		{
			return ret;
		}
	
		if(ret.startsWith("/"))
		{
			ret = location.substring(0, location.indexOf("/", 8)) + ret;
		}
		else
		{
			ret = location + ret;
		}
		AgentLog.i(TAG, "toAbsUrl url "+url+" location " + location +" ret " + ret);
		return ret;
		 
	}

	private String GetFolderFromUrl(String url)
    {
        if(url == null || url.equals(""))
            return "";
        String ret = "";
        int endPos = -1;
        if(url.startsWith("http"))
        {
            endPos = url.indexOf("?");
        }
        else
        {
            endPos = url.lastIndexOf("/");
        }

        if(endPos == -1)
        {
            ret = url;
            int last = ret.lastIndexOf("/");
            ret = ret.substring(0, last);
        }
        else
        {
            ret = url.substring(0, endPos);
            int last = ret.lastIndexOf("/");
            ret = ret.substring(0, last);
        }

        if(!ret.endsWith("/"))
        {
            ret = ret + "/";
        }

        return ret;
    }
}
