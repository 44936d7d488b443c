/*
 * Builds a FrameLayout for the screen, gets a player for it from the store, and starts the
 * intent's media at the intent's start position. A first subtitle is attached only when the
 * subtitle extra is present. The player's event callback and the subtitle listener both go to
 * print, which stamps each line with wall time since onCreate and the player's play time. The
 * player lives from onCreate to onDestroy.
 */
package com.belravex.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.belravex.Subtitle.ExtSubtitle;
import com.belravex.player.WhaleyPlayer;
import com.belravex.player.WhaleyPlayerStore;
import com.belravex.player.core.MediaEventCallback;

/**
 * The library used as an app uses it: a FrameLayout on screen, a native player playing the given
 * media from a start position, subtitle one from a given .srt or .ass file, and every player event
 * and subtitle line printed.
 */
public class PlayerActivity extends Activity {
	public static final String EXTRA_MEDIA = "media";
	public static final String EXTRA_START = "start";
	public static final String EXTRA_SUBTITLE = "subtitle";

	private WhaleyPlayer player;
	/**
	 * Wall-clock ms at onCreate. print subtracts it to give the first column.
	 */
	private long startTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout layout = new FrameLayout(this);
		setContentView(layout);
		// This is taken before the player is created, so the very first events already have a base
		// time.
		startTime = System.currentTimeMillis();

		WhaleyPlayerStore.initPlayerModule(this);
		player = WhaleyPlayerStore.getPlayer(WhaleyPlayer.PlayerTypes.NATIVE_PLAYER, this, layout,
				new MediaEventCallback() {
					@Override
					public void onPlayEvent(int eventType, Bundle b) {
						// A null or empty Bundle adds nothing after the number, so the line reads
						// just "event N".
						print("event " + eventType + (b == null || b.isEmpty() ? "" : " " + b));
					}
				}, null);
		player.setDataSourceAndPlay(getIntent().getStringExtra(EXTRA_MEDIA), null,
				getIntent().getLongExtra(EXTRA_START, 0));
		String subtitle = getIntent().getStringExtra(EXTRA_SUBTITLE);
		// Without the subtitle extra, no subtitle is set and only events are printed.
		if (subtitle != null) {
			player.setSubtitleOne(subtitle, 0, new ExtSubtitle.OnTimedTextListener() {
				@Override
				public void drawText(String s) {
					print("subtitle " + s);
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		player.destroy();
		super.onDestroy();
	}

	private void print(String line) {
		// player is still null if print runs before getPlayer returns, and play time shows 0 then.
		// %6d pads both counters to at least six places.
		System.out.printf("[%6d ms, play %6d ms] %s%n", System.currentTimeMillis() - startTime,
				player == null ? 0 : player.getCurrentTime(), line);
	}
}
