/*
 * Plays media through the LibFfplay native player behind MediaPlayerInterface, inside a view tree
 * added to the caller's container: a RelativeLayout holds a FrameLayout with a SurfaceView, plus a
 * subtitle TextView aligned to the bottom. A play request is stored in url_to_play and handed to
 * the native player only when a surface exists. setDataSourceAndPlay returns early without a
 * holder, surfaceCreated replays the stored request, and surfaceDestroyed saves the position and
 * stops. The inner listener classes turn native callbacks into mPlayerState changes and
 * MediaEventCallback events, and that state decides whether resume, pause and setTime act now or
 * are deferred to onPrepared. changeVideoSize fits the player area to the region or container
 * according to the display mode.
 */
package com.belravex.player.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belravex.player.SetDataSourceParams;
import com.belravex.player.WhaleyPlayer;
import com.belravex.player.tools.PlayerLog;
import com.belravex.player.utils.ProxyWapperInterface;

import java.io.IOException;

import org.welnorel.ffplay.IMediaPlayer;
import org.welnorel.ffplay.IMediaPlayer.OnBufferingUpdateListener;
import org.welnorel.ffplay.IMediaPlayer.OnCompletionListener;
import org.welnorel.ffplay.IMediaPlayer.OnErrorListener;
import org.welnorel.ffplay.IMediaPlayer.OnInfoListener;
import org.welnorel.ffplay.IMediaPlayer.OnPreparedListener;
import org.welnorel.ffplay.IMediaPlayer.OnSeekCompleteListener;
import org.welnorel.ffplay.IMediaPlayer.OnSetSubtitleListener;
import org.welnorel.ffplay.IMediaPlayer.OnVideoSizeChangedListener;
import org.welnorel.ffplay.LibFfplay;

/**
 * Expected call order is the constructor, an optional setHttpAgentCallback, setDataSourceAndPlay,
 * then destroy last. After destroy, mMediaPlayer is null and the null checks in most public
 * methods turn them into no-ops.
 */
class FfplayMediaPlayer implements MediaPlayerInterface {
	//ffplay player implement
   
    private final static String TAG = "FfplayPlayer";
    /**
     * Taken from LibFfplay.getInstance() rather than constructed here; destroy sets it to null,
     * and that null is what the guards in most methods test.
     */
    private LibFfplay mMediaPlayer    = null;
    private Context mContext          = null;
    private MediaEventCallback mediaEventCallback = null;

    private RelativeLayout mPlayerArea = null;
    private FrameLayout mSurfaceContainer = null;
    private FrameLayout mViewHolder = null;
    private SurfaceView mSurfaceView   = null;
    private TextView mSubtiteView = null;
    private SurfaceHolder mSurfaceHolder = null;

    private MyOnBufferingUpdateListener mMyOnBufferingUpdateListener;
    private MyOnCompletionListener mMyOnCompletionListener;
    private MyOnErrorListener mMyOnErrorListener;
    private MyOnInfoListener mMyOnInfoListener;
    private MyOnPreparedListener mMyOnPreparedListener;
    private MyOnSeekCompleteListener mMyOnSeekCompleteListener;
    private MyOnVideoSizeChangedListener mMyOnVideoSizeChangedListener;
    private  MyOnSetSubtitleListener mMyOnSetSubtitleListener;
    /**
     * The value -1 means no explicit region; changeVideoSize then falls back to the container's
     * measured size.
     */
    private int region_x = -1;
    private int region_y = -1;
    private int region_w = -1;
    private int region_h = -1;
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Display mode read by changeVideoSize; values outside the handled cases leave the fitted box
     * unchanged.
     */
    private int mCurrentSize = 0;

    /**
     * Records whether playback is wanted once preparation finishes; resume sets it and pause
     * clears it while the player is not yet in an active state.
     */
    private boolean mStartWhenPrepared;
    /**
     * Millisecond offset applied once by onPrepared and then reset to 0, so 0 means no pending
     * seek. surfaceDestroyed also fills it so that a re-created surface resumes where it stopped.
     */
    private int mSeekWhenPrepared;
    /**
     * Cached duration, where -1 means unknown; getLength fills it and resets it outside the active
     * states.
     */
    private long mDuration;
    private boolean isBuffering = false;
    /**
     * Set when onPrepared arrives during buffering, so the PREPARED and STARTPLAY events wait
     * until BUFFERING_END.
     */
    private boolean skipOnprepareNotifyWhileBuffering = false;
    /**
     * Holds the URL as given, not the proxied one, so a replay from surfaceCreated can start the
     * agent again.
     */
    private String url_to_play = null;

    /**
     * Written by both the caller's methods and the listener callbacks; volatile makes each write
     * visible to other threads.
     */
    private volatile int mPlayerState;
    private final static String SYNC_STRING = "FfplayMediaPlayerSync";
    /**
     * Set by stop before the native stop so that late completion or error callbacks are not
     * reported; cleared once a new source starts preparing.
     */
    private boolean skip_complete_message = false;
    /**
     * Position captured at the first error of a source; getTime returns it while the state is
     * Error.
     */
    private int timeWhenErrorOccer = 0;
    private boolean mSeekable = true;
    private boolean mUseAgent = false;
    ProxyWapperInterface mHttpAgentCallback = null;
    
    /**
     * Static, so once onError clears it, the value stays cleared for every later instance in the
     * process.
     */
    public static boolean FfplayEglSupport = true;
    public FfplayMediaPlayer(Context context, FrameLayout containerView, MediaEventCallback mediaEventCallback, Rect updateRect) {
    	mVideoWidth = 0;
    	mVideoHeight = 0;
    	
        mContext = context;
        this.mediaEventCallback = mediaEventCallback;
        mViewHolder = containerView;
        
        mVideoWidth = 0;
        mVideoHeight = 0;
        


        // The listeners are created before the views and registered on the native instance below;
        // destroy unregisters each one by passing null.
        mMyOnBufferingUpdateListener = new MyOnBufferingUpdateListener();
        mMyOnCompletionListener = new MyOnCompletionListener();
        mMyOnErrorListener = new MyOnErrorListener();
        mMyOnInfoListener = new MyOnInfoListener();
        mMyOnPreparedListener = new MyOnPreparedListener();
        mMyOnSeekCompleteListener = new MyOnSeekCompleteListener();
        mMyOnVideoSizeChangedListener = new MyOnVideoSizeChangedListener();
        mMyOnSetSubtitleListener = new MyOnSetSubtitleListener();

        mMediaPlayer = LibFfplay.getInstance();
        mMediaPlayer.setOnBufferingUpdateListener(mMyOnBufferingUpdateListener);
        mMediaPlayer.setOnCompletionListener(mMyOnCompletionListener);
        mMediaPlayer.setOnErrorListener(mMyOnErrorListener);
        mMediaPlayer.setOnInfoListener(mMyOnInfoListener);
        mMediaPlayer.setOnPreparedListener(mMyOnPreparedListener);
        mMediaPlayer.setOnSeekCompleteListener(mMyOnSeekCompleteListener);
        mMediaPlayer.setOnVideoSizeChangedListener(mMyOnVideoSizeChangedListener);
        mMediaPlayer.setOnSetSubtitleListener(mMyOnSetSubtitleListener);
                
        mPlayerArea = new RelativeLayout(mContext);
        mSurfaceContainer = new FrameLayout(mContext);
        mSurfaceView = new SurfaceView(mContext);
        mSubtiteView = new TextView(mContext);

        // Defaults to MATCH_PARENT, so without updateRect the player area fills the whole
        // container.
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);


        //init the layout
        if (updateRect != null) {
            // The rect is treated as inclusive at its right and bottom edges, hence the +1: left 0
            // and right 1919 give region_w 1920.
            region_x = updateRect.left;
            region_y = updateRect.top;
            region_w = updateRect.right - updateRect.left + 1;
            region_h = updateRect.bottom - updateRect.top + 1;
            param.leftMargin = region_x;
            param.topMargin = region_y;
            param.rightMargin = 0;
            param.bottomMargin = 0;
            param.width = region_w;
            param.height = region_h;
        }

        TextPaint tp = mSubtiteView.getPaint();
        tp.setFakeBoldText(true);
        mSubtiteView.setText("");
        mSubtiteView.setTextSize(30);

        // The surface is added first and the subtitle view after it, so subtitles draw over the
        // video, pinned to the bottom by ALIGN_PARENT_BOTTOM.
        mSurfaceContainer.addView(mSurfaceView, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mPlayerArea.addView(mSurfaceContainer, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        RelativeLayout.LayoutParams lp =
                new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mPlayerArea.addView(mSubtiteView, lp);
        mViewHolder.addView(mPlayerArea, param);

        // Registered last; nothing is played until surfaceCreated supplies a holder.
        mSurfaceView.getHolder().addCallback(mSurfaceHolderCallback);

        mStartWhenPrepared = true;
        mSeekWhenPrepared = 0;
        mDuration = -1;
        mPlayerState = PlayerStates_Idle;
    }
    
    private SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            PlayerLog.i(TAG, "surfaceCreate");
            if (mMediaPlayer == null){
                PlayerLog.i(TAG, "mMediaPlayer is null");
                return;
            }
            // The display is attached before the holder is stored, so the native player already
            // has the surface when a replay below calls setDataSource.
            mMediaPlayer.setDisplay(holder);
            // The holder is stored under the same lock that setDataSourceAndPlay uses for its
            // holder check. If no URL is pending, the surface is only remembered.
            synchronized (SYNC_STRING){
                PlayerLog.d(TAG, "surfaceCreated SYNC_STRING");
                mSurfaceHolder = holder;
                if (url_to_play == null){
                    PlayerLog.d(TAG, "surfaceCreated SYNC_STRING inner");
                    return;
                }
            }
            PlayerLog.d(TAG, "surfaceCreated SYNC_STRING end");
            // Replays the stored request from mSeekWhenPrepared. For example, a surface destroyed
            // at 42000 ms and then re-created restarts the source at 42000 ms.
            setDataSourceAndPlay(url_to_play, mUseAgent, mSeekWhenPrepared);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            PlayerLog.d(TAG, "surfaceDestroyed");
            if (mMediaPlayer != null) {
                // The position is read before stop, because stop moves the state to Idle and ends
                // the source; the value becomes the start offset of the replay.
                mSeekWhenPrepared = (int)mMediaPlayer.getCurrentPosition();
                stop();
            }
            synchronized (SYNC_STRING){
                PlayerLog.d(TAG, "surfaceDestroyed SYNC_STRING");
                // With the holder cleared, later setDataSourceAndPlay calls only record the
                // request until a new surface arrives.
                mSurfaceHolder = null;
            }
            PlayerLog.d(TAG, "surfaceDestroyed SYNC_STRING end");
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                int height) {
            PlayerLog.i(TAG, "surfaceChanged" + width + " " + height);
            // Reattaches the holder on every format or size change of the surface.
            mMediaPlayer.setDisplay(holder);
        }
    };

    /**
     * Order matters. stop runs first, so the skip flag is set and the agent is stopped. The
     * listeners are then detached so no callback reaches a half-destroyed object, then the native
     * side is deinitialised and finally the views are removed.
     */
    @Override
    public void destroy(boolean manual) {
        if (mMediaPlayer == null) {
            return;
        }
        PlayerLog.d(TAG, "destroy in");
        stop();
        mMediaPlayer.setOnBufferingUpdateListener(null);
        mMediaPlayer.setOnCompletionListener(null);
        mMediaPlayer.setOnErrorListener(null);
        mMediaPlayer.setOnInfoListener(null);
        mMediaPlayer.setOnPreparedListener(null);
        mMediaPlayer.setOnSeekCompleteListener(null);
        mMediaPlayer.setOnVideoSizeChangedListener(null);
        mMediaPlayer.setOnSetSubtitleListener(null);
        mMediaPlayer.deinit();
        mMediaPlayer = null;
        PlayerLog.d(TAG, "destroy mMediaPlayer.release()");
        mPlayerState = PlayerStates_Destroyed;
        // Clearing the pending URL keeps a later surfaceCreated from replaying anything.
        url_to_play = null;
        mViewHolder.removeView(mPlayerArea);
        mViewHolder = null;
        PlayerLog.d(TAG, "destroy mViewHolder.removeView(mSurfaceView)");
    }

    /**
     * A null or empty URL is ignored. Otherwise the URL is routed through the agent when both an
     * agent callback is set and useAgent is true, the per-source state is reset, and preparation
     * starts asynchronously; the outcome arrives through onPrepared or onError.
     */
    @Override
	public void setDataSourceAndPlay(String url, boolean useAgent, long startMSec){
        if (url == null || url.length() == 0) {
            return;
        }
        
        String real_url = url;

        if (mHttpAgentCallback != null && useAgent){
        	real_url = mHttpAgentCallback.startAgent(url);
        }
        PlayerLog.d(TAG, "setDataSourceAndPlay real_url:" + real_url
                + " useAgent:" + useAgent + " offset:" + startMSec);
        try {
            // A long offset is narrowed to int, so values above Integer.MAX_VALUE milliseconds
            // wrap.
            mSeekWhenPrepared = (int)startMSec;
            // The given url and agent flag are kept, so a replay from surfaceCreated starts the
            // agent again after stop has stopped it.
            url_to_play = url;
            mUseAgent = useAgent;
            mStartWhenPrepared = true;
            isBuffering = false;
            skipOnprepareNotifyWhileBuffering = false;
            timeWhenErrorOccer = 0;
            // Clearing the cached duration makes getLength query the new source.
            mDuration = -1;

            mVideoWidth = 0;
            mVideoHeight = 0;
            if (mMediaPlayer != null) {
                // Calls the native stop directly instead of stop(), which would also stop the
                // agent started just above.
                mMediaPlayer.stop();
                mPlayerState = PlayerStates_Idle;
                synchronized (SYNC_STRING){
                    PlayerLog.d(TAG, "setDataSourceAndPlay SYNC_STRING");
                    // With no surface, the request stays recorded above and surfaceCreated replays
                    // it later.
                    if (mSurfaceHolder == null){
                        PlayerLog.d(TAG, "setDataSourceAndPlay SYNC_STRING return");
                        return;
                    }
                    // The source and display are set inside the lock, so the holder passed is the
                    // one just checked and cannot be cleared in between.
                    mMediaPlayer.setDataSource(real_url);
                    mMediaPlayer.setDisplay(mSurfaceHolder);
                }
                PlayerLog.d(TAG, "setDataSourceAndPlay SYNC_STRING end");
                mMediaPlayer.prepareAsync();
                mPlayerState = PlayerStates_Preparing;
                // Re-enables completion and error reports that a previous stop suppressed.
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
     * A source that cannot be set or prepared ends in state -1 and is reported as 109 with type
     * 300202, as a native error is.
     */
    private void onSetDataSourceError() {
        mPlayerState = PlayerStates_Error;
        Bundle bundle = new Bundle();
        bundle.putInt("type", MediaEventCallback.ERROR_PLAYER_IO);
        mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_PLAY_ERROR, bundle);
    }

    @Override
    public boolean isPlaying() {
        if (mMediaPlayer == null) {
            return false;
        }
        // The native player is only queried in Prepared, Playing or Paused; every other state
        // answers false without a native call.
        if (mPlayerState == PlayerStates_Prepared || mPlayerState == PlayerStates_Playing || mPlayerState == PlayerStates_Paused) {
            return mMediaPlayer.isPlaying();
        } else {
            return false;
        }
    }

    @Override
    public boolean isPaused() {
        // True whenever the native player is not playing, which includes idle and error states as
        // well as a real pause.
        return !mMediaPlayer.isPlaying();
    }

    @Override
    public boolean isSeekable() {
        return mSeekable;
    }


    @Override
    public void resume() {
        if (mMediaPlayer == null) {
            return;
        }
        PlayerLog.d(TAG, "play called in state " + mPlayerState);
        // Starts at once only from Prepared, Paused or PlaybackCompleted. In any other state, such
        // as Preparing, it only records the wish for onPrepared.
        if (mPlayerState == PlayerStates_Prepared || mPlayerState == PlayerStates_Paused || mPlayerState == PlayerStates_PlaybackCompleted) {
            mMediaPlayer.start();
            mPlayerState = PlayerStates_Playing;
        } else {
            mStartWhenPrepared = true;
        }
    }

    @Override
    public void pause() {
        if (mMediaPlayer == null) {
            return;
        }
        PlayerLog.d(TAG, "pause called in state " + mPlayerState);
        if (mPlayerState == PlayerStates_Paused) {
            return;
        }
        // From Preparing or Prepared it only clears mStartWhenPrepared. A pause during Preparing
        // therefore leaves the state at Prepared and suppresses STARTPLAY in onPrepared.
        if (mPlayerState == PlayerStates_Playing || mPlayerState == PlayerStates_PlaybackCompleted) {
            mMediaPlayer.pause();
            mPlayerState = PlayerStates_Paused;
        } else {
            mStartWhenPrepared = false;
        }
    }

    @Override
    public void stop() {
        // The agent is stopped before the null check, so it is stopped even when the native player
        // is already gone.
        if (mHttpAgentCallback != null){
        	mHttpAgentCallback.stopAgent();
        }
        if (mMediaPlayer == null) {
            return;
        }
        PlayerLog.d(TAG, "stop called in state " + mPlayerState);

        try {
            // Only the active states are stopped; Idle, Error and Destroyed are left unchanged,
            // and a failing native stop moves the state to Error.
            if (mPlayerState == PlayerStates_Prepared || mPlayerState == PlayerStates_Preparing || mPlayerState == PlayerStates_Playing
                    || mPlayerState == PlayerStates_Paused || mPlayerState == PlayerStates_PlaybackCompleted) {
                skip_complete_message = true;//在stop时可能出现后续的complete消息,因此需要跳过
                mMediaPlayer.stop();
                mPlayerState = PlayerStates_Idle;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            mPlayerState = PlayerStates_Error;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            mPlayerState = PlayerStates_Error;
        }
    }

    @Override
    public long getTime() {
        if (mMediaPlayer == null) {
            return 0;
        }
        if (mPlayerState == PlayerStates_Prepared || mPlayerState == PlayerStates_Playing || mPlayerState == PlayerStates_Paused) {
            return mMediaPlayer.getCurrentPosition();
        } else if (mPlayerState == PlayerStates_Error) {
            // After an error, the position saved by onError is returned when it is positive;
            // otherwise the result is 0.
            if (timeWhenErrorOccer > 0)
                return timeWhenErrorOccer;
        }
        return 0l;
    }

    @Override
    public void setTime(long time) {
        if (mMediaPlayer == null) {
            return;
        }
        PlayerLog.d(TAG, "setTime called in state:" + mPlayerState + "seek time:" + time);
        // Seeks immediately in the active states, including PlaybackCompleted. Otherwise the
        // offset waits for onPrepared, narrowed to int like the start offset.
        if (mPlayerState == PlayerStates_Prepared || mPlayerState == PlayerStates_Playing || mPlayerState == PlayerStates_Paused
                || mPlayerState == PlayerStates_PlaybackCompleted) {
            mMediaPlayer.seekTo((int)time);
        } else {
            mSeekWhenPrepared = (int)time;
        }
    }

    @Override
    public long getLength() {
        if (mMediaPlayer == null) {
            return 0;
        }
        // The first positive native duration is cached. A non-positive result is re-queried on
        // each call, and outside the active states the answer is -1, or 0 once destroyed.
        if (mPlayerState == PlayerStates_Prepared || mPlayerState == PlayerStates_Playing || mPlayerState == PlayerStates_Paused) {
            if (mDuration > 0) {
                return mDuration;
            }
            mDuration = mMediaPlayer.getDuration();
            PlayerLog.i(TAG, "mDuration is " + mDuration);
            return mDuration;
        } else {
            mDuration = -1;
        }
        return mDuration;
    }

    @Override
    public int getVideoWidth() {
        return mVideoWidth;
    }

    @Override
    public int getVideoHeight() {
        return mVideoHeight;
    }

    @Override
    public void setDisplayMode(int mode, boolean immediately) {
        mCurrentSize = mode;
        // When not immediate, the mode is only stored and takes effect on the next
        // changeVideoSize, which runs from onPrepared or from a video size change.
        if (immediately) {
            changeVideoSize();
        }
    }

    @Override
    public int getDisplayMode() {
        return mCurrentSize;
    }

    @Override
    public MediaPlayerType getType() {
        return MediaPlayerType.INSTANCE_FFPLAY;
    }

    @Override
    public void setVideoRegion(int x, int y, int w, int h) {
        PlayerLog.d(TAG, "setVideoRegion x" + x + " y " + y + " w " + w + " h " + h);
        // An unchanged region is ignored, which avoids a relayout.
        if (region_x == x && region_y == y && region_w == w && region_h == h) {
            PlayerLog.d(TAG, "setVideoRegion same return");
            return;
        }
        region_x = x;
        region_y = y;
        region_w = w;
        region_h = h;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)mPlayerArea.getLayoutParams();
        // A region as large as the container becomes MATCH_PARENT, so the area follows later
        // container resizes. The stored region is also what changeVideoSize fits into next time.
        if (w == mViewHolder.getWidth() && h == mViewHolder.getHeight()){
            w = LayoutParams.MATCH_PARENT;
            h = LayoutParams.MATCH_PARENT;
        }
        lp.width = w;
        lp.height = h;
        lp.leftMargin = x;
        lp.topMargin = y;
        mPlayerArea.setLayoutParams(lp);
    }

    /**
     * buffering times listener
     *
     */
    private class MyOnBufferingUpdateListener implements
            OnBufferingUpdateListener {

        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            // Percentages are forwarded only between BUFFERING_START and BUFFERING_END; updates
            // outside that window are dropped.
            if (isBuffering) {
                Bundle bundle = new Bundle();
                bundle.putInt("percent", percent);
                mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_BUFFERING, bundle);
            }
        }
    }

    /**
     * listener when playback completes
     *
     */
    private class MyOnCompletionListener implements OnCompletionListener {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            PlayerLog.i(TAG, "onCompletion");
            // Completion is reported only when no error occurred and no stop preceded it; this
            // suppresses the late completion that can follow a stop.
            if (mPlayerState != PlayerStates_Error && skip_complete_message == false){
                mPlayerState = PlayerStates_PlaybackCompleted;
                mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_PLAY_COMPLETE, null);
            } else {
                PlayerLog.d(TAG, "skip onCompletion");

            }
        }
    }

    /**
     * ffplay error callback
     *
     */
    private class MyOnErrorListener implements OnErrorListener {

        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            PlayerLog.i(TAG, "onError what=" + what + " extra=" + extra);
            PlayerLog.i(TAG, "onError mPlayerState=" + mPlayerState);
            // Only the first error of a source is handled; repeats return true without another
            // event.
            if (mPlayerState == PlayerStates_Error){
                return true;
            }
            mPlayerState = PlayerStates_Error;
            // The position is captured before the skip check, so getTime has it even when the
            // report is suppressed after a stop.
            timeWhenErrorOccer = (int)mp.getCurrentPosition();
            
            if (skip_complete_message){
                return true;
            }           

            Bundle bundle = new Bundle();
            // The what value 256 with extra 0 clears the static EGL flag and is reported as the
            // EGL-init failure type; every other pair is reported as the IO type.
            if ((256 == what) && (extra == 0)){
            	FfplayEglSupport = false;
            	bundle.putInt("type", MediaEventCallback.ERROR_PLAYER_EGL_INIT_FAIL);
            } else {
            	bundle.putInt("type", MediaEventCallback.ERROR_PLAYER_IO);
            }
            
            mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_PLAY_ERROR, bundle);
            return true;
        }
    }

    /**
     * on network buffer listener
     *
     */
    private class MyOnInfoListener implements OnInfoListener {

        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            switch (what) {
            case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                PlayerLog.d(TAG, "MEDIA_INFO_BUFFERING_START");
                isBuffering = true;
                mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_BUFFERING_START, null);
                break;
            case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                PlayerLog.d(TAG, "MEDIA_INFO_BUFFERING_END");
                isBuffering = false;
                mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_BUFFERING_END, null);
                // Sends the PREPARED and STARTPLAY events held back by onPrepared, in that order,
                // and only once.
                if (skipOnprepareNotifyWhileBuffering) {
                    mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_PREPARED, null);
                    mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_STARTPLAY, null);
                    skipOnprepareNotifyWhileBuffering = false;
                }
                break;
            case IMediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_NOT_SEEKABLE,
                        null);
                break;
            default:
            	PlayerLog.d(TAG, "onInfo what " + what + " extrat " + extra);
                break;
            }
            // Returns false for every info code.
            return false;
        }
    }

    /**
     * media file has been prepared
     *
     */
    private class MyOnPreparedListener implements OnPreparedListener {

        @Override
        public void onPrepared(IMediaPlayer mp) {
        	PlayerLog.d(TAG, "onPrepared mSeekWhenPrepared " + mSeekWhenPrepared +  " mStartWhenPrepared " + mStartWhenPrepared);
            mPlayerState = PlayerStates_Prepared;
            // The video size is taken only when both dimensions are positive, and the surface
            // buffer is fixed to it so frames are not rescaled by the holder.
            if (mp.getVideoWidth() > 0 && mp.getVideoHeight() > 0) {
                mVideoWidth = mp.getVideoWidth();
                mVideoHeight = mp.getVideoHeight();
                mSurfaceView.getHolder()
                        .setFixedSize(mVideoWidth, mVideoHeight);
            }
            PlayerLog.d(TAG, "onPrepared video size: " +
                    mVideoWidth + "/" + mVideoHeight);

            // The layout is recomputed only when a size is known; otherwise the area keeps its
            // current layout.
            if (mVideoWidth != 0 && mVideoHeight != 0) {
                changeVideoSize();
            }
            // Prepared during buffering: the events are deferred to BUFFERING_END rather than sent
            // now.
            if (isBuffering) {
                skipOnprepareNotifyWhileBuffering = true;
            } else {
                mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_PREPARED, null);
            }
            // The pending seek is issued after the PREPARED event and consumed, so it never
            // repeats on a later prepare.
            if (mSeekWhenPrepared != 0) {
                PlayerLog.d(TAG, "onPrepared seekTo " + mSeekWhenPrepared);
                mMediaPlayer.seekTo(mSeekWhenPrepared);
                mSeekWhenPrepared = 0;
            }
            // The state becomes Playing only when playback was wanted; otherwise it stays
            // Prepared, and a later resume calls start.
            if (mStartWhenPrepared) {
                PlayerLog.d(TAG, "onPrepared start");
                mPlayerState = PlayerStates_Playing;
                if (skipOnprepareNotifyWhileBuffering == false) {
                    mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_STARTPLAY, null);
                }
            }
        }
    }

    private class MyOnSeekCompleteListener implements OnSeekCompleteListener {

        @Override
        public void onSeekComplete(IMediaPlayer mp) {
            PlayerLog.i(TAG, "onSeekComplete");
        }
    }


    /**
     * frame size record
     *
     */
    private class MyOnVideoSizeChangedListener implements
            OnVideoSizeChangedListener {

        @Override
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum,
                int sarDen) {
            PlayerLog.i(TAG, "onVideoSizeChanged" + width + " " + height);
            // Only a real change to a positive size triggers the resize and relayout; repeated
            // equal sizes are ignored.
            if ((mVideoWidth != width || mVideoHeight != height)
                    && height > 0 && width > 0) {
                mVideoWidth = width;
                mVideoHeight = height;
                mSurfaceView.getHolder().setFixedSize(mVideoWidth, mVideoHeight);
                changeVideoSize();
            }
        }
    }

    private class MyOnSetSubtitleListener implements OnSetSubtitleListener {

        @Override
        public void onSetSubtitle(IMediaPlayer mp, String text) {
            PlayerLog.i(TAG, "onSetSubtitle" + text);
            // Non-empty text gets a white span over its full length; empty text clears the view.
            if (text.length() > 0) {
                Spannable spanText = Spannable.Factory.getInstance().newSpannable(text);
                spanText.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spanText.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mSubtiteView.setText(spanText);
            } else {
                mSubtiteView.setText(text);
            }
        }

    }


    @Override
    public void setHttpAgentCallback(ProxyWapperInterface agentCallback) {
        // Read by setDataSourceAndPlay through startAgent and by stop through stopAgent; null
        // disables the proxy path.
        mHttpAgentCallback = agentCallback;
    }

    /**
     * Computes a box from the region or the container, shrinks it to the aspect ratio of the
     * display mode, centres it in the original box and applies it to the player area's layout
     * params.
     */
    private void changeVideoSize() {
    	int dx = 0;
    	int dy = 0;
        int dw = 0;
        int dh = 0;
        int max_w = 0;
        int max_h = 0;

        // An explicit region supplies both the offset and the box. The container fallback keeps
        // offset 0,0.
        if (region_w > 0 && region_h > 0){
            dx = region_x;
            dy = region_y;
            dw = region_w;
            dh = region_h;
            max_w = dw;
            max_h = dh;
        } else {
        	dw = mViewHolder.getWidth();
            dh = mViewHolder.getHeight();
            max_w = dw;
            max_h = dh;
        }


        int mVideoWidth = getVideoWidth();
        int mVideoHeight = getVideoHeight();
        PlayerLog.d(TAG, "mVideoWidth=" + mVideoWidth + " mVideoHeight=" + mVideoHeight);
        PlayerLog.d(TAG, "changeSurfaceSizeInternal dw " + dw + "dh " +
                            dh + " mode=" + mCurrentSize);

        // A zero area, such as a container not yet laid out, aborts without touching the layout.
        if (dw * dh == 0) {
            PlayerLog.e(TAG, "Invalid surface size");
            return;
        }

        // Both the mode cases and the centring below compare against this box ratio.
        double dar = dw / (double)dh;

        // 0: original, 2: 16:9, 3: 4:3, 4: video size, 5: 2.35:1
        switch (mCurrentSize) {
            case 0:

                // Fits the video ratio inside the box. For example, a 1920x1080 box (1.78) with
                // 1440x1080 video (1.33) gives dw 1440 and dh 1080, and then margin_x 240.
                if (mVideoWidth > 0 && mVideoHeight > 0) {
                    double ar = (double)mVideoWidth / mVideoHeight;

                    if (dar < ar)
                        dh = (int)(dw / ar);
                    else
                        dw = (int)(dh * ar);
                }
                break;
            case 3:
                double ar4x3 = 4.0 / 3;
                if (dar < ar4x3)
                    dh = (int)(dw / ar4x3);
                else
                    dw = (int)(dh * ar4x3);
                break;
            case 2:
                double ar16x9 = 16.0 / 9;
                if (dar < ar16x9)
                    dh = (int)(dw / ar16x9);
                else
                    dw = (int)(dh * ar16x9);
                break;
            case 4:
                // Uses the raw video pixel size even when it exceeds the box, in which case the
                // centring margins below become negative.
                if (mVideoWidth > 0 && mVideoHeight > 0) {
                    dw = mVideoWidth;
                    dh = mVideoHeight;
                }
                break;
            case 5:
                 double ar2_35x1 = 2.35;
                 if (dar < ar2_35x1)
                     dh = (int)(dw / ar2_35x1);
                 else
                     dw = (int)(dh * ar2_35x1);
            	break;
            default:
                break;
        }

        // Centres the fitted size in the box: a 1920x1080 box with dh shrunk to 817 gives margin_y
        // (1080-817)/2 = 131.
        int margin_x = dx + (max_w - dw)/2;
        int margin_y = dy + (max_h - dh)/2;
        PlayerLog.d(TAG, "changeSurfaceSizeInternal final width/height=" + dw + "/" + dh + "margin_w/margin_h=" + margin_x + "/" + margin_y);


        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)mPlayerArea.getLayoutParams();


        // A result equal to the container size becomes MATCH_PARENT, as in setVideoRegion.
        if (dw == mViewHolder.getWidth() && dh == mViewHolder.getHeight()){
            dw = LayoutParams.MATCH_PARENT;
            dh = LayoutParams.MATCH_PARENT;
        }
        lp.width = dw;
        lp.height = dh;
        lp.leftMargin = margin_x;
        lp.topMargin = margin_y;
        mPlayerArea.setLayoutParams(lp);
        mPlayerArea.requestLayout();
    }

    /**
     * This overload and every VR or watch-mode method below throw UnsupportedOperationException,
     * so callers must use the offset-based overload.
     */
    @Override
    public void setDataSourceAndPlay(String url, boolean useAgent, SetDataSourceParams dataSourceParam) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void enableVrSensor(boolean enable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void enableVrMode(boolean enable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void vrSetRotation(float deltx, float delty, float deltz) {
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
    public void switchMonocularOrStereo(boolean isMonocular) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void switchWatchMode(WhaleyPlayer.WatchModes watchMode) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void switchVideoFormat(WhaleyPlayer.WPVideoFormat videoFormat) {
        throw new UnsupportedOperationException();
    }
}
