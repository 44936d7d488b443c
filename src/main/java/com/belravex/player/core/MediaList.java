/*
 * Keeps MediaItem entries in insertion order, built by addItem, plus a total duration that is set
 * separately and never summed from the items.
 */
package com.belravex.player.core;

import java.util.ArrayList;

public class MediaList {

	boolean treateAsSingleFile = true;
	long totalDuration = 0;
	ArrayList<MediaItem> list = new ArrayList<MediaItem>();
	
	public int size(){
		if(list != null)
			return list.size();
		return 0;
	}
	
	/**
	 * Throws IndexOutOfBoundsException for an index outside 0 to size()-1.
	 */
	public MediaItem get(int i){
		if(list != null)
			return list.get(i);
		return null;
	}
	
	public void setDuation(long d )
	{
		totalDuration = d;
	}
	
	public long getDuration()
	{
		return totalDuration;
	}
	
	public void addItem(String url, int duration){
		MediaItem newItem = new MediaItem();
		newItem.url = url;
		newItem.duration = duration;
		list.add(newItem);		
	}	
}
