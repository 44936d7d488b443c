/*
 * Playback contract for the handles that WhaleyPlayerStore returns. It covers loading a URL and
 * starting, transport control, position and network speed queries, display geometry, VR and stereo
 * settings, and two independent subtitle slots. Callers get an instance from a WhaleyPlayerStore
 * factory, give it a source through one of the setDataSourceAndPlay overloads, then drive it with
 * pause, resume, seekTo and stop.
 */
package com.belravex.player;

import android.app.Activity;

import com.belravex.Subtitle.ExtSubtitle;
import com.belravex.Subtitle.SubtitleInfo;
import com.belravex.videoParser.result.ParsedResultInfo;

public interface WhaleyPlayer {

	/**
	 * Display mode values for setDisplayMode and getDisplayMode. SURFACE_ASPECT_MIN and
	 * SURFACE_ASPECT_MAX bound the range 0..5, so MIN equals SURFACE_BEST_FIT (0) and MAX equals
	 * SURFACE_235_100 (5).
	 */
	public static final int SURFACE_ASPECT_MIN = 0;
	public static final int SURFACE_BEST_FIT = 0;
	public static final int SURFACE_FILL = 1;
	public static final int SURFACE_16_9 = 2;
	public static final int SURFACE_4_3 = 3;
	public static final int SURFACE_ORIGINAL = 4;
	public static final int SURFACE_235_100 = 5;
	public static final int SURFACE_ASPECT_MAX = 5;
	
	/**
	 * Backend choices. getType reports the current one and switchType requests another, returning
	 * a boolean outcome. WhaleyPlayerStore.getSohuPlayer passes SOHU_ONLY_PLAYER.
	 */
	public static enum PlayerTypes
	{
		NATIVE_PLAYER,
		THRID_PARTY_PLAYER,
		SOHU_ONLY_PLAYER
	}
	
	public static enum WPVideoFormat
	{
		VF_NONE,
		VF_2D,
		VF_3D_SIDEBYSIDE,
		VF_3D_OVERUNDER
	}

    /**
     * Viewing modes for switchWatchMode. The two PANO values share the octahedron and spherome
     * names used in SetDataSourceParams.VideoPatterns.
     */
    public static enum WatchModes
    {
        WATCHMODE_NONE,
        WATCHMODE_PLAN,
        WATCHMODE_PANO_OCTAHEDRON,
        WATCHMODE_PANO_SPHEROME
    }
	
	// ---------------------------------------------------------------- Player actions
    
    public void setDataSourceAndPlay(String mediaUrl,SetDataSourceParams setDataSourceParams);
    
	void destroy();
	
	/**
	 * player pause command
	 */
	public void pause();
	
	/**
	 * player resume command
	 */
	public void resume();
	
	/**
	 * player stop command
	 */
	public void stop();
	
	/**
	 * Overload that takes the parsed result info and start position directly instead of a
	 * SetDataSourceParams bundle.
	 */
	void setDataSourceAndPlay(String path, ParsedResultInfo resultInfo, long startPos);
	
	/**
	 * return if current play is playing or not
	 */
	boolean isPlaying();
    
	// ---------------------------------------------------------------- Player info
	
	/**
	 * return current play time (milliseconds)
	 */
	long getCurrentTime();
	
	/**
	 * return duration of current video
	 */
	long getTotalTime();

	// ---------------------------------------------------------- Player control
	 /**
	   * set current seek point
	   */
	void seekTo(long time);

	// ---------------------------------------------------------- Display control
	/**
	 * 设置播放器的显示区域
	 */
	void setBoundary(int x, int y, int w, int h);

	/**
	 * 设置播放模式。
	 * @param adjustNow 自适应
	 */
	void setDisplayMode(int mode, boolean adjustNow);

	/**
	 * 获取当前播放模式。
	 */
	int getDisplayMode();
	
	// ---------------------------------------------------------- Ohther
	/**
	 * enable skipping title and tail 
	 */
	void enableSkipTitleTail(boolean enable);
	
	/**
	 * 获取当前网速
	 */

	public long getSpeed();
	
	/**
	 * 获取平均网速
	 */
	public long getAverageSpeed();
	
	/**
	 * Get speed jitter.
	 */
	public double getSpeedJitter();
	
	/**
	 * set player play timeout
	 * @param startPlayTimeout first time
	 * @param playingTimeout  buffering time
	 */
	public void setPlayTimeout(long startPlayTimeout, long playingTimeout);

	void setCurrentActivity(Activity activity);
	
	PlayerTypes getType();
	
    boolean switchType(PlayerTypes pType);
    
    void enableVrSensor(boolean enable);
    
    void enableVrMode(boolean enable);
    
    void vrSetRotation(float x, float y, float z);
    
    void vrSetFOV(float fov);
    
    void vrResetRotation();
    
    void switchMonocularOrStereo(boolean isMonocular);
    
    void switchWatchMode(WatchModes mode);
    
    void switchVideoFormat(WPVideoFormat format);
    
    /**
     * The two subtitle slots are set independently, either from a SubtitleInfo or from a URL with
     * a delay, and each reports timed text through its own listener.
     */
    public void setSubtitleOne(SubtitleInfo subtitleInfo, ExtSubtitle.OnTimedTextListener listener);
    
    public void setSubtitleOne(String subUrl, long delay, ExtSubtitle.OnTimedTextListener onTimedTextListener);
    
    public void setSubtitleOneDelay(long delayMSec);
    
    public void setSubtitleTwo(SubtitleInfo subtitleInfo, ExtSubtitle.OnTimedTextListener listener);
    
    public void setSubtitleTwo(String subUrl, long delay, ExtSubtitle.OnTimedTextListener onTimedTextListener);
    
    public void setSubtitleTwoDelay(long delayMSec);
    
}
