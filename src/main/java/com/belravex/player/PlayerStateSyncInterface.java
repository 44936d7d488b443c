/*
 * Callback contract for pushing playback time, duration and stop, pause or resume state to a
 * receiver registered through WhaleyPlayerStore.setPlayerStateReciver.
 */
package com.belravex.player;

public interface PlayerStateSyncInterface {
    public static enum STATES
    {
        STOP,
        PAUSE,
        RESUME
    }

    public void onTimeChanged(int newTime);
    public void onDurationChanged(int newDuration);
    public void onStateChanged(STATES newState);
}
