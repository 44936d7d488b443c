/*
 * Holds the variants of a master playlist as URL and bandwidth pairs in insertion order, and
 * writes them back out as playlist text or to the log. M3u8Info fills it while parsing. The list
 * can be copied, pruned by URL or rewritten to point through an agent address.
 */
package com.belravex.player.m3u8;

import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;

public class M3u8Index {

    static final String TAG = "M3u8Index";

    public class Item{
        public String url_;
        public int band_;

        Item(String url, int band) 
        { 
        	url_ = url; 
        	band_ = band;
        }
    }
    public ArrayList<Item> list_=null;

    /**
     * Package-private, so outside this package instances come from M3u8Info or from Clone.
     */
    M3u8Index()
    {
        list_ = new ArrayList<Item>();
        Reset();
    }
    
    public M3u8Index Clone()
    {
        M3u8Index ret = new M3u8Index();
        int size = list_.size();
        for(int i=0;i<size;i++)
        {
            Item it = list_.get(i);
            ret.AddItem(it.url_, it.band_);
        }
        return ret;
    }

    public void Reset()
    {
        list_.clear();
    }

    public void AddItem(String url, int band)
    {
    	Item item = new Item(url, band);
        list_.add(item);
    }

    /**
     * Removes only the first item whose URL equals url exactly, and a null url throws on equals.
     */
    public void RemoveItem(String url)
    {
        int size = list_.size();
        for(int i=0;i<size;i++)
        {
            if ( url.equals(list_.get(i).url_) )
            {
            	list_.remove(i);
            	break;
            }
        }
    }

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
        int size = list_.size();
        for(int i=0;i<size;i++)
        {
        	Item it = list_.get(i);
            // Each variant is written with a fixed PROGRAM-ID of 1 and a trailing comma after the
            // bandwidth.
            ret.append("#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH="+it.band_+ ","+lineEndFlag);
            ret.append(it.url_+lineEndFlag);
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
            Log.i(TAG,"==#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH="+it.band_);
            Log.i(TAG,it.url_);
        }
    }
}
