/*
 * A Handler whose owner can be reached only through getOwner; code that handles messages must
 * check that result for null, since the owner may already have been collected.
 */
package com.belravex.player.utils;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * A Handler that holds its owner weakly, so queued messages do not keep the owner alive.
 */
public class WeakHandler<T> extends Handler {
	private final WeakReference<T> mOwner;

	/**
	 * Binds to the calling thread's Looper, as the no-argument Handler constructor does.
	 */
	public WeakHandler(T owner) {
		mOwner = new WeakReference<T>(owner);
	}

	public WeakHandler(T owner, Looper looper) {
		super(looper);
		mOwner = new WeakReference<T>(owner);
	}

	/**
	 * Returns null once the owner is gone.
	 */
	public T getOwner() {
		return mOwner.get();
	}
}
