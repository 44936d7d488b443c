/*
 * Extends the basic player contract with list playback, simulated messages, switching to another
 * engine type and two separate subtitle tracks. Each track can be set from a SubtitleInfo or from
 * a URL with a start delay, and its delay can be changed afterwards.
 */
package com.belravex.player.core;

import android.os.Bundle;

import com.belravex.Subtitle.ExtSubtitle;
import com.belravex.Subtitle.SubtitleInfo;

public interface MediaListPlayerInterface extends MediaPlayerInterface{

	void playMediaList(final MediaList mediaList);
	
	void simulateMessage(int what, Bundle bundle);
	
	boolean switchType(MediaPlayerType newType);


	void setSubtitleOne(SubtitleInfo subtitleInfo, ExtSubtitle.OnTimedTextListener listener);

	void setSubtitleOne(String url, long delay, ExtSubtitle.OnTimedTextListener listener);

	void setSubtitleTwo(SubtitleInfo subtitleInfo, ExtSubtitle.OnTimedTextListener listener);

	void setSubtitleTwo(String url, long delay, ExtSubtitle.OnTimedTextListener listener);

	void setSubtitleOneDelay(long time);

	void setSubtitleTwoDelay(long time);
	

}
