/*
 * A process-wide fan-out: the native player and setSubtitle both go through callback, which posts
 * a separate Message to each registered Handler, so every listener receives the event on its own
 * Looper thread.
 */
package org.welnorel.ffplay;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

/**
 * Hands the native player's events, and the subtitle lines from SubtitleHandler, to every
 * registered Handler as messages (what, arg1, arg2, obj).
 */
public class EventHandler {

    private static EventHandler sInstance;
    private ArrayList<Handler> mHandlers = new ArrayList<Handler>();

    private EventHandler() {
    }

    public static synchronized EventHandler getInstance() {
        if (sInstance == null) {
            sInstance = new EventHandler();
        }
        return sInstance;
    }

    /**
     * A null handler is ignored.
     */
    public synchronized void addHandler(Handler handler) {
        // Adding the same handler again is also ignored, so one registration yields one message
        // per event.
        if (handler != null && !mHandlers.contains(handler))
            mHandlers.add(handler);
    }

    public synchronized void removeHandler(Handler handler) {
        mHandlers.remove(handler);
    }

    public void setSubtitle(int type, String line) {
        callback(LibFfplay.MEDIA_SET_SUBTITLE, type, 0, line);
    }

    /**
     * Called by the native player, from its own thread.
     */
    public synchronized void callback(int what, int arg1, int arg2, Object obj) {
        for (Handler h : mHandlers) {
            Message.obtain(h, what, arg1, arg2, obj).sendToTarget();
        }
    }
}
