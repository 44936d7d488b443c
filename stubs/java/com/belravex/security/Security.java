/*
 * Stand-in for the outside CDN-signing security SDK. No signing key exists here, so URLs pass
 * through unsigned, before and after InitModule.
 */
package com.belravex.security;

import android.content.Context;

public class Security {

	public static final int ALG_MOGUV_CDN = 1;

	private static final Security sInstance = new Security();

	private Context mContext = null;
	private String mUserId = null;

	public static Security GetInstance() {
		return sInstance;
	}

	public void InitModule(Context context, int mode) {
		mContext = context;
	}

	public void SetUserID(String userId) {
		mUserId = userId;
	}

	public String GetUrl(String url, int alg) {
		return url;
	}
}
