/*
 * Turns player calls into messages that run one at a time on a dedicated daemon HandlerThread,
 * which invokes the matching WappedPlayerCommand method. setDataSourceAndPlay, stop and destroy
 * first drop queued commands that have not run, so stale resume, pause or seek work does not come
 * before a new source or teardown. destroy ends with doDestroy and then quits the thread's looper,
 * after which no further command runs.
 */
package com.belravex.player.utils;

import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class PlayerCommandHelper {
	private static final String TAG = "PlayerCommandHelper";
	
	private static final String KEY_URL = "key-url";
	private static final String KEY_USE_AGENT = "key-agent";
	private static final String KEY_OFFSET = "key-offset";
	
	/**
	 * These are the what values of the queued messages, and handleMessage dispatches on them, so
	 * each must stay distinct.
	 */
	static final int EVENT_SETDATASOURCE = 0;
	static final int EVENT_RESUME = 1;
	static final int EVENT_PAUSE = 2;
	static final int EVENT_SEEK = 3;
	static final int EVENT_STOP = 4;
	static final int EVENT_DESTROY = 5;

	public interface WappedPlayerCommand {
		public void doSetDataSourceAndPlay(String url, boolean useAgent, long offset);
		public void doResume();
		public void doPause();
		public void doSetTime(long offset);
		public void doStop();
		public void doDestroy();
	}
	
	private WappedPlayerCommand realCommand;
	private PlayerCommandHelper.EventHandler mEventHandler;
	private HandlerThread mHandlerThread;

	
	
	private static class EventHandler extends WeakHandler<PlayerCommandHelper> {

		public EventHandler(PlayerCommandHelper owner, Looper looper) {
			super(owner, looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			// If getOwner returns null, the command is logged and dropped.
			PlayerCommandHelper owner = getOwner();
			if (owner==null) {
				Log.e(TAG, "owner is null");
				return;
			}
	        switch(msg.what) {
	        case EVENT_SETDATASOURCE:
	        	// Values are read back under the same keys that setDataSourceAndPlay and setTime
	        	// wrote. A missing key reads as null, false or 0.
	        	owner.realCommand.doSetDataSourceAndPlay(msg.getData().getString(KEY_URL), msg.getData().getBoolean(KEY_USE_AGENT),msg.getData().getLong(KEY_OFFSET));
	        	break;
	        case EVENT_RESUME:
	        	owner.realCommand.doResume();
	        	break;
	        case EVENT_PAUSE:
	        	owner.realCommand.doPause();
	        	break;
	        case EVENT_SEEK:
	        	owner.realCommand.doSetTime(msg.getData().getLong(KEY_OFFSET));
	        	break;
	        case EVENT_STOP:
	        	owner.realCommand.doStop();
	        	break;
	        case EVENT_DESTROY:
	        	// The looper is quit only after doDestroy returns, and quitting discards any
	        	// message still queued behind this one.
	        	owner.realCommand.doDestroy();
	        	//最后销毁线程
	        	owner.mHandlerThread.getLooper().quit();
	        	break;
	        }
		}
	}
	
	/**
	 * getLooper waits until the started thread has prepared its looper, so the handler is bound to
	 * that thread's queue.
	 */
	public PlayerCommandHelper(String name, WappedPlayerCommand realCommand){
		this.realCommand = realCommand;
		mHandlerThread = new HandlerThread(name);
		mHandlerThread.setDaemon(true);
		mHandlerThread.start();
		mEventHandler = new EventHandler(this, mHandlerThread.getLooper());
	}
	
	/**
	 * The handler reads realCommand when each message runs, so commands already queued go to the
	 * new target.
	 */
	public void setRealCommand(WappedPlayerCommand realCommand) {
		this.realCommand = realCommand;
	}
	
	public void setDataSourceAndPlay(String url, boolean useAgent, long offset) {
		// 清除未执行的播放器指令
		if (mEventHandler.hasMessages(EVENT_SETDATASOURCE))
			mEventHandler.removeMessages(EVENT_SETDATASOURCE);
		if (mEventHandler.hasMessages(EVENT_RESUME))
			mEventHandler.removeMessages(EVENT_RESUME);
		if (mEventHandler.hasMessages(EVENT_PAUSE))
			mEventHandler.removeMessages(EVENT_PAUSE);
		if (mEventHandler.hasMessages(EVENT_SEEK))
			mEventHandler.removeMessages(EVENT_SEEK);
		
		Bundle b = new Bundle();
		b.putString(KEY_URL, url);
		b.putBoolean(KEY_USE_AGENT, useAgent);
		b.putLong(KEY_OFFSET, offset);
		
		Message msg = Message.obtain();
		msg.what = EVENT_SETDATASOURCE;
		msg.setData(b);
		mEventHandler.sendMessage(msg);
	}
	
	/**
	 * Pending stop messages are removed too, so repeated calls leave a single stop in the queue.
	 */
	public void stop() {
		// 清除未执行的播放器指令
		if (mEventHandler.hasMessages(EVENT_SETDATASOURCE))
			mEventHandler.removeMessages(EVENT_SETDATASOURCE);
		if (mEventHandler.hasMessages(EVENT_RESUME))
			mEventHandler.removeMessages(EVENT_RESUME);
		if (mEventHandler.hasMessages(EVENT_PAUSE))
			mEventHandler.removeMessages(EVENT_PAUSE);
		if (mEventHandler.hasMessages(EVENT_SEEK))
			mEventHandler.removeMessages(EVENT_SEEK);
		if (mEventHandler.hasMessages(EVENT_STOP))
			mEventHandler.removeMessages(EVENT_STOP);
		
		mEventHandler.sendEmptyMessage(EVENT_STOP);
	}
	
	/**
	 * resume and pause are queued behind earlier commands without removing anything.
	 */
	public void resume() {
		mEventHandler.sendEmptyMessage(EVENT_RESUME);
	}
	
	public void pause() {
		mEventHandler.sendEmptyMessage(EVENT_PAUSE);
	}
	
	public void setTime(long time) {
		// A zero offset is sent as 1000, so setTime(0) reaches doSetTime(1000), and other values
		// pass unchanged.
		if (time==0)
			time = 1000;
		
		Bundle b = new Bundle();
		b.putLong(KEY_OFFSET, time);
		
		Message msg = Message.obtain();
		msg.what = EVENT_SEEK;
		msg.setData(b);
		mEventHandler.sendMessage(msg);
	}
	
	public void destroy() {
		// 清除未执行的播放器指令
		if (mEventHandler.hasMessages(EVENT_SETDATASOURCE))
			mEventHandler.removeMessages(EVENT_SETDATASOURCE);
		if (mEventHandler.hasMessages(EVENT_RESUME))
			mEventHandler.removeMessages(EVENT_RESUME);
		if (mEventHandler.hasMessages(EVENT_PAUSE))
			mEventHandler.removeMessages(EVENT_PAUSE);
		if (mEventHandler.hasMessages(EVENT_SEEK))
			mEventHandler.removeMessages(EVENT_SEEK);
		
		// A queued stop is kept, so it still runs before doDestroy.
		mEventHandler.sendEmptyMessage(EVENT_DESTROY);
	}
}
