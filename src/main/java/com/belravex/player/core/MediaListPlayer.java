/*
 * Puts one media engine behind a single player interface and adds playlist playback, engine
 * switching, display-mode layout and two external subtitle tracks. The constructor checks the
 * device for OpenGL ES 2.0 and ffplay support, then builds the engine through createPlayer,
 * passing it an internal callback instead of the client's. Each engine event goes through that
 * callback, which pauses or resumes subtitles, may advance the playlist or swap engines, and then
 * passes the event to the client either directly or through a handler. In playlist mode the items
 * play one after another, and times are offsets into the whole list: playeditemtime plus the
 * engine's position.
 */
package com.belravex.player.core;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.widget.FrameLayout;

import com.belravex.Subtitle.ExtSubtitle;
import com.belravex.Subtitle.SubtitleInfo;
import com.belravex.libs.LibManagerFactory;
import com.belravex.libs.LibManagerInterface;
import com.belravex.player.SetDataSourceParams;
import com.belravex.player.WhaleyPlayer;
import com.belravex.player.tools.PlayerLog;
import com.belravex.player.utils.PlayerUtil;
import com.belravex.player.utils.ProxyWapperInterface;
import com.belravex.player.utils.WeakHandler;

class MediaListPlayer implements
MediaListPlayerInterface {
	private final static String TAG = "MediaListPlayer";
	/**
	 * The engine in use. switchType replaces it and destroy sets it to null, after which
	 * playUrlInternal, getTime and setTime return early.
	 */
	private MediaPlayerInterface mPlayer = null;
	private MediaList curList = null;
	/**
	 * Index into curList of the item now playing in playlist mode. The callback advances it on
	 * completion or error, and setTime sets it directly.
	 */
	private int playIndex = 0;
	/**
	 * Milliseconds covered by the list items before playIndex. Item durations are in seconds and
	 * are multiplied by 1000.
	 */
	private long playeditemtime = 0;
	/**
	 * True while a MediaList plays as one continuous stream. Both setDataSourceAndPlay overloads
	 * clear it.
	 */
	private boolean playlistAsSingleFile = false;

	private FrameLayout mViewHolder = null;
	private Context mContext = null;
	private ExtSubtitle mExtSubtitleOne = null, mExtSubtitleTwo = null;

	/**
	 * The callback handed to the engine, so every engine event is intercepted here before the
	 * client sees it.
	 */
	private MediaEventCallback wapperMediaEventCallback = null;
	/**
	 * The client's callback, reached either directly or through videoEventHandler.
	 */
	private MediaEventCallback wapperedMediaEventCallback = null;
	private VideoPlayerEvnetHandler videoEventHandler = null;
	/**
	 * When true, the next completion event is swallowed once. Each start of a URL resets it to
	 * false.
	 */
	private volatile boolean skip_complete_message = false;

	/**
	 * Inclusive target rectangle stored by setVideoRegion; null means the whole holder view.
	 */
	private Rect videoRect = null;
	/**
	 * Current display mode, one of the WhaleyPlayer SURFACE_ constants, read by changeVideoSize.
	 */
	private int mCurrentSize = 0;

	/**
	 * Last URL and agent flag given to an engine, replayed by switchType at the old position.
	 */
	private String lastPlayURl = null;
	private boolean lastUseAgent = false;

	/**
	 * Set once by the constructor's device checks.
	 */
	private boolean isdetectOpenGLES20 = true;
	private boolean isSupportFfplay = true;

	/**
	 * Kept so that an engine created by switchType gets the same HTTP agent.
	 */
	private ProxyWapperInterface agentImplemention = null;

	/**
	 * Loaded on first request for a cyber or ffplay engine.
	 */
	private LibManagerInterface mCyberPlayerManager = null;

	/**
	 * Pause state saved by setTime before it jumps to another list item, so the new item is paused
	 * again when its start-play event arrives.
	 */
	private boolean mIsPaused = false; 

	/**
	 * Builds the engine for the requested type and falls back to the system player when the needed
	 * support is missing. Returns null for any type not listed here.
	 */
	private MediaPlayerInterface createPlayer(MediaPlayerType type,
			Context context, FrameLayout holderView,
			MediaEventCallback callback, Rect rect) {
		MediaPlayerInterface iplayer = null;
		// Cyber and ffplay are gated on the library, here and when switchType asks for them.
		if ((type == MediaPlayerType.INSTANCE_B_CYBER || type == MediaPlayerType.INSTANCE_FFPLAY)
				&& mCyberPlayerManager == null)
			mCyberPlayerManager = LibManagerFactory.getLibManager(context,
					LibManagerFactory.LibTypes.LIB_CYBERPLAYER);
		if (type == MediaPlayerType.INSTANCE_SYS) {
			iplayer = new SysMediaPlayer(context, holderView,
					callback, rect);
			PlayerLog.i(TAG, "create SYS_INSTANCE MediaPlayer");
		} else if (type == MediaPlayerType.INSTANCE_B_CYBER) {
			PlayerLog.d(TAG, "request INSTANCE_B_CYBER");
			// The cyber engine also needs GLES 2.0; without it the system player is built and no
			// error is raised, so getType can differ from the type asked for.
			if (this.mCyberPlayerManager.isLibExist() && this.isdetectOpenGLES20) {
				PlayerLog.d(TAG, "create INSTANCE_B_CYBER");
				iplayer = new CyberMediaPlayer(context, holderView,
						callback, rect);
			} else {
				iplayer = new SysMediaPlayer(context, holderView,
						callback, rect);
				PlayerLog.d(TAG, "create INSTANCE_SYS MediaPlayer");
			}
		}else if(type == MediaPlayerType.INSTANCE_FFPLAY){
			PlayerLog.d(TAG, "request INSTANCE_FFPLAY");
			if (this.mCyberPlayerManager.isLibExist()) {
				iplayer = new FfplayMediaPlayer(context, holderView,
						callback, rect);
				PlayerLog.d(TAG, "create INSTANCE_FFPLAY");
			} else {
				iplayer = new SysMediaPlayer(context, holderView,
						callback, rect);
				PlayerLog.d(TAG, "create INSTANCE_SYS MediaPlayer");
			}
		}else if (type == MediaPlayerType.INSTANCE_SYS_VR) {
			iplayer = new VrMediaPlayer(context, holderView,
					callback, rect);
			PlayerLog.d(TAG, "create INSTANCE_SYS_VR MediaPlayer");
		}
		return iplayer;
	}

	/**
	 * reqGlEsVersion holds the major version in its upper 16 bits and the minor in the lower 16,
	 * so 0x20000 is 2.0; 3.0 (0x30000) also passes.
	 */
	private boolean detectOpenGLES20(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		return (info.reqGlEsVersion >= 0x20000);
	}

	/**
	 * True only with an ARMv7 CPU with NEON, GLES 2.0 and ffplay EGL support all present.
	 */
	private boolean isSupportFfplay(Context context) {
		PlayerUtil.MachineSpecs spec = PlayerUtil.getMachineInfo();
		if (spec.hasArmV7 && spec.hasNeon && detectOpenGLES20(context)
				&& FfplayMediaPlayer.FfplayEglSupport)
			return true;
		else
			return false;
	}

	MediaListPlayer(MediaPlayerType type, Context context,
			FrameLayout holderView, MediaEventCallback callback, Rect rect) {
		mContext = context;
		mViewHolder = holderView;
		videoRect = rect;
		wapperedMediaEventCallback = callback;
		wapperMediaEventCallback = new WrapperMediaEventCallback();
		videoEventHandler = new VideoPlayerEvnetHandler(this);

		// The checks run before createPlayer because createPlayer reads isdetectOpenGLES20 when it
		// chooses the cyber engine.
		isdetectOpenGLES20 = detectOpenGLES20(context);
		if (!isdetectOpenGLES20) {
			PlayerLog.e(TAG, "this device do not support opengl es 2.0");
		}
		
		isSupportFfplay = isSupportFfplay(context);
		if (!isSupportFfplay) {
			PlayerLog.e(TAG, "this device do not support ffplay");
		}

		mPlayer = createPlayer(type, context, holderView,
				wapperMediaEventCallback, rect);
	}

	/**
	 * Reaches the player through getOwner and drops the message once that returns null. Size
	 * changes recompute the layout on this handler's thread; all other events go to the client
	 * callback.
	 */
	static class VideoPlayerEvnetHandler extends
			WeakHandler<MediaListPlayer> {
		public VideoPlayerEvnetHandler(MediaListPlayer owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			MediaListPlayer player = getOwner();
			if (player == null)
				return;
			switch (msg.what) {
			case MediaEventCallback.EVENT_MEDIA_SIZE_CHANGED:
				if (player.mPlayer == null)
					break;
				player.changeVideoSize();
				break;
			default:
				player.wapperedMediaEventCallback.onPlayEvent(msg.what,
						msg.getData());
				break;
			}
		}
	}

	private class WrapperMediaEventCallback implements MediaEventCallback {

		@Override
		public void onPlayEvent(int eventType, Bundle bundle) {
			// Events are handled in four steps: subtitle pause or resume, the one-shot completion
			// skip, the playlist advance, and forwarding to the client.
			if (mPlayer == null)
				return;
			switch (eventType) {
			case MediaEventCallback.EVENT_MEDIA_BUFFERING_START:
				PlayerLog.d(TAG, "EVENT_MEDIA_BUFFERING_START");
				pauseSubtitle(true);
				break;
			case MediaEventCallback.EVENT_MEDIA_PREPARED:
				PlayerLog.d(TAG, "EVENT_MEDIA_PREPARED");
				pauseSubtitle(false);
				break;
			case MediaEventCallback.EVENT_MEDIA_STARTPLAY:
				pauseSubtitle(false);
				PlayerLog.d(TAG, "EVENT_MEDIA_STARTPLAY:" + mIsPaused);
				// Restores the pause state that setTime saved; the flag is cleared first so it
				// applies once.
				if(mIsPaused){
					mIsPaused = false;
					pause();
				}
				break;
			case MediaEventCallback.EVENT_MEDIA_BUFFERING_END:
				PlayerLog.d(TAG, "EVENT_MEDIA_BUFFERING_END");
				pauseSubtitle(false);
				break;
			case MediaEventCallback.EVENT_MEDIA_PLAY_COMPLETE:
				PlayerLog.d(TAG, "EVENT_MEDIA_PLAY_COMPLETE");
				pauseSubtitle(true);
				break;
			case MediaEventCallback.EVENT_MEDIA_PLAY_ERROR:
				PlayerLog.d(TAG, "EVENT_MEDIA_PLAY_ERROR");
				pauseSubtitle(true);
				// An ffplay error without EGL support swaps to the system engine, which replays
				// the last URL at the same position; the error is not passed to the client.
				if (mPlayer.getType() == MediaPlayerType.INSTANCE_FFPLAY && !FfplayMediaPlayer.FfplayEglSupport) {
					PlayerLog.e(TAG,
							"this device do do support opengl2.0, ffplay fail, switch to system player");
					switchType(MediaPlayerType.INSTANCE_SYS);
					return;
				}
				break;
			case MediaEventCallback.EVENT_MEDIA_PLAY_STOP:
				PlayerLog.d(TAG, "EVENT_MEDIA_PLAY_STOP");
				pauseSubtitle(true);
				break;
			case MediaEventCallback.EVENT_MEDIA_NOT_SEEKABLE:
				// Falls through to default, so this event is only logged.
				PlayerLog.d(TAG, "EVENT_MEDIA_NOT_SEEKABLE");
			default:
				break;
			}

			// This check comes after the subtitle step, so subtitles still pause on a skipped
			// completion.
			if (skip_complete_message
					&& eventType == MediaEventCallback.EVENT_MEDIA_PLAY_COMPLETE) {
				PlayerLog.d(TAG, "skip_complete_message");
				skip_complete_message = false;
				return;
			}

			if (playlistAsSingleFile) {
				// An error or completion on one item starts the next. Example: durations 10 s and
				// 20 s; when item 0 completes, playIndex becomes 1, item 1 starts at 0 and
				// playeditemtime grows by 10000 ms. The client gets a buffering-start instead of
				// the end. After the last item, playIndex passes the size and the event is
				// forwarded.
				if (eventType == MediaEventCallback.EVENT_MEDIA_PLAY_ERROR
						|| eventType == MediaEventCallback.EVENT_MEDIA_PLAY_COMPLETE) {
					PlayerLog.d(TAG, "deal with m3u8Playback");
					playIndex++;
					if (curList != null
							&& curList.size() > playIndex) {
						playUrlInternal(curList.get(playIndex).url, false, 0);
						videoEventHandler
								.sendEmptyMessage(MediaEventCallback.EVENT_MEDIA_BUFFERING_START);
						// Adds the item that just finished, at playIndex - 1, after the next item
						// has started.
						playeditemtime += curList.get(playIndex - 1).duration * 1000L;
						return;
					}
				} else if (eventType == MediaEventCallback.EVENT_MEDIA_PREPARED) {
					// A prepared event for any item after the first reaches the client as
					// buffering-end, pairing with the buffering-start sent when the list advanced.
					if (playIndex > 0) {
						PlayerLog.d(TAG, "deal with m3u8Playback");
						PlayerLog.i(TAG, "m3u8Playback & playindex > 0 & prepared");
						videoEventHandler
								.sendEmptyMessage(MediaEventCallback.EVENT_MEDIA_BUFFERING_END);
						return;
					}
				}
			}

			// video size changes are handled on the handler thread
			if (mPlayer.getType() != MediaPlayerType.INSTANCE_B_CYBER 
					&& eventType != MediaEventCallback.EVENT_MEDIA_SIZE_CHANGED) {
				wapperedMediaEventCallback.onPlayEvent(eventType, bundle);
			} else {
				// Every event from the cyber engine also takes this route, so the client gets it
				// later, on the handler's thread, with the bundle as message data.
				Message msg = Message.obtain();
				msg.what = eventType;
				msg.setData(bundle);
				videoEventHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * true pauses both subtitle tracks and false resumes them; tracks that do not exist are
	 * skipped.
	 */
	private void pauseSubtitle(boolean flag) {
		if (flag) {
			if (mExtSubtitleOne != null)
				mExtSubtitleOne.pause();
			if (mExtSubtitleTwo != null)
				mExtSubtitleTwo.pause();
		} else {
			if (mExtSubtitleOne != null)
				mExtSubtitleOne.resume();
			if (mExtSubtitleTwo != null)
				mExtSubtitleTwo.resume();
		}
	}

	@Override
	public void destroy(boolean needSendCallback) {
		// The engine is torn down before the subtitles. Dropping the handler makes simulateMessage
		// a no-op, and delegating methods must not be called after this since mPlayer is null.
		mPlayer.destroy(needSendCallback);
		mPlayer = null;

		if (mExtSubtitleOne != null) {
			mExtSubtitleOne.destroy();
			mExtSubtitleOne = null;
		}
		if (mExtSubtitleTwo != null) {
			mExtSubtitleTwo.destroy();
			mExtSubtitleTwo = null;
		}

		wapperMediaEventCallback = null;
		videoEventHandler = null;
		mViewHolder = null;
	}

	@Override
	public void setDataSourceAndPlay(String url, boolean useAgent, long seekTo) {
		// Leaving playlist mode makes getTime, setTime and getLength use the engine's own values.
		playlistAsSingleFile = false;
		playUrlInternal(url, useAgent, seekTo);
	}

	@Override
	public void playMediaList(MediaList list) {
		// A null or empty list is reported to the client as a play error through the handler, not thrown.
		if(list == null || list.size() == 0) {
			simulateMessage(MediaEventCallback.EVENT_MEDIA_PLAY_ERROR, null);
			return;
		}
		playlistAsSingleFile = true;
		playeditemtime = 0;
		playIndex = 0;
		curList = list;
		// Starts at the first item with list time zero; the callback starts the later items.
		MediaItem item = curList.list.get(0);
		playUrlInternal(item.url, false, 0);
	}

	@Override
	public boolean isPlaying() {
		return mPlayer.isPlaying();
	}

	@Override
	public boolean isPaused() {
		return mPlayer.isPaused();
	}

	@Override
    public boolean isSeekable() {
        return mPlayer.isSeekable();
    }

	@Override
	public void resume() {
		pauseSubtitle(false);
		mPlayer.resume();
	}

	@Override
	public void pause() {
		pauseSubtitle(true);
		mPlayer.pause();
	}

	@Override
	public void stop() {
		mPlayer.stop();
	}
	
	/**
	 * An item index and the offset in milliseconds within that item.
	 */
	private class SeekInfo{
		public int index;
		public long seektime;
		SeekInfo(int index,long seektime){
			this.index = index;
			this.seektime = seektime;
		}
		public String toString(){
			return "SeekInfo index "+index+"seektime "+seektime;
		}
	}

	/**
	 * Finds the first item whose end is at or after seekto. Example: durations 10 s and 20 s,
	 * seekto 15000; item 0 ends at 10000, less than 15000; item 1 ends at 30000, so the result is
	 * index 1 with seektime 5000. A seek of exactly 10000 lands at the end of item 0. Returns null
	 * past the summed durations. curList must be set.
	 */
	private SeekInfo getSeekInfo(long seekto){
		PlayerLog.i(TAG, "getSeekInfo:"+seekto);
		int index = 0;
		long seektime = 0;
		long itemtime = 0;
		for(int i=0;i<curList.size();i++){
			if(itemtime+ (curList.get(i).duration)*1000 >=seekto){
				index = i;
				seektime = seekto-itemtime;
				PlayerLog.i(TAG, "getSeekInfo:item"+index+",itemtime:"+itemtime+", seektime:"+seektime);
				return new SeekInfo(index,seektime);
			}
			itemtime += curList.get(i).duration*1000;
		}
		return null;
	}
	
	@Override
	public long getTime() {
		if(mPlayer == null)
			return 0;
		long time = 0;
		// Example: playeditemtime 10000 and the engine at 3000 give 13000.
		if(playlistAsSingleFile && curList != null)
			time = playeditemtime+mPlayer.getTime();
		else
			time = mPlayer.getTime();
		return time;
	}

	@Override
	public void setTime(long time) {
		if(mPlayer == null)
			return;
		PlayerLog.i(TAG, "setTime"+time);
		if(playlistAsSingleFile && curList != null){
			// Times past curList.getDuration() are ignored and nothing reports it.
			if ( time <= curList.getDuration()) {
				SeekInfo siInstance = getSeekInfo(time);
				if(siInstance != null){
					PlayerLog.d(TAG, "playindexnow:"+playIndex+", seek index:"+siInstance.index+",seektime:"+siInstance.seektime);
					// Within the current item this is a plain seek; otherwise the target item is
					// started at its offset. Continuing the 15000 example, playeditemtime becomes
					// 15000 - 5000 = 10000.
					if(playIndex == siInstance.index)
						mPlayer.setTime(siInstance.seektime);
					else{
						playIndex = siInstance.index;
						playeditemtime = time-siInstance.seektime;
						mIsPaused = mPlayer.isPaused();
						PlayerLog.d(TAG, "settime:"+mIsPaused);
						playUrlInternal(curList.get(playIndex).url, false, siInstance.seektime);
					}
				}
			}
		} else {
			mPlayer.setTime(time);
		}
	}

	@Override
	public long getLength() {
		if (playlistAsSingleFile && curList != null){
			// In playlist mode the length is the list's totalDuration, not the engine's.
			return curList.totalDuration;
		}
		return mPlayer.getLength();
	}

	@Override
	public void setDisplayMode(int mode, boolean useNow) {
		// Out-of-range modes are logged and ignored, leaving mCurrentSize unchanged.
		if (mode >= WhaleyPlayer.SURFACE_ASPECT_MIN
				&& mode <= WhaleyPlayer.SURFACE_ASPECT_MAX) {
			mCurrentSize = mode;
			mPlayer.setDisplayMode(mode, useNow);
			PlayerLog.d(TAG, "setDisplayMode:" + mode);
			// Without useNow the new mode is laid out on the next size-change event or engine
			// switch.
			if (useNow)
				changeVideoSize();
		} else {
			PlayerLog.d(TAG, "invalid setDisplayMode: " + mode);
		}
	}

	@Override
	public int getDisplayMode() {
		return mCurrentSize;
	}

	@Override
	public MediaPlayerType getType() {
		return mPlayer.getType();
	}

	public void setVideoRegion(int x, int y, int w, int h) {
		// Any negative value clears the region, so layout uses the whole holder, but the engine
		// still gets the raw values. Example: (100, 50, 640, 360) stores right 739 and bottom 409.
		if (x < 0 || y < 0 || w < 0 || h < 0)
			videoRect = null;
		else
			videoRect = new Rect(x, y, (x + w - 1), (y + h - 1));
		mPlayer.setVideoRegion(x, y, w, h);
	}

	public void setHttpAgentCallback(ProxyWapperInterface agent) {
		agentImplemention = agent;
		mPlayer.setHttpAgentCallback(agent);
	}

	/**
	 * Fits the video to the current mode inside the region and centers it. Example: a 1920x1080
	 * box in 4:3 mode gives dar 1.78, more than 1.33, so dw = 1080 * 4 / 3 = 1440 and margin_x =
	 * (1920 - 1440) / 2 = 240.
	 */
	private void changeVideoSize() {
		int dx, dy, dw, dh;
		int max_w, max_h;

		if (videoRect != null) {
			dx = videoRect.left;
			dy = videoRect.top;
			// videoRect is inclusive, so its box is one pixel wider and taller than width() and height().
			max_w = videoRect.width() + 1;
			max_h = videoRect.height() + 1;
			dw = max_w;
			dh = max_h;
		} else {
			dx = 0;
			dy = 0;
			max_w = dw = mViewHolder.getWidth();
			max_h = dh = mViewHolder.getHeight();
		}

		int mVideoWidth = mPlayer.getVideoWidth();
		int mVideoHeight = mPlayer.getVideoHeight();

		PlayerLog.d(TAG, "changeSurfaceSizeInternal dw " + dw + "dh " + dh
				+ " mode=" + mCurrentSize);

		// A zero width or height, for example a holder not yet laid out, aborts before the aspect
		// division and leaves the engine as it is.
		if (dw * dh == 0) {
			PlayerLog.e(TAG, "Invalid surface size");
			return;
		}

		double ar = 0, dar = (double) dw / (double) dh;
		switch (mCurrentSize) {
		case WhaleyPlayer.SURFACE_BEST_FIT:
			// Until the video size is known, best fit keeps the whole box.
			if (mVideoWidth > 0 && mVideoHeight > 0) {
				ar = (double) mVideoWidth / (double) mVideoHeight;
				if (dar < ar)
					dh = (int) (dw / ar);
				else
					dw = (int) (dh * ar);
			}
			break;
		case WhaleyPlayer.SURFACE_16_9:
			ar = 16.0 / 9.0;
			if (dar < ar)
				dh = (int) (dw / ar);
			else
				dw = (int) (dh * ar);
			break;
		case WhaleyPlayer.SURFACE_4_3:
			ar = 4.0 / 3.0;
			if (dar < ar)
				dh = (int) (dw / ar);
			else
				dw = (int) (dh * ar);
			break;
		case WhaleyPlayer.SURFACE_ORIGINAL:
			// The video's pixel size is used as is and can exceed the box; the margin is then
			// negative, e.g. (1280 - 1920) / 2 = -320.
			if (mVideoWidth > 0 && mVideoHeight > 0) {
				dh = mVideoHeight;
				dw = mVideoWidth;
			}
			break;
		case WhaleyPlayer.SURFACE_235_100: // 21:9
			ar = 2.35;
			if (dar < ar)
				dh = (int) (dw / ar);
			else
				dw = (int) (dh * ar);
			break;
		}

		int margin_x = dx + ((max_w - dw) / 2);
		int margin_y = dy + ((max_h - dh) / 2);
		PlayerLog.d(TAG, "changeSurfaceSizeInternal final width/height=" + dw
				+ "/" + dh + "margin_w/margin_h=" + margin_x + "/" + margin_y);

		// The mode is passed with useNow false, and the region is given as offset and size, not as
		// an inclusive rectangle.
		mPlayer.setDisplayMode(mCurrentSize, false);
		mPlayer.setVideoRegion(margin_x, margin_y, dw, dh);
	}

	@Override
	public int getVideoWidth() {
		return mPlayer.getVideoWidth();
	}

	@Override
	public int getVideoHeight() {
		return mPlayer.getVideoHeight();
	}

	@Override
	public void simulateMessage(int msg, Bundle data) {
		if (videoEventHandler != null) {
			if (data == null) {
				videoEventHandler.sendEmptyMessage(msg);
			} else {
				Message message = Message.obtain();
				message.what = msg;
				message.setData(data);
				videoEventHandler.sendMessage(message);
			}
		}
	}
	
	@Override
	public void setSubtitleOne(SubtitleInfo info, ExtSubtitle.OnTimedTextListener listener) {
		// The subtitle follows this player's list-wide time, which survives switchType. The
		// listener is used only when it is first created; later calls change only the source.
		if (mExtSubtitleOne == null)
			mExtSubtitleOne = new ExtSubtitle(this,listener);
		mExtSubtitleOne.setTimedTextSource(info);
	}

	@Override
	public void setSubtitleOne(String path, long delay,
			ExtSubtitle.OnTimedTextListener listener) {
		if (mExtSubtitleOne == null)
			mExtSubtitleOne = new ExtSubtitle(this,listener);
		mExtSubtitleOne.setTimedTextSource(path, delay);
	}
	
	/**
	 * A delay set before the track exists is ignored.
	 */
	public void setSubtitleOneDelay(long delay){
		if(mExtSubtitleOne == null)
			return;
		mExtSubtitleOne.setTimedTextSourceDelay(delay);
	}
	
	@Override
	public void setSubtitleTwo(SubtitleInfo info, ExtSubtitle.OnTimedTextListener listener) {
		if (mExtSubtitleTwo == null)
			mExtSubtitleTwo = new ExtSubtitle(this,listener);
		mExtSubtitleTwo.setTimedTextSource(info);
	}

	@Override
	public void setSubtitleTwo(String path, long delay,
			ExtSubtitle.OnTimedTextListener listener) {
		if (mExtSubtitleTwo == null)
			mExtSubtitleTwo = new ExtSubtitle(this,listener);
		mExtSubtitleTwo.setTimedTextSource(path, delay);
	}
	
	public void setSubtitleTwoDelay(long delay){
		if(mExtSubtitleTwo == null)
			return;
		mExtSubtitleTwo.setTimedTextSourceDelay(delay);
	}

	@Override
	public boolean switchType(MediaPlayerType type) {

		PlayerLog.d(TAG, "switchType to:" + type);
		if (mPlayer.getType() == type) {
			PlayerLog.d(TAG, "the same type, switch failed");
			return false;
		}

		if (type == MediaPlayerType.INSTANCE_B_CYBER && !isdetectOpenGLES20) {
			PlayerLog.d(TAG, "switchType to MediaPlayerType.INSTANCE_B_CYBER fail");
			return false;
		}
		if (type == MediaPlayerType.INSTANCE_FFPLAY && !isdetectOpenGLES20) {
			PlayerLog.d(TAG, "switchType to MediaPlayerType.INSTANCE_B_CYBER fail");
			return false;
		}
		
		// Read before stop and destroy so the new engine can resume from it.
		long time = mPlayer.getTime();
		pauseSubtitle(true);
		mPlayer.stop();
		mPlayer.destroy(true);
		mPlayer = createPlayer(type, mContext, mViewHolder,
				wapperMediaEventCallback, videoRect);
		// The agent and the layout are applied again because the new engine starts without them.
		mPlayer.setHttpAgentCallback(agentImplemention);
		changeVideoSize();

		// With no URL ever started, nothing is replayed; otherwise a buffering-start is sent to
		// cover the restart.
		if (lastPlayURl != null && lastPlayURl.length() > 0) {
			playUrlInternal(lastPlayURl, lastUseAgent, time);
			videoEventHandler
					.sendEmptyMessage(MediaEventCallback.EVENT_MEDIA_BUFFERING_START);
		}
		return true;
	}

	/**
	 * Records the URL and agent flag for switchType and clears the completion skip; does nothing
	 * after destroy.
	 */
	private void playUrlInternal(String url, boolean useAgent, long seekTo) {
		if (mPlayer == null)
			return;
		PlayerLog.d(TAG, "playUrlInternal " + url + " offset is " + seekTo
				+ " useAgent " + useAgent);

		lastUseAgent = useAgent;
		lastPlayURl = url;
		skip_complete_message = false;

		mPlayer.setDataSourceAndPlay(url, useAgent, seekTo);
	}

	@Override
	public void setDataSourceAndPlay(String url, boolean useAgent, SetDataSourceParams dataSourceParams) {
		playlistAsSingleFile = false;
		playUrlInternal(url, useAgent, dataSourceParams);
	}
	
	/**
	 * Same bookkeeping, but switchType replays such a URL through the seek overload, without these
	 * params.
	 */
	private void playUrlInternal(String url, boolean useAgent, SetDataSourceParams dataSourceParams) {
		if (mPlayer == null)
			return;
		PlayerLog.d(TAG, "playUrlInternal " + url
				+ " useAgent " + useAgent);

		lastUseAgent = useAgent;
		lastPlayURl = url;
		skip_complete_message = false;
		
		mPlayer.setDataSourceAndPlay(url, useAgent, dataSourceParams);
	}
	
	@Override
	public void enableVrMode(boolean isEnable) {
		// The VR methods below pass straight through to whichever engine is in use.
		mPlayer.enableVrMode(isEnable);
	}

	@Override
	public void enableVrSensor(boolean enable) {
		mPlayer.enableVrSensor(enable);
	}

	@Override
	public void vrSetRotation(float detax, float detay, float detaz) {
		mPlayer.vrSetRotation(detax, detay, detaz);
	}

	@Override
	public void vrSetFOV(float fov) {
		mPlayer.vrSetFOV(fov);
	}

	@Override
	public void vrResetRotation() {
		mPlayer.vrResetRotation();
	}

	@Override
	public void switchMonocularOrStereo(boolean isMonocular) {
		mPlayer.switchMonocularOrStereo(isMonocular);
	}

	@Override
	public void switchWatchMode(WhaleyPlayer.WatchModes watchMode) {
		mPlayer.switchWatchMode(watchMode);
	}
	
	@Override
	public void switchVideoFormat(WhaleyPlayer.WPVideoFormat videoFormat) {
		mPlayer.switchVideoFormat(videoFormat);
	}
}
