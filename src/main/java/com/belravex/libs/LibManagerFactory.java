/*
 * Maps a library type to its manager. LIB_CYBERPLAYER returns the ffplay singleton, and any other
 * value would return null.
 */
package com.belravex.libs;

import android.content.Context;

public class LibManagerFactory {

	public enum LibTypes {
		LIB_CYBERPLAYER
	}

	/**
	 * Cyber and ffplay share the one library manager.
	 */
	public static LibManagerInterface getLibManager(Context context, LibTypes type) {
		switch (type) {
		case LIB_CYBERPLAYER:
			return FfplayLibManager.getInstance(context);
		default:
			return null;
		}
	}
}
