/*
 * Lenient number parsers that take the first run of digits from arbitrary text and return -1 when
 * there is none or parsing fails. A wrapping sequence counter produces ids.
 */
package com.belravex.agent.utils;

public class StringUtils {

	/**
	 * Skips leading non-digits, collects the first contiguous digit run and stops at the next
	 * non-digit. For example, "bytes=123-456" gives 123 and "abc" gives -1. Signs are ignored, so
	 * "-5" gives 5, and "99999999999" overflows int and gives -1.
	 */
	public static int StringToInt(String v){
		int ret = -1;
		
		int size = v.length();
		StringBuffer sb = new StringBuffer();
		boolean bFindFirstNum = false;		
		for (int i = 0; i < size; i++) {
			char c = v.charAt(i);
			if ((c >= '0') && (c <= '9')) {
				bFindFirstNum = true;						
				sb.append(c);				
				continue;
			} else {
				if (bFindFirstNum){
					break;
				}				
			}
		}		
		if (sb.length() > 0){
			try{
				ret = Integer.parseInt(sb.toString());				
			}catch(NumberFormatException n){ 
				ret = -1;
				n.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * Same scan as StringToInt but parsed as long, so up to 19 digits fit before the result drops
	 * to -1.
	 */
	public static long StringToLong(String v){
		long ret = -1;
		
		int size = v.length();
		StringBuffer sb = new StringBuffer();
		boolean bFindFirstNum = false;		
		for (int i = 0; i < size; i++) {
			char c = v.charAt(i);
			if ((c >= '0') && (c <= '9')) {
				bFindFirstNum = true;						
				sb.append(c);				
				continue;
			} else {
				if (bFindFirstNum){
					break;
				}				
			}
		}		
		if (sb.length() > 0){
			try{
				ret = Long.parseLong(sb.toString());				
			}catch(NumberFormatException n){ 
				ret = -1;
				n.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * A dot is kept only after the first digit, so "v1.5s" gives 1.5 and ".5" gives 5.0. One
	 * trailing dot is trimmed, so "3." gives 3.0, while "1.2.3" fails to parse and gives -1.
	 */
	public static double StringToDouble(String str){
		double ret = -1f;
		
		int size = str.length();
		StringBuffer sb = new StringBuffer();
		boolean bFindFirstNum = false;		
		for (int i = 0; i < size; i++) {
			char c = str.charAt(i);
			if ((c >= '0') && (c <= '9')) {
				bFindFirstNum = true;						
				sb.append(c);				
				continue;
			}else if (c == '.'){
				if (bFindFirstNum){
					sb.append(c);
					continue;
				}				
			}else{
				if (bFindFirstNum){
					break;
				}				
			}
		}		
		if (sb.length() > 0){
			String strTmp = sb.toString();
			try{
				if (!strTmp.endsWith(".")){
					ret = Double.parseDouble(strTmp);
				}else{
					ret = Double.parseDouble(strTmp.substring(0, strTmp.length()-1));
				}
			}catch(NumberFormatException n){ 
				ret = -1f;
				n.printStackTrace();
			}			
		}
		
		return ret;
	}
	
	private static int BORN_UNIQ_VALUE = 131415926;
	/**
	 * Evaluates to 262831852, which fits in an int.
	 */
	private static int MAX_UNIQ_VALUE = BORN_UNIQ_VALUE * 2;
	private static int cur_uniq = BORN_UNIQ_VALUE;
	
	/**
	 * Increments before returning, so the first id is 131415927. After 262831852 the counter
	 * restarts at 131415926.
	 */
	public static int newUniqueId(){
		cur_uniq++;
		if (cur_uniq > MAX_UNIQ_VALUE){
			cur_uniq = BORN_UNIQ_VALUE;
		}
		return cur_uniq;
	}
	
}
