/*
 * A single JUnit test runs PlayerActivity from start to finish. It installs Device, builds the
 * activity from an Intent whose extras come from system properties, reports the content view's
 * surfaces as created, runs the looper, and then takes the activity down through pause, stop and
 * destroy.
 */
package com.belravex.example;

import android.content.Intent;
import android.view.ViewGroup;

import com.belravex.testing.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts PlayerActivity under Robolectric, the Android host here, and plays the device's part: the
 * media is -Dexample.length ms long, the surface is reported created, and the main looper runs for
 * -Dexample.seconds. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

	@Test
	public void launch() {
		// This runs before setup() so that the device is already in place when onCreate asks the
		// store for a player.
		Device.install(Integer.getInteger("example.length", 10000));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
				.putExtra(PlayerActivity.EXTRA_MEDIA, System.getProperty("example.media"))
				.putExtra(PlayerActivity.EXTRA_START, Long.getLong("example.start", 0))
				.putExtra(PlayerActivity.EXTRA_SUBTITLE, System.getProperty("example.subtitle"));
		// setup() takes the activity through create, start and resume, so the player already
		// exists and has been told to play by the time the next line runs.
		ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
		// Surfaces are reported only after setup(), because the FrameLayout that receives the
		// player's views is set as the content view in onCreate.
		Device.surfacesCreated((ViewGroup) controller.get().findViewById(android.R.id.content));
		Device.run(1000L * Integer.getInteger("example.seconds", 12));
		// destroy() reaches PlayerActivity.onDestroy, which releases the player before the test
		// returns.
		controller.pause().stop().destroy();
	}
}
