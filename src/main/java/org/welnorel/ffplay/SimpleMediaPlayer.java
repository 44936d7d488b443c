/*
 * A base for players that report events: subclasses call the protected notifyOn* methods, and each
 * forwards to its single listener if one is set and does nothing otherwise. Setting a listener
 * replaces the previous one, and resetListeners drops them all. The remaining IMediaPlayer methods
 * get fixed defaults that subclasses override as they need.
 */
package org.welnorel.ffplay;

import android.content.Context;
import android.view.Surface;

/**
 * Holds the listeners and the notifyOn* calls that LibFfplay's handler makes.
 */
public abstract class SimpleMediaPlayer implements IMediaPlayer {
    /**
     * One slot per event; a null slot means that event is dropped.
     */
    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    private OnSeekCompleteListener mOnSeekCompleteListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private OnErrorListener mOnErrorListener;
    private OnInfoListener mOnInfoListener;
    private OnSetSubtitleListener mOnSetSubtitleListener;

    /**
     * Final, so subclasses cannot intercept registration; passing null clears the slot.
     */
    public final void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public final void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public final void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    public final void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    public final void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    public final void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public final void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public final void setOnSetSubtitleListener(OnSetSubtitleListener listener) {
        mOnSetSubtitleListener = listener;
    }

    /**
     * After this call, later notifyOn* calls reach none of the previous listeners.
     */
    public void resetListeners() {
        mOnPreparedListener = null;
        mOnCompletionListener = null;
        mOnBufferingUpdateListener = null;
        mOnSeekCompleteListener = null;
        mOnVideoSizeChangedListener = null;
        mOnErrorListener = null;
        mOnInfoListener = null;
        mOnSetSubtitleListener = null;
    }

    /**
     * Passes this player along, so one listener can serve several players.
     */
    protected final void notifyOnPrepared() {
        if (mOnPreparedListener != null)
            mOnPreparedListener.onPrepared(this);
    }

    protected final void notifyOnCompletion() {
        if (mOnCompletionListener != null)
            mOnCompletionListener.onCompletion(this);
    }

    protected final void notifyOnBufferingUpdate(int percent) {
        if (mOnBufferingUpdateListener != null)
            mOnBufferingUpdateListener.onBufferingUpdate(this, percent);
    }

    protected final void notifyOnSeekComplete() {
        if (mOnSeekCompleteListener != null)
            mOnSeekCompleteListener.onSeekComplete(this);
    }

    /**
     * All four values go to the listener unchanged; nothing here stores them, so getVideoSarNum
     * keeps its default.
     */
    protected final void notifyOnVideoSizeChanged(int width, int height, int sarNum, int sarDen) {
        if (mOnVideoSizeChangedListener != null)
            mOnVideoSizeChangedListener.onVideoSizeChanged(this, width, height, sarNum, sarDen);
    }

    /**
     * Returns whether a listener handled the error.
     */
    protected final boolean notifyOnError(int what, int extra) {
        // Short-circuits: with no listener it returns false without calling anything, so the
        // caller treats the error as unhandled.
        return mOnErrorListener != null && mOnErrorListener.onError(this, what, extra);
    }

    protected final boolean notifyOnInfo(int what, int extra) {
        // Same rule as notifyOnError: false when no listener is set or when the listener declines.
        return mOnInfoListener != null && mOnInfoListener.onInfo(this, what, extra);
    }

    protected final void notifyOnSetSubtitle(String text) {
        if (mOnSetSubtitleListener != null)
            mOnSetSubtitleListener.onSetSubtitle(this, text);
    }

    /**
     * Default: logging, stream type, background and wake settings are accepted and ignored.
     */
    @Override
    public void setLogEnabled(boolean bLogEnable) {
    }

    @Override
    public boolean isPlayable() {
        // Reports playable by default; a subclass that can refuse a source has to override this.
        return true;
    }

    @Override
    public void setAudioStreamType(int streamtype) {
    }

    @Override
    public void setKeepInBackground(boolean keepInBackground) {
    }

    @Override
    public int getVideoSarNum() {
        return 1;
    }

    @Override
    public int getVideoSarDen() {
        return 1;
    }

    @Override
    public void setWakeMode(Context context, int mode) {
    }

    @Override
    public void setSurface(Surface surface) {
        // Throws, so a subclass that accepts a Surface has to override this.
        throw new UnsupportedOperationException();
    }
}
