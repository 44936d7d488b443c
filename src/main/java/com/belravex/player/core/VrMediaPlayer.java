/*
 * Plays one media source through an Android MediaPlayer that decodes into a SurfaceTexture, and
 * draws that texture in a VR view through VrVideoHelper. Public control calls go to
 * PlayerCommandHelper, which passes them to the do* methods of SysWappedPlayerCommand; those
 * methods and the MediaPlayer listeners share mPlayerState and the flags mStartWhenPrepared,
 * mSeekWhenPrepared, isBuffering and skip_complete_message, and report to MediaEventCallback. A
 * source can only be prepared once the renderer's onSurfaceCreated has set isSurfaceCreate. A
 * source requested before that is kept in url_to_play and mSetDataSourceParams and requested again
 * from onSurfaceCreated. SYNC_STRING guards that handoff.
 */
package com.belravex.player.core;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.taltenia.Eye;
import com.taltenia.GeoBuffer;
import com.taltenia.Viewport;
import com.taltenia.VrSDK;
import com.taltenia.VrVideoHelper;
import com.taltenia.VrView;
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

import javax.microedition.khronos.egl.EGLConfig;

public class VrMediaPlayer implements com.belravex.player.core.MediaPlayerInterface,SurfaceTexture.OnFrameAvailableListener {

	private static final String TAG = "VrMediaPlayer";

	private Context mContext;
	private MediaPlayer mMediaPlayer = null;
	private FrameLayout mViewHolder = null;

	/**
	 * Forwards the percent only between BUFFERING_START and BUFFERING_END, because isBuffering is
	 * set and cleared by MyOnInfoListener; updates outside a buffering stall are dropped.
	 */
	private class MyOnBufferingUpdateListener implements MediaPlayer.OnBufferingUpdateListener {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			if (isBuffering) {
                Bundle bundle = new Bundle();
                bundle.putInt("percent", percent);
                mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_BUFFERING, bundle);
			}
		}
	};	
	
	/**
	 * skip_complete_message is set by doStop before it stops and resets, so a completion caused by
	 * stopping is not reported as the end of playback; it is cleared again once a new prepareAsync
	 * has begun.
	 */
	private class MyOnCompletionListener implements MediaPlayer.OnCompletionListener {
		@Override
		public void onCompletion(MediaPlayer mp) {
			PlayerLog.i(TAG, "onCompletion");

			if(mPlayerState != PlayerStates_Error && !skip_complete_message) {
				mPlayerState = PlayerStates_PlaybackCompleted;
				mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_PLAY_COMPLETE,null);
			} else {
				PlayerLog.d(TAG, "skip onCompletion");
			}
		}
	};

	/**
	 * Always returns true, so MediaPlayer treats the error as handled and does not also call the
	 * completion listener.
	 */
	private class MyOnErrorListener implements MediaPlayer.OnErrorListener {		
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {			
			PlayerLog.i(TAG, "onError what="+what+" extra="+extra);
            
			// Only the first error of a source is handled; later ones return at once until a new
			// source or renewMediaplayer moves the state out of Error.
			if(mPlayerState == PlayerStates_Error) {
				return true;
			}

			mPlayerState = PlayerStates_Error;

			// The position is kept only if the player was still playing, so getTime can report
			// where playback failed; otherwise it stays 0 as reset in doSetDataSourceAndPlay.
			if(mp.isPlaying()){
				timeWhenErrorOccer = mp.getCurrentPosition();
			}

			// After doStop the state still becomes Error, but no event is sent for a source the
			// caller already stopped.
			if(skip_complete_message == true) {
				return true;
			}
			
			Bundle bundle = new Bundle();
			bundle.putInt("type",MediaEventCallback.ERROR_PLAYER_IO);
			// When the media server died the player is rebuilt and comes back in state 0 with no
			// data source.
			if(MediaPlayer.MEDIA_ERROR_SERVER_DIED == what){				
				bundle.putInt("media_error_server_idle",what);
                renewMediaplayer();
			}
            // For what == -38 the state has still become Error, so isPlaying and getTime treat the
            // player as failed, but no error event is sent.
            if(what != -38){
                mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_PLAY_ERROR, bundle);
            }
			return true;
		}		
	};

	private class MyOnInfoListener implements MediaPlayer.OnInfoListener {		
		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {			
			switch(what){
			case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
				PlayerLog.d(TAG, "MEDIA_INFO_BAD_INTERLEAVING");
				mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_PLAY_ERROR, null);
				break;
			case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
				PlayerLog.d(TAG, "MEDIA_INFO_NOT_SEEKABLE");
				mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_NOT_SEEKABLE, null);
				break;
			// isBuffering gates both the percent updates and whether onPrepared holds back its
			// notifications.
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
				PlayerLog.d(TAG, "MEDIA_INFO_BUFFERING_START");
				isBuffering = true;
				mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_BUFFERING_START, null);
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				PlayerLog.d(TAG, "MEDIA_INFO_BUFFERING_END");
				isBuffering = false;
				mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_BUFFERING_END, null);
				// deliver the prepared notifications that were held back while buffering
				if(skipOnprepareNotifyWhileBuffering){
					mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_PREPARED,null);
					// 106 only if onPrepared started playback; a pause before then kept it stopped.
					if(mPlayerState == PlayerStates_Playing)
						mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_STARTPLAY,null);
					skipOnprepareNotifyWhileBuffering = false;
				}
				break;
			case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:{
				PlayerLog.d( TAG, "MEDIA_INFO_VIDEO_TRACK_LAGGING");
				mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_PLAY_ERROR, null);
			}
			default:
				break;
			}
			return false;
		}		
	};
	
	/**
	 * Prepared is always recorded, but the prepared and start events are held while buffering and
	 * sent by MyOnInfoListener at BUFFERING_END.
	 */
	private class MyOnPreparedListener implements MediaPlayer.OnPreparedListener {
		@Override
		public void onPrepared(MediaPlayer mp) {
			
			PlayerLog.d(TAG,"onPrepared mSeekWhenPrepared " + mSeekWhenPrepared 
					+" mStartWhenPrepared "+mStartWhenPrepared);
			mPlayerState = PlayerStates_Prepared;
			if(isBuffering) {
				skipOnprepareNotifyWhileBuffering = true;
			} else {
				mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_PREPARED,null);				
			}
			
			// The pending seek comes from the start offset or from a setTime during Preparing, and
			// is cleared so it is applied once; an offset of 30000 gives seekTo(30000) here.
			if (mSeekWhenPrepared != 0) {
				mMediaPlayer.seekTo(mSeekWhenPrepared);
				mSeekWhenPrepared = 0;
			}
			
			// doSetDataSourceAndPlay resets the size to 0, so a source that reports no size here
			// keeps 0 until onVideoSizeChanged delivers one.
			if(mp.getVideoWidth() >0 && mp.getVideoHeight() >0){
				mVideoWidth = mp.getVideoWidth();
				mVideoHeight = mp.getVideoHeight();
				mHelper.setDimensions(mVideoWidth,mVideoHeight);
			}  
			PlayerLog.d(TAG, "onPrepared video size: " + mVideoWidth + "/"
                + mVideoHeight);
			
			VrSDK.restartRotation();

			// mStartWhenPrepared is false only when doPause ran before preparation ended; the
			// player then stays Prepared until doResume starts it.
			if (mStartWhenPrepared) {				
				mMediaPlayer.start();
				mPlayerState = PlayerStates_Playing;

				if(!skipOnprepareNotifyWhileBuffering){
					mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_STARTPLAY,null);
				}
			}
		}	};
		
	/**
	 * A seek can leave playback stopped, so it is restarted when start-on-prepare is wanted and
	 * the state is Prepared or Playing; a Paused player stays paused.
	 */
	private class MyOnSeekCompleteListener implements MediaPlayer.OnSeekCompleteListener {
		@Override
		public void onSeekComplete(MediaPlayer mp) {
			PlayerLog.i(TAG, "onSeekComplete: mPlayerState = " + mPlayerState);

			if(mStartWhenPrepared && (mPlayerState == PlayerStates_Prepared || mPlayerState == PlayerStates_Playing)){
				mMediaPlayer.start();
			}
		}		
	};
	
	/**
	 * Zero sizes and unchanged sizes are ignored, so the helper only receives real dimension
	 * changes.
	 */
	private class MyOnVideoSizeChangedListener implements MediaPlayer.OnVideoSizeChangedListener {
		@Override
		public void onVideoSizeChanged(MediaPlayer mp,int width,int height)
		{
			PlayerLog.i( TAG,"onVideoSizeChanged" + width + " " + height);
			if(((mVideoWidth != width) || (mVideoHeight != height)) &&
					(height > 0 && width > 0)){
				mVideoWidth = width;
				mVideoHeight = height;
				mHelper.setDimensions(width,height);
			}
		}
	};
	
	private VrView mVideoView;
	private StereoRenderer mVrRender;
    /**
     * 22.5 in stereo and 40 in monocular, as set by setVrStereo and setVrMonocular.
     */
    private float mCurrentFov = 22.5f;
    private GeoBuffer.Type mModeType = GeoBuffer.Type.DEFAULT;
	
	/**
	 * -1 means no region yet; the values are compared in setVideoRegion to skip repeated calls
	 * with the same region.
	 */
	private int region_x = -1, region_y = -1, region_w = -1, region_h = -1;
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;
	/**
	 * Size code from setDisplayMode, read only by setVideoRatioForHisi on godbox platforms.
	 */
	private int mCurrentSize = 0;	
	private MediaEventCallback mediaEventCallback = null;	
	/**
	 * Whether onPrepared and onSeekComplete should start playback; cleared by a pause before
	 * preparation, set by a resume and by every new source.
	 */
	private boolean mStartWhenPrepared;
	/**
	 * Start position in milliseconds, applied once in onPrepared; 0 means no seek.
	 */
	private int mSeekWhenPrepared;
	/**
	 * Cached duration in milliseconds; -1 means not yet known or no playable source.
	 */
	private long mDuration;
	private boolean isBuffering = false;
	private boolean skipOnprepareNotifyWhileBuffering = false;
	private String url_to_play = null;
	private boolean mUseAgent = false;
	/**
	 * volatile, so a write on one thread is seen by reads on other threads.
	 */
	private volatile int mPlayerState;
	/**
	 * A string literal is interned, so every instance locks the same object; it guards
	 * isSurfaceCreate and mSetDataSourceParams.
	 */
	private static final  String SYNC_STRING = "SystemMediaPlayerSync";
	
	private boolean skip_complete_message = false;
	private int timeWhenErrorOccer = 0;
	
	ProxyWapperInterface mHttpAgentCallback = null;
    private PlayerCommandHelper mPlayerCommandHelper;

	/**
	 * Latest source parameters; doSetDataSourceAndPlay reads the start offset and video pattern
	 * from here, not from its own arguments.
	 */
	private SetDataSourceParams mSetDataSourceParams = null;
	private SurfaceTexture mSurfaceTexture;
	private Surface mSurface;


	private VrVideoHelper mHelper;

	/**
	 * Order matters: the helper must create its texture before the SurfaceTexture wraps its id,
	 * and the player's surface must be set before any source is prepared.
	 */
	public VrMediaPlayer(Context context,FrameLayout vh,MediaEventCallback cb,Rect rec){
        PlayerLog.i(TAG,"VrMediaPlayer create");
		PlayerLog.i(TAG,"Callback:"+cb);
		mContext = context;
		mediaEventCallback = cb;
		mViewHolder = vh;

		WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		VrSDK.init(this, metrics.widthPixels, metrics.heightPixels, 580.571f*metrics.widthPixels/2560, 580.71f*metrics.heightPixels/1440);
		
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

		mSurfaceTexture = new SurfaceTexture(mHelper.getTextureId());
		mSurfaceTexture.setOnFrameAvailableListener(this);
		mSurface = new Surface(mSurfaceTexture);
		mMediaPlayer.setSurface(mSurface);


		mVideoView = new VrView(mContext);
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The rect bounds are taken as inclusive: left 0, top 0, right 1919, bottom 1079 gives a
		// 1920x1080 view at 0,0; without a rect the view fills the holder.
		if(rec != null){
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
		// Frames are drawn only on requestRender; the renderers request another render after each
		// draw, which keeps the loop running.
		mVideoView.setRenderMode(VrView.RENDERMODE_WHEN_DIRTY);
		setVrStereo();
		VrSDK.startTrack();
		
		mStartWhenPrepared = true;
		mSeekWhenPrepared = 0;
		mDuration = -1;
		mPlayerState = PlayerStates_Idle;
		
		// Public commands go through this helper, which calls the SysWappedPlayerCommand methods
		// below.
		mPlayerCommandHelper = new PlayerCommandHelper("sysmediaPlayer helper",new SysWappedPlayerCommand());
        
	}
	
	/**
	 * Detaches the listeners and the view and stops the command helper; the player, Surface and
	 * SurfaceTexture are released only in doDestroy.
	 */
	public  void destroy(boolean completely) {				
		if(mMediaPlayer == null) {
			return;
		}
		mMediaPlayer.setOnBufferingUpdateListener(null);
		mMediaPlayer.setOnCompletionListener(null);
		mMediaPlayer.setOnErrorListener(null);
		mMediaPlayer.setOnInfoListener(null);
		mMediaPlayer.setOnPreparedListener(null);
		mMediaPlayer.setOnSeekCompleteListener(null);
		mMediaPlayer.setOnVideoSizeChangedListener(null);
		mViewHolder.removeView(mVideoView);
		mViewHolder = null;
		mPlayerCommandHelper.destroy();
	}

	/**
	 * The offset is wrapped in a new SetDataSourceParams with a default video pattern.
	 */
	@Override
	public void setDataSourceAndPlay(final String url, final boolean useAgent, final long offset){
		SetDataSourceParams param = new SetDataSourceParams();
		param.setStartPositionMilSec(offset);
		setDataSourceAndPlay(url, useAgent, param);
	}
	
		

	public void resume() {		
		mPlayerCommandHelper.resume();
	}

	public void pause() {		
		mPlayerCommandHelper.pause();
	}

	public void stop() {		
		mPlayerCommandHelper.stop();
	}
	
	

	/**
	 * Only Prepared, Playing and Paused query the MediaPlayer; every other state,
	 * PlaybackCompleted included, gives false.
	 */
	public boolean isPlaying() {		
		if(mMediaPlayer == null){
			return false;
		};
		if (mPlayerState != PlayerStates_Prepared && mPlayerState != PlayerStates_Playing && mPlayerState != PlayerStates_Paused){
			return false;
		}
		return mMediaPlayer.isPlaying();
	}
	
	
	/**
	 * In Error, the position saved by onError is returned; for example a failure at 45000 ms while
	 * playing keeps returning 45000 until a new source resets it.
	 */
	public long getTime() {		
		if(mMediaPlayer == null){
			return 0;
		};
		if (mPlayerState != PlayerStates_Prepared && mPlayerState != PlayerStates_Playing && mPlayerState != PlayerStates_Paused){
			if(mPlayerState == PlayerStates_Error && timeWhenErrorOccer > 0){
				return timeWhenErrorOccer;
			}else{
				return 0;
			}
		}
		return mMediaPlayer.getCurrentPosition() ;
	}

	

	
	public void setTime(long time) {		
		mPlayerCommandHelper.setTime(time);
	}


	
	/**
	 * The first positive duration is cached; any non-playable state resets the cache to -1, and a
	 * 0 or negative result is queried again on the next call.
	 */
	public long getLength() {		
		if(mMediaPlayer == null){
			return 0;
		};
		if (mPlayerState != PlayerStates_Prepared && mPlayerState != PlayerStates_Playing && mPlayerState != PlayerStates_Paused){
			mDuration = -1;
			return mDuration;
		}
		if(mDuration > 0)
			return mDuration;
		mDuration = mMediaPlayer.getDuration();
		PlayerLog.i(TAG, "mDuration is " + mDuration);

		return mDuration ;
	}
	
	
	/**
	 * The stored region keeps the requested size even when it is turned into MATCH_PARENT, so a
	 * repeated call still matches; with a 1920x1080 holder, w 1920 and h 1080 become MATCH_PARENT.
	 */
	public void setVideoRegion(int x,int y,int w,int h ) {		
		PlayerLog.d(TAG,"setVideoRegion x"+x+" y "+y+" w "+w+" h "+h);
        if(region_x == x && region_y == y && region_w == w && region_h == h){
            PlayerLog.d(TAG,"setVideoRegion same return");
            return;
        }
		region_x = x;
		region_y = y;
		region_w = w;
		region_h = h;

		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)mVideoView.getLayoutParams();
        // A region as large as the holder is set as MATCH_PARENT, so it keeps filling the
        // holder if the holder is resized.
        if(w == mViewHolder.getWidth() && h == mViewHolder.getHeight()){
            w = ViewGroup.LayoutParams.MATCH_PARENT;
            h = ViewGroup.LayoutParams.MATCH_PARENT;
        }
		
		lp.width = w;
		lp.height = h;
		lp.leftMargin = x;
		lp.topMargin = y;
		mVideoView.setLayoutParams(lp);
		// /proc/cpuinfo is read again on each call that gets past the same-region check.
		if(isPlatformContainFeature("godbox")) {
			PlayerLog.d(TAG, "set aspectratio for godbox platform");
			setVideoRatioForHisi(mCurrentSize);
			mVideoView.invalidate();
		}
	}
	
	/**
	 * Only stores the size; it takes effect at the next setVideoRegion on a godbox platform.
	 */
	public void setDisplayMode(int size, boolean refresh) {		
		mCurrentSize = size;
	}

	
	public int getDisplayMode() {		
		throw new UnsupportedOperationException();  
	}

	
	public boolean isSeekable() {		
		return false;
	}

	
	public MediaPlayerType getType() {		
	    return MediaPlayerType.INSTANCE_SYS_VR;
	}

	
	public void setHttpAgentCallback(ProxyWapperInterface cb) {		
		PlayerLog.d(TAG, "setHttpAgentCallback " + cb);
		mHttpAgentCallback = cb;
	}

	/**
	 * Lines are joined without separators, so the lines "a" and "b" yield "ab", and a search can
	 * match across a line break.
	 */
	public static String getStringFromFile(File fl) throws FileNotFoundException, IOException { 
	    FileReader fin = new FileReader(fl); 
	    BufferedReader reader = new BufferedReader(fin);
	    StringBuilder all = new StringBuilder();
	    String line;
	    while ((line = reader.readLine()) != null) {
	             all.append(line);
	    }
	    reader.close();
	    return all.toString(); 
	} 
	
	// true when /proc/cpuinfo mentions the given name
	private static boolean isPlatformContainFeature(String name){
		// Any failure while reading the file gives false.
		boolean ret = false;
		try {

			File file = new File("/proc/cpuinfo");
			String content = getStringFromFile(file);
			if(content == null) {

				return ret;
			}

			ret = content.contains(name);
			if(!ret)
				return ret;
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}
	/**
	 * Ratio codes written into the request Parcel by setVideoRatioForHisi.
	 */
	private static final int HI_ASPECT_RATIO_FULLSCREEN = 0;
	private static final int HI_ASPECT_RATIO_4TO3 = 1; 
	private static final int HI_ASPECT_RATIO_16TO9 = 2;
	private static final int HI_ASPECT_RATIO_SQUARE = 3;
	/**
	 * Maps the size code: 0 to square, 1 to fullscreen, 2 to 16:9, 3 to 4:3, any other to
	 * fullscreen; size 3 sends 1. The request carries the interface token, a key and the ratio,
	 * and goes through invoke.
	 */
	private void setVideoRatioForHisi(int size){
		int resizeRatio = 0;
		switch(size){
		case 0:
			resizeRatio = HI_ASPECT_RATIO_SQUARE;
			break;
		case 1:
			resizeRatio = HI_ASPECT_RATIO_FULLSCREEN;
			break;
		case 2:
			resizeRatio = HI_ASPECT_RATIO_16TO9;
			break;
		case 3:
			resizeRatio = HI_ASPECT_RATIO_4TO3;
			break;
		default:
			resizeRatio = HI_ASPECT_RATIO_FULLSCREEN;
			break;
		}

		try {
			int KEY_PARAMETER_AML_PLAYER_HIDISPLAY_VIDEO_MODE = 26;			
			// Both Parcels are recycled after the call whatever invoke returns.
			Parcel request = Parcel.obtain();
			request.writeInterfaceToken("android.media.IMediaPlayer");
			request.writeInt(KEY_PARAMETER_AML_PLAYER_HIDISPLAY_VIDEO_MODE);
			request.writeInt(resizeRatio);

			Parcel reply = Parcel.obtain();
			invoke(request, reply);
			request.recycle();
			reply.recycle();
		} catch(Error e){
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// calls the hidden MediaPlayer.invoke through reflection
	public int invoke(Parcel request, Parcel reply){
		try {
			Method m = MediaPlayer.class.getMethod("invoke", new Class[]{
					Parcel.class, Parcel.class});
			// Returns -1 with no player, and also when the reflective lookup or call throws.
			if(mMediaPlayer == null)
				return -1;
			int ret = (Integer) m.invoke(mMediaPlayer, request, reply);
			PlayerLog.d(TAG, "invoke " + ret);
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	
	/**
	 * Also true when a pause was requested before preparation (mStartWhenPrepared false), even
	 * though the player never reached Paused.
	 */
	public boolean isPaused() {		
		if(mMediaPlayer != null && ( mPlayerState == PlayerStates_Paused || (!mStartWhenPrepared)))
			return true;
		return false;
	}

	
	public int getVideoWidth() {		
		return mVideoWidth;
	}

	
	public int getVideoHeight() {		
		return mVideoHeight;
	}
	
	/**
	 * Called from onError when the media server dies; the view is hidden while the player is
	 * swapped, and the same Surface and listener objects are attached to the new player.
	 */
	public void renewMediaplayer(){
		PlayerLog.i(TAG, "renewMediaplayer");
		if(mMediaPlayer == null){
			return;
		}else{
			// The old player is released before the listeners and the video surface are moved to a
			// new one, and state resets to 0 with start-on-prepare on.
			mMediaPlayer.release();
			mMediaPlayer = null;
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
	}

	/**
	 * An empty or null url is ignored; param must not be null since its start position is read,
	 * and it is stored under the lock before the command runs so doSetDataSourceAndPlay and
	 * onSurfaceCreated see it.
	 */
	public void setDataSourceAndPlay(final String url, boolean useAgent, SetDataSourceParams param) {

		if(url == null || url.length() == 0) {
			return;
		}
		synchronized (SYNC_STRING) {
			PlayerLog.d(TAG, "setDataSourceAndPlay SYNC_STRING");
			mSetDataSourceParams = param;
		}

		mPlayerCommandHelper.setDataSourceAndPlay(url,useAgent,param.getStartPositionMilSec());
	}

	/**
	 * VIDEOPATTERN_NONE leaves the geometry unchanged; any other pattern calls switchGeoType, and
	 * a pattern without a case keeps the previous type. For example VIDEOPATTERN_3D_LR selects
	 * PLAN_3D_SIDEBYSIDE.
	 */
	private void setModeType(SetDataSourceParams.VideoPatterns videoPattern){
		if(videoPattern != SetDataSourceParams.VideoPatterns.VIDEOPATTERN_NONE) {
			switch(videoPattern){
				case VIDEOPATTERN_VR_SPHEROME:
					mModeType = GeoBuffer.Type.DEFAULT;
					break;
				case VIDEOPATTERN_VR_OCTAHEDRON:
					mModeType = GeoBuffer.Type.CUBE_OCTAHEDRON;
					break;
				case VIDEOPATTERN_VR_CUBE_3600V:
					mModeType = GeoBuffer.Type.CUBE_WITH_CUBE_3600V;
					break;
				case VIDEOPATTERN_VR_8V:
					mModeType = GeoBuffer.Type.CUBE_WITH_CUBE_8V;
					break;
				case VIDEOPATTERN_VR_GEO_3600V:
					mModeType = GeoBuffer.Type.CUBE_WITH_GEO_3600V;
					break;
				case VIDEOPATTERN_2D:
					mModeType = GeoBuffer.Type.PLAN_2D;
					break;
				case VIDEOPATTERN_3D_LR:
					mModeType = GeoBuffer.Type.PLAN_3D_SIDEBYSIDE;
					break;
				case VIDEOPATTERN_3D_UD:
					mModeType = GeoBuffer.Type.PLAN_3D_OVERUNDER;
					break;
				default:
					break;
			}
			Log.d(TAG, "getVideoPattern mModeType = " + mModeType);
			mHelper.switchGeoType(mModeType);
		}
	}

	public void enableVrSensor(boolean enable) {
		VrSDK.setSensorMoniterMode(enable);
	}

	public void enableVrMode(boolean enable) {
		VrSDK.setVrMode(enable);
	}

	public void vrSetRotation(float deltx, float delty, float deltz) {
		VrSDK.setRotation(deltx, delty, deltz);
	}
	public void vrSetFOV(float angle) {
		VrSDK.resetBottomFOV(angle);
	}

	public void vrResetRotation() {
        VrSDK.resetRotation();
	}

	/**
	 * Holds the actual state transitions for the commands routed through PlayerCommandHelper.
	 */
	private class SysWappedPlayerCommand implements PlayerCommandHelper.WappedPlayerCommand{

		/**
		 * Stops the current source first, then records the url; inPoint is not read, the offset
		 * comes from mSetDataSourceParams instead.
		 */
		public void doSetDataSourceAndPlay(final String url, boolean useAgent, long inPoint) {
				
			doStop();		
			try {
				mSeekWhenPrepared = (int)(mSetDataSourceParams.getStartPositionMilSec());
				mUseAgent = useAgent;
				url_to_play = url;
				synchronized (SYNC_STRING) {
					PlayerLog.d(TAG, "playUrlInternal SYNC_STRING");

					// Without a GL surface the url stays in url_to_play, and onSurfaceCreated
					// requests it again once the surface exists.
					if(!isSurfaceCreate)  {
						PlayerLog.d(TAG, "playUrlInternal SYNC_STRING return");
						return;
					}
				}
				PlayerLog.d(TAG, "playUrlInternal SYNC_STRING end");
				String real_url = url;
				// With an agent callback and useAgent set, the player opens the url the agent
				// returns instead of the given one.
				if(mHttpAgentCallback != null && useAgent){
					real_url = mHttpAgentCallback.startAgent(url); 
				}

				PlayerLog.d(TAG, "setDataSourceAndPlay " + 
						real_url +" useAgent:" + useAgent + " offset:" + mSeekWhenPrepared);

						// Every new source starts on prepare, cancelling any earlier pause
						// request, and clears the state of the previous source.
						mStartWhenPrepared = true;

						isBuffering = false;
						skipOnprepareNotifyWhileBuffering = false;
						timeWhenErrorOccer = 0;


						mDuration = -1;
						mVideoWidth = 0;
						mVideoHeight = 0;
						setModeType(mSetDataSourceParams.getVideoPattern());
						// reset, setDataSource and prepareAsync follow the MediaPlayer state
						// order; skip_complete_message is cleared only after preparation starts,
						// so completion of the old source stays suppressed until then.
						if(mMediaPlayer != null){
								mMediaPlayer.reset();
								mPlayerState = PlayerStates_Idle;        
								mMediaPlayer.setDataSource(mContext, Uri.parse(real_url));
								mMediaPlayer.prepareAsync();
								mPlayerState = PlayerStates_Preparing;
								skip_complete_message = false;
						}

				PlayerLog.d(TAG, "play url end ");
			} catch (IllegalArgumentException e){
					e.printStackTrace();
					onSetDataSourceError();
			} catch (SecurityException e){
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

		/**
		 * Acts only in Prepared, Preparing, Playing, Paused and PlaybackCompleted; in Idle, Error
		 * or Destroyed nothing is done.
		 */
		public void doStop(){
			if(mMediaPlayer == null){
				return;
			}
			PlayerLog.d(TAG, "stop called in state " + mPlayerState);
			try {
					if(mPlayerState == PlayerStates_Prepared || mPlayerState == PlayerStates_Preparing || mPlayerState == PlayerStates_Playing || mPlayerState == PlayerStates_Paused || mPlayerState == PlayerStates_PlaybackCompleted) {
							skip_complete_message = true;
							// A preparing player is reset without stop.
							if(mPlayerState != PlayerStates_Preparing)
								mMediaPlayer.stop();
							mMediaPlayer.reset();
							mPlayerState = PlayerStates_Idle;
							// The agent is stopped only if the current source was opened through
							// it.
							if(mHttpAgentCallback != null && mUseAgent){
									mHttpAgentCallback.stopAgent();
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
		/**
		 * In Prepared, Paused or PlaybackCompleted playback starts now; in any other state only
		 * the start-on-prepare flag is set, for onPrepared to act on.
		 */
		public void doResume(){
			if(mMediaPlayer == null){
				return;
			}
			PlayerLog.d(TAG, "play called in state " + mPlayerState);
			if( mPlayerState == PlayerStates_Prepared || mPlayerState == PlayerStates_Paused || mPlayerState == PlayerStates_PlaybackCompleted )  {
				mMediaPlayer.start();
				mPlayerState = PlayerStates_Playing;

				if(mHttpAgentCallback != null){
					mHttpAgentCallback.NotifyPlayBufferDone();
				}
			}else{
				mStartWhenPrepared = true;		
			}
		}
		/**
		 * Pausing a Playing or finished player pauses it now; in any other state it clears
		 * start-on-prepare, so a source still preparing stops at Prepared.
		 */
		public void doPause(){
			if(mMediaPlayer == null){
				return;
			}

			PlayerLog.d(TAG, "pause called in state " + mPlayerState);
			if(mPlayerState == PlayerStates_Paused)
				return;

			if(mPlayerState == PlayerStates_Playing || mPlayerState == PlayerStates_PlaybackCompleted) {
				mMediaPlayer.pause();
				mPlayerState = PlayerStates_Paused;

				if(mHttpAgentCallback != null){
					// Position passed in whole seconds: 83500 ms becomes 83.
					mHttpAgentCallback.NotifyPlayBuffering(mMediaPlayer.getCurrentPosition()/1000);
				}
			}else {  
					mStartWhenPrepared = false;   
			}
		}
		/**
		 * Seeks now in a playable state, otherwise saves the time for onPrepared; setTime(60000)
		 * while Preparing gives seekTo(60000) once prepared.
		 */
		public void doSetTime(long time){
			if(mMediaPlayer == null){
				return;
			}

			PlayerLog.d(TAG, "setTime called in state " + mPlayerState);
			if(mPlayerState == PlayerStates_Prepared || mPlayerState == PlayerStates_Playing || mPlayerState == PlayerStates_Paused || mPlayerState == PlayerStates_PlaybackCompleted) {

					PlayerLog.i(TAG, "do seek to " + time);
					// The int cast keeps the low 32 bits, so times above 2147483647 ms wrap.
					mMediaPlayer.seekTo((int)time);

			}else {
					mSeekWhenPrepared = (int)time;
			}
		}

		/**
		 * After this mMediaPlayer is null, so every do* method returns at once.
		 */
		public void doDestroy(){
			if(mMediaPlayer == null){
				return;
			}
			PlayerLog.d(TAG, "destroyInternal");
			// Order matters: stop and reset first, then halt rendering and head tracking, then
			// release the player and the surface it decoded into.
			doStop();
			mVideoView.onPause();
			VrSDK.stopTrack();
			mMediaPlayer.release();
			mMediaPlayer = null;
			mSurface.release();
			mSurfaceTexture.release();
			mPlayerState = PlayerStates_Destroyed;
			// Clearing the url and the surface flag keeps a later onSurfaceCreated from requesting
			// the old source again.
			url_to_play = null;
			isSurfaceCreate = false;
			PlayerLog.d(TAG, "destroyInternal end");
		}
	}

	/**
	 * Set by onSurfaceCreated under SYNC_STRING; until it is true, doSetDataSourceAndPlay only
	 * records the url.
	 */
	private boolean isSurfaceCreate = false;
	/**
	 * Renderer installed by the constructor; the helper draws one eye per call.
	 */
	private class StereoRenderer implements VrView.StereoRenderer {
		
		public void onNewFrame(float[] headTransform){
			mHelper.onNewFrame(headTransform);
		}

		public void onDrawEye(Eye eye){
			// Latches the newest decoded frame before each eye is drawn, then requests another
			// render so drawing continues.
			updateImage();
			mHelper.onDrawEye(eye);
			mVideoView.requestRender();
		}
		public void onFinishFrame(Viewport viewport) {
			mHelper.onFinishFrame(viewport);
		}
		public void onSurfaceChanged(int width, int height) {
			Log.i(TAG, "onSurfaceChanged width = " + width + ", height" + height);
		}
		/**
		 * Runs the helper's GL setup, marks the surface ready and, if a source was requested
		 * earlier and nothing is playing, requests it again.
		 */
		public void onSurfaceCreated(EGLConfig config) {
			Log.i(TAG, "onSurfaceCreated");
			mHelper.onSurfaceCreated();
			synchronized (SYNC_STRING) {
				PlayerLog.d(TAG, "surfaceCreated SYNC_STRING");
				isSurfaceCreate = true;
				if(url_to_play == null || mSetDataSourceParams == null) {
					return;
				}
			}
			PlayerLog.d(TAG, "surfaceCreated SYNC_STRING end");

			// The request goes back through setDataSourceAndPlay and the command helper, which now
			// passes the isSurfaceCreate check.
			if (!isPlaying()) {
				setDataSourceAndPlay(url_to_play, mUseAgent, mSetDataSourceParams);
			}

		}
        @Override
		public void onRendererShutdown() {
			Log.i(TAG, "onRendererShutdown");

		}
	};
	
	/**
	 * Created once in the constructor and attached again by renewMediaplayer, so a replaced player
	 * keeps the same handlers.
	 */
	private MyOnBufferingUpdateListener mMyOnBufferingUpdateListener ;
	private MyOnCompletionListener mMyOnCompletionListener ;
	private MyOnErrorListener mMyOnErrorListener;
	private MyOnInfoListener mMyOnInfoListener;
	private MyOnPreparedListener mMyOnPreparedListener;
	private MyOnSeekCompleteListener mMyOnSeekCompleteListener;
	private MyOnVideoSizeChangedListener mMyOnVideoSizeChangedListener;

	/**
	 * Left empty; frames are latched by updateImage in the draw loop instead.
	 */
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
	}


	/**
	 * Latches a frame only while playing; when paused the last latched frame stays on screen.
	 */
	public void updateImage() {
		if (mMediaPlayer != null && isPlaying()) {
			mSurfaceTexture.updateTexImage();
		}
	}

	/**
	 * Renderer that draws both eyes in one call; its onSurfaceCreated requests a pending source
	 * again, as StereoRenderer does.
	 */
	public class VrRender implements VrView.Renderer {

        @Override
        public void onDrawFrame(float[] headTransform, Eye leftEye, Eye rightEye) {
			// Nothing is drawn before the GL surface exists.
			if(isSurfaceCreate == false){
				return;
			}
			updateImage();
			mHelper.onDrawFrame(headTransform, leftEye, rightEye);
			mVideoView.requestRender();
        }
        @Override
        public void onFinishFrame(Viewport viewport) {
		}
		public void onSurfaceChanged(int width, int height) {
			Log.i(TAG, "onSurfaceChanged width = " + width + ", height" + height);
		}
		public void onSurfaceCreated(EGLConfig config) {
			Log.i(TAG, "onSurfaceCreated");
			mHelper.onSurfaceCreated();
			synchronized (SYNC_STRING) {
				PlayerLog.d(TAG, "surfaceCreated SYNC_STRING");
				isSurfaceCreate = true;
				if(url_to_play == null || mSetDataSourceParams == null) {
					return;
				}
			}
			PlayerLog.d(TAG, "surfaceCreated SYNC_STRING end");

			if (!isPlaying()) {
				setDataSourceAndPlay(url_to_play, mUseAgent, mSetDataSourceParams);
			}

		}
        @Override
		public void onRendererShutdown() {
			Log.i(TAG, "onRendererShutdown");
		}
	};
    /**
     * Single view with sensor tracking and a 40 degree FOV.
     */
    public void setVrMonocular() {
        mVideoView.setVrMode(false);
		VrSDK.setSensorMoniterMode(true);
        mCurrentFov = 40;
		VrSDK.resetBottomFOV(mCurrentFov);
    }
    
    /**
     * Split stereo view with sensor tracking and a 22.5 degree FOV, the same as the starting
     * mCurrentFov.
     */
    public void setVrStereo() {
        mVideoView.setVrMode(true);
		VrSDK.setSensorMoniterMode(true);
        mCurrentFov = 22.5f;
		VrSDK.resetBottomFOV(mCurrentFov);
    }
    
    /**
     * true selects monocular, false stereo.
     */
    @Override
	public void switchMonocularOrStereo(boolean monocularOrStereo){
		if(monocularOrStereo){
			setVrMonocular();
		}else {
			setVrStereo();
		}
    }

    /**
     * Forwarded to the helper when one exists.
     */
    public void switchWatchMode(WhaleyPlayer.WatchModes mode){
			if(mHelper != null){
				mHelper.setWathcMode(mode);
			}
	}
	public void switchVideoFormat(WhaleyPlayer.WPVideoFormat format){
			if(mHelper != null){
				mHelper.switchVideoFormat(format);
			}
	}
}
