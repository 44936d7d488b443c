/*
 * A process-wide table from key to m3u8 expression, shared across threads. Every access locks on
 * the same string constant, and RequestInformation reads it to resolve a "url" parameter that is
 * not a URL.
 */
package com.belravex.agent.utils;

import java.util.HashMap;

public class M3u8UrlConfig {
	private static HashMap<String,String> expMap= new HashMap<String,String>();//key/表达式映射表
	private static final String SYNC_STRING = "M3u8UrlConfigSync";
	
	public static Object getExpMap(String key){
		synchronized(SYNC_STRING){
			return expMap.get(key);
		}
	}
	
	public static void setExpMap(String key,String expression){
		synchronized(SYNC_STRING){
			expMap.put(key, expression);
		}
	}
	
	public static void removeExpMap(String key){
		synchronized(SYNC_STRING){
			expMap.remove(key);
		}
	}
	
	public static void clearExpMap(){
		synchronized(SYNC_STRING){
			expMap.clear();
		}
	}
}
