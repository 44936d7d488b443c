/*
 * Checks that after initSecurity the native engine is the higher-priority player, and that
 * setNativePlayerPriorityHigher moves getHigherPriorityPlayer between NATIVE_PLAYER and
 * THRID_PARTY_PLAYER in both directions.
 */
package com.belravex.player;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WhaleyPlayerStoreTest {

	@Test
	public void securityInitAndEnginePriority() {
		WhaleyPlayerStore.initSecurity(RuntimeEnvironment.getApplication(), "user-1");
		assertEquals(WhaleyPlayer.PlayerTypes.NATIVE_PLAYER, WhaleyPlayerStore.getHigherPriorityPlayer());
		WhaleyPlayerStore.setNativePlayerPriorityHigher(false);
		assertEquals(WhaleyPlayer.PlayerTypes.THRID_PARTY_PLAYER, WhaleyPlayerStore.getHigherPriorityPlayer());
		// The setting is static, so the test ends by putting back the starting state.
		WhaleyPlayerStore.setNativePlayerPriorityHigher(true);
		assertEquals(WhaleyPlayer.PlayerTypes.NATIVE_PLAYER, WhaleyPlayerStore.getHigherPriorityPlayer());
	}
}
