/*
 * Holds one URL and its duration as public fields, set directly.
 */
package com.belravex.player.core;

public class MediaItem {
	public String url;
	public int duration;
	public MediaItem(){
		
	}
}
