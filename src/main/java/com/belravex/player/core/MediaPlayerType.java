/*
 * Lists the engine kinds that getType reports and switchType accepts.
 */
package com.belravex.player.core;

public enum MediaPlayerType {

	INSTANCE_NONE,
	INSTANCE_SYS,
	INSTANCE_B_CYBER,
	INSTANCE_SOHU,
	INSTANCE_FFPLAY,
	INSTANCE_SYS_VR,
}
