/*
 * Static pass-throughs to android.util.Log at the debug, info, error and verbose levels, so every
 * player log call goes through one class.
 */
package com.belravex.player.tools;

import android.util.Log;

/**
 * The player module's log, over android.util.Log.
 */
public class PlayerLog {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}
}
