/*
 * Static helpers that read a whole playlist body from a stream into a string and merge a freshly
 * fetched segment list into an earlier one. The readers collect bytes and decode once at the end
 * with the platform default charset. PickSame leaves only unseen segments in the new list while
 * appending them to the old one.
 */
package com.belravex.player.m3u8;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class M3u8Util {
	
	static final String TAG="M3u8Util";

	/**
	 * Reads to end of stream and returns headString followed by the bytes decoded with the
	 * platform default charset. An IOException is printed and ends the reading.
	 */
	public static String GetStringFromStream(String headString, InputStream in){
		StringBuffer ret = new StringBuffer();
		if ( headString != null ) {
			ret.append(headString);
		}
		
		// Reads in chunks of up to 524288 bytes (256 * 2048) into one reused buffer.
		int needRead = 256 * 2048;
		byte[] buffer = new byte[needRead];
		
		int readed = 0;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        while (readed !=-1)
        {       
            try
            {
            	readed = in.read(buffer, 0, needRead);            	
            	if ( readed != -1 )
                {
            		bytes.write(buffer, 0, readed);
                }
            	
            }
            catch (IOException e)
            {
                e.printStackTrace();     
                readed = -1;
            }
        };
        ret.append( bytes.toString() );
	
        return ret.toString();
	}
	
	/**
	 * Reads until end of stream or until timeOut seconds have passed since the call. On timeout
	 * the bytes gathered are dropped and an empty string is returned. The clock is checked only
	 * between reads, so one blocking read can run past the deadline. An IOException is printed and
	 * reading goes on.
	 */
	public static String GetStringFromStream(InputStream in, long timeOut){
		Log.i(TAG, "getM3u8FromStream ");

        StringBuffer ret = new StringBuffer();
    	
    	int needRead = 256 * 2048;
		byte[] buffer = new byte[needRead];
		
		int readed = 0;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		long curTime = System.currentTimeMillis();
		long timeOut_ms = ( timeOut * 1000 ) + curTime;

        while (readed !=-1)
        {
        	
        	if ( curTime > timeOut_ms ) {
        		Log.i(TAG, "getM3u8FromStream  timeOut! ");
        		bytes.reset();
        		break;
        	}
        	
            try
            {
            	readed = in.read(buffer, 0, needRead);
            	
            	// A read of zero bytes writes nothing, and the loop tries again.
            	if ( readed != -1 && readed > 0 )
                {
            		bytes.write(buffer, 0, readed);
                }
            	
            }
            catch (IOException e)
            {
                e.printStackTrace();     
            }
            
            curTime = System.currentTimeMillis();
        };
	
        Log.i(TAG, "getM3u8FromStream  end ");
        ret.append( bytes.toString() );
        return ret.toString();
	}
	
	/**
	 * Walks a copy of newInfo, because removing from newInfo itself would shift the indices being
	 * walked. Each new segment that HasItem finds in oldInfo is removed from newInfo, and each
	 * other one is appended to oldInfo without its sequence number. For example, old {s1,s2} and
	 * new {s2,s3} leave new {s3} and old {s1,s2,s3}. Only a segment-list newInfo is processed,
	 * because Clone copies only the active list.
	 */
	public static void PickSame(M3u8Info newInfo, M3u8Info oldInfo)
	{
		M3u8Info newInfoCopy = newInfo.Clone();
		
		int size = newInfoCopy.m3u8Url_.list_.size();
		for ( int i=0; i<size; i++ ) {
			if ( oldInfo.m3u8Url_.HasItem(newInfoCopy.m3u8Url_.list_.get(i).url_, newInfoCopy.m3u8Url_.list_.get(i).duration_) ) {
				newInfo.m3u8Url_.RemoveItem( newInfoCopy.m3u8Url_.list_.get(i).url_  );
                continue;
			} else {
				oldInfo.m3u8Url_.AddItem( newInfoCopy.m3u8Url_.list_.get(i).url_, newInfoCopy.m3u8Url_.list_.get(i).duration_ );
			}
		}
		Log.i(TAG, "PickSame size:" + newInfo.m3u8Url_.list_.size() + "; duration:" + newInfo.m3u8Url_.allDuration_);
	}
}
