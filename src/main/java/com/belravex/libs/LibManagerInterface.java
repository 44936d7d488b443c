/*
 * Lets callers ask whether a player's native libraries are available to load.
 */
package com.belravex.libs;

public interface LibManagerInterface {
	public boolean isLibExist();
}
