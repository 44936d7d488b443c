/*
 * Stand-in for Baidu's Cyber player view (com.baidu.cyberplayer.core.BVideoView), which no
 * registry serves. It has only the members CyberMediaPlayer calls and plays through
 * android.media.MediaPlayer. Times are in seconds, as the real view gives them.
 */
package com.baidu.cyberplayer.core;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class BVideoView extends SurfaceView implements SurfaceHolder.Callback {

	public interface OnCompletionListener {
		void onCompletion();
	}

	public interface OnErrorListener {
		boolean onError(int what, int extra);
	}

	public interface OnInfoListener {
		boolean onInfo(int what, int extra);
	}

	public interface OnPlayingBufferCacheListener {
		void onPlayingBufferCache(int percent);
	}

	public interface OnPreparedListener {
		void onPrepared();
	}

	public interface OnSeekCompleteListener {
		void onSeekComplete();
	}

	private final MediaPlayer mMediaPlayer;
	private final Handler mHandler;
	private String mPath;
	private long mSeekWhenPrepared;
	private int mScalingMode = MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT;
	private volatile boolean mPrepared;
	private volatile boolean mReady;
	private volatile int mVideoWidth;
	private volatile int mVideoHeight;

	private OnCompletionListener mOnCompletionListener;
	private OnErrorListener mOnErrorListener;
	private OnInfoListener mOnInfoListener;
	private OnPlayingBufferCacheListener mOnPlayingBufferCacheListener;
	private OnPreparedListener mOnPreparedListener;
	private OnSeekCompleteListener mOnSeekCompleteListener;

	/**
	 * The MediaPlayer is made on this (the view's) thread, so its callbacks come on this thread's
	 * looper whichever thread sends the commands.
	 */
	public BVideoView(Context context) {
		super(context);
		mHandler = new Handler();
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				mPrepared = true;
				if (mVideoWidth > 0 && mVideoHeight > 0)
					onReady();
			}
		});
		mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				mVideoWidth = width;
				mVideoHeight = height;
				if (mPrepared && !mReady && width > 0 && height > 0)
					onReady();
			}
		});
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				if (mOnCompletionListener != null)
					mOnCompletionListener.onCompletion();
			}
		});
		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				return mOnErrorListener != null && mOnErrorListener.onError(what, extra);
			}
		});
		mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				return mOnInfoListener != null && mOnInfoListener.onInfo(what, extra);
			}
		});
		mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				if (mOnPlayingBufferCacheListener != null)
					mOnPlayingBufferCacheListener.onPlayingBufferCache(percent);
			}
		});
		mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
			public void onSeekComplete(MediaPlayer mp) {
				if (mOnSeekCompleteListener != null)
					mOnSeekCompleteListener.onSeekComplete();
			}
		});
		getHolder().addCallback(this);
	}

	/**
	 * The view is ready, and starts, once the source is prepared and its picture size is known.
	 */
	private void onReady() {
		mReady = true;
		if (mSeekWhenPrepared > 0)
			mMediaPlayer.seekTo((int) (mSeekWhenPrepared * 1000));
		mMediaPlayer.start();
		if (mOnPreparedListener != null)
			mOnPreparedListener.onPrepared();
	}

	public void setVideoPath(String path) {
		mPath = path;
		mSeekWhenPrepared = 0;
		// A new source is not ready, so a seek before start() is kept for it.
		mPrepared = false;
		mReady = false;
	}

	/** Opens the path given to setVideoPath and plays it once prepared. */
	public void start() {
		mPrepared = false;
		mReady = false;
		mVideoWidth = 0;
		mVideoHeight = 0;
		mMediaPlayer.reset();
		try {
			mMediaPlayer.setDataSource(mPath);
		} catch (Exception e) {
			mHandler.post(new Runnable() {
				public void run() {
					if (mOnErrorListener != null)
						mOnErrorListener.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
				}
			});
			return;
		}
		mMediaPlayer.setVideoScalingMode(mScalingMode);
		mMediaPlayer.prepareAsync();
	}

	public void pause() {
		mMediaPlayer.pause();
	}

	public void resume() {
		mMediaPlayer.start();
	}

	/** Stops; onCompletion follows from the view's thread once this call has returned. */
	public void stopPlayback() {
		mPrepared = false;
		mReady = false;
		mMediaPlayer.reset();
		mHandler.post(new Runnable() {
			public void run() {
				if (mOnCompletionListener != null)
					mOnCompletionListener.onCompletion();
			}
		});
	}

	/** Seconds; before the view is ready the seek is kept for the start. */
	public void seekTo(long sec) {
		if (mReady)
			mMediaPlayer.seekTo((int) (sec * 1000));
		else
			mSeekWhenPrepared = sec;
	}

	/** Seconds. */
	public int getCurrentPosition() {
		return mReady ? mMediaPlayer.getCurrentPosition() / 1000 : 0;
	}

	/** Seconds. */
	public int getDuration() {
		return mReady ? mMediaPlayer.getDuration() / 1000 : 0;
	}

	public boolean isPlaying() {
		return mReady && mMediaPlayer.isPlaying();
	}

	public int getVideoWidth() {
		return mVideoWidth;
	}

	public int getVideoHeight() {
		return mVideoHeight;
	}

	public void setVideoScalingMode(int mode) {
		mScalingMode = mode;
	}

	/** The cache overlay is not drawn by this stand-in. */
	public void showCacheInfo(boolean show) {
	}

	public void setOnCompletionListener(OnCompletionListener l) {
		mOnCompletionListener = l;
	}

	public void setOnErrorListener(OnErrorListener l) {
		mOnErrorListener = l;
	}

	public void setOnInfoListener(OnInfoListener l) {
		mOnInfoListener = l;
	}

	public void setOnPlayingBufferCacheListener(OnPlayingBufferCacheListener l) {
		mOnPlayingBufferCacheListener = l;
	}

	public void setOnPreparedListener(OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	public void setOnSeekCompleteListener(OnSeekCompleteListener l) {
		mOnSeekCompleteListener = l;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mMediaPlayer.setDisplay(holder);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		mMediaPlayer.setDisplay(null);
	}
}
