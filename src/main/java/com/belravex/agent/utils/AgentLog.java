/*
 * Static pass-through: d and i forward tag and message unchanged to the matching android.util.Log
 * level.
 */
package com.belravex.agent.utils;

import android.util.Log;

/**
 * The local agent's log, over android.util.Log.
 */
public class AgentLog {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
