/*
 * Forwards player events to a wrapped MediaEventCallback. When the subclass's postFromThread
 * returns true, the event is sent as a message through videoEventHandler, whose handleMessage
 * delivers it; otherwise it is delivered directly on the calling thread.
 */
package com.belravex.player.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.belravex.player.core.MediaEventCallback;

public abstract class WapperedMediaEventHandler implements MediaEventCallback{
	private MediaEventCallback wapperedEventCallback = null;
	Handler videoEventHandler = null;
	
	public WapperedMediaEventHandler(MediaEventCallback eventCallback){
		this.wapperedEventCallback = eventCallback;
		videoEventHandler = new VideoPlayerEvnetHandler(this);
	}

	static class VideoPlayerEvnetHandler extends WeakHandler<WapperedMediaEventHandler> {
		public VideoPlayerEvnetHandler(WapperedMediaEventHandler owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			WapperedMediaEventHandler owner = getOwner();
			// If getOwner returns null, the event is dropped.
			if (owner==null)	return;
			owner.wapperedEventCallback.onPlayEvent(msg.what, msg.getData());
		}
	}
	
	@Override
	public void onPlayEvent(int eventType, Bundle bundle) {
		if (postFromThread()) {
			if (videoEventHandler!=null) {
				// On the posted path a null bundle arrives as an empty Bundle, because getData
				// never returns null, while the direct path passes null unchanged.
				if (bundle==null) {
					videoEventHandler.sendEmptyMessage(eventType);
				} else {
					Message msg = Message.obtain();
					msg.what = eventType;
					msg.setData(bundle);
					videoEventHandler.sendMessage(msg);
				}
			}
		} else {
			wapperedEventCallback.onPlayEvent(eventType, bundle);
		}
	}
	
	public abstract boolean postFromThread();
}
