/*
 * Turns a playback URL into the URL the engine should open. When P2P info is set it uses the P2P
 * source; otherwise it routes supported URLs through HttpAgent with merged request headers. It
 * keeps the session id and the URL it returned so that the buffering callbacks report to the same
 * agent session. Callers set media info, headers or P2P info before startAgent, and clearInfo
 * drops all three.
 */
package com.belravex.player.core;

import com.moretv.peertopeer.Moretvp2p;
import com.belravex.agent.HttpAgent;
import com.belravex.agent.utils.AgentLog;
import com.belravex.player.utils.ProxyWapperInterface;
import com.belravex.videoParser.result.ParsedResultInfo;

import java.util.HashMap;
import java.util.Map;

public class ProxyWapper implements ProxyWapperInterface {

	private final static String TAG = "HttpAgentInstance";
	/**
	 * Stays "-1" until startAgent meets a supported URL, and the buffering callbacks send
	 * whichever id is current.
	 */
	private String playStrSessionId_ = "-1";	
	/**
	 * Holds the URL last returned on the agent path, and the buffering callbacks test this value
	 * for support rather than the caller's URL.
	 */
	private String initUrl = "";

    private ParsedResultInfo mediaInfo = null;
    private Map<String, String> headers = null;
    private P2PInfo mP2PInfo = null;

    //url是否用了HttpAgent
    private boolean usingHttpAgent = false;

    //url是否用了p2p
    private boolean usingP2P = false;

    class P2PInfo{
        String url;
        String code;
        String id;
    }
    
	public void clearInfo(){
        mediaInfo = null;
        headers = null;
        mP2PInfo = null;
    }

    @Override
    public void setMediaInfo(ParsedResultInfo mf){
        mediaInfo = mf;
    }

    /** The app's headers for the origin, sent beside the media info's; on a clash the media info's win. */
    public void setHeaders(Map<String, String> h){
        headers = h;
    }

    /***
     * url 点播url p2p
     * code 访问令牌
     * id p2p凭证*/
    @Override
    public void setP2PInfo(String url, String code, String id){
        mP2PInfo = new P2PInfo();
        mP2PInfo.url = url;
        mP2PInfo.code = code;
        mP2PInfo.id = id;
    }

	/**
	 * @param url 
	 * 返回：如果url符合代理条件，则返回代理url，否则返回原始url
	 * */
	@Override
	public String startAgent(String url) {

	    //p2p优先
        if(null != mP2PInfo) {
            // Set P2P info wins over everything else: media info and headers are ignored, and
            // initUrl and the session id are left unchanged.
            Moretvp2p.getInstance().setDataSource(mP2PInfo.url, mP2PInfo.code, mP2PInfo.id);
            usingP2P = true;
            return Moretvp2p.getInstance().getP2pPlayUrl();
        }

		String urlExt = null;
		HashMap<String, String> httpHeaders = null;
		initUrl = url;
		if (mediaInfo != null) {
			if (mediaInfo.getCurext() != null) {
				urlExt = mediaInfo.getCurext(); // mediaInfo.getCurext()有可能是null
			}

			httpHeaders = mediaInfo.getHeadMap();
		}
		if (headers != null) {
			// The app headers are copied first so that putAll lets the media info's headers
			// replace equal keys. For example, app {UA:a} plus media {UA:b} gives UA:b. With no
			// app headers, the media info's map is used as it is.
			HashMap<String, String> all = new HashMap<String, String>(headers);
			if (httpHeaders != null)
				all.putAll(httpHeaders);
			httpHeaders = all;
		}

		// Only supported URLs are rewritten. For any other URL, initUrl stays the input, and the
		// flag below is set either way.
		if (HttpAgent.getInstance().isSupportUrl(url)) {
			playStrSessionId_ = HttpAgent.getInstance().generateUID(url);
			AgentLog.i(TAG, "headers is " + httpHeaders);
			HttpAgent.getInstance().setRequestHeaders(httpHeaders);
			initUrl = HttpAgent.getInstance().generatePlayUrl(playStrSessionId_, url, urlExt);
		}
        usingHttpAgent = true;
		return initUrl;
	}


	/**
     * Callback to notify the host that player engine start buffering
     * @param bufferSeconds
     *            Current seconds in buffering
     */
    @Override
    public void NotifyPlayBuffering(int bufferSeconds) {
		if (HttpAgent.getInstance().isSupportUrl(initUrl)) {
			HttpAgent.getInstance().NotifyPlayBuffering(playStrSessionId_, bufferSeconds);
		}
    }


    /**
     * Callback to notify the host that player engine end buffering
     */
    @Override
    public void NotifyPlayBufferDone() {
		if (HttpAgent.getInstance().isSupportUrl(initUrl)) {
			HttpAgent.getInstance().NotifyPlayBufferDone(playStrSessionId_);

		}
    }

	@Override
	public void stopAgent() {
		// The HttpAgent path only clears its flag. P2P is stopped and its info dropped only when
		// the agent flag is not set.
		if(usingHttpAgent) {
			usingHttpAgent = false;
		} else if(usingP2P){
			Moretvp2p.getInstance().stop();
			usingP2P = false;
			mP2PInfo = null;
		}
	}



}
