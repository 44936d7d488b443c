/*
 * Declares the operations a player uses to drive a separate agent: passing it source details,
 * starting and stopping it for a URL, and reporting buffering state.
 */
package com.belravex.player.utils;

import com.belravex.videoParser.result.ParsedResultInfo;

public interface ProxyWapperInterface {
	public void setP2PInfo(String url, String code, String id);
	public void setMediaInfo(ParsedResultInfo info);
	public String startAgent(String url);
	public void NotifyPlayBuffering(int bufferSeconds);
	public void NotifyPlayBufferDone();
	public void stopAgent();
}
