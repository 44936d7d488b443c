/*
 * Holds a media playlist as segments, each with a URL, a duration and an optional sequence number.
 * It keeps a running total of durations, a live flag and an optional target duration. Adding and
 * removing items adjust the total, and ReCalcDuration rebuilds it from scratch. The matching
 * helpers compare a segment with the list by sequence or by URL, and toString writes the list back
 * as playlist text.
 */
package com.belravex.player.m3u8;

import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;

public class M3u8Url {

    static final String TAG = "M3u8Url";

    public class Item{
        public String url_;
        public double duration_;
        public long sequence_;

        Item(String url, double duration) 
        { 
        	url_ = url; 
        	duration_ = duration;
            // -1 marks a segment without a media sequence number, and toString and print leave out
            // the sequence tag for it.
            sequence_ = -1;
        }

		Item(String url, double duration , long sequence)
		{
			url_ = url;
			duration_ = duration;
			sequence_ = sequence;
		}
    }
    public ArrayList<Item> list_=null;
    /**
     * Sum of the item durations, kept in step by AddItem and RemoveItem.
     */
    public double allDuration_;
    public boolean bIsLive_= false;
    /**
     * -1 means no target duration, and toString then leaves the tag out.
     */
    public int maxDuration = -1;

    M3u8Url()
    {
        list_ = new ArrayList<Item>();
        Reset();
    }
    
    /**
     * Copies items with their sequence numbers and the live flag, and AddItem rebuilds
     * allDuration_ along the way. maxDuration stays -1 in the copy.
     */
    public M3u8Url Clone()
    {
        M3u8Url ret = new M3u8Url();
        int size = list_.size();
        for(int i=0;i<size;i++)
        {
            Item it = list_.get(i);
            ret.AddItem(it.url_, it.duration_,it.sequence_);
        }
        ret.bIsLive_ = bIsLive_;
        return ret;
    }

    public void Reset()
    {
        list_.clear();
        allDuration_ = 0;
        bIsLive_ = false;
        maxDuration = -1;
    }

    public void AddItem(String url, double duration)
    {
        Item item = new Item(url, duration);
        allDuration_ +=duration;
        list_.add(item);
    }

    public void AddItem(String url, double duration , long sequence)
    {
        Item item = new Item(url, duration,sequence);
        allDuration_ +=duration;
        list_.add(item);
    }
    
    /**
     * Only the first exact URL match is removed and its duration subtracted. If nothing matches,
     * the list and total are unchanged.
     */
    public void RemoveItem(String url)
    {
        
        int size = list_.size();
        for(int i=0;i<size;i++)
        {
            if ( url.equals(list_.get(i).url_) )
            {
            	allDuration_ -= list_.get(i).duration_;
            	list_.remove(i);
            	break;
            }
        }
        
    }
    
    public void ReCalcDuration()
    {
        allDuration_ =0;
    	int size = list_.size();
    	for(int i=0;i<size;i++)
        {
	    Item it = list_.get(i);   	        
        allDuration_+= it.duration_;
        }
    }
    
    /**
     * Matches on sequence number alone, so an item with sequence -1 matches any stored item that
     * also has -1.
     */
    public boolean HasLiveItem(Item newItem)
    {
        boolean ret = false;
        int size = list_.size();
        for(int i=0;i<size;i++)
        {
            Item it = list_.get(i);
            if ( newItem.sequence_ == it.sequence_)
            {
            	ret = true;
                break;
            }

        }
        return ret;
    }
    
    /**
     * A segment counts as present on an exact URL and duration match. When both URLs have a query
     * string, it also counts on equal text before the '?', or failing that on equal last path
     * segments. For example, a/seg1.ts?k=1 matches b/seg1.ts?k=2 by file name, with durations
     * ignored.
     */
    public boolean HasItem(String url,double duration)
    {
        boolean ret = false;
        int size = list_.size();
        for(int i=0;i<size;i++)
        {
        	Item it = list_.get(i);
        	String url_My = it.url_;
        	double duration_My = it.duration_;	
            if ( url_My.equals(url) && (duration_My == duration))
            {
            	ret = true;
                break;  
            }

			if( url.indexOf("?") != -1 && url_My.indexOf("?") != -1 ) {
				
				String baseUrl = GetBasesUrl(url);
				String myBaseUrl = GetBasesUrl(url_My);
				if ( baseUrl.equals(myBaseUrl) ){
					ret = true;
					break;
				} else {
					try{
						String fileName = baseUrl.substring( baseUrl.lastIndexOf("/") + 1 , baseUrl.length());
						String myFileName = myBaseUrl.substring( myBaseUrl.lastIndexOf("/") + 1 , myBaseUrl.length());
						if ( fileName.equals(myFileName) ){
							ret = true;
							break;
						}
					}catch (IndexOutOfBoundsException e) {
						e.printStackTrace();
					}
				}
			}
        }
        return ret;      
    }  
	
	
    
    /**
     * Works as in M3u8Index: each URL becomes agentAddr plus its encoded form, stopping at the
     * first item that already carries the prefix.
     */
    public void AddAgent(String agentAddr)
    {
        int size = list_.size();
        if ( size == 0 ) return;
        for (int i=0;i<size;i++)
        {
        	Item it = list_.get(i);
        	if ( it.url_.startsWith(agentAddr)) break;
        	it.url_ = agentAddr + URLEncoder.encode(it.url_);
        }
    }

    @Override
    public String toString()
    {
        StringBuffer ret = new StringBuffer();
        String lineEndFlag = "\r\n";

        ret.append("#EXTM3U" + lineEndFlag);
		
	// TARGETDURATION is written only when one was parsed.
	if ( maxDuration!= -1 )
	    ret.append("#EXT-X-TARGETDURATION:" + maxDuration +lineEndFlag);

        int size = list_.size();
        for(int i=0;i<size;i++)
        {
        	Item it = list_.get(i);
           
           // Each numbered segment gets its own MEDIA-SEQUENCE tag just before its EXTINF, so
           // segments numbered from 100 are written with tags 100, 101 and 102.
           if( it.sequence_!= -1 )
           ret.append("#EXT-X-MEDIA-SEQUENCE:"+ it.sequence_ + lineEndFlag );
           
	    // The duration uses Java's double formatting, so 10 is written as "#EXTINF:10.0,".
	    ret.append("#EXTINF:"+ list_.get(i).duration_+ ","+lineEndFlag);
            ret.append(it.url_+lineEndFlag);
        }

        // ENDLIST closes only non-live lists, and no line break follows it.
        if ( bIsLive_ == false ){
            ret.append("#EXT-X-ENDLIST");
        }

        return ret.toString();
    }

    public void print()
    {
        Log.i(TAG,"==#EXTM3U");
        int size = list_.size();

        for(int i=0;i<size;i++)
        {
        	Item it = list_.get(i);
          
          if( it.sequence_!= -1 ){
               Log.i(TAG,"#EXT-X-MEDIA-SEQUENCE:"+ it.sequence_);
          }
            
          Log.i(TAG,"==#EXTINF:"+it.duration_+",");
          Log.i(TAG,it.url_);
        }

        if ( bIsLive_ == false ){
            Log.i(TAG,"==#EXT-X-ENDLIST");
        }
    }

    public static String GetBasesUrl(String url)
    {
       String ret = "";
       if ( url == null || url.equals("") ) return ret;
       int endPos = url.indexOf("?");
       if ( endPos == -1 ) {
    	   ret = url;
       } else {
    	   ret = url.substring(0, endPos);
       }
       
       return ret;
    }
    
}
