package org.welnorel.ffplay;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The listener shapes and the info and error codes mirror android.media.MediaPlayer, so callers
 * can treat both alike.
 */
public interface IMediaPlayer {

    public interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    public interface OnBufferingUpdateListener {
        /**
         * LibFfplay clamps percent to 0..100, and it stays 0 while the duration is not positive.
         */
        void onBufferingUpdate(IMediaPlayer mp, int percent);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(IMediaPlayer mp);
    }

    public interface OnVideoSizeChangedListener {
        /**
         * Width, height and the sarNum/sarDen pair are always reported together, whichever of them
         * changed.
         */
        void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen);
    }

    public interface OnErrorListener {
        /**
         * The return value tells whether the error was handled. In LibFfplay, false makes the
         * player report completion as well.
         */
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }

    public interface OnSetSubtitleListener {
        void onSetSubtitle(IMediaPlayer mp, String text);
    }
    
    /**
     * Interface fields are implicitly public static final, so these are constants even without the
     * modifiers.
     */
    public int MEDIA_INFO_UNKNOWN = 1;
    public int MEDIA_INFO_STARTED_AS_NEXT = 2;
    public int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    public int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;
    public int MEDIA_INFO_BUFFERING_START = 701;
    public int MEDIA_INFO_BUFFERING_END = 702;
    public int MEDIA_INFO_BAD_INTERLEAVING = 800;
    public int MEDIA_INFO_NOT_SEEKABLE = 801;
    public int MEDIA_INFO_METADATA_UPDATE = 802;
    public int MEDIA_INFO_TIMED_TEXT_ERROR = 900;
    
    public int MEDIA_ERROR_UNKNOWN = 1;
    public int MEDIA_ERROR_SERVER_DIED = 100;
    public int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 200;
    /**
     * Error codes may be negative, so do not test for failure with a sign check alone.
     */
    public int MEDIA_ERROR_IO = -1004;
    public int MEDIA_ERROR_MALFORMED = -1007;
    public int MEDIA_ERROR_UNSUPPORTED = -1010;
    public int MEDIA_ERROR_TIMED_OUT = -110;
    
    /**
     * In LibFfplay, a null holder passes a null Surface to the native side and ends keep-screen-on
     * handling for that holder.
     */
    public void setDisplay(SurfaceHolder sh);

    /**
     * Sets the data source as a path string. 
     */
    public void setDataSource(String path)
            throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;

    public String getDataSource();
    /**
     * Prepares the player for playback, asynchronously. 
     */
    public void prepareAsync() throws IllegalStateException;

    /**
     * Starts or resumes playback. If playback had previously been paused, 
     * playback will continue from where it was paused. 
     */
    public void start() throws IllegalStateException;

    /**
     * Stops playback.
     */
    public void stop() throws IllegalStateException;

    /**
     * Pauses playback. Call start() to resume.
     */
    public void pause() throws IllegalStateException;

    public void setScreenOnWhilePlaying(boolean screenOn);

    public int getVideoWidth();

    public int getVideoHeight();
    
    public boolean isPlaying();

    /**
     * Seeks to specified time position.
     * 
     * @param msec
     *            the offset in milliseconds from the start to seek to
     */
    public void seekTo(long msec) throws IllegalStateException;

    /**
     * Gets the current playback position.
     * 
     * @return the current position in milliseconds
     */
    public long getCurrentPosition();

    public long getDuration();

    public void release();

    public void reset();
    
    public void setVolume(float leftVolume, float rightVolume);
    /**
     * Enable or disable the log level.
     * @param bLogEnable enable or disable the log level;
     */
    public void setLogEnabled (boolean bLogEnable);
    public boolean isPlayable();

    public void setOnPreparedListener(OnPreparedListener listener);

    public void setOnCompletionListener(OnCompletionListener listener);

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    public void setOnErrorListener(OnErrorListener listener);

    public void setOnInfoListener(OnInfoListener listener);

    public void setOnSetSubtitleListener(OnSetSubtitleListener listener);
    
    public void setAudioStreamType(int streamtype);

    public void setKeepInBackground(boolean keepInBackground);


    public int getVideoSarNum();

    public int getVideoSarDen();

    /**
     * Sets the low-level power management behavior for this player.
     *
     * @param context the Context to use
     * @param mode    the mode flag, one of {@link android.os.PowerManager#PARTIAL_WAKE_LOCK},
     *                {@link android.os.PowerManager#FULL_WAKE_LOCK}, or
     *                {@link android.os.PowerManager#ACQUIRE_CAUSES_WAKEUP}. Use with
     *                {@link android.os.PowerManager#ON_AFTER_RELEASE} to turn the screen off after release.
     */
    @Deprecated
    public void setWakeMode(Context context, int mode);

    /**
     * The annotation only marks the API level; nothing checks it at runtime.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void setSurface(Surface surface);
    
}
