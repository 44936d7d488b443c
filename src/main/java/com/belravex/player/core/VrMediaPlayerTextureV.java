/*
 * Plays a URL through android.media.MediaPlayer and sends the decoded frames into a
 * SurfaceTexture, which a stereo VR texture view draws every frame; player events are passed on as
 * MediaEventCallback events. The constructor builds the player and installs seven listener
 * objects. It then adds the view to the holder and starts head tracking and vsync.
 * setDataSourceAndPlay stores the url: if the render surface does not exist yet, the renderer's
 * onSurfaceCreated replays that call later, and otherwise the player is reset and prepared
 * asynchronously. The listeners and the playback controls share mPlayerState and the start and
 * seek values that are deferred until onPrepared. destroy releases the player and the surface, and
 * renewMediaplayer rebuilds the player after the media server dies.
 */
package com.belravex.player.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import com.taltenia.Eye;
import com.taltenia.GeoBuffer;
import com.taltenia.GeoBuffer.Type;
import com.taltenia.Viewport;
import com.taltenia.VrChoreographer;
import com.taltenia.VrSDK;
import com.taltenia.VrTextureView;
import com.taltenia.VrVideoHelper;
import com.belravex.player.SetDataSourceParams;
import com.belravex.player.WhaleyPlayer;
import com.belravex.player.tools.PlayerLog;
import com.belravex.player.utils.ProxyWapperInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * One instance holds one MediaPlayer at a time, since renewMediaplayer can replace it, along with
 * one VrTextureView in the given holder and the Surface made for it. The listener objects are
 * created once and attached again to each new player.
 */
public class VrMediaPlayerTextureV implements MediaPlayerInterface {

	private static final String TAG = "VrMediaPlayerTextureV";
	private MediaPlayer mMediaPlayer = null;

	private FrameLayout mViewHolder = null;
	private Context mContext;
	private MyOnBufferingUpdateListener mMyOnBufferingUpdateListener;
	private MyOnCompletionListener mMyOnCompletionListener;
	private MyOnErrorListener mMyOnErrorListener;
	private MyOnInfoListener mMyOnInfoListener;
	private MyOnPreparedListener mMyOnPreparedListener;
	private MyOnSeekCompleteListener mMyOnSeekCompleteListener;
	private MyOnVideoSizeChangedListener mMyOnVideoSizeChangedListener;

	// VR mode
	private VrTextureView mVideoView;
	private SurfaceTexture mSurfaceTexture;
	private Surface mSurface;
	private VrVideoHelper mHelper;
	private StereoRenderer mVrRender;
	/**
	 * Bottom field of view passed to VrSDK.resetBottomFOV: 22.5 in stereo mode and 40 in monocular
	 * mode, as set by setVrStereo and setVrMonocular.
	 */
	private float mCurrentFov = 22.5f;

	/**
	 * A value of -1 means no region has been set. The constructor fills these from the Rect, and
	 * setVideoRegion compares against them to skip a call with identical values.
	 */
	private int region_x = -1;
	private int region_y = -1;
	private int region_w = -1;
	private int region_h = -1;

	/**
	 * Stays 0 until onPrepared or onVideoSizeChanged reports positive dimensions, and is set back
	 * to 0 for each new source.
	 */
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;

	/**
	 * Display mode stored by setDisplayMode. It is used only when setVideoRegion maps it to an
	 * aspect ratio in setVideoRatioForHisi.
	 */
	private int mCurrentSize = 0;
	private MediaEventCallback mediaEventCallback = null;
	/**
	 * Tells onPrepared and onSeekComplete whether to start playback. A pause before preparation
	 * clears it and resume sets it; isPaused also treats false as paused.
	 */
	private boolean mStartWhenPrepared;

	/**
	 * Position in milliseconds to seek to in onPrepared. Because onPrepared tests it against 0, a
	 * start position of 0 and "no seek" are the same thing.
	 */
	private int mSeekWhenPrepared;
	/**
	 * Cached duration, where -1 means unknown. getLength fills it lazily.
	 */
	private long mDuration;
	/**
	 * True between MEDIA_INFO_BUFFERING_START and MEDIA_INFO_BUFFERING_END. While it is set,
	 * buffering percentages are forwarded.
	 */
	private boolean isBuffering = false;
	/**
	 * Set when onPrepared runs during buffering, so the prepared event, and the start event if
	 * any, are sent at the end of buffering instead.
	 */
	private boolean skipOnprepareNotifyWhileBuffering = false;
	/**
	 * The url waiting for the render surface. It is read and written under SYNC_STRING together
	 * with isSurfaceCreate.
	 */
	private String url_to_play = null;
	private boolean mUseAgent = false;

	// 0 idle, 1 preparing, 2 prepared, 3 started, 4 paused, 5 completed, 7 released, -1 error
	private volatile int mPlayerState;
	/**
	 * String literals are interned, so this lock is the same object for every instance of the
	 * class.
	 */
	private static final String SYNC_STRING = "SystemMediaPlayerSync";
	/**
	 * Set by stop and cleared only after prepareAsync succeeds. While it is true, onCompletion and
	 * onError report no events.
	 */
	private boolean skip_complete_message = false;
	/**
	 * Position captured by onError if the player was still playing. getTime returns it while in
	 * the error state.
	 */
	private int timeWhenErrorOccer = 0;
	ProxyWapperInterface mHttpAgentCallback = null;
	private GeoBuffer.Type mModeType = Type.DEFAULT;
	private SetDataSourceParams mSetDataSourceParams = null;

	public VrMediaPlayerTextureV(Context context, FrameLayout viewHolder, MediaEventCallback cb, Rect rec)
	{
		PlayerLog.i(TAG, "VrMediaPlayerTextureV create");
		PlayerLog.i(TAG, "Callback:" + cb);
		this.mContext = context;
		mediaEventCallback = cb;
		mViewHolder = viewHolder;

		// The last two arguments scale fixed constants by the screen size relative to a 2560×1440
		// reference. On a 1920×1080 screen both factors are 0.75, giving about 435.43 and 435.53.
		WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		VrSDK.init(this, outMetrics.widthPixels, outMetrics.heightPixels, 580.571f * outMetrics.widthPixels / 2560f,
				580.710f * outMetrics.heightPixels / 1440f);

		mMyOnBufferingUpdateListener = new MyOnBufferingUpdateListener();
		mMyOnCompletionListener = new MyOnCompletionListener();
		mMyOnErrorListener = new MyOnErrorListener();
		mMyOnInfoListener = new MyOnInfoListener();
		mMyOnPreparedListener = new MyOnPreparedListener();
		mMyOnSeekCompleteListener = new MyOnSeekCompleteListener();
		mMyOnVideoSizeChangedListener = new MyOnVideoSizeChangedListener();
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnBufferingUpdateListener(mMyOnBufferingUpdateListener);
		mMediaPlayer.setOnCompletionListener(mMyOnCompletionListener);
		mMediaPlayer.setOnErrorListener(mMyOnErrorListener);
		mMediaPlayer.setOnInfoListener(mMyOnInfoListener);
		mMediaPlayer.setOnPreparedListener(mMyOnPreparedListener);
		mMediaPlayer.setOnSeekCompleteListener(mMyOnSeekCompleteListener);
		mMediaPlayer.setOnVideoSizeChangedListener(mMyOnVideoSizeChangedListener);
		mHelper = new VrVideoHelper(mContext);
		mHelper.onCreate();
		mVideoView = new VrTextureView(mContext);
		LayoutParams param = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// Rect edges are treated as inclusive: Rect(0,0,1279,719) gives 1280×720 at margin 0,0.
		// With no Rect, the view fills its parent and the region fields stay -1.
		if (rec != null) {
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
		mViewHolder.addView(mVideoView, param);
		mVrRender = new StereoRenderer();
		mVideoView.setRenderer(mVrRender);
		setVrStereo();
		VrSDK.startTrack();
		// The context must be an Activity, or this cast throws ClassCastException.
		VrChoreographer.startVsyncByActivity((Activity) mContext);
		// A new instance starts on prepare, has no pending seek, an unknown duration and the idle
		// state.
		mStartWhenPrepared = true;
		mSeekWhenPrepared = 0;
		mDuration = -1;
		mPlayerState = PlayerStates_Idle;
	}

	@Override
	public void destroy(boolean manual) {
		// A second call returns here, because the first one sets mMediaPlayer to null.
		if (null == mMediaPlayer) {
			return;
		}
		// Listeners are detached first, so no callback reaches this object while the view,
		// tracking and player are torn down.
		mMediaPlayer.setOnBufferingUpdateListener(null);
		mMediaPlayer.setOnCompletionListener(null);
		mMediaPlayer.setOnErrorListener(null);
		mMediaPlayer.setOnInfoListener(null);
		mMediaPlayer.setOnPreparedListener(null);
		mMediaPlayer.setOnSeekCompleteListener(null);
		mMediaPlayer.setOnVideoSizeChangedListener(null);
		mViewHolder.removeView(mVideoView);
		mViewHolder = null;
		mVideoView.onPause();
		VrSDK.stopTrack();
		VrChoreographer.stopVsyncByActivity((Activity) mContext);

		if (null == mMediaPlayer) {
			return;
		}
		// 使用完MediaPlayer后，应该调用release()方法释放系统资源
		PlayerLog.d(TAG, "destroyInternal");
		mMediaPlayer.release();
		mMediaPlayer = null;
		// The surface exists only once onSurfaceCreated has run.
		if (mSurface != null) {
			mSurface.release();
			mSurfaceTexture.release();
		}
		// In the destroyed state, the controls that begin with a null-player check return at once,
		// because mMediaPlayer is now null.
		mPlayerState = PlayerStates_Destroyed;
		url_to_play = null;
		isSurfaceCreate =  false;
		PlayerLog.d(TAG, "destroyInternal end");
	}

	@Override
	public void setDataSourceAndPlay(String url, boolean useAgent, long offset) {

	}

	@Override
	public void resume() {
		if (null == mMediaPlayer) {
			return;
		}
		PlayerLog.d(TAG, "play called in state " + mPlayerState);
		// Playback restarts only from prepared, paused or completed; tracking, vsync and the view
		// are resumed with it. In any other state, the flag makes onPrepared start playback.
		if (mPlayerState == PlayerStates_Prepared || mPlayerState == PlayerStates_Paused
				|| mPlayerState == PlayerStates_PlaybackCompleted) {
			VrSDK.startTrack();
			VrChoreographer.startVsyncByActivity((Activity) mContext);
			mVideoView.onResume();
			mMediaPlayer.start();
			mPlayerState = PlayerStates_Playing;

			if (mHttpAgentCallback != null) {
				mHttpAgentCallback.NotifyPlayBufferDone();
			}

		} else {
			mStartWhenPrepared = true;
		}
	}

	@Override
	public void pause() {
		if (null == mMediaPlayer) {
			return;
		}
		PlayerLog.d(TAG, "pause called in state " + mPlayerState);
		// A repeated pause does nothing.
		if (mPlayerState == PlayerStates_Paused) {
			return;
		}
		// The agent callback gets the position in whole seconds, so 125400 ms becomes 125.
		if (mPlayerState == PlayerStates_Playing || mPlayerState == PlayerStates_PlaybackCompleted) {
			mVideoView.onPause();
			VrSDK.stopTrack();
			VrChoreographer.stopVsyncByActivity((Activity) mContext);
			mMediaPlayer.pause();
			mPlayerState = PlayerStates_Paused;
			if (mHttpAgentCallback != null) {
				mHttpAgentCallback.NotifyPlayBuffering(mMediaPlayer.getCurrentPosition() / 1000); // second
			}
		} else {
			// Before preparation, clearing the flag keeps onPrepared from starting playback, and
			// isPaused then reports true.
			mStartWhenPrepared = false;
		}
	}

	@Override
	public void stop() {
		if (null == mMediaPlayer) {
			return;
		}
		PlayerLog.d(TAG, "stop called in state " + mPlayerState);
		try {
			
			// The skip flag is set before anything else, so completion or error callbacks caused
			// by stopping are not reported.
			if (mPlayerState == PlayerStates_Prepared || mPlayerState == PlayerStates_Preparing
					|| mPlayerState == PlayerStates_Playing || mPlayerState == PlayerStates_Paused
					|| mPlayerState == PlayerStates_PlaybackCompleted) {
				skip_complete_message = true;
				mVideoView.onPause();
				VrSDK.stopTrack();
				VrChoreographer.stopVsyncByActivity((Activity) mContext);
				// MediaPlayer.stop is not allowed while preparing, but reset is allowed in any
				// state, so a preparing player is only reset.
				if(mPlayerState != PlayerStates_Preparing) {
					mMediaPlayer.stop();
				}
				mMediaPlayer.reset();
				mPlayerState = PlayerStates_Idle; 

				if (mHttpAgentCallback != null) {
					// The agent is stopped only if the current source was opened through it.
					if (mUseAgent) {
						mHttpAgentCallback.stopAgent();
					}
				}
			} 
		} catch (IllegalStateException e) {
			e.printStackTrace();
			mPlayerState = PlayerStates_Error;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			mPlayerState = PlayerStates_Error;
		}

		PlayerLog.d(TAG, "stop end in state " + mPlayerState);
	}

	@Override
	public boolean isPlaying() {
		if (null == mMediaPlayer) {
			return false;
		}
		// The player is asked only in states where isPlaying is a valid call; otherwise the result
		// is false without touching it.
		if (mPlayerState == PlayerStates_Prepared || mPlayerState == PlayerStates_Playing
				|| mPlayerState == PlayerStates_Paused) {
			return mMediaPlayer.isPlaying();
		} else {
			return false;
		}
	}

	@Override
	public long getTime() {
		if (null == mMediaPlayer) {
			return 0;
		}
		if (mPlayerState == PlayerStates_Prepared || mPlayerState == PlayerStates_Playing
				|| mPlayerState == PlayerStates_Paused) {
			return mMediaPlayer.getCurrentPosition();
		} else if (mPlayerState == PlayerStates_Error) {
			// In the error state this returns the position saved by onError, or 0 if the player
			// was not playing when the error came.
			return (timeWhenErrorOccer > 0 ? timeWhenErrorOccer : 0);
		} else {
			return 0;
		}
	}

	@Override
	public void setTime(long time) {
		if (null == mMediaPlayer) {
			return;
		}
		PlayerLog.d(TAG, "setTime called in state " + mPlayerState);
		// In an active state the seek happens at once; otherwise it is stored for onPrepared. The
		// int cast keeps only the low 32 bits of the time, and a stored 0 means no seek.
		if (mPlayerState == PlayerStates_Prepared || mPlayerState == PlayerStates_Playing
				|| mPlayerState == PlayerStates_Paused || mPlayerState == PlayerStates_PlaybackCompleted) {
			PlayerLog.i(TAG, "do seek to " + time);
			mMediaPlayer.seekTo((int) time);
		} else {
			mSeekWhenPrepared = (int) time;
		}
	}

	@Override
	public long getLength() {
		if (null == mMediaPlayer) {
			return 0;
		}
		// A positive duration is cached after the first query. Any other state, including
		// completed, resets the cache to -1, so the next source queries again.
		if (mPlayerState == PlayerStates_Prepared || mPlayerState == PlayerStates_Playing
				|| mPlayerState == PlayerStates_Paused) {
			if (mDuration > 0) {
				return mDuration;
			}
			mDuration = mMediaPlayer.getDuration();
			PlayerLog.i(TAG, "mDuration is " + mDuration);
			return mDuration;
		} else {
			mDuration = -1;
			return mDuration;
		}
	}

	private class MyOnBufferingUpdateListener implements OnBufferingUpdateListener {

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			// Percentages are forwarded only while buffering, under the bundle key "percent".
			if (isBuffering) {
				Bundle bundle = new Bundle();
				bundle.putInt("percent", percent);
				mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_BUFFERING, bundle);
			}
		}
	}

	private class MyOnCompletionListener implements OnCompletionListener {
		@Override
		public void onCompletion(MediaPlayer mp) {
			PlayerLog.i(TAG, "onCompletion");
			// Ignored after an error or after stop has set the skip flag.
			if (mPlayerState != PlayerStates_Error && !skip_complete_message) {
				mPlayerState = PlayerStates_PlaybackCompleted;
				mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_PLAY_COMPLETE, null);
			} else {
				PlayerLog.d(TAG, "skip onCompletion");
			}
		}
	}

	private class MyOnErrorListener implements OnErrorListener {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			PlayerLog.i(TAG, "onError what=" + what + " extra=" + extra);

			// Only the first error is handled; later ones are swallowed until the state changes
			// again.
			if (mPlayerState == PlayerStates_Error) {
				return true;
			} else {
				mPlayerState = PlayerStates_Error;
				if (mp.isPlaying()) {
					timeWhenErrorOccer = mp.getCurrentPosition();
				}
				// After stop, the error changes the state but sends no event.
				if(skip_complete_message)
					return true;
				Bundle bundle = new Bundle();
				bundle.putInt("type", MediaEventCallback.ERROR_PLAYER_IO);
				// A dead media server gets a brand-new player (see renewMediaplayer). UNKNOWN
				// errors whose extra is Integer.MIN_VALUE, and IO errors, reset the player back to
				// idle.
				if (MediaPlayer.MEDIA_ERROR_SERVER_DIED == what) {
					bundle.putInt("media_error_server_idle", what);
					renewMediaplayer();
				} else if (MediaPlayer.MEDIA_ERROR_UNKNOWN == what) {
					if (extra == Integer.MIN_VALUE) {
						mMediaPlayer.reset();
						mPlayerState = PlayerStates_Idle;
					}
				} else if (MediaPlayer.MEDIA_ERROR_IO == what) {
					mMediaPlayer.reset();
					mPlayerState = PlayerStates_Idle;
				}
				// An error whose what is -38 still changes the state but is not reported.
				// Returning true stops MediaPlayer from calling onCompletion after the error.
				if(what != -38) {
					mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_PLAY_ERROR, bundle);
				}
				
				return true;
			}
		}
	}

	private class MyOnInfoListener implements OnInfoListener {

		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			switch (what) {
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
				PlayerLog.d(TAG, "MEDIA_INFO_BUFFERING_START");
				isBuffering = true;
				mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_BUFFERING_START, null);

				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				PlayerLog.d(TAG, "MEDIA_INFO_BUFFERING_END");
				isBuffering = false;
				mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_BUFFERING_END, null);

				// Sends the prepared event that onPrepared held back, followed by the start event
				// when playback has already begun.
				if (skipOnprepareNotifyWhileBuffering) {
					mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_PREPARED, null);
					// 106 only if onPrepared started playback; a pause before then kept it stopped.
					if (mPlayerState == PlayerStates_Playing)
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
			case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
				PlayerLog.d(TAG, "MEDIA_INFO_BAD_INTERLEAVING");
				mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_PLAY_ERROR, null);
				break;
			}
			// Returning false marks the info as not handled here.
			return false;
		}
	}

	private class MyOnPreparedListener implements OnPreparedListener {

		@Override
		public void onPrepared(MediaPlayer mp) {
			PlayerLog.d(TAG, "onPrepared mSeekWhenPrepared " + mSeekWhenPrepared + " mStartWhenPrepared " + mStartWhenPrepared);

			mPlayerState = PlayerStates_Prepared;

			// During buffering, the prepared event waits for the end of buffering.
			if (isBuffering) {
				skipOnprepareNotifyWhileBuffering = true;
			} else {
				mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_PREPARED, null);
			}
			// A pending seek is applied before start; onSeekComplete then calls start again, which
			// is harmless on a started player.
			if (0 != mSeekWhenPrepared) {
				mMediaPlayer.seekTo(mSeekWhenPrepared);
				mSeekWhenPrepared = 0;
			}

			// Dimensions are kept only when both are positive, so audio-only sources leave them at
			// 0.
			if (mp.getVideoWidth() > 0 && mp.getVideoHeight() > 0) {
				mVideoWidth = mp.getVideoWidth();
				mVideoHeight = mp.getVideoHeight();
			}
			PlayerLog.d(TAG, "onPrepared video size: " + mVideoWidth + "/" + mVideoHeight);

			VrSDK.restartRotation();

			if (mStartWhenPrepared) {
				// A stop before this source turned tracking and vsync off; they restart with playback.
				VrSDK.startTrack();
				VrChoreographer.startVsyncByActivity((Activity) mContext);
				mMediaPlayer.start();
				mVideoView.onResume();
				mPlayerState = PlayerStates_Playing;
				// The start event is held back together with the prepared event while buffering.
				if (!skipOnprepareNotifyWhileBuffering) {
					mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_STARTPLAY, null);
				}
			}
		}

	}

	private class MyOnSeekCompleteListener implements OnSeekCompleteListener {

		@Override
		public void onSeekComplete(MediaPlayer mp) {
			PlayerLog.i(TAG, "onSeekComplete: mPlayerState = " + mPlayerState);
			// Playback restarts after a seek only when it is wanted and the state is prepared or
			// playing; a seek made while paused leaves the player paused.
			if (mStartWhenPrepared
					&& (mPlayerState == PlayerStates_Prepared || mPlayerState == PlayerStates_Playing)) {
				mMediaPlayer.start();
			}
		}
	}

	private class MyOnVideoSizeChangedListener implements OnVideoSizeChangedListener {

		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			PlayerLog.i(TAG, "onVideoSizeChanged" + width + " " + height);
			// Zero or negative sizes are ignored, and so is a report of the same size.
			if ((mVideoWidth != width || mVideoHeight != height) && height > 0 && width > 0) {
				mVideoWidth = width;
				mVideoHeight = height;
			}
		}
	}

	@Override
	public void setVideoRegion(int x, int y, int w, int h) {
		PlayerLog.d(TAG, "setVideoRegion x" + x + " y " + y + " w " + w + " h " + h);
		// A call with the same region as the last one returns before touching the layout.
		if (region_x == x && region_y == y && region_w == w && region_h == h) {
			PlayerLog.d(TAG, "setVideoRegion same return");
			return;
		}
		region_x = x;
		region_y = y;
		region_w = w;
		region_h = h;
		LayoutParams lp = (LayoutParams) mVideoView.getLayoutParams();
		// When the region matches the holder's size, FILL_PARENT is used so the view follows later
		// changes to the holder.
		if (w == mViewHolder.getWidth() && h == mViewHolder.getHeight()) {
			w = LayoutParams.FILL_PARENT;
			h = LayoutParams.FILL_PARENT;
		}
		lp.width = w;
		lp.height = h;
		lp.leftMargin = x;
		lp.topMargin = y;
		mVideoView.setLayoutParams(lp);
		
		// Reads /proc/cpuinfo on every call. Only when it contains this text is the stored display
		// mode applied to the player.
		if (isPlatformContainFeature("godbox")) {
			PlayerLog.d(TAG, "set aspectratio for godbox platform");
			setVideoRatioForHisi(mCurrentSize);
			mVideoView.invalidate();
		}
	}

	@Override
	public void setDisplayMode(int mode, boolean refreshNow) {
		// Only stores the mode; refreshNow is not read. The mode takes effect at the next
		// setVideoRegion that passes the platform check.
		mCurrentSize = mode;
	}

	@Override
	public int getDisplayMode() {
		// Always throws, so the mode set by setDisplayMode cannot be read back.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isSeekable() {
		return false;
	}

	@Override
	public MediaPlayerType getType() {
		return MediaPlayerType.INSTANCE_SYS_VR;
	}

	@Override
	public void setHttpAgentCallback(ProxyWapperInterface cb) {
		PlayerLog.d(TAG, "setHttpAgentCallback " + cb);
		mHttpAgentCallback = cb;
	}
	
	public static String getStringFromFile(File fl) throws FileNotFoundException, IOException {
		// Lines are joined without separators, so "a\nb" becomes "ab". The result is never null.
		BufferedReader reader = new BufferedReader(new FileReader(fl));
		StringBuilder sb = new StringBuilder();
		while (true) {
			String line = reader.readLine();
			if (line == null) {
				break;
			}
			sb.append(line);
		}
		String ret = sb.toString();
		reader.close();
		return ret;
	}

	private static boolean isPlatformContainFeature(String chip) {
		boolean bFlag = false;
		try {
			String content = getStringFromFile(new File("/proc/cpuinfo"));
			if (content == null) {
				return false;
			}
			bFlag = content.contains(chip);
		} catch (Exception e) {
			return false;
		}
		return bFlag;
	}
	
	private static final int HI_ASPECT_RATIO_FULLSCREEN = 0;
	private static final int HI_ASPECT_RATIO_4TO3 = 1;
	private static final int HI_ASPECT_RATIO_16TO9 = 2;
	private static final int HI_ASPECT_RATIO_SQUARE = 3;

	/**
	 * Maps the display mode to a ratio constant: mode 0 gives 3, mode 3 gives 1, and mode 5 or any
	 * other unknown value gives 0.
	 */
	private void setVideoRatioForHisi(int ratio) {
		int hisi_ratio = 0;

		switch (ratio) {
		case 0:
			hisi_ratio = HI_ASPECT_RATIO_SQUARE;
			break;
		case 1:
			hisi_ratio = HI_ASPECT_RATIO_FULLSCREEN;
			break;
		case 2:
			hisi_ratio = HI_ASPECT_RATIO_16TO9;
			break;
		case 3:
			hisi_ratio = HI_ASPECT_RATIO_4TO3;
			break;
		default:
			hisi_ratio = HI_ASPECT_RATIO_FULLSCREEN;
			break;
		}
		try {
			// The request carries the interface token, the fixed code 26 and the mapped ratio.
			// Both parcels are recycled after the call, and Error is caught as well as Exception.
			Parcel request = Parcel.obtain();
			request.writeInterfaceToken("android.media.IMediaPlayer");
			request.writeInt(26);
			request.writeInt(hisi_ratio);
			Parcel reply = Parcel.obtain();
			invoke(request, reply);
			request.recycle();
			reply.recycle();
		} catch (Error e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public int invoke(Parcel request, Parcel reply) {
		try {
			// The method is looked up by reflection on every call. It returns -1 if the method
			// cannot be found, the player is null, or the call throws.
			Method m = MediaPlayer.class.getMethod("invoke", Parcel.class, Parcel.class);
			if (mMediaPlayer == null) {
				return -1;
			}
			int ret = (Integer) m.invoke(mMediaPlayer, request, reply);
			PlayerLog.d(TAG, "invoke " + ret);
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	@Override
	public boolean isPaused() {
		// Also true when no start is pending, for example after a pause during preparation, even
		// though the player is not paused.
		if (mMediaPlayer != null && (mPlayerState == PlayerStates_Paused || mStartWhenPrepared == false)) {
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

	public void renewMediaplayer() {
		PlayerLog.i(TAG, "renewMediaplayer");

		if (null == mMediaPlayer) {
			return;
		}
		// The old instance is released before the replacement is built. The new one needs every
		// listener and the video surface set again and starts from idle with a default start and
		// no seek.
		mMediaPlayer.release();
		mMediaPlayer = null;
		// The view is hidden while the player is swapped and shown again once the new one has its
		// surface.
		mVideoView.setVisibility(View.GONE);
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnBufferingUpdateListener(mMyOnBufferingUpdateListener);
		mMediaPlayer.setOnCompletionListener(mMyOnCompletionListener);
		mMediaPlayer.setOnErrorListener(mMyOnErrorListener);
		mMediaPlayer.setOnInfoListener(mMyOnInfoListener);
		mMediaPlayer.setOnPreparedListener(mMyOnPreparedListener);
		mMediaPlayer.setOnSeekCompleteListener(mMyOnSeekCompleteListener);
		mMediaPlayer.setOnVideoSizeChangedListener(mMyOnVideoSizeChangedListener);
		mMediaPlayer.setSurface(mSurface);

		mVideoView.setVisibility(View.VISIBLE);
		mStartWhenPrepared = true;
		mSeekWhenPrepared = 0;
		mDuration = -1;

		mMediaPlayer.reset();
		mPlayerState = PlayerStates_Idle;
	}

	@Override
	public void setDataSourceAndPlay(String url, boolean useAgent, SetDataSourceParams dataSourceParam) {
		
		// A null or empty url is ignored, and any current playback continues.
		if (url == null || url.length() == 0) {
			return;
		}
		// Stopping first resets the player and sets the skip flag, so events from the previous
		// source are not reported.
		this.stop();
		try {
			mSetDataSourceParams = dataSourceParam;
			// The start position is stored even when the surface is missing, so the replay from
			// onSurfaceCreated seeks to it as well.
			mSeekWhenPrepared = (int) dataSourceParam.getStartPositionMilSec();
			mUseAgent = useAgent;
			// The url is stored and the surface checked under the lock that onSurfaceCreated
			// holds, so either a url stored before the surface exists is picked up there, or this
			// call plays it, never both.
			synchronized (SYNC_STRING) {
				PlayerLog.d(TAG, "playUrlInternal SYNC_STRING");
				url_to_play = url;
				if (!isSurfaceCreate) {
					PlayerLog.d(TAG, "playUrlInternal SYNC_STRING return");
					return;
				}
			}
			PlayerLog.d(TAG, "playUrlInternal SYNC_STRING end");

			String real_url = url;
			// With the agent enabled, the url returned by startAgent is played in place of the
			// given one.
			if (mHttpAgentCallback != null) {
				if (useAgent) {
					real_url = mHttpAgentCallback.startAgent(url);
				}
			}
			PlayerLog.d(TAG, "setDataSourceAndPlay " + real_url + " useAgent:" + useAgent + " offset:"
					+ mSeekWhenPrepared);
			// Clears per-source state left over from the previous source.
			mStartWhenPrepared = true;
			isBuffering = false;
			skipOnprepareNotifyWhileBuffering = false;
			timeWhenErrorOccer = 0;
			mDuration = -1;
			mVideoWidth = 0;
			mVideoHeight = 0;
			
			// The geometry is switched before preparation, so the first frame is drawn with the
			// new type.
			setModeType(mSetDataSourceParams.getVideoPattern());
			if (mMediaPlayer != null) {
				// Reset, setDataSource and prepareAsync must happen in this order. If one throws,
				// skip_complete_message stays true from stop and onSetDataSourceError reports the
				// failure.
				mMediaPlayer.reset();
				mPlayerState = PlayerStates_Idle;
				mMediaPlayer.setDataSource(mContext, Uri.parse(real_url));
				mMediaPlayer.prepareAsync();
				mPlayerState = PlayerStates_Preparing;
				skip_complete_message = false;
			}
			PlayerLog.d(TAG, "play url end ");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			onSetDataSourceError();
		} catch (SecurityException e) {
			e.printStackTrace();
			onSetDataSourceError();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			onSetDataSourceError();
		} catch (IOException e) {
			e.printStackTrace();
			onSetDataSourceError();
		}
		
		
	}
	
	/**
	 * A source that cannot be set or prepared ends in state -1 and is reported as 109.
	 */
	private void onSetDataSourceError() {
		mPlayerState = PlayerStates_Error;
		mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_PLAY_ERROR, null);
	}

	private void setModeType(SetDataSourceParams.VideoPatterns videoPattern) {
		// VIDEOPATTERN_NONE keeps the previous geometry and does not call the helper.
		if(videoPattern != SetDataSourceParams.VideoPatterns.VIDEOPATTERN_NONE) {
			switch (videoPattern) {
			case VIDEOPATTERN_VR_SPHEROME:
				mModeType = Type.DEFAULT;
				break;
			case VIDEOPATTERN_VR_OCTAHEDRON:
				mModeType = Type.CUBE_OCTAHEDRON;
				break;
			case VIDEOPATTERN_VR_CUBE_3600V:
				mModeType = Type.CUBE_WITH_CUBE_3600V;
				break;
			case VIDEOPATTERN_VR_8V:
				mModeType = Type.CUBE_WITH_CUBE_8V;
				break;
			case VIDEOPATTERN_VR_GEO_3600V:
				mModeType = Type.CUBE_WITH_GEO_3600V;
				break;
			case VIDEOPATTERN_2D:
				mModeType = Type.PLAN_2D;
			default:
				break;
			}
			Log.d(TAG, "getVideoPattern mModeType = " + mModeType);
			mHelper.switchGeoType(mModeType);
		}
		
	}

	@Override
	public void enableVrSensor(boolean enable) {
		VrSDK.setSensorMoniterMode(enable);

	}

	@Override
	public void enableVrMode(boolean enable) {
		VrSDK.setVrMode(enable);

	}

	@Override
	public void vrSetRotation(float deltx, float delty, float deltz) {
		VrSDK.setRotation(deltx, delty, deltz);

	}

	@Override
	public void vrSetFOV(float fov) {
		// mCurrentFov is not updated here; it holds only the value from the last stereo or
		// monocular switch.
		VrSDK.resetBottomFOV(fov);

	}

	@Override
	public void vrResetRotation() {
		VrSDK.resetRotation();

	}

	/**
	 * Set true under SYNC_STRING when the surface is created and false in destroy. onDrawFrame
	 * draws nothing until it is true.
	 */
	private boolean isSurfaceCreate = false;

	/**
	 * Latches the newest decoded frame into the texture only while playing, so a paused player
	 * keeps showing its last frame. It is called from renderer callbacks, where updateTexImage
	 * needs the GL context that owns the texture.
	 */
	public void updateImage() {
		if(mMediaPlayer != null ) {
			if(isPlaying()) {
				mSurfaceTexture.updateTexImage();
			}
		}
	}

	/**
	 * Renderer variant with the same surface-creation steps as StereoRenderer. Its onDrawFrame
	 * draws both eyes in one call, after checking isSurfaceCreate.
	 */
	public class VrRender implements VrTextureView.Renderer {
		@Override
		public void onRendererShutdown() {
			Log.i(TAG, "onRendererShutdown");
		}

		@Override
		public void onSurfaceChanged(int width, int height) {
			Log.i(TAG, "onSurfaceChanged");
		}

		@Override
		public void onSurfaceCreated() {
			Log.i(TAG, "onSurfaceCreated");
			mSurfaceTexture = new SurfaceTexture(mHelper.getTextureId());
			mSurface = new Surface(mSurfaceTexture);
			mMediaPlayer.setSurface(mSurface);
			mHelper.onSurfaceCreated();
			synchronized (SYNC_STRING) {
				PlayerLog.d(TAG, "surfaceCreated SYNC_STRING");
				isSurfaceCreate = true;
				if (url_to_play == null || mSetDataSourceParams ==null) {
					return;
				}
			}
			PlayerLog.d(TAG, "surfaceCreated SYNC_STRING end");
			
			if(!isPlaying()) {
				setDataSourceAndPlay(url_to_play,mUseAgent, mSetDataSourceParams);
				
			}
			
			

		}

		@Override
		public void onDrawFrame(float[] headTransform, Eye leftEye, Eye rightEye) {
			if (!isSurfaceCreate)
				return;
			updateImage();
			mHelper.onDrawFrame(headTransform, leftEye, rightEye);
		}

		@Override
		public void onFinishFrame(Viewport viewport) {
		}

	}

	private class StereoRenderer implements VrTextureView.StereoRenderer {
		@Override
		public void onRendererShutdown() {
			Log.i(TAG, "onRendererShutdown");
		}

		@Override
		public void onSurfaceChanged(int width, int height) {
			Log.i(TAG, "onSurfaceChanged");
		}

		@Override
		public void onSurfaceCreated() {
			Log.i(TAG, "onSurfaceCreated");
			// The texture comes from the helper's texture id, and its Surface is given to the
			// current player. Under the lock, the flag is raised and any url stored earlier is
			// picked up; it is replayed unless something is already playing.
			mSurfaceTexture = new SurfaceTexture(mHelper.getTextureId());
			mSurface = new Surface(mSurfaceTexture);
			mMediaPlayer.setSurface(mSurface);
			mHelper.onSurfaceCreated();
			synchronized (SYNC_STRING) {
				PlayerLog.d(TAG, "surfaceCreated SYNC_STRING");
				isSurfaceCreate = true;
				if (url_to_play == null || mSetDataSourceParams ==null) {
					return;
				}
			}
			PlayerLog.d(TAG, "surfaceCreated SYNC_STRING end");

			if(!isPlaying()) {
				setDataSourceAndPlay(url_to_play,mUseAgent, mSetDataSourceParams);
				
			}
			
		}

		@Override
		public void onNewFrame(float[] headTransform) {
			// Runs once per frame with the head pose, before the per-eye draws.
			mHelper.onNewFrame(headTransform);
		}

		@Override
		public void onDrawEye(Eye eye) {
			// updateImage runs once per eye, so a playing frame can be latched twice in one stereo
			// frame.
			updateImage();
			mHelper.onDrawEye(eye);
		}

		@Override
		public void onFinishFrame(Viewport viewport) {
			mHelper.onFinishFrame(viewport);
		}

	}

	public void setVrMonocular() {
		// Turns the stereo view off and widens the bottom field of view to 40, compared with 22.5
		// in setVrStereo.
		mVideoView.setVrMode(false);
		VrSDK.setSensorMoniterMode(true);
		mCurrentFov = 40f;
		VrSDK.resetBottomFOV(mCurrentFov);
	}

	public void setVrStereo() {
		// Called from the constructor, so each instance starts in stereo mode with a bottom field
		// of view of 22.5.
		mVideoView.setVrMode(true);
		VrSDK.setSensorMoniterMode(true);
		mCurrentFov = 22.5f;
		VrSDK.resetBottomFOV(mCurrentFov);
	}
	
	@Override
	public void switchMonocularOrStereo(boolean isMonocular) {
		if(isMonocular) {
			setVrMonocular();
		} else {
			setVrStereo();
		}
		
	}

	@Override
	public void switchWatchMode(WhaleyPlayer.WatchModes watchMode) {
		// mHelper is set in the constructor; the check only guards the call to it.
		if(mHelper != null) {
			mHelper.setWathcMode(watchMode);
		}
	}

	@Override
	public void switchVideoFormat(WhaleyPlayer.WPVideoFormat videoFormat) {
		if(mHelper != null) {
			mHelper.switchVideoFormat(videoFormat);
		}
		
	}


}
