/*
 * Engine events pass through mEventHandler, whose postFromThread reports whether they arrived off
 * the main looper, then into PlayerEventCallback. That callback updates the load timer, the
 * started flag and the skip checks before forwarding to the app. setDataSourceAndPlay resets
 * per-source state, fills mProxyWapper with the source's info and headers, starts the engine and
 * arms the start-play timeout. After destroy, mMediaListPlayer is null and every call does nothing
 * or returns zero, false or null.
 */
package com.belravex.player.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.belravex.Subtitle.ExtSubtitle;
import com.belravex.Subtitle.SubtitleInfo;
import com.belravex.player.PlayerConfigure;
import com.belravex.player.PlayerStateSyncInterface;
import com.belravex.player.SetDataSourceParams;
import com.belravex.player.WhaleyPlayer;
import com.belravex.player.WhaleyPlayerStore;
import com.belravex.player.tools.LoadAction;
import com.belravex.player.tools.PlayerLog;
import com.belravex.player.tools.SpeedCounter;
import com.belravex.player.utils.WapperedMediaEventHandler;
import com.belravex.videoParser.result.ParsedResultInfo;

/**
 * The WhaleyPlayer that WhaleyPlayerStore hands out. It drives a MediaListPlayer, routes its agent
 * calls through a ProxyWapper, counts network speed, watches the play timeouts and sends the skip
 * title and tail events. Client events always reach the app on the main thread.
 */
public class MoreTvPlayerImpl implements WhaleyPlayer {
	private final static String TAG = "MoreTvPlayerImpl";
	/**
	 * Period in ms of the skip-tail poll on the main handler.
	 */
	private final static long SKIP_TAIL_CHECK_MS = 500;

	private MediaListPlayer mMediaListPlayer = null;
	/**
	 * Set only by the PlayerTypes constructor. It fixes what getType reports and blocks
	 * switchType.
	 */
	private boolean isSohuOnly = false;
	private ProxyWapper mProxyWapper = new ProxyWapper();
	private SpeedCounter mSpeedCounter = new SpeedCounter();
	private LoadAction mLoadAction = null;
	private MediaEventCallback mClientCallback = null;
	private WapperedMediaEventHandler mEventHandler = null;
	private Handler mMainHandler = new Handler(Looper.getMainLooper());
	private Activity mCurrentActivity = null;

	private SetDataSourceParams mDataSourceParams = new SetDataSourceParams();
	/**
	 * Set by the app. It gates both the skip-title event at start and the skip-tail event.
	 */
	private boolean isSkipTitleTail = false;
	/**
	 * Reset for each new source, so the tail event fires at most once per source.
	 */
	private boolean isTailSent = false;
	/**
	 * Set at the first start-play of a source. Read on LoadAction's thread to tell a prepare
	 * timeout from a buffering timeout.
	 */
	private volatile boolean isStarted = false;

	public MoreTvPlayerImpl(WhaleyPlayer.PlayerTypes pType, Context context,
			FrameLayout backgroundLayout, MediaEventCallback callback, Rect boundary) {
		this(toMediaPlayerType(pType), context, backgroundLayout, callback, boundary);
		// Example: SOHU_ONLY_PLAYER maps to INSTANCE_SYS, yet getType keeps reporting
		// SOHU_ONLY_PLAYER because of this flag.
		isSohuOnly = (pType == WhaleyPlayer.PlayerTypes.SOHU_ONLY_PLAYER);
	}

	public MoreTvPlayerImpl(MediaPlayerType type, Context context,
			FrameLayout backgroundLayout, MediaEventCallback callback, Rect boundary) {
		PlayerLog.i(TAG, "create player of type " + type);
		mClientCallback = callback;
		mEventHandler = new WapperedMediaEventHandler(new PlayerEventCallback()) {
			@Override
			public boolean postFromThread() {
				// Gives true only when the event is raised off the main looper. Events raised on
				// the main looper give false.
				return Looper.myLooper() != Looper.getMainLooper();
			}
		};
		mMediaListPlayer = new MediaListPlayer(type, context, backgroundLayout, mEventHandler, boundary);
		// Agent calls from the engine go through mProxyWapper, which setDataSourceAndPlay refills
		// for each source.
		mMediaListPlayer.setHttpAgentCallback(mProxyWapper);
		// The counter runs for the player's whole life. It is cleared per source and stopped in
		// destroy.
		mSpeedCounter.Start();
		mLoadAction = new LoadAction(new LoadAction.TimeoutCallback() {
			@Override
			public void loadTimeoutCallback() {
				// Runs on LoadAction's thread while it holds its lock: only post.
				MediaListPlayer player = mMediaListPlayer;
				// The field is read once into a local, so a destroy on another thread between the
				// check and the call cannot turn it null midway.
				if (player == null)
					return;
				Bundle data = new Bundle();
				// isStarted still false means no start-play event yet for this source, so the
				// timeout counts as a prepare timeout. After that, it is a buffering timeout.
				data.putInt("type", isStarted ? MediaEventCallback.ERROR_CUSTOM_TIMEOUT_BUFFERING
						: MediaEventCallback.ERROR_CUSTOM_TIMEOUT_PREPARE);
				player.simulateMessage(MediaEventCallback.EVENT_MEDIA_PLAY_ERROR, data);
			}
		});
	}

	/**
	 * NATIVE and SOHU_ONLY play on the system engine; THRID_PARTY on PlayerConfigure's
	 * softwarePlayerType, or the system engine while none is set.
	 */
	private static MediaPlayerType toMediaPlayerType(WhaleyPlayer.PlayerTypes pType) {
		if (pType == WhaleyPlayer.PlayerTypes.THRID_PARTY_PLAYER
				&& PlayerConfigure.softwarePlayerType != MediaPlayerType.INSTANCE_NONE)
			return PlayerConfigure.softwarePlayerType;
		return MediaPlayerType.INSTANCE_SYS;
	}

	/**
	 * Timeouts, skip events and the duration report, on the main thread before the app hears the
	 * event.
	 */
	private class PlayerEventCallback implements MediaEventCallback {
		@Override
		public void onPlayEvent(int eventType, Bundle bundle) {
			// Events still queued when destroy runs are dropped here, so the app hears nothing
			// after destroy.
			if (mMediaListPlayer == null)
				return;
			switch (eventType) {
			case EVENT_MEDIA_PREPARED:
				// Prepared alone is enough to end the start-play wait.
				mLoadAction.setActionStop();
				PlayerStateSyncInterface reciver = WhaleyPlayerStore.getPlayerStateReciver();
				if (reciver != null)
					reciver.onDurationChanged((int) mMediaListPlayer.getLength());
				break;
			case EVENT_MEDIA_STARTPLAY:
				mLoadAction.setActionStop();
				// Only the first start of a source takes this branch. Later start events fall
				// through to the plain forward at the end.
				if (!isStarted) {
					isStarted = true;
					// The event is forwarded here and the method returns, so the app gets the
					// first start exactly once, and before any EVENT_SKIP_TITLE.
					mClientCallback.onPlayEvent(eventType, bundle);
					// Skip title is reported only when skipping is on and the source started past
					// 0. Example: a start position of 90000 ms.
					if (isSkipTitleTail && mDataSourceParams.getStartPositionMilSec() > 0)
						mClientCallback.onPlayEvent(EVENT_SKIP_TITLE, null);
					// The poll starts whenever the source has a skip end, even with skipping off.
					// The checker then keeps polling, so turning skipping on later still yields
					// the tail event.
					if (mDataSourceParams.getSkipEndMiSec() > 0)
						mMainHandler.postDelayed(mSkipTailChecker, SKIP_TAIL_CHECK_MS);
					return;
				}
				break;
			case EVENT_MEDIA_BUFFERING_START:
				// Buffering before the first start stays under the start-play timeout. Only later
				// stalls arm the playing timeout, which is held in seconds and therefore
				// multiplied by 1000.
				if (isStarted)
					mLoadAction.startLoad(LoadAction.PLAYING_TIMEOUT * 1000);
				break;
			case EVENT_MEDIA_BUFFERING_END:
			case EVENT_MEDIA_PLAY_ERROR:
			case EVENT_MEDIA_PLAY_COMPLETE:
				// End of buffering, errors and completion all cancel a pending timeout before the
				// app is told.
				mLoadAction.setActionStop();
				break;
			default:
				break;
			}
			// Every other event, including repeat start events, reaches the app unchanged.
			mClientCallback.onPlayEvent(eventType, bundle);
		}
	}

	/**
	 * Sends EVENT_SKIP_TAIL once per source when the play time reaches the skip end.
	 */
	private Runnable mSkipTailChecker = new Runnable() {
		@Override
		public void run() {
			// The poll stops for good after destroy or once the event is sent. A new source
			// removes any pending poll, and its first start schedules a new one.
			if (mMediaListPlayer == null || isTailSent)
				return;
			// Example: with a skip end of 1200000 ms, the poll that sees play time 1200300 sends
			// the tail event, at most one period late.
			if (isSkipTitleTail && getCurrentTime() >= mDataSourceParams.getSkipEndMiSec()) {
				isTailSent = true;
				mClientCallback.onPlayEvent(MediaEventCallback.EVENT_SKIP_TAIL, null);
				return;
			}
			mMainHandler.postDelayed(this, SKIP_TAIL_CHECK_MS);
		}
	};

	@Override
	public void setDataSourceAndPlay(String mediaUrl, SetDataSourceParams setDataSourceParams) {
		if (mMediaListPlayer == null)
			return;
		// The params object is kept as passed; the tail checker reads its skip end later on the
		// main thread.
		mDataSourceParams = setDataSourceParams;
		// Reset before the engine starts, so the next start event counts as the first, and a
		// timeout before then reports a prepare timeout.
		isStarted = false;
		isTailSent = false;
		// Drops a pending tail poll left over from the previous source.
		mMainHandler.removeCallbacks(mSkipTailChecker);

		// The wrapper is refilled before the engine starts, so agent requests for the new source
		// see its info and headers.
		mProxyWapper.clearInfo();
		mProxyWapper.setMediaInfo(setDataSourceParams.getResultInfo());
		mProxyWapper.setHeaders(setDataSourceParams.getHeaders());
		mSpeedCounter.clear();
		boolean useAgent = PlayerConfigure.USE_LOCAL_AGENT;
		// Only the VR engine reads the video pattern; the others take the start position alone.
		if (mMediaListPlayer.getType() == MediaPlayerType.INSTANCE_SYS_VR)
			mMediaListPlayer.setDataSourceAndPlay(mediaUrl, useAgent, setDataSourceParams);
		else
			mMediaListPlayer.setDataSourceAndPlay(mediaUrl, useAgent,
					setDataSourceParams.getStartPositionMilSec());
		// The timer is armed after the engine call. A prepared or first start event stops it. The
		// timeout is stored in seconds, hence the multiplication by 1000.
		mLoadAction.startLoad(LoadAction.STARTPLAY_TIMEOUT * 1000);
	}

	@Override
	public void setDataSourceAndPlay(String path, ParsedResultInfo resultInfo, long startPos) {
		// Only the result info and start position are set. Every other field keeps
		// SetDataSourceParams' defaults.
		SetDataSourceParams params = new SetDataSourceParams();
		params.setResultInfo(resultInfo);
		params.setStartPositionMilSec(startPos);
		setDataSourceAndPlay(path, params);
	}

	@Override
	public void destroy() {
		if (mMediaListPlayer == null)
			return;
		PlayerLog.i(TAG, "destroy");
		// The field is cleared before the engine is stopped, so events and the tail checker that
		// run during teardown see null and return.
		MediaListPlayer player = mMediaListPlayer;
		mMediaListPlayer = null;
		mMainHandler.removeCallbacks(mSkipTailChecker);
		// The engine is stopped and then destroyed, and only after that are the speed counter and
		// the load timer shut down.
		player.stop();
		player.destroy(true);
		mSpeedCounter.Stop();
		mLoadAction.unInit();
	}

	@Override
	public void pause() {
		if (mMediaListPlayer == null)
			return;
		mMediaListPlayer.pause();
		notifyState(PlayerStateSyncInterface.STATES.PAUSE);
	}

	@Override
	public void resume() {
		if (mMediaListPlayer == null)
			return;
		mMediaListPlayer.resume();
		notifyState(PlayerStateSyncInterface.STATES.RESUME);
	}

	@Override
	public void stop() {
		if (mMediaListPlayer == null)
			return;
		mMediaListPlayer.stop();
		notifyState(PlayerStateSyncInterface.STATES.STOP);
	}

	/**
	 * A state change goes to the store's shared receiver when one is registered. Callers return
	 * before reaching this once the player is destroyed.
	 */
	private void notifyState(PlayerStateSyncInterface.STATES state) {
		PlayerStateSyncInterface reciver = WhaleyPlayerStore.getPlayerStateReciver();
		if (reciver != null)
			reciver.onStateChanged(state);
	}

	@Override
	public boolean isPlaying() {
		return mMediaListPlayer != null && mMediaListPlayer.isPlaying();
	}

	@Override
	public long getCurrentTime() {
		return mMediaListPlayer == null ? 0 : mMediaListPlayer.getTime();
	}

	@Override
	public long getTotalTime() {
		return mMediaListPlayer == null ? 0 : mMediaListPlayer.getLength();
	}

	@Override
	public void seekTo(long time) {
		if (mMediaListPlayer == null)
			return;
		// The receiver gets the requested time as int ms, not the position where the engine
		// actually lands.
		mMediaListPlayer.setTime(time);
		PlayerStateSyncInterface reciver = WhaleyPlayerStore.getPlayerStateReciver();
		if (reciver != null)
			reciver.onTimeChanged((int) time);
	}

	@Override
	public void setBoundary(int x, int y, int w, int h) {
		if (mMediaListPlayer != null)
			mMediaListPlayer.setVideoRegion(x, y, w, h);
	}

	@Override
	public void setDisplayMode(int mode, boolean adjustNow) {
		if (mMediaListPlayer != null)
			mMediaListPlayer.setDisplayMode(mode, adjustNow);
	}

	@Override
	public int getDisplayMode() {
		return mMediaListPlayer == null ? 0 : mMediaListPlayer.getDisplayMode();
	}

	@Override
	public void enableSkipTitleTail(boolean enable) {
		isSkipTitleTail = enable;
	}

	@Override
	public long getSpeed() {
		return mSpeedCounter.getSpeed();
	}

	@Override
	public long getAverageSpeed() {
		return mSpeedCounter.getAverygeSpeed();
	}

	@Override
	public double getSpeedJitter() {
		return mSpeedCounter.getJitter();
	}

	/**
	 * Both values are in seconds: the start-play timeout and the buffering timeout.
	 */
	@Override
	public void setPlayTimeout(long startPlayTimeout, long playingTimeout) {
		// These fields are static, so the new values apply to every player. startLoad receives the
		// value read at its call, so a wait already running keeps the length it was given.
		LoadAction.STARTPLAY_TIMEOUT = startPlayTimeout;
		LoadAction.PLAYING_TIMEOUT = playingTimeout;
	}

	@Override
	public void setCurrentActivity(Activity activity) {
		mCurrentActivity = activity;
	}

	/**
	 * The type of the engine actually running, since createPlayer may fall back to the system
	 * engine.
	 */
	@Override
	public PlayerTypes getType() {
		if (isSohuOnly)
			return PlayerTypes.SOHU_ONLY_PLAYER;
		if (mMediaListPlayer == null)
			return null;
		// Any engine other than INSTANCE_SYS, a VR engine included, is reported as
		// THRID_PARTY_PLAYER.
		if (mMediaListPlayer.getType() == MediaPlayerType.INSTANCE_SYS)
			return PlayerTypes.NATIVE_PLAYER;
		return PlayerTypes.THRID_PARTY_PLAYER;
	}

	@Override
	public boolean switchType(PlayerTypes pType) {
		if (mMediaListPlayer == null || isSohuOnly)
			return false;
		// The requested type is mapped by the same rule as at construction, and a SOHU_ONLY player
		// never switches.
		return mMediaListPlayer.switchType(toMediaPlayerType(pType));
	}

	@Override
	public void enableVrSensor(boolean enable) {
		if (mMediaListPlayer != null)
			mMediaListPlayer.enableVrSensor(enable);
	}

	@Override
	public void enableVrMode(boolean enable) {
		if (mMediaListPlayer != null)
			mMediaListPlayer.enableVrMode(enable);
	}

	@Override
	public void vrSetRotation(float x, float y, float z) {
		if (mMediaListPlayer != null)
			mMediaListPlayer.vrSetRotation(x, y, z);
	}

	@Override
	public void vrSetFOV(float fov) {
		if (mMediaListPlayer != null)
			mMediaListPlayer.vrSetFOV(fov);
	}

	@Override
	public void vrResetRotation() {
		if (mMediaListPlayer != null)
			mMediaListPlayer.vrResetRotation();
	}

	@Override
	public void switchMonocularOrStereo(boolean isMonocular) {
		if (mMediaListPlayer != null)
			mMediaListPlayer.switchMonocularOrStereo(isMonocular);
	}

	@Override
	public void switchWatchMode(WatchModes mode) {
		if (mMediaListPlayer != null)
			mMediaListPlayer.switchWatchMode(mode);
	}

	@Override
	public void switchVideoFormat(WPVideoFormat format) {
		if (mMediaListPlayer != null)
			mMediaListPlayer.switchVideoFormat(format);
	}

	@Override
	public void setSubtitleOne(SubtitleInfo subtitleInfo, ExtSubtitle.OnTimedTextListener listener) {
		// Subtitle calls made after destroy are dropped without any error.
		if (mMediaListPlayer != null)
			mMediaListPlayer.setSubtitleOne(subtitleInfo, listener);
	}

	@Override
	public void setSubtitleOne(String subUrl, long delay, ExtSubtitle.OnTimedTextListener onTimedTextListener) {
		if (mMediaListPlayer != null)
			mMediaListPlayer.setSubtitleOne(subUrl, delay, onTimedTextListener);
	}

	@Override
	public void setSubtitleOneDelay(long delayMSec) {
		if (mMediaListPlayer != null)
			mMediaListPlayer.setSubtitleOneDelay(delayMSec);
	}

	@Override
	public void setSubtitleTwo(SubtitleInfo subtitleInfo, ExtSubtitle.OnTimedTextListener listener) {
		if (mMediaListPlayer != null)
			mMediaListPlayer.setSubtitleTwo(subtitleInfo, listener);
	}

	@Override
	public void setSubtitleTwo(String subUrl, long delay, ExtSubtitle.OnTimedTextListener onTimedTextListener) {
		if (mMediaListPlayer != null)
			mMediaListPlayer.setSubtitleTwo(subUrl, delay, onTimedTextListener);
	}

	@Override
	public void setSubtitleTwoDelay(long delayMSec) {
		if (mMediaListPlayer != null)
			mMediaListPlayer.setSubtitleTwoDelay(delayMSec);
	}
}
