/*
 * Turns an ASS subtitle stream into TextItem entries, one per Dialogue line in the Default style.
 * decodeText sniffs a byte-order mark to pick the charset, and uses GB18030 when there is none. It
 * then rewrites each dialogue's start and end into a fixed-width "HH:MM:SS,mmm --> HH:MM:SS,mmm"
 * string with standardizeTime. parseOne turns that string, a running index and the cleaned text
 * into an item.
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

class AssDecoder  implements DecoderInterface{
	private static String TAG = "AssDecoder";
	String textEncoding = "GB18030";

	public ArrayList<TextItem> decodeText(InputStream inputStream) {
		if(inputStream==null) {
			return null;
		}
		InputStreamReader inr = null;
		BufferedReader br = null;
		ArrayList<TextItem> srtList=null;
		try {
			// Must run before the InputStreamReader is built, because it both sets textEncoding
			// and consumes the mark bytes.
			inputStream=exploreEncoding(inputStream);
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			 inr = new InputStreamReader(inputStream,
					 textEncoding);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		Log.d(TAG,"encoding is "+inr.getEncoding());
		br = new BufferedReader(inr);		
		try {
			
			srtList=new ArrayList<TextItem>();
			String line=null;
			int index=0;  //String format:::: Dialogue: 0,00:00:02.33,00:00:03.33,small,, 0, 0, 0,,我个人的意见是那些工具都太原始，
			ArrayList<String> srtTextlist=new ArrayList<String>();
			String textTemp ="";
			while ((line = br.readLine()) != null) {
				if(59!=(line.indexOf(0))&&!line.isEmpty()) {
					if(line.startsWith("Dialogue")) {
						// A limit of 10 keeps commas inside the text: lineItems[9] holds the whole
						// rest of the line, while [1], [2] and [3] are start, end and style. Lines
						// with fewer fields are skipped.
						String[] lineItems=line.split(",",10);
						if(lineItems.length<10)
							continue;
						if(lineItems[3].contains("Default") ) {  //only with Default style 
							index++;
							srtTextlist.add(String.valueOf(index));
							// Prefixes "0" to the one-digit ASS hour and turns the fraction into
							// three digits of milliseconds, giving the fixed-width "HH:MM:SS,mmm"
							// that parseOne slices by offset.
							StringBuilder startTimeBuilder = standardizeTime(lineItems[1]);
							StringBuilder endTimeBuilder = standardizeTime(lineItems[2]);
							// Example: "0:00:02.33" and "0:00:03.33" give "00:00:02,330 -->
							// 00:00:03,330", whose end time starts at offset 17.
							String totalTime=startTimeBuilder+" --> "+endTimeBuilder;
							srtTextlist.add(totalTime);
							String text = lineItems[9];
							// An empty text adds nothing, so the list holds two entries and
							// parseOne returns null, dropping the dialogue.
							if(!text.isEmpty()) {
								String rex = "\\{\\\\(.+?)\\}";  // remove text style label
								// Strips override blocks such as "{\b1}" and turns both "\N" and
								// "\n" escapes into real line breaks.
								textTemp = text.replaceAll(rex,""). replace( "\\N", "\n" ) .replace( "\\n", "\n" );
								if(textTemp.length()<=1)
									textTemp = "";
								srtTextlist.add(textTemp);
							}
							TextItem item=parseOne(srtTextlist);  // ass format ,one line is a dialogue
							if(item!=null)
								srtList.add(item);
							srtTextlist.clear();
						}
					}
				}
			}
			if(srtList.size()==0)
				return null;
			else
				return srtList;
		} catch (Exception e) {
			e.printStackTrace();
			if(srtList.size()==0)
				return null;
			else
				return srtList;
		}finally{
			try {
				if(br !=null) {
					br.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Expects the index, the time string and at least one text line. Offsets 0–12 and 17–29 read
	 * start and end, so the time string must have the width standardizeTime gives. Example:
	 * "00:01:02,500" is (0*3600+1*60+2)*1000+500 = 62500 ms.
	 */
	private TextItem parseOne( ArrayList<String> strs) {
		
		if(strs.size() < 3)
			return null;
		TextItem strItem = new TextItem();
		int beginTime;
		int begin_hour;
		int begin_mintue;
		int begin_scend;
		int begin_milli;
		
		int end_hour;
		int end_mintue;
		int end_scend;
		int end_milli;
		int endTime;
		
		String line= strs.get(0);
		Log.d(TAG, "parseOne line  "+line );
		strItem.setIndex(Integer.parseInt(line));
		line =  strs.get(1);
		begin_hour = Integer.parseInt(line.substring(0, 2));
		begin_mintue = Integer.parseInt(line.substring(3, 5));
		begin_scend = Integer.parseInt(line.substring(6, 8));
		begin_milli = Integer.parseInt(line.substring(9, 12));
		beginTime = begin_hour * 3600 + begin_mintue * 60 + begin_scend;
		beginTime = beginTime * 1000 + begin_milli;

		end_hour = Integer.parseInt(line.substring(17, 19));
		end_mintue = Integer.parseInt(line.substring(20, 22));
		end_scend = Integer.parseInt(line.substring(23, 25));
		end_milli = Integer.parseInt(line.substring(26, 29));
		endTime = end_hour * 3600 + end_mintue * 60 + end_scend;
		endTime = endTime * 1000 + end_milli;
		strItem.setBeginTime(beginTime);
		strItem.setEndTime(endTime);
		line=""; // this is text body
		// Joins entries 2 to the last with newlines between them; bodynum counts down so
		// strs.size()-bodynum walks up. With three entries only entry 2 is used, with no newline.
		for (int bodynum= strs.size()-2; bodynum>0; bodynum--) {
			line=line+ strs.get(strs.size()-bodynum);
			if(bodynum >1)
				line=line+"\n";
		}
		strItem.setTextBody(line);
		return strItem;

	}
	
	/**
	 * Reads one byte. 0xEF is taken as the UTF-8 mark and its next two bytes are skipped; 0xFF and
	 * 0xFE as UTF-16 little and big endian, with one more byte skipped. Any other byte is pushed
	 * back so the text is read from its start.
	 */
	private  InputStream exploreEncoding(InputStream in) throws IOException
	{
		PushbackInputStream  testin=new PushbackInputStream(in);
		int ch = testin.read();
		switch (ch)
		{
		case 0xEF:
			 {
				testin.read();
			 	testin.read();
			 	textEncoding = "UTF-8";
			 	break;
			 }
		case 0xFF:
			 {
			 	testin.read();
			 	textEncoding = "UTF-16LE";
			 	break;
			 }
		case 0xFE:
			 {
			 	testin.read();
			 	textEncoding = "UTF-16BE";
			 	break;
			 }
		default:
			testin.unread(ch);
		}
		return testin;
	}
	private StringBuilder standardizeTime(String time){
		if(time.isEmpty())
			return null;
		StringBuilder standardTimeBuilder;
		// Example: "0:00:02.33" becomes "0:00:02:33", splits into four parts and is rebuilt as
		// "00:00:02,330"; parts beyond the fourth are ignored.
		String standardTime=time.replace('.', ':');

		String[] standardTimeArr = standardTime.split(":");
		if(standardTimeArr.length<=0)
			return null;
		standardTimeBuilder= new StringBuilder();

		for(int i = 0; i< standardTimeArr.length; i++){
			if(i == 0) {
				standardTimeBuilder.append('0');
				standardTimeBuilder.append(standardTimeArr[i]);
				standardTimeBuilder.append(':');
			}
			else if(i==1){
				standardTimeBuilder.append(standardTimeArr[i]);
				standardTimeBuilder.append(':');
			} else if(i==2) {
				standardTimeBuilder.append(standardTimeArr[i]);
				standardTimeBuilder.append(',');
			}else if(i==3) {
				// a fraction of a second: ".5" and ".50" are 500 ms
				standardTimeBuilder.append((standardTimeArr[i] + "000").substring(0, 3));
			}
		}
		return standardTimeBuilder;
	}
}
