/*
 * A process-wide static token. setToken turns null into the empty value, so getToken never returns
 * null.
 */
package com.belravex.agent;

/**
 * Token query appended to every variant and segment URL of a remote playlist; "" means none.
 */
public class SecurityInfo {

	private static String sToken = "";

	public static String getToken() {
		return sToken;
	}

	public static void setToken(String token) {
		sToken = (token == null) ? "" : token;
	}
}
