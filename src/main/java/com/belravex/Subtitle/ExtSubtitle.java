/*
 * Shows an external SRT or ASS subtitle in step with a media player. A DecodeThread loads the file
 * from a local path, http or https, picks a decoder by extension and stores the items in itemList.
 * RenderThread, started by the constructor, waits on syncObj until items exist and playback runs.
 * It then follows the player's time minus textOffset, finds the item through getTextItem, sleeps
 * until it begins, draws it, sleeps until it ends and clears it.
 */
package com.belravex.Subtitle;

import android.util.Log;

import com.belravex.player.core.MediaPlayerInterface;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

public class ExtSubtitle {

	private static final String TAG = "ExtSubtitle";
	public final static String FORMAT_SRT = "srt";
	public final static String FORMAT_ASS = "ass";
	private String textFormat = null;
	MediaPlayerInterface mediaPlayer=null;
	private RenderThread mRenderThread=null;
	String textPath=null;
	long textOffset=0;
	private Object syncObj=new Object();
	private OnTimedTextListener mOnTimedTextListener=null;
	private ArrayList<TextItem> itemList=null;
	private int itemIndex=0;

	private class RenderThread extends Thread {
		private volatile boolean quitFlag = false;
		private volatile boolean pauseFlag = false;
		private volatile boolean pauseTriggered = false;
		/**
		 * timeMaster is the subtitle time being rendered; timeSlaver is the time the thread last
		 * reached on its own, used against player times that lag behind it.
		 */
		private long timeMaster =0;
		private long timeSlaver =0;
		public void setQuit() {
			quitFlag = true;
			// Wakes run if it waits for a resume or for items.
			synchronized (syncObj) {
				syncObj.notify();
			}
		}
		public void setPause(boolean pause) {
			if(pauseFlag == pause)
				return;
			pauseTriggered = true;
			pauseFlag = pause;

			if(false == pauseFlag)
			{
				synchronized (syncObj) {
					syncObj.notify();
				}
			}
		}
		public void run() {
			Log.d(TAG, "render start");
			long sleepTime;
			long showDuration;
			TextItem itemCur=null;
			while (!quitFlag) {
				if(!pauseFlag && itemList !=null ){
					timeMaster = mediaPlayer.getTime()-textOffset;
					// The player is behind the thread's own time. Within 1000 ms the thread's time
					// wins; otherwise both jump to the player time plus 500. Example: 4200 against
					// 5000 gives 5000; 3000 against 5000 gives 3500.
					if ((timeMaster >0)  &&  (timeMaster < timeSlaver)) {
						if (timeMaster+1000>timeSlaver)   	{   
							timeMaster = timeSlaver;
						}
						else
						{
							timeMaster += 500;
							timeSlaver = timeMaster;							
						}									
					}
					Log.d(TAG, "111 timeMaster is " + timeMaster +" timeSlaver is " +timeSlaver );
					if (timeMaster >0 )
					{
						try{
							itemCur = getTextItem(timeMaster);							
						}catch(NullPointerException npException){
							continue;
						}
						
						if (timeMaster < itemCur.getBeginTime())
						{
							sleepTime=itemCur.getBeginTime()- timeMaster;
							Log.d(TAG, "sleepTime is " + sleepTime);			
							// Long waits are cut into 200 ms steps that re-read the player, so a
							// seek or pause is noticed. Example: an item beginning at 10000 seen
							// at 9000 sleeps 200 and loops; seen at 9900 it sleeps the whole 100.
							if (sleepTime > 200)
							{
								try { 
									Thread.sleep(200);
									timeMaster += 200;
									timeSlaver = timeMaster; 
									continue;
								} catch (InterruptedException e) {
									e.printStackTrace(); 
									continue;
								}	
							}
							else
							{
								try { 
									Thread.sleep(sleepTime); 
									timeMaster += sleepTime;         
									timeSlaver = timeMaster;
								}catch (InterruptedException e) {
									e.printStackTrace(); 
								}
							}
						}
						Log.d(TAG, "222 timeMaster is " + timeMaster +" timeSlaver is " +timeSlaver );
						showDuration=itemCur.getEndTime()-timeMaster;
						Log.d(TAG, "draw text duration="+showDuration);
						// Items with less than 500 ms left are not drawn; the thread only waits
						// out the rest. Example: an end of 10300 seen at 10000 sleeps 300.
						if (showDuration < 500) {			
							if(showDuration > 0) {
								try {
									Thread.sleep(showDuration);
									timeMaster += showDuration;
									timeSlaver = timeMaster;
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} else {
								// Past the last item: wait for the player instead of spinning.
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							continue;				
						}
						Log.d(TAG, "draw text "+itemCur.getTextBody());
						mOnTimedTextListener.drawText(itemCur.getTextBody());
						try {
							// The whole remaining duration is slept at once, so a pause during it
							// is handled only afterwards.
							Thread.sleep(showDuration);
							timeMaster += showDuration;
							timeSlaver = timeMaster;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if(pauseTriggered) { // re-sync with the player after a pause or resume
							pauseTriggered = false;

							// Each pass re-reads the player. It takes the thread's time when the
							// player is less than 1000 ms behind it, and otherwise adds 800 to the
							// player time. It sleeps at most 5000 ms while more than 500 ms of the
							// item remain. The loop ends when the player time is not positive, or
							// the time left is 200 ms or less, or reaches 5000.
							do
							{								
								timeMaster = mediaPlayer.getTime()-textOffset;									
								if (timeMaster >0 )
								{

									if (timeMaster+1000>timeSlaver && timeMaster<timeSlaver )   	{   
										timeMaster = timeSlaver;
									}
									else
									{
										timeMaster += 800;
										timeSlaver = timeMaster;							
									}	

									showDuration=itemCur.getEndTime()-timeMaster;	
									if (showDuration > 500) {
										if(showDuration > 5000) {
											showDuration = 5000;
										}
										try {
											Thread.sleep(showDuration);
											timeMaster += showDuration;
											timeSlaver = timeMaster;
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}

								}
								else
								{
									break;
								}

							}while( showDuration>200 && showDuration < 5000);
						}
						Log.d(TAG, "clear text ");
						mOnTimedTextListener.drawText(null);	 			 				 
					}
					else
					{
						// Player time minus the offset is zero or negative, as before playback
						// starts or while the delay exceeds it.
						try {
							Thread.sleep(100);
							timeSlaver = timeMaster + 100;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					continue;
				}
				
				Log.d(TAG, "RenderThread is paused or itemList is null");
				// Woken by setPause(false), by setQuit or by DecodeThread once items are decoded. The
				// test is repeated under the lock, so a wake-up sent since the one above is not lost.
				synchronized (syncObj) {	    				   
					try
					{
						if(!quitFlag && (pauseFlag || itemList == null))
							syncObj.wait();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}	
				}
				
			}
			Log.d(TAG, "render finished");
		}
	}

	public ExtSubtitle(MediaPlayerInterface mediaPlayer,OnTimedTextListener listener) {
		this.mediaPlayer=mediaPlayer;
		mOnTimedTextListener = listener;
		mRenderThread = new RenderThread();
		mRenderThread.start();
	}

	public void pause() {
		if(mRenderThread != null) {
			mRenderThread.setPause(true);
		}
	}

	public void resume() {
		if(mRenderThread != null) {
			mRenderThread.setPause(false);
		}
	}

	public void destroy() {
		if(mRenderThread != null) {
			mRenderThread.setQuit();
			mRenderThread = null;
		}

		if(itemList!=null)
			itemList = null;
	}
	
	public void setTimedTextSource(SubtitleInfo info) {
		if(info == null) {
			// With itemList null the render thread waits on syncObj until a later source is
			// decoded.
			itemList = null;
		} else {
			textPath=info.fileName;
			textOffset =info.delay;
			// Cleared so the old items stop showing while the new file decodes.
			itemList=null;
			new DecodeThread().start();
		}
	}
	
	public void setTimedTextSource(String textFile,long offset) {
		textPath=textFile;
		textOffset=offset;
		// Unlike the SubtitleInfo overload, this keeps the old items rendering until the decode
		// replaces them.
		new DecodeThread().start();
	}
	
	public void setTimedTextSourceDelay(long offset) {
		// Read on the render thread's next pass: an offset of 2000 shows an item that begins at
		// 10000 when the player reaches 12000.
		textOffset=offset;
	}

	public static String getCurrendSubtitle(){
		return null;
	}

	private class DecodeThread extends Thread {
		public void run() {
			Log.d(TAG, "decode start");
			DecoderInterface mTimedTextDecoder=null;
	 		InputStream inputStream = null;
			// The format is the extension of the file path, or of the path part of a URL:
			// "/a/b.c.ass" gives "ass".
			String name = textPath;
			try {
				// For a URL only its path counts, so a query such as "?x=1" stays out of the
				// extension; a name without a dot gives the whole name.
				if(textPath.startsWith("http"))
					name = new URL(textPath).getPath();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			textFormat = name.substring(name.lastIndexOf(".") + 1);
			Log.d(TAG, "the extention is " + textFormat);
			// Tested before "http", which every https address also starts with.
			if(textPath.startsWith("https")) { //normal https connection
				Log.d(TAG,"get stream from https");
				try {
					URL url = new URL(textPath);
					HttpsURLConnection urlConn=null;
					urlConn = (HttpsURLConnection)url.openConnection();
					urlConn.setConnectTimeout(6000);  
					inputStream = urlConn.getInputStream();					
				} catch (MalformedURLException e1) {
					e1.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else if(textPath.startsWith("http")) { //normal http connection 
				Log.d(TAG,"get stream from http");
				try {
					URL url = new URL(textPath);
					HttpURLConnection urlConn=null;
					urlConn = (HttpURLConnection)url.openConnection();
					urlConn.setConnectTimeout(6000);  
					inputStream = urlConn.getInputStream();					
				} catch (MalformedURLException e1) {
					e1.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				Log.d(TAG,"get stream from file");  //normal File
				try {
					inputStream = new FileInputStream(textPath); 
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			 
			if(inputStream ==null || textFormat == null) {
				Log.d(TAG, "DecodeThread inputStream is null");
			} else {
				if(textFormat.equalsIgnoreCase(FORMAT_SRT))
					mTimedTextDecoder = new SrtDecoder();
				if(textFormat.equalsIgnoreCase(FORMAT_ASS))
					mTimedTextDecoder = new AssDecoder();

				if(mTimedTextDecoder == null) {
					Log.e(TAG, "unsupported subtitle format " + textFormat);
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return;
				}

				// Decoding runs on this thread; afterwards itemList holds the decoder's result,
				// null when nothing was decoded.
				itemList = mTimedTextDecoder.decodeText(inputStream);
				Log.d(TAG, "decode finished");
				if(itemList !=null){
					synchronized (syncObj) {
						syncObj.notify();
					}
				} else if(textPath != null) {
					Log.e(TAG, "decode failed on " + textPath);
				}
			}
		}
	}

	/**
	 * itemIndex is a cursor kept between calls, so in normal playback each call moves it a step or
	 * two. Moving back stops at an item holding the time, or at the first item after a gap. Moving
	 * forward stops at the first item not yet ended, or at the last item. Example: items 1000–2000
	 * and 3000–4000, cursor 1, time 2500: it steps to 0, finds 2500 past that end, returns item 1
	 * and the caller sleeps 500 ms.
	 */
	private TextItem getTextItem(long timeMaster) throws NullPointerException {
		// A new source may bring a shorter list while itemIndex still points into the old one.
		ArrayList<TextItem> itemList = this.itemList;
		if(itemIndex >= itemList.size())
			itemIndex = 0;
		TextItem item = itemList.get(itemIndex);
		if(item.getBeginTime() > timeMaster){
			while(itemIndex > 0){
				itemIndex--;
				item = itemList.get(itemIndex);
				if(item.getBeginTime() <= timeMaster && timeMaster <= item.getEndTime())
					break;
				if( timeMaster >= item.getEndTime()){
					itemIndex++;
					item = itemList.get(itemIndex);
					break;
				}
			}
		} else if(item.getEndTime() < timeMaster){
			while(itemIndex < itemList.size()-1){
				itemIndex++;
				item = itemList.get(itemIndex);
				if(item.getEndTime() >=timeMaster) {
					break;
				}
			}
		}
		return item;
	}

	public interface OnTimedTextListener {

		void drawText(String s);
	}
}
