package com.taltenia;

import android.app.Activity;
import android.view.Choreographer;

/**
 * VrChoreographer.java
 * 
 * 接受Vsync信号
 */
public class VrChoreographer implements Choreographer.FrameCallback {

	static {
		// The native library must load before nativeVsync can run. It is named by VrConfig at
		// class initialization.
		System.loadLibrary(VrConfig.NATIVE_FILE);
		handler = new VrChoreographer();
	}
	public static native void nativeVsync(long frameTimeNanos);


	public static Choreographer choreographerInstance;
	public static VrChoreographer handler;

	/**
	 * Start vsync by activity.
	 * 
	 * @param activity
	 *            the activity
	 */
	public static void startVsyncByActivity(Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Choreographer.getInstance is per thread, so frames are delivered on the UI
				// thread.
				choreographerInstance = Choreographer.getInstance();
				// 先停止再开始，确保只有一个在收帧
				choreographerInstance.removeFrameCallback(handler);
				choreographerInstance.postFrameCallback(handler);
			}
		});
	}

	/**
	 * Stop vsync by activity.
	 * 
	 * @param activity
	 *            the activity
	 */
	public static void stopVsyncByActivity(Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Nothing to remove before startVsyncByActivity has taken the UI thread's instance.
				if (choreographerInstance != null)
					choreographerInstance.removeFrameCallback(handler);
			}
		});
	}

	@Override
	public void doFrame(long frameTimeNanos) {
		nativeVsync(frameTimeNanos);
		// A frame callback fires only once, so it is posted again on every frame to keep receiving
		// vsync.
		choreographerInstance.postFrameCallback(this);
	}
}
