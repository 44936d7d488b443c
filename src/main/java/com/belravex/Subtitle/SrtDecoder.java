/*
 * Decodes SubRip subtitle text into TextItem cues. decodeText first lets exploreEncoding look for
 * a byte order mark and pick the charset. It then reads lines, gathers each blank-line-separated
 * block and hands it to parseOne, which turns the index, timing and text lines into one cue.
 */
package com.belravex.Subtitle;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

class SrtDecoder implements DecoderInterface {
	private static String TAG = "SrtDecoder";
	/**
	 * Used when the stream has no byte order mark; exploreEncoding overwrites this field and
	 * nothing resets it, so a later call on the same instance starts from the encoding found
	 * before.
	 */
	String textEncoding = "GB18030";
	@Override
	public ArrayList<TextItem> decodeText(InputStream inputStream) {
		if (inputStream == null)
		{
			return null;
		}

		try {
			inputStream = this.exploreEncoding(inputStream);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		InputStreamReader inr = null;
		BufferedReader br = null;
		try {
			inr = new InputStreamReader(inputStream,textEncoding);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		Log.d(TAG, "encoding is " + inr.getEncoding());
        br = new BufferedReader(inr);
		String line = null;
		ArrayList<TextItem> srtList = null;
		try {
			srtList = new ArrayList<TextItem>();
			ArrayList<String> srtTextlist = new ArrayList<String>();
	        // Cues are separated by blank lines.
	        while ((line = br.readLine()) != null) {
	        	if (line.equals(""))
	        	{
	    			TextItem item = parseOne(srtTextlist);
	    			if (item != null)
	    			{
	    				srtList.add(item);
	    			}
	    			srtTextlist.clear();
	        	}
	        	else
	        	{
	        		srtTextlist.add(line);
	        	}
	        }
			// The last cue may end without a blank line after it.
			TextItem last = parseOne(srtTextlist);
			if (last != null)
			{
				srtList.add(last);
			}
			// Input without any complete cue gives null, not an empty list.
			if (srtList.size() == 0)
			{
				return null;
			}
			return srtList;
		} catch (Exception e) {
			// A malformed block, such as a non-numeric index, ends the whole read here; the cues
			// parsed before it are still returned.
			e.printStackTrace();
			if (srtList.size() == 0)
			{
				return null;
			}
			return srtList;
		}
		finally {
			try {
				if (br != null)
				{
					br.close();
				}     		
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	//37
	// 00:00:06,038 --> 00:00:08,259
	private TextItem parseOne(ArrayList<String> strs) {
		// A cue needs an index line, a timing line and at least one text line; shorter blocks are
		// dropped.
		if (strs.size() < 3) {
			return null;
		}

		TextItem strItem = new TextItem();
		String line = strs.get(0);
		Log.d(TAG,"parseOne line  " + line);
		strItem.setIndex(Integer.parseInt(line));
		
		String timeTotime = strs.get(1);

		// Fields are cut at fixed columns, so the timing line must use two-digit hours: for the
		// example above the begin is (0*3600+0*60+6)*1000+38 = 6038 ms and the end 8259 ms.
		int begin_hour = Integer.parseInt(timeTotime.substring(0,2));
		int begin_mintue = Integer.parseInt(timeTotime.substring(3,5));
		int begin_scend = Integer.parseInt(timeTotime.substring(6,8));
		int begin_milli= Integer.parseInt(timeTotime.substring(9,12));
		int beginTime = (begin_hour * 3600 + begin_mintue * 60 + begin_scend) * 1000 + begin_milli;
		
		int end_hour = Integer.parseInt(timeTotime.substring(17,19));
		int end_mintue= Integer.parseInt(timeTotime.substring(20,22));
		int end_scend = Integer.parseInt(timeTotime.substring(23,25));
		int end_milli= Integer.parseInt(timeTotime.substring(26,29));
		int endTime = (end_hour * 3600 + end_mintue * 60 + end_scend) * 1000  + end_milli;
		
		strItem.setBeginTime(beginTime);
		strItem.setEndTime(endTime);
		
		int bodynum  = strs.size() - 2;
		String body = "";
		// Text lines from element 2 on are joined with newlines, with no trailing newline: for
		// four lines, bodynum 2 adds element 2 and a newline, then bodynum 1 adds element 3.
		for (; bodynum> 0; bodynum--) {
			body += strs.get(strs.size() - bodynum);
			if (bodynum > 1)
			{
				body += "\n";
			}
		}

		strItem.setTextBody(body);
		return strItem;
	}

	private InputStream	exploreEncoding(InputStream in) throws IOException
	{
		// The default pushback buffer holds one byte, enough to return the single peeked byte when
		// no mark is found.
		PushbackInputStream testin = new PushbackInputStream(in);
		int ch = testin.read();

		switch (ch) {
		case 0xef: 
			testin.read();
			testin.read();
			textEncoding = "UTF-8";
			break;
		case 0xfe: 
			testin.read();
			textEncoding = "UTF-16BE";
			break;
		case 0xff: 
			testin.read();
			textEncoding = "UTF-16LE";
			break;
		default:
			testin.unread(ch);
		}
		return testin;
	}
}
