/*
 * Runs a timeout watchdog on its own thread, which the constructor starts. startLoad arms a
 * deadline, and the thread checks it every 500 ms. Once the deadline has passed, the thread calls
 * the callback once and disarms. stopLoad disarms without calling.
 */
package com.belravex.player.tools;

import com.belravex.agent.utils.AgentLog;

public class LoadAction {
	private static final String TAG="LoadAction";
	
	public interface TimeoutCallback {
		public void loadTimeoutCallback();
	}
	
	private LoadThread loadthread=null;
	
	private TimeoutCallback timeoutCallback = null;
	
	public int PERCENTAGE= 0;
	public static long STARTPLAY_TIMEOUT = 45;
	public static long PLAYING_TIMEOUT = 60;
	
	public LoadAction(TimeoutCallback tCallback) {
		timeoutCallback = tCallback;
		loadthread = new LoadThread();
		loadthread.start();
	}
	
	public void setActionStop() {
		loadthread.stopLoad();
	}
	
	/**
	 * The thread leaves its loop at its next check and cannot be restarted, so this instance gives
	 * no later timeouts.
	 */
	public void unInit() {
		loadthread.stopLoad();
		loadthread.quiteThread();
		timeoutCallback = null;
	}
	
	/**
	 * time is added to System.currentTimeMillis, so it is in milliseconds, and the callback can
	 * fire up to about 500 ms after the deadline.
	 */
	public void startLoad(long time) {
		AgentLog.i(TAG, "startLoad time:"+time);
		loadthread.startLoad(System.currentTimeMillis() + time);
	}

	
	private class LoadThread extends Thread {
		private boolean quiteFlag = false;
		
		private boolean loadFlag = false;
		private Object syncObj = new Object();
		
		private long targetTime;

		public void quiteThread() {
			quiteFlag = true;
		}

		public void startLoad(long target) {
			synchronized(syncObj) {
				loadFlag = true;
				targetTime = target;
			}
		}
		
		public void stopLoad() {
			synchronized(syncObj) {
				loadFlag = false;
				targetTime = -1;
			}
		}
		
		LoadThread() {
			super.setName("LoadAction_LoadThread");
		}
		
		@Override
		public void run() {
			while(!quiteFlag) {
				synchronized(syncObj) {
					if (loadFlag) {
						// The callback runs on LoadThread while syncObj is held, so calling
						// startLoad or stopLoad from inside it does not block.
						if (System.currentTimeMillis()> targetTime) {
							AgentLog.i(TAG, "LoadThread  --------------- timeOut");
							if (timeoutCallback!=null) {
								timeoutCallback.loadTimeoutCallback();
							}
							loadFlag = false;
						}
					}
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
		}
	}
	
	
	
}
