/*
 * Pulls a number out of text that may hold other characters around it, and hands out integer ids
 * from a repeating range. Each parser skips ahead to the first digit, copies the unbroken run that
 * follows and parses it. It returns -1 when there is no digit or parsing fails, and never copies a
 * minus sign.
 */
package com.belravex.player.m3u8;

public class Utils {
	/**
	 * Example: "ab12c34" gives 12 and "-7" gives 7. "99999999999" overflows int and gives -1, and
	 * a null str throws before any parsing.
	 */
	public static int StringToInt(String str)
	{
		int ret = -1;
		
		int size = str.length();
		StringBuffer sb = new StringBuffer();
		boolean bFindFirstNum = false;
		for (int i=0; i<size; i++)
		{
			char c = str.charAt(i);
			if (c>='0' && c<='9')
			{
				bFindFirstNum = true;
				sb.append(c);
			} else	{
				if (bFindFirstNum)	break;
			}
		}
		
		if (sb.length()>0) {
			try {
				ret = Integer.parseInt(sb.toString());
			} catch (NumberFormatException e) {
				ret = -1;
				e.printStackTrace();
			}
		}
		
		return ret;
	}
	
	public static long StringToLong(String str)
	{
		long ret = -1;
		int size = str.length();
		StringBuffer sb = new StringBuffer();
		boolean bFindFirstNum = false;
		for (int i=0; i<size; i++)
		{
			char c = str.charAt(i);
			if (c>='0' && c<='9')
			{
				bFindFirstNum = true;
				sb.append(c);
			} else	{
				if (bFindFirstNum)	break;
			}
		}
		
		if (sb.length()>0) {
			try {
				ret = Long.parseLong(sb.toString());
			} catch (NumberFormatException e) {
				ret = -1;
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * A dot is kept only after the first digit: ".5" gives 5.0, "10." has its trailing dot cut and
	 * gives 10.0, and "1.2.3" fails to parse and gives -1.
	 */
	public static double StringToDouble(String str) {
		double ret = -1;
		
		int size = str.length();
		StringBuffer sb = new StringBuffer();
		boolean bFindFirstNum = false;
		for (int i=0; i<size; i++)
		{
			char c = str.charAt(i);
			if (c>='0' && c<='9')
			{
				bFindFirstNum = true;
				sb.append(c);
			} else if (c == '.') {
				if (bFindFirstNum)
					sb.append(c);
			} else	{
				if (bFindFirstNum)	break;
			}
		}
		
		if (sb.length()>0) {
			String strTmp = sb.toString();
			try {
				if (!strTmp.endsWith("."))
					ret = Double.parseDouble(strTmp);
				else
					ret = Double.parseDouble(strTmp.substring(0, strTmp.length()-1));
			} catch (NumberFormatException e) {
				ret = -1;
				e.printStackTrace();
			}
		}

		return ret;
	}
	
	private static int BORN_UNIQ_VALUE = 131415926;
	private static int MAX_UNIQ_VALUE = BORN_UNIQ_VALUE*2;
	private static int cur_uniq = BORN_UNIQ_VALUE;
	/**
	 * The first call returns BORN_UNIQ_VALUE + 1. Once the counter passes MAX_UNIQ_VALUE, which is
	 * twice the start and still fits in an int, it restarts at BORN_UNIQ_VALUE, so ids repeat
	 * after that many calls.
	 */
	public static int newUniqueId() {
		cur_uniq++;
		if (cur_uniq>MAX_UNIQ_VALUE)
			cur_uniq = BORN_UNIQ_VALUE;
		return cur_uniq;
	}

}
