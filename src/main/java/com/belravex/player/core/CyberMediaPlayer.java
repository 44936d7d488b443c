/*
 * Wraps a BVideoView as a MediaPlayerInterface. The constructor adds the view to a FrameLayout
 * holder and registers its listeners. Public control calls go to a PlayerCommandHelper that is
 * given the inner command object, whose do-methods make the BVideoView calls. The listeners and
 * the command methods share mPlayerStatus: the listeners update it and notify SYNC_Playing, on
 * which a new load waits while a stop is in progress. Listener events are turned into
 * MediaEventCallback codes. Times cross the interface in milliseconds and reach BVideoView in
 * seconds, through division or multiplication by 1000.
 */
package com.belravex.player.core;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.baidu.cyberplayer.core.BVideoView;
import com.belravex.player.SetDataSourceParams;
import com.belravex.player.WhaleyPlayer;
import com.belravex.player.tools.PlayerLog;
import com.belravex.player.utils.PlayerCommandHelper;
import com.belravex.player.utils.ProxyWapperInterface;

class CyberMediaPlayer implements MediaPlayerInterface{
	private static final String TAG = "CyberMediaPlayer";
	private Context mContext = null;
	private BVideoView videoView = null;
	private MediaEventCallback mediaEventCallback = null;
	private FrameLayout mViewHolder = null;

	/**
	 * Set between the buffering start and end info events; buffer percentages are forwarded only
	 * while it is true.
	 */
	private boolean isBuffering = false;
	/**
	 * Last size read in onPrepared; zero before the first prepare and not cleared when a new
	 * source loads.
	 */
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;
	/**
	 * Becomes true only after a prepare with nonzero size; each new load clears it, and completion
	 * is reported only while it is set.
	 */
	private boolean isPrepared = false;
	/**
	 * Volatile because player callbacks and command methods both use it; onError sets it, each new
	 * load clears it, and while set it blocks completion reports.
	 */
	private volatile boolean isError = false;


	/**
	 * Stays -1 until the constructor gets a Rect or setVideoRegion runs; setVideoRegion does
	 * nothing when all four values match the stored ones.
	 */
	private int region_x = -1;
	private int region_y = -1;
	private int region_w = -1;
	private int region_h = -1;


	/**
	 * Read and written by both the command methods and the BVideoView listeners, hence volatile;
	 * onPrepared moves it from Preparing straight to Playing, so Prepared is never assigned in
	 * this class.
	 */
	private volatile int mPlayerStatus = PlayerStates_Idle;	
	/**
	 * Monitor on which a new load waits while status is Stopping; the completion, error and
	 * prepared callbacks notify it after changing status.
	 */
	private final Object SYNC_Playing = new Object();
	/**
	 * True from a stop until the next load starts; while it is set, completion and error callbacks
	 * are logged but not reported.
	 */
	private boolean skip_complete_message = false;
	private PlayerCommandHelper mPlayerCommandHelper;
	/**
	 * When set and a load asks for it, the URL is passed through startAgent first, and stopAgent
	 * runs when an active player is stopped.
	 */
	ProxyWapperInterface mHttpAgentCallback = null;
    
	/**
	 * The Rect counts both edges: left 100, top 50, right 739, bottom 409 gives margins 100 and 50
	 * and a 640 by 360 view. With a null Rect the region stays -1 and the view matches its parent.
	 */
	public CyberMediaPlayer(Context context, FrameLayout video_holder, MediaEventCallback cb, Rect rec) {
		mContext = context;
		mediaEventCallback = cb;
		mViewHolder = video_holder;
		videoView = new BVideoView(mContext);
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		if( rec != null )
		{
			region_x = rec.left;
			region_y = rec.top;
			region_w = rec.right - rec.left + 1;
			region_h = rec.bottom - rec.top + 1;
			param.leftMargin = region_x;
			param.topMargin = region_y;
			param.rightMargin = 0;
			param.bottomMargin = 0;
			param.width = region_w;
			param.height = region_h;
		}		
		mViewHolder.addView(videoView, param);
		// All public play controls go through this helper, which holds the inner command object
		// that makes the BVideoView calls.
		mPlayerCommandHelper = new PlayerCommandHelper("cybermediaPlayer helper", new CyberWappedPlayerCommand());
		videoView.setVideoScalingMode(1);
		videoView.setOnCompletionListener(mOnCompletionListener);
		videoView.setOnErrorListener(mOnErrorListener);
		videoView.setOnInfoListener(mOnInfoListener);
		videoView.setOnPlayingBufferCacheListener(mOnPlayingBufferCacheListener);
		videoView.setOnPreparedListener(mOnPreparedListener);
		videoView.setOnSeekCompleteListener(mOnSeekCompleteListener);
		videoView.showCacheInfo(false);
		return;
	}

	/**
	 * Does the work behind the helper's commands; each method except doDestroy returns at once
	 * once videoView is null.
	 */
	private class CyberWappedPlayerCommand implements PlayerCommandHelper.WappedPlayerCommand
	{
		/**
		 * Starts a source only when no playback is active. Example: if it is called while Playing,
		 * doStop sets Stopping, and the loop waits until onCompletion or onError sets a new status
		 * and notifies. The loop then rechecks the status and falls through.
		 */
		@Override
		public void doSetDataSourceAndPlay(String url, boolean useAgent, long mseconds) {
			if(videoView == null)
				return;
			// Keeps stopping and waiting until the player leaves states 1 to 4 and 6. Only 0, 5
			// (completed) or -1 (error) let a new source start. An interrupt ends the wait and
			// drops the new source.
			while(mPlayerStatus == PlayerStates_Preparing
					|| mPlayerStatus == PlayerStates_Prepared
					|| mPlayerStatus == PlayerStates_Playing
					|| mPlayerStatus == PlayerStates_Paused
					|| mPlayerStatus == PlayerStates_Stopping
					)
			{
				PlayerLog.d(TAG, "EVENT_PLAY " + mPlayerStatus );
				
				if(mPlayerStatus != PlayerStates_Stopping)
					doStop();//wait for ready to play new source.
				synchronized (SYNC_Playing) {
					try {
						// The callback may have come before this lock was taken.
						if(mPlayerStatus == PlayerStates_Stopping)
							SYNC_Playing.wait();
						PlayerLog.v(TAG, "wait player status to idle");
					} catch (InterruptedException e) {
						e.printStackTrace();
						Thread.currentThread().interrupt();
						return;
					}
				}
			}
			// Rechecked because doDestroy may have cleared the view during the wait.
			if(videoView == null)
				return;
			if (url == null || (url.length() == 0) )
				return;

		    PlayerLog.d(TAG, "playUrlInternal url "+url + " mseconds " + mseconds);
			// Cleared so that the previous source's error or prepare does not gate completion
			// reports for this one.
			isPrepared = false;
			isError = false;
			String real_url = url;
			if(mHttpAgentCallback != null && useAgent)
			{
				real_url =  mHttpAgentCallback.startAgent(url);
			}
			videoView.setVideoPath(real_url);
			// The start offset is sent in seconds: 90500 ms seeks to 90, and the remainder is
			// dropped.
			if (mseconds > 0)
			{
				videoView.seekTo(mseconds/1000);				
			}
			videoView.start();
			// Completion and error callbacks check skip_complete_message, so clearing it here lets
			// them report again for the new source.
			mPlayerStatus = PlayerStates_Preparing;
			skip_complete_message = false;
			return;
		}

		@Override
		public void doStop() {
			if(videoView == null)
				return;
			PlayerLog.d(TAG, "stopInternal called in state "+mPlayerStatus);
			// Idle, completed, error and stopping states are left untouched, so a second stop call
			// does nothing.
			if(mPlayerStatus == PlayerStates_Preparing
					|| mPlayerStatus == PlayerStates_Prepared
					|| mPlayerStatus == PlayerStates_Playing
					|| mPlayerStatus == PlayerStates_Paused)
			{
				// Must be set before stopPlayback so the callbacks the stop triggers are dropped,
				// and do not have their status overwritten by Stopping.
				skip_complete_message = true;
				mPlayerStatus = PlayerStates_Stopping;
				videoView.stopPlayback();
				// Only states Preparing to Paused are stopped, and only then is the agent stopped.
				if(mHttpAgentCallback != null)
					mHttpAgentCallback.stopAgent();			
			}
		}

		@Override
		public void doResume() {
			if(videoView == null)
				return;
			PlayerLog.d(TAG, "playInternal called in state "+mPlayerStatus);

			// Only a prepared or paused player is resumed; other states ignore the call.
			if(mPlayerStatus == PlayerStates_Prepared || mPlayerStatus == PlayerStates_Paused)
			{
				videoView.resume();
				mPlayerStatus = PlayerStates_Playing;
			}
			return;
		}

		@Override
		public void doPause() {
			if(videoView == null)
				return;
			PlayerLog.d(TAG, "pauseInternal called in state " + mPlayerStatus);
			// A second pause does nothing, and states other than Prepared or Playing are ignored.
			if(mPlayerStatus == PlayerStates_Paused )
				return;

			if(mPlayerStatus == PlayerStates_Prepared
					|| mPlayerStatus == PlayerStates_Playing)
			{
				videoView.pause();
				mPlayerStatus = PlayerStates_Paused;			
			}
			return;
		}

		@Override
		public void doSetTime(long time) {
			if(videoView == null)
				return;
			PlayerLog.d(TAG, "setTimeInternal called in state " + mPlayerStatus);
			// 校验
			if (mPlayerStatus == PlayerStates_Prepared
					|| mPlayerStatus == PlayerStates_Playing
					|| mPlayerStatus == PlayerStates_Paused) {
				// Milliseconds become whole seconds: 12500 seeks to 12.
				videoView.seekTo((int)(time / 1000));
			}
		}

		@Override
		public void doDestroy() {
			// Only the reference is dropped; the listeners and the view in the holder stay as they
			// are, and every other do-method returns early from then on.
			videoView = null;
			PlayerLog.d(TAG, "destroyInternal");
		}
	};
	
	BVideoView.OnCompletionListener mOnCompletionListener = new BVideoView.OnCompletionListener() {

        public void onCompletion() {
        	PlayerLog.d(TAG, "onCompletion");
        	// The status changes before the notify so that the waiting load sees a state other
        	// than Stopping when it wakes.
        	mPlayerStatus = PlayerStates_PlaybackCompleted;
        	synchronized (SYNC_Playing) {
        		SYNC_Playing.notify();
			}
			if (!isError && !skip_complete_message && isPrepared)        	
			{
				PlayerLog.d(TAG, "onCompletion callback");
				mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_PLAY_COMPLETE, null);
			}
			else if(isError || isPrepared)
			{
				PlayerLog.d(TAG, "skip onCompletion");
			}
        }
    };
    
    BVideoView.OnErrorListener mOnErrorListener = new BVideoView.OnErrorListener() {
        
        // Returns true on both branches. A load waiting on a stop is released either way, and the
        // caller receives EVENT_MEDIA_PLAY_ERROR with type ERROR_PLAYER_IO only when no stop was
        // requested.
        public boolean onError(int what, int extra) {
        	PlayerLog.i(TAG, "onError what="+what+" extra="+extra);
        	isError = true;
        	mPlayerStatus = PlayerStates_Error;
        	synchronized (SYNC_Playing) {
        		SYNC_Playing.notify();
			}
        	if(skip_complete_message)
        	{
        		PlayerLog.d(TAG, "skip_complete_message in mOnErrorListener");
        		return true;
        	}
        	else
        	{
        		PlayerLog.i(TAG, "onError callback");
            	Bundle b = new Bundle();
            	b.putInt("type", MediaEventCallback.ERROR_PLAYER_IO);
            	mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_PLAY_ERROR, b);            	
        	}
            return true;
        }
    };
	
    BVideoView.OnInfoListener mOnInfoListener = new BVideoView.OnInfoListener() {

        // 701 and 702 match the Android MediaPlayer buffering start and end info codes, as the
        // logs name them; other codes are ignored, and false is returned in every case.
        public boolean onInfo(int what, int extra) {
            switch (what) {
                case 701:
                	PlayerLog.i(TAG, "BVideoView.MEDIA_INFO_BUFFERING_START");
                    // 此时视频已经卡顿
                    isBuffering = true;
                    mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_BUFFERING_START, null);
                    break;
                case 702:
                    // 缓冲结束
                	PlayerLog.i(TAG, "BVideoView.MEDIA_INFO_BUFFERING_END");

                	isBuffering = false;
                	mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_BUFFERING_END, null);
                    break;
                default:
                    break;
            }
            return false;
        }
    };
    
    BVideoView.OnPlayingBufferCacheListener mOnPlayingBufferCacheListener = new BVideoView.OnPlayingBufferCacheListener() {
        
        // The percent is passed on under the "percent" key, but only between buffering start and
        // end.
        public void onPlayingBufferCache(int percent) {
        	if(isBuffering) {
              	Bundle b = new Bundle();
            	b.putInt("percent", percent);
            	mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_BUFFERING, b);
        	}
        }
    };

    BVideoView.OnPreparedListener mOnPreparedListener = new BVideoView.OnPreparedListener() {

        public void onPrepared() {
        	PlayerLog.i(TAG, "BVideoView OnPreparedListener");
            mVideoWidth = videoView.getVideoWidth();
            mVideoHeight = videoView.getVideoHeight();
            // A zero width or height counts as a failed prepare: status becomes Error and no events
            // are sent.
            if(mVideoWidth> 0 && mVideoHeight > 0)
            {

            	// A stop was requested during prepare. Release the waiting load without reporting,
            	// and leave status Playing so the wait loop stops the player again.
            	if(mPlayerStatus == PlayerStates_Stopping)
            	{
            		PlayerLog.i(TAG, "stop OnPreparedListener");
            		mPlayerStatus = PlayerStates_Playing;
                	synchronized (SYNC_Playing) {
                		SYNC_Playing.notify();
        			}
            		return;
            	}
            	// Events go out in the order prepared, start-play, size-changed, and by then
            	// getVideoWidth and getVideoHeight return the new size.
            	mPlayerStatus = PlayerStates_Playing;
            	
            	isPrepared = true;
            	mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_PREPARED, null);
                mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_STARTPLAY, null);
                mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_SIZE_CHANGED, null);

            }
            else
            {
            	mPlayerStatus = PlayerStates_Error;
            	isPrepared = false;
            }
            PlayerLog.d(TAG, "OnPreparedListener mVideoWidth/mVideoHeight"+mVideoWidth+"/"+mVideoHeight);
        }
    };

    BVideoView.OnSeekCompleteListener mOnSeekCompleteListener = new BVideoView.OnSeekCompleteListener() {

        public void onSeekComplete() {
        	// Reported for every seek, without checking status or whether a stop is in progress.
        	mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_SEEK_COMPLETE, null);
        }
    };

    
    @Override
	public MediaPlayerType getType() {
		return MediaPlayerType.INSTANCE_B_CYBER;
	}

		
    /**
     * Listeners are detached first so that BVideoView has none left to call. The view leaves the
     * holder only when manual is true, and the helper is destroyed last.
     */
    @Override
	public void destroy(boolean manual) {
    	videoView.setOnCompletionListener(null);
    	videoView.setOnErrorListener(null);
    	videoView.setOnInfoListener(null);
    	videoView.setOnPlayingBufferCacheListener(null);
    	videoView.setOnPreparedListener(null);
    	videoView.setOnSeekCompleteListener(null);
    	
    	if(manual)
    	{
	    	mViewHolder.removeView(videoView);
	    	mViewHolder = null;
    	}
    	mPlayerCommandHelper.destroy();
    }

	/**
	 * Null or empty URLs are dropped here before they reach the helper; the command repeats the
	 * check after its wait.
	 */
	@Override
	public void setDataSourceAndPlay(String url, boolean useAgent, long mseconds) {
		// 打开网络 URL媒体
		if (url == null || (url.length() == 0) )
			return;
		mPlayerCommandHelper.setDataSourceAndPlay(url, useAgent, mseconds);
		return;
	}

	/**
	 * Display mode is not handled: setting it does nothing and getDisplayMode reports 0.
	 */
	@Override
	public void setDisplayMode(int mode, boolean animation) {
	}

	@Override
	public int getDisplayMode() {
		return 0;
	}

	@Override
	public void resume() {
		PlayerLog.i(TAG, "resume");
		mPlayerCommandHelper.resume();
		return;
	}
	
	@Override
	public void pause() {
		PlayerLog.i(TAG, "pause");
		mPlayerCommandHelper.pause();
		return;
	}

	@Override
	public void stop() {
		PlayerLog.i(TAG, "stop");
		mPlayerCommandHelper.stop();
		return;
	}

	/**
	 * BVideoView position is in seconds here, so 12 becomes 12000 and results step in whole
	 * seconds.
	 */
	@Override
	public long getTime() {
		if(videoView == null)
			return 0;
		long mseconds = videoView.getCurrentPosition();//return mediaplayer time is secound.
		mseconds *= 1000;
		return mseconds;			
	}

	/**
	 * Goes through the helper, so the seek only happens in a prepared, playing or paused state.
	 */
	@Override
	public void setTime(long time) {
		if(videoView == null)
			return;
		mPlayerCommandHelper.setTime(time);
	}

	/**
	 * Duration in seconds times 1000, or 0 outside the prepared, playing and paused states,
	 * including while preparing.
	 */
	@Override
	public long getLength() {
		if(videoView == null)
			return 0;
		if(mPlayerStatus == PlayerStates_Prepared 
				|| mPlayerStatus == PlayerStates_Playing
				|| mPlayerStatus == PlayerStates_Paused)
			return videoView.getDuration() * 1000;
		else
			return 0;
	}

	/**
	 * Outside the active states, false is returned without asking the view.
	 */
	@Override
	public boolean isPlaying() {
		if(videoView == null)
			return false;
		if(mPlayerStatus == PlayerStates_Prepared 
				|| mPlayerStatus == PlayerStates_Playing
				|| mPlayerStatus == PlayerStates_Paused)
			return videoView.isPlaying();
		else
			return false;
	}

	/**
	 * Reports seekable for every source and state.
	 */
	@Override
	public boolean isSeekable() {
		return true;
	}

	/**
	 * Only the millisecond-offset overload is supported; this overload and the VR and format calls
	 * below throw UnsupportedOperationException.
	 */
	@Override
	public void setDataSourceAndPlay(String url, boolean useAgent,
			SetDataSourceParams sourceParam) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Width and height are used as given, not recomputed from edges, and the right and bottom
	 * margins keep their previous values.
	 */
	@Override
	public void setVideoRegion(int x, int y, int w, int h) {
		PlayerLog.d(TAG, "setVideoRegion x" +x+" y "+y+" w "+w+" h "+h);
		if (region_x == x && region_y == y && region_w == w && region_h == h)
		{
			PlayerLog.d(TAG, "setVideoRegion same return");
			return;
		}
		region_x = x;
		region_y = y;
		region_w = w;
		region_h = h;
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) videoView.getLayoutParams();
		lp.width = region_w;
		lp.height = region_h;
		lp.leftMargin = region_x;
		lp.topMargin = region_y;
		videoView.setLayoutParams(lp);
	}

	@Override
	public void enableVrSensor(boolean able) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void enableVrMode(boolean enable)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void vrSetRotation(float xPer, float yPer, float zDegree) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void vrSetFOV(float degree) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void vrResetRotation() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void switchMonocularOrStereo(boolean monocular) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void switchWatchMode(WhaleyPlayer.WatchModes mode) {
		throw new UnsupportedOperationException();
	}


	@Override
	public void switchVideoFormat(WhaleyPlayer.WPVideoFormat video_format) {
		throw new UnsupportedOperationException();
	}


	/**
	 * Used on the next load and stop; setting null turns the agent off.
	 */
	@Override
	public void setHttpAgentCallback(ProxyWapperInterface httpAgentCallback) {
		mHttpAgentCallback = httpAgentCallback;
	}

	/**
	 * True only in the Paused status, without asking the view.
	 */
	@Override
	public boolean isPaused() {
		if(videoView == null)
			return false;
		if(mPlayerStatus == PlayerStates_Paused)
			return true;
		else
			return false;		
	}

	/**
	 * Last prepared width, not reset between sources.
	 */
	@Override
	public int getVideoWidth() {
		return mVideoWidth;
	}

	@Override
	public int getVideoHeight() {
		return mVideoHeight;
	}

	
}
