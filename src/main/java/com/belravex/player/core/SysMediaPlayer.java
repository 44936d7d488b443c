/*
 * Plays one URL at a time through an android.media.MediaPlayer and draws its video into a
 * SurfaceView that it adds to a caller-given FrameLayout. Play, pause, stop and seek calls go to a
 * PlayerCommandHelper, which is built with the inner SysWappedPlayerCommand whose do* methods act
 * on the MediaPlayer; getters read the shared state directly. The MediaPlayer listeners and the
 * SurfaceHolder callback update mPlayerState and the pending flags mStartWhenPrepared and
 * mSeekWhenPrepared, and turn player events into MediaEventCallback events. A source is prepared
 * only once a surface exists: surfaceCreated replays the remembered URL, and surfaceDestroyed
 * stops playback and keeps the position for that replay. An optional ProxyWapperInterface may
 * rewrite the URL and is told about resumes, pauses and stops.
 */
package com.belravex.player.core;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import com.belravex.player.SetDataSourceParams;
import com.belravex.player.WhaleyPlayer;
import com.belravex.player.tools.PlayerLog;
import com.belravex.player.utils.PlayerCommandHelper;
import com.belravex.player.utils.ProxyWapperInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;

public class SysMediaPlayer implements MediaPlayerInterface {
	private Context mContext;
	private final static String TAG = "SysMediaPlayer";
	/**
	 * Lock for mSurfaceHolder and url_to_play between the surface callbacks and
	 * doSetDataSourceAndPlay; being an interned literal, it is one monitor shared by every
	 * instance.
	 */
	private final static String SYNC_STRING = "SystemMediaPlayerSync";
	
	private MediaPlayer mMediaPlayer = null;
	private MediaEventCallback mediaEventCallback;
	
	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder = null;
	private FrameLayout mViewHolder = null;
	
	// 0 idle, 1 preparing, 2 prepared, 3 playing, 4 paused, 5 completed, 7 released, -1 error
	private volatile int mPlayerState;

	/**
	 * Holds milliseconds and is cleared by onPrepared after seeking. doSetTime stores here before
	 * the player is prepared, and surfaceDestroyed saves the current position here for the replay
	 * in surfaceCreated.
	 */
	private int mSeekWhenPrepared;  // recording the seek position while preparing
	/**
	 * True means start as soon as prepared. doPause outside Playing, Completed and Paused clears
	 * it, doResume and each new source set it, and isPaused reports true while it is false.
	 */
	private boolean mStartWhenPrepared;
	/**
	 * Duration in milliseconds cached by getLength; -1 means not yet read or no source loaded.
	 */
	private long mDuration;
	/**
	 * Stays 0 until a positive size is reported; a nonzero product is what lets onPrepared or
	 * onVideoSizeChanged start playback.
	 */
	private int mVideoWidth = 0, mVideoHeight = 0;
	/**
	 * Display mode from setDisplayMode, read only by setVideoRatioForHisi when setVideoRegion
	 * applies a changed region.
	 */
	private int mCurrentSize = 0;
	/**
	 * True between MEDIA_INFO_BUFFERING_START and MEDIA_INFO_BUFFERING_END; it gates buffering
	 * percentage events and defers the prepared event.
	 */
	private boolean isBuffering = false;
	/**
	 * Set when onPrepared arrives during buffering. The prepared and started events are then sent
	 * at BUFFERING_END, and the start paths hold back their own started event meanwhile.
	 */
	private boolean skipOnprepareNotifyWhileBuffering = false;
	/**
	 * Last requested URL before any agent rewrite, kept so surfaceCreated can replay it; doDestroy
	 * clears it.
	 */
	private String url_to_play = null;
	private boolean mUseAgent = false;
	/**
	 * Raised by doStop before tearing down so completion and error callbacks caused by the
	 * teardown are dropped; cleared once a new prepareAsync is issued.
	 */
	private boolean skip_complete_message = false;
	/**
	 * Position captured by onError when the player was playing, returned by getTime in the error
	 * state; each new source resets it to 0.
	 */
	private int timeWhenErrorOccer = 0;

	private class SysWappedPlayerCommand implements PlayerCommandHelper.WappedPlayerCommand {
		@Override
		public void doSetDataSourceAndPlay(String url, boolean useAgent, long offset) {
			// Runs first, while mUseAgent still holds the previous source's flag, so the agent of
			// that source is the one stopped.
			doStop();
			try {
				// The offset and URL are stored before the surface check so the replay from
				// surfaceCreated uses them.
				mSeekWhenPrepared = (int) offset;
				mUseAgent=useAgent;
				url_to_play=url;
				// Without a surface nothing is prepared; surfaceCreated later calls
				// setDataSourceAndPlay again with the stored URL, flag and offset.
				synchronized (SYNC_STRING) {
					PlayerLog.d(TAG, "playUrlInternal SYNC_STRING");
					if (mSurfaceHolder == null) {
						PlayerLog.d(TAG, "playUrlInternal SYNC_STRING return");
						return;
					}
				}
				PlayerLog.d(TAG, "playUrlInternal SYNC_STRING end");
				String real_url=url;
				// With no agent callback or useAgent false the URL is used unchanged.
				if(mHttpAgentCallback!=null && useAgent){
					real_url = mHttpAgentCallback.startAgent(url);
				}
				PlayerLog.d(TAG, "doSetDataSourceAndPlay " + real_url+" useAgent:"+useAgent+" offset:"+offset);
				// Per-source state is reset here; setting mStartWhenPrepared to true means a pause
				// made during an earlier source does not hold this one.
				mStartWhenPrepared = true;
				isBuffering = false;
				skipOnprepareNotifyWhileBuffering = false;
				timeWhenErrorOccer = 0;
				mDuration = -1;
				mVideoWidth = 0;
				mVideoHeight = 0;
				if(mMediaPlayer!=null){
					// reset returns the player to its idle state, where setDataSource is allowed
					// whatever state the previous source left behind, including error.
					mMediaPlayer.reset();
					mPlayerState = PlayerStates_Idle;
					mMediaPlayer.setDataSource(mContext, Uri.parse(real_url));
					mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					// Returns at once; onPrepared continues the sequence with the pending seek and
					// the start.
					mMediaPlayer.prepareAsync();
					mPlayerState = PlayerStates_Preparing;
					// Cleared only after prepareAsync succeeded; on an exception it keeps the
					// value doStop gave it.
					skip_complete_message = false;
				}
				PlayerLog.d(TAG, "play url end ");
			} catch (IllegalArgumentException e) {
				// All four exception types end the same way through doSetDataSourceFailed.
				e.printStackTrace();
				doSetDataSourceFailed();
			} catch (SecurityException e) {
				e.printStackTrace();
				doSetDataSourceFailed();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				doSetDataSourceFailed();
			} catch (IOException e) {
				e.printStackTrace();
				doSetDataSourceFailed();
			}
		}

		/**
		 * A source that cannot be set or prepared ends as an error: state -1, the agent started for
		 * it stopped, and 109 with type 300202 sent.
		 */
		private void doSetDataSourceFailed() {
			mPlayerState = PlayerStates_Error;
			if(mHttpAgentCallback!=null && mUseAgent){
				mHttpAgentCallback.stopAgent();
			}
			Bundle data = new Bundle();
			data.putInt("type", MediaEventCallback.ERROR_PLAYER_IO);
			mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_PLAY_ERROR, data);
		}

		@Override
		public void doStop() {
			if (mMediaPlayer == null)
				return;
			PlayerLog.d(TAG, "stop called in state " + mPlayerState);
			try {
				// Idle, Error and Destroyed states are left untouched, so stopping twice is
				// harmless.
				if (mPlayerState == PlayerStates_Prepared
						|| mPlayerState == PlayerStates_Preparing
						|| mPlayerState == PlayerStates_Playing
						|| mPlayerState == PlayerStates_Paused
						|| mPlayerState == PlayerStates_PlaybackCompleted) {
					// Set before stop and reset so onCompletion and onError raised by the teardown
					// are ignored.
					skip_complete_message = true;
					// stop is skipped while preparing, where reset alone abandons the pending
					// prepare.
					if(mPlayerState != PlayerStates_Preparing)
						mMediaPlayer.stop();
					mMediaPlayer.reset();
					mPlayerState = PlayerStates_Idle;
					if(mHttpAgentCallback!=null && mUseAgent){
						mHttpAgentCallback.stopAgent();
					}
				}
			} catch (IllegalStateException e) {
				// A failed teardown leaves the state as Error; the reset in doSetDataSourceAndPlay
				// recovers from it.
				e.printStackTrace();
				mPlayerState = PlayerStates_Error;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				mPlayerState = PlayerStates_Error;
			}
			PlayerLog.d(TAG, "stop end in state " + mPlayerState);
		}

		@Override
		public void doResume() {
			if (mMediaPlayer == null)
				return;
			PlayerLog.d(TAG, "play called in state " + mPlayerState);
			// Only these states can start at once; in any other state the wish is recorded and
			// onPrepared, onVideoSizeChanged or onSeekComplete starts playback later.
			if (mPlayerState == PlayerStates_Prepared
					|| mPlayerState == PlayerStates_Paused
					|| mPlayerState == PlayerStates_PlaybackCompleted) {
				boolean held = mPlayerState == PlayerStates_Prepared && !mStartWhenPrepared;
				mMediaPlayer.start();
				mPlayerState = PlayerStates_Playing;
				// Kept true so a later onSeekComplete restarts playback after a seek.
				mStartWhenPrepared = true;
				// A start held back by a pause while preparing is made here, with the display and
				// the started event that onPrepared left out.
				if (held) {
					mMediaPlayer.setDisplay(mSurfaceHolder);
					mMediaPlayer.setScreenOnWhilePlaying(true);
					if (!skipOnprepareNotifyWhileBuffering)
						mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_STARTPLAY, null);
				}
				// The agent hears that buffering is done on every resume that starts the player.
				if(mHttpAgentCallback!=null){
					mHttpAgentCallback.NotifyPlayBufferDone();
				}
			} 
			else {
				mStartWhenPrepared = true;
			}
		}

		@Override
		public void doPause() {
			if (mMediaPlayer == null)
				return;
			PlayerLog.d(TAG, "pause called in state " + mPlayerState);
			// Pausing twice is a no-op, so the agent is not notified again.
			if (mPlayerState == PlayerStates_Paused) {
				return;
			}
			if (mPlayerState == PlayerStates_Playing
					|| mPlayerState == PlayerStates_PlaybackCompleted) {
				mMediaPlayer.pause();
				mPlayerState = PlayerStates_Paused;
				if(mHttpAgentCallback!=null){
					// Position is sent in whole seconds: 83500 ms becomes 83.
					mHttpAgentCallback.NotifyPlayBuffering(mMediaPlayer.getCurrentPosition() / 1000);
				}
			} else {
				// Before preparation finishes (and in Idle or Error) only the start is held;
				// isPaused then reports true until doResume or a new source.
				mStartWhenPrepared = false;
			}
		}

		@Override
		public void doSetTime(long time) {
			if (mMediaPlayer == null)
				return;
			PlayerLog.d(TAG, "setTime called in state " + mPlayerState);
			// seekTo is issued only in these states; playback resumes through onSeekComplete when
			// a start is wanted.
			if (mPlayerState == PlayerStates_Prepared
					|| mPlayerState == PlayerStates_Playing
					|| mPlayerState == PlayerStates_Paused
					|| mPlayerState == PlayerStates_PlaybackCompleted) {
				PlayerLog.i(TAG, "do seek to " + time);
				// The cast keeps the low 32 bits, so positions up to Integer.MAX_VALUE ms (about
				// 24.8 days) pass unchanged.
				mMediaPlayer.seekTo((int) time);
			}
			else{
				// Applied by onPrepared; if stored while Idle, the next doSetDataSourceAndPlay
				// overwrites it with its own offset.
				mSeekWhenPrepared = (int) time;
			}
		}

		@Override
		public void doDestroy() {
			if (mMediaPlayer == null)
				return;
			PlayerLog.d(TAG, "destroyInternal");
			// After release the field is null, and every do* method and getter that checks it
			// becomes a no-op.
			mMediaPlayer.release();
			mMediaPlayer = null;
			mPlayerState = PlayerStates_Destroyed;
			url_to_play=null;
			PlayerLog.d(TAG, "destroyInternal end");
		}
	}

	private PlayerCommandHelper mPlayerCommandHelper;

	public SysMediaPlayer(Context cx, FrameLayout surfaceViewHolder,
			MediaEventCallback cb, Rect region) {
		PlayerLog.i(TAG, "SysMediaPlayer create");
		PlayerLog.i(TAG, "Callback:" + cb);

		mContext = cx;
		mediaEventCallback = cb;
		mViewHolder = surfaceViewHolder;

		// prepare callbacks of mediaplayer
		mMyOnBufferingUpdateListener = new MyOnBufferingUpdateListener();
		mMyOnCompletionListener = new MyOnCompletionListener();
		mMyOnErrorListener = new MyOnErrorListener();
		mMyOnInfoListener = new MyOnInfoListener();
		mMyOnPreparedListener = new MyOnPreparedListener();
		mMyOnSeekCompleteListener = new MyOnSeekCompleteListener();
		mMyOnVideoSizeChangedListener = new MyOnVideoSizeChangedListener();

		// The listener objects are created first so renewMediaplayer can attach the same instances
		// to a replacement player.
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnBufferingUpdateListener(mMyOnBufferingUpdateListener);
		mMediaPlayer.setOnCompletionListener(mMyOnCompletionListener);
		mMediaPlayer.setOnErrorListener(mMyOnErrorListener);
		mMediaPlayer.setOnInfoListener(mMyOnInfoListener);
		mMediaPlayer.setOnPreparedListener(mMyOnPreparedListener);
		mMediaPlayer.setOnSeekCompleteListener(mMyOnSeekCompleteListener);
		mMediaPlayer.setOnVideoSizeChangedListener(mMyOnVideoSizeChangedListener);

		// prepare surfaceview of mediaplayer
		mSurfaceView = new SurfaceView(mContext);

		LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		// With no region the surface fills the holder and region_* stay -1, so the first
		// setVideoRegion call is always applied.
		if (region != null) {
			region_x = region.left;
			region_y = region.top;
			// The Rect is taken as inclusive on both edges: left 0 and right 1919 give a width of
			// 1920.
			region_w = region.right - region.left + 1;
			region_h = region.bottom - region.top + 1;
			param.leftMargin = region_x;
			param.topMargin = region_y;
			param.rightMargin = 0;
			param.bottomMargin = 0;
			param.width = region_w;
			param.height = region_h;
		}
		mViewHolder.addView(mSurfaceView, param);

		// The callback drives mSurfaceHolder; until surfaceCreated runs, play requests only record
		// their URL.
		mSurfaceView.getHolder().addCallback(mSurfaceHolderCallback);
		// Push-buffer surfaces must be requested explicitly before Honeycomb.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			mSurfaceView.getHolder().setType(
					SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mSurfaceView.getHolder().setFormat(PixelFormat.RGBX_8888);

		// initialize status
		mStartWhenPrepared = true;
		mSeekWhenPrepared = 0;
		mDuration = -1;
		mPlayerState = PlayerStates_Idle;

		// Created last, after the player, the surface and the initial state exist.
		mPlayerCommandHelper=new PlayerCommandHelper("sysmediaPlayer helper", new SysWappedPlayerCommand());
	}

	/**
	 * Listeners are detached first so no later player event reaches this object. mViewHolder is
	 * null afterwards, so setVideoRegion must not be called after destroy.
	 */
	@Override
	public void destroy(boolean manual) {
		if (mMediaPlayer == null) return;
		mMediaPlayer.setOnBufferingUpdateListener(null);
		mMediaPlayer.setOnCompletionListener(null);
		mMediaPlayer.setOnErrorListener(null);
		mMediaPlayer.setOnInfoListener(null);
		mMediaPlayer.setOnPreparedListener(null);
		mMediaPlayer.setOnSeekCompleteListener(null);
		mMediaPlayer.setOnVideoSizeChangedListener(null);
		mViewHolder.removeView(mSurfaceView);
		mViewHolder = null;
		mPlayerCommandHelper.destroy();
	}

	@Override
	public void setDataSourceAndPlay(String url, boolean useAgent, long offset) {
		// A null or empty URL is ignored without any event.
		if(url==null ||  url.length()==0)
			return;
		mPlayerCommandHelper.setDataSourceAndPlay(url, useAgent, offset);
	}

	@Override
	public void resume() {
		mPlayerCommandHelper.resume();
	}

	@Override
	public void pause() {
		mPlayerCommandHelper.pause();
	}

	@Override
	public void stop() {
		mPlayerCommandHelper.stop();
	}

	@Override
	public boolean isPlaying() {
		if (mMediaPlayer == null)
			return false;

		// Paused and Prepared count too, so this means a source is loaded; the surface callbacks
		// rely on that meaning.
		if (mPlayerState == PlayerStates_Playing
				|| mPlayerState == PlayerStates_Paused
				|| mPlayerState == PlayerStates_Prepared)
			return true;

		return false;
	}

	@Override
	public long getTime() {
		if (mMediaPlayer == null)
			return 0;

		// Any other state gives 0, for example while preparing, except an error with a captured
		// position.
		if (mPlayerState == PlayerStates_Playing
				|| mPlayerState == PlayerStates_Paused
				|| mPlayerState == PlayerStates_Prepared)
			return mMediaPlayer.getCurrentPosition();// milliseconds

		if(mPlayerState == PlayerStates_Error && timeWhenErrorOccer>0){
			return timeWhenErrorOccer;
		}
		
		return 0;
	}

	@Override
	public void setTime(long time) {
		mPlayerCommandHelper.setTime(time);
	}

	@Override
	public long getLength() {
		if (mMediaPlayer == null)
			return 0;

		if (mPlayerState == PlayerStates_Playing
				|| mPlayerState == PlayerStates_Paused
				|| mPlayerState == PlayerStates_Prepared) {
			// Only a positive duration is cached; a zero or negative value is read again on the
			// next call.
			if (mDuration > 0)
				return mDuration;

			mDuration = mMediaPlayer.getDuration();
			PlayerLog.i(TAG, "mDuration is " + mDuration);
			return mDuration;// milliseconds
		}

		// Resetting here makes the next source read its own duration.
		mDuration = -1;
		return mDuration;
	}

	private class MyOnBufferingUpdateListener implements
			OnBufferingUpdateListener {
		@Override
		public void onBufferingUpdate(MediaPlayer player, int percent) {
			// The percentage is forwarded only while a buffering phase is open.
			if (isBuffering) {
				Bundle data = new Bundle();
				data.putInt("percent", percent);
				mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_BUFFERING, data);
			}
		}
	}

	private class MyOnCompletionListener implements OnCompletionListener {
		@Override
		public void onCompletion(MediaPlayer player) {
			PlayerLog.i(TAG, "onCompletion");
			// Completion after an error or during a doStop teardown is dropped, so the state is
			// not moved to Completed.
			if (mPlayerState == PlayerStates_Error || skip_complete_message) {
				PlayerLog.d(TAG, "skip onCompletion");
				return;
			}
			mPlayerState = PlayerStates_PlaybackCompleted;
			mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_PLAY_COMPLETE, null);
		}
	}

	private MyOnBufferingUpdateListener mMyOnBufferingUpdateListener;
	private MyOnCompletionListener mMyOnCompletionListener;
	private MyOnErrorListener mMyOnErrorListener;
	private MyOnInfoListener mMyOnInfoListener;
	private MyOnPreparedListener mMyOnPreparedListener;
	private MyOnSeekCompleteListener mMyOnSeekCompleteListener;
	private MyOnVideoSizeChangedListener mMyOnVideoSizeChangedListener;

	private class MyOnErrorListener implements OnErrorListener {
		@Override
		public boolean onError(MediaPlayer player, int what, int extra) {
			PlayerLog.i(TAG, "onError what=" + what + " extra=" + extra);
			// Repeated errors are ignored once in the error state, so one failure gives one event.
			if (mPlayerState == PlayerStates_Error) {
				return true;
			}
			mPlayerState = PlayerStates_Error;
			// The position can only be read while the player still reports playing; otherwise
			// getTime returns 0 in this state.
			if (player.isPlaying()) {
				timeWhenErrorOccer = player.getCurrentPosition();
			}
			// Errors raised by a doStop teardown set the state but send no event.
			if (skip_complete_message) {
				return true;
			}
			Bundle data = new Bundle();
			data.putInt("type", MediaEventCallback.ERROR_PLAYER_IO);
			// The player is replaced, and renewMediaplayer sets the state to 0.
			if (MediaPlayer.MEDIA_ERROR_SERVER_DIED == what) {
				// The what code is added to the event data only for this case.
				data.putInt("media_error_server_idle", what);
				// renew MediaPlayer as original one may not useable
				renewMediaplayer();
			} else if (MediaPlayer.MEDIA_ERROR_UNKNOWN == what
					&& extra == Integer.MIN_VALUE) {
				// The player is reset to idle so the next source can be set; other error codes
				// leave it in the error state until the reset in doSetDataSourceAndPlay.
				mMediaPlayer.reset();
				mPlayerState = PlayerStates_Idle;
			} else if (MediaPlayer.MEDIA_ERROR_IO == what) {
				mMediaPlayer.reset();
				mPlayerState = PlayerStates_Idle;
			}
			// Errors whose what is -38 change the state but send no event.
			if(what != -38){
				mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_PLAY_ERROR, data);
			}
			// Returning true marks the error as handled, so MediaPlayer does not also call
			// onCompletion.
			return true;
		}
	}

	private class MyOnInfoListener implements OnInfoListener {
		@Override
		public boolean onInfo(MediaPlayer player, int what, int extra) {
			switch (what) {
			// Bad interleaving and video lag are both reported as play errors carrying no data
			// bundle.
			case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
				PlayerLog.d(TAG, "MEDIA_INFO_BAD_INTERLEAVING");
				mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_PLAY_ERROR, null);
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
				PlayerLog.d(TAG, "MEDIA_INFO_BUFFERING_START");
				isBuffering = true;
				mediaEventCallback
						.onPlayEvent(MediaEventCallback.EVENT_MEDIA_BUFFERING_START, null);
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				PlayerLog.d(TAG, "MEDIA_INFO_BUFFERING_END");
				isBuffering = false;
				mediaEventCallback
						.onPlayEvent(MediaEventCallback.EVENT_MEDIA_BUFFERING_END, null);
				// Delivers the prepared and started events that onPrepared deferred while
				// buffering.
				if (skipOnprepareNotifyWhileBuffering) {
					mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_PREPARED, null);
					mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_STARTPLAY, null);
					skipOnprepareNotifyWhileBuffering = false;
				}
				break;
			case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
				PlayerLog.d(TAG, "MEDIA_INFO_VIDEO_TRACK_LAGGING");
				mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_PLAY_ERROR, null);
				break;
			case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
				PlayerLog.d(TAG, "MEDIA_INFO_NOT_SEEKABLE");
				mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_NOT_SEEKABLE, null);
				break;
			}

			// Returning false for every code leaves info handling to MediaPlayer as well.
			return false;
		}
	}

	private class MyOnPreparedListener implements OnPreparedListener {
		@Override
		public void onPrepared(MediaPlayer player) {
			PlayerLog.d(TAG, "onPrepared mSeekWhenPrepared " + mSeekWhenPrepared + 
					" mStartWhenPrepared "+mStartWhenPrepared);
			// The state is set before anything else so onVideoSizeChanged can start playback if
			// the size arrives later.
			mPlayerState = PlayerStates_Prepared;
			if(isBuffering){
				skipOnprepareNotifyWhileBuffering = true;
			}
			else{
				mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_PREPARED, null);
			}
			// A zero offset means no seek, so a pending seek to position 0 is not distinguished
			// from none.
			if (mSeekWhenPrepared != 0) {
				mMediaPlayer.seekTo(mSeekWhenPrepared);
				mSeekWhenPrepared = 0;
			}
			// Only positive sizes are adopted; otherwise the previous values stay (0 for a new
			// source).
			if(player.getVideoWidth() > 0 && player.getVideoHeight() > 0)
			{
				mVideoWidth = player.getVideoWidth();
				mVideoHeight = player.getVideoHeight();
				mSurfaceView.getHolder().setFixedSize(mVideoWidth, mVideoHeight);
			}
			// Sent even when the size is still unknown, so listeners can read 0 by 0.
			mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_SIZE_CHANGED, null);
			PlayerLog.d(TAG, "onPrepared video size: " + mVideoWidth + "/"+ mVideoHeight);
			// Starts only when the video size is known and no pause came while preparing. Otherwise
			// onVideoSizeChanged starts the player while the state is still 2, or resume does, and
			// a stream that never reports a nonzero size stays in state 2.
			if (mVideoWidth * mVideoHeight != 0 && mStartWhenPrepared) {
				// Starting before setDisplay is the order used by both start paths.
				mMediaPlayer.start();
				mPlayerState = PlayerStates_Playing;
				mMediaPlayer.setDisplay(mSurfaceHolder);
				mMediaPlayer.setScreenOnWhilePlaying(true);
				if (!skipOnprepareNotifyWhileBuffering) {
					mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_STARTPLAY, null);
				}
			}
		}
	}

	private class MyOnSeekCompleteListener implements OnSeekCompleteListener {
		@Override
		public void onSeekComplete(MediaPlayer player) {
			PlayerLog.i(TAG, "onSeekComplete: mPlayerState = " + mPlayerState);
			// A seek made while paused stays paused, because Paused is not among these states.
			if (mStartWhenPrepared
					&& (mPlayerState == PlayerStates_Prepared ||
							mPlayerState == PlayerStates_Playing)) {
				mMediaPlayer.start();
			}
		}
	}

	private class MyOnVideoSizeChangedListener implements
			OnVideoSizeChangedListener {
		@Override
		public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
			PlayerLog.i(TAG, "onVideoSizeChanged" + width + " " +height);
			
			// Acts only when the size changes to positive values; repeats of the same size do
			// nothing.
			if ((mVideoWidth != width || mVideoHeight != height) &&
					height > 0 && width > 0) {
				mVideoWidth = width;
				mVideoHeight = height;
				mSurfaceView.getHolder().setFixedSize(mVideoWidth, mVideoHeight);
				mSurfaceView.requestLayout();
				mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_SIZE_CHANGED, null);
				// Starts only from Prepared, covering an onPrepared that had no video size yet.
				if (mVideoWidth * mVideoHeight != 0 && 
						mPlayerState == PlayerStates_Prepared && mStartWhenPrepared) {
					mMediaPlayer.start();
					mPlayerState = PlayerStates_Playing;
					mMediaPlayer.setDisplay(mSurfaceHolder);
					mMediaPlayer.setScreenOnWhilePlaying(true);
					if (!skipOnprepareNotifyWhileBuffering) {
						mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_STARTPLAY, null);
					}
				}
			}
		}
	}

	private SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			PlayerLog.i(TAG, "surfaceChanged" + width + " " +height);
			// With a loaded source of known size, the buffer matches the video; otherwise it
			// follows the surface's reported size.
			if (mMediaPlayer != null && holder != null && isPlaying()
					&& mMediaPlayer.getVideoHeight() > 0
					&& mMediaPlayer.getVideoWidth() > 0)
				holder.setFixedSize(mMediaPlayer.getVideoWidth(),
						mMediaPlayer.getVideoHeight());
			else
				holder.setFixedSize(width, height);

			// The display is bound again on each change, as long as the surface is valid.
			if (mMediaPlayer != null && holder != null
					&& holder.getSurface().isValid())
				mMediaPlayer.setDisplay(holder);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			PlayerLog.i(TAG, "surfaceCreate");
			
			if (mMediaPlayer == null) {
				PlayerLog.i(TAG, "mMediaPlayer is null");
				return;
			}
			// The holder is stored and url_to_play read under the same lock that
			// doSetDataSourceAndPlay uses for its surface check.
			synchronized (SYNC_STRING) {
				PlayerLog.d(TAG, "surfaceCreated SYNC_STRING");
				mSurfaceHolder = holder;
				if (url_to_play == null) {
					PlayerLog.d(TAG, "surfaceCreated SYNC_STRING inner");
					return;
				}
			}
			PlayerLog.d(TAG, "surfaceCreated SYNC_STRING end");
			// Replays through the public setDataSourceAndPlay with the offset saved by
			// surfaceDestroyed; an already loaded source is left alone.
			if (!isPlaying()) {
				setDataSourceAndPlay(url_to_play, mUseAgent,mSeekWhenPrepared);
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			PlayerLog.d(TAG, "surfaceDestroyed");
			// The position is saved before stop so the replay in surfaceCreated resumes there.
			if (mMediaPlayer != null && isPlaying()) {
				mSeekWhenPrepared = mMediaPlayer.getCurrentPosition();
				stop();
			}
			// Cleared under the lock so later play requests wait for a new surface.
			synchronized (SYNC_STRING) {
				PlayerLog.d(TAG, "surfaceDestroyed SYNC_STRING");
				mSurfaceHolder = null;
			}
			PlayerLog.d(TAG, "surfaceDestroyed SYNC_STRING end");
		}
	};

	@Override
	public void setVideoRegion(int x, int y, int w, int h) {
		PlayerLog.d(TAG, "setVideoRegion x" + x + " y " + y + " w " + w + " h " + h);

		// An unchanged region returns early, skipping both the layout pass and the cpuinfo read.
		if(region_x == x && region_y == y && region_w == w && region_h == h){
			PlayerLog.d(TAG, "setVideoRegion same return");
			return;
		}
		
		region_x = x;
		region_y = y;
		region_w = w;
		region_h = h;

		FrameLayout.LayoutParams lp = (LayoutParams) mSurfaceView.getLayoutParams();
		// A region equal to the holder's size becomes MATCH_PARENT so it follows later holder
		// resizes; region_w and region_h keep the numbers given.
		if(w == mViewHolder.getWidth() && h == mViewHolder.getHeight())
		{
			w = LayoutParams.MATCH_PARENT;
			h = LayoutParams.MATCH_PARENT;
		}
		lp.width = w;
		lp.height = h;
		lp.leftMargin = x;
		lp.topMargin = y;
		mSurfaceView.setLayoutParams(lp);
		// Reads /proc/cpuinfo on each applied region change; the ratio is pushed only when it
		// contains "godbox".
		if(isPlatformContainFeature("godbox")){
			PlayerLog.d(TAG, "set aspectratio for godbox platform");
			setVideoRatioForHisi(mCurrentSize);
			mSurfaceView.invalidate();
		}
	}

	/**
	 * Only records the mode; it takes effect at the next changed setVideoRegion on the platform
	 * that passes the check.
	 */
	@Override
	public void setDisplayMode(int mode, boolean refreshNow) {
		mCurrentSize = mode;
	}

	@Override
	public int getDisplayMode() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isSeekable() {
		return false;
	}

	@Override
	public MediaPlayerType getType() {
		return MediaPlayerType.INSTANCE_SYS;
	}

	ProxyWapperInterface mHttpAgentCallback = null;

	@Override
	public void setHttpAgentCallback(ProxyWapperInterface cb) {
		PlayerLog.d(TAG, "setHttpAgentCallback " + cb);
		mHttpAgentCallback = cb;
	}

	/**
	 * Stay -1 until a region is given; compared against each setVideoRegion call to skip repeats.
	 */
	private int region_x = -1, region_y = -1, region_w = -1, region_h = -1;

	private static final int HI_ASPECT_RATIO_FULLSCREEN = 0;
	private static final int HI_ASPECT_RATIO_4TO3 = 1;
	private static final int HI_ASPECT_RATIO_16TO9 = 2;
	private static final int HI_ASPECT_RATIO_SQUARE = 3;

	/**
	 * Lines are joined with no separator, so "a" and "b" become "ab" and a search can match across
	 * a line break.
	 */
	public static String getStringFromFile(File fl) throws FileNotFoundException,
	IOException {
		BufferedReader br = new BufferedReader(new FileReader(fl));

		StringBuilder sb = new StringBuilder();
		String line = null;

		while ((line = br.readLine()) != null)
			sb.append(line);

		br.close();

		return sb.toString();
	}

	/**
	 * Any read failure counts as the feature being absent.
	 */
	private static boolean isPlatformContainFeature(String feature) {
		boolean value = false;
		try {
			String cpuinfoString = getStringFromFile(new File("/proc/cpuinfo"));
			if (cpuinfoString == null)
				return false;
			value = cpuinfoString.contains(feature);
		} catch (Exception e) {
			value = false;
		}

		if (!value)
			return false;
		return true;
	}

	private void setVideoRatioForHisi(int ratio) {
		Parcel parcel_in = null;
		Parcel response = null;

		int ratio_type = HI_ASPECT_RATIO_FULLSCREEN;
		// Mode 0 maps to square, 1 to full screen, 2 to 16:9, 3 to 4:3, and any other value to
		// full screen.
		switch (ratio) {
		case 0:
			ratio_type = HI_ASPECT_RATIO_SQUARE;
			break;
		case 1:
			ratio_type = HI_ASPECT_RATIO_FULLSCREEN;
			break;
		case 2:
			ratio_type = HI_ASPECT_RATIO_16TO9;
			break;
		case 3:
			ratio_type = HI_ASPECT_RATIO_4TO3;
			break;
		default:
			ratio_type = HI_ASPECT_RATIO_FULLSCREEN;
		}

		try {
			parcel_in = Parcel.obtain();
			parcel_in.writeInterfaceToken("android.media.IMediaPlayer");
			// The request carries the interface token, the fixed int 26 and the ratio type; the
			// reply is recycled without being read.
			parcel_in.writeInt(26);
			parcel_in.writeInt(ratio_type);

			response = Parcel.obtain();
			invoke(parcel_in, response);

			parcel_in.recycle();
			response.recycle();
		} catch (Error e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Calls MediaPlayer.invoke(Parcel, Parcel) by reflection and returns its result, or -1 when
	 * the player is null or the call throws.
	 */
	public int invoke(Parcel request, Parcel reply) {
		// here we call mediaPlayer.invoke, but java sdk doesn't have this
		// interface, so here use reflect method way
		// to call the hide interface
		try {
			Method m = MediaPlayer.class.getMethod("invoke", Parcel.class, Parcel.class);
			if (mMediaPlayer == null)
				return -1;
			int ret = (Integer) m.invoke(mMediaPlayer, request, reply);
			PlayerLog.d(TAG, "invoke " + ret);
			return ret;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	@Override
	public boolean isPaused() {
		if (mMediaPlayer == null) return false;
		// Also true when a pause came before preparation finished, since that only clears
		// mStartWhenPrepared.
		if (mPlayerState == PlayerStates_Paused ||
				mStartWhenPrepared == false) {
			return true;
		}
		return false;
	}

	@Override
	public int getVideoWidth() {
		return mVideoWidth;
	}

	@Override
	public int getVideoHeight() {
		return mVideoHeight;

	}

	/**
	 * Called from onError for a died media server: the old player is released and a new one gets
	 * the same listeners. url_to_play is kept and the state ends as Idle.
	 */
	public void renewMediaplayer(){
		PlayerLog.i(TAG, "renewMediaplayer");
		if(mMediaPlayer == null) return;
		mMediaPlayer.release();
		mMediaPlayer = null;
		// The surface view is hidden while the player is swapped and shown again once the
		// listeners are set.
		mSurfaceView.setVisibility(View.GONE);
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnBufferingUpdateListener(mMyOnBufferingUpdateListener);
		mMediaPlayer.setOnCompletionListener(mMyOnCompletionListener);
		mMediaPlayer.setOnErrorListener(mMyOnErrorListener);
		mMediaPlayer.setOnInfoListener(mMyOnInfoListener);
		mMediaPlayer.setOnPreparedListener(mMyOnPreparedListener);
		mMediaPlayer.setOnSeekCompleteListener(mMyOnSeekCompleteListener);
		mMediaPlayer.setOnVideoSizeChangedListener(mMyOnVideoSizeChangedListener);
		mSurfaceView.setVisibility(View.VISIBLE);
		mStartWhenPrepared = true;
		mSeekWhenPrepared = 0;
		mDuration = -1;
		// The pending start, seek and duration are reset, so a replay starts from its own offset.
		mMediaPlayer.reset();
		mPlayerState = PlayerStates_Idle;
	}

	/**
	 * This and every method below throw UnsupportedOperationException, so callers must not use
	 * source parameters, VR, watch modes or video formats with this player type.
	 */
	@Override
	public void setDataSourceAndPlay(String url, boolean useAgent,
			SetDataSourceParams dataParams){
		throw new UnsupportedOperationException();
	}

	@Override
	public void enableVrSensor(boolean enabled) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void enableVrMode(boolean enabled) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void vrSetRotation(float x, float y, float z) {
		throw new UnsupportedOperationException();
	}
	@Override
	public void vrSetFOV(float fov) {
		throw new UnsupportedOperationException();
	}
	@Override
	public void vrResetRotation() {
		throw new UnsupportedOperationException();
	}
	@Override
	public void switchMonocularOrStereo(boolean status) {
		throw new UnsupportedOperationException();
		
	}
	@Override
	public void switchWatchMode(WhaleyPlayer.WatchModes mode){
		throw new UnsupportedOperationException();
	}
	@Override
	public void switchVideoFormat(WhaleyPlayer.WPVideoFormat format){
		throw new UnsupportedOperationException();
	}
}
