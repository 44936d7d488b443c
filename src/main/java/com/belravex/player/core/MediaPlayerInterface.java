/*
 * Declares the playback contract each engine offers: setting a data source with autoplay and a
 * start point, play, pause and stop, time and length, video size and region, display mode, and VR
 * controls for sensor, rotation, field of view, stereo and formats. getType reports which
 * MediaPlayerType is behind it, and an agent callback such as ProxyWapper can be attached.
 */
package com.belravex.player.core;

import com.belravex.player.SetDataSourceParams;
import com.belravex.player.WhaleyPlayer;
import com.belravex.player.utils.ProxyWapperInterface;

public interface MediaPlayerInterface {
 
    /**
     * Player state codes: -1 is the error state, and the others run from 0 for idle through
     * preparing, prepared, playing, paused and completed to 7 for destroyed.
     */
    static final int  PlayerStates_Error               = -1;
    static final int  PlayerStates_Idle                = 0;
    static final int  PlayerStates_Preparing           = 1;
    static final int  PlayerStates_Prepared            = 2;
    static final int  PlayerStates_Playing             = 3;
    static final int  PlayerStates_Paused              = 4;
    static final int  PlayerStates_PlaybackCompleted   = 5;
    static final int  PlayerStates_Stopping		  	   = 6;
    static final int  PlayerStates_Destroyed		   = 7;
	
	public final static float STEREO_CAMERA_DISTANCE = 1024.0f;
	
	
	public void setHttpAgentCallback(ProxyWapperInterface agentCallback);

	public MediaPlayerType getType();
	
	/**
	 * Both overloads take the URL and the autoplay flag; one takes a plain position as the start
	 * point and the other a SetDataSourceParams option.
	 */
	public void setDataSourceAndPlay(String url, boolean bAutoPlay, long position);
	
	public void setDataSourceAndPlay(String url, boolean bAutoPlay, SetDataSourceParams option);

    public void destroy(boolean bKeepLastFrame);

    public boolean isPlaying();
    
    public boolean isPaused();
    
    public boolean isSeekable();

    public void resume();
    public void pause();
    public void stop();

    public long getTime();
    public void setTime(long time);
    public long getLength();

    public int getVideoWidth();
    public int getVideoHeight();

    public void setVideoRegion(int x, int y, int w, int h);
    
	public void setDisplayMode(int mode, boolean bSyncWithNative);
	
	public int getDisplayMode();
	
	/**
	 * VR support methods.
	 */
	
	public void enableVrSensor(boolean enable);

	public void vrSetRotation(float x, float y, float z);

	public void vrResetRotation();

	public void vrSetFOV(float fov);
	
	public void switchMonocularOrStereo(boolean isMonocular);

	public void switchWatchMode(WhaleyPlayer.WatchModes watchMode);

	public void switchVideoFormat(WhaleyPlayer.WPVideoFormat videoFormat);

	public void enableVrMode(boolean enable);
	
}
