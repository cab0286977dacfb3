package com.talbetec.tool;

public class StringUtils {
	private static String result;

	/**
	 * 获取简短字符串
	 */
	public static String getCutedString(String str, int len) {

		// Appends ".." after cutting, so "abcdef" with len 3 gives "abc..".
		if (str != null && str.length() > len) {
			return str.substring(0, len).concat("..");
		} else {
			return str;
		}
	}

	/**
	 * Keeps the text before the first '/', the bare JID; a string without '/' comes back whole.
	 */
	public static String parseBareAddress(String from) {
		return from.split("/")[0];
	}
	 /** 
     * 获取简短时间字符串
     */  
 public static String getCutedTimeString(String str, int len){
		
		if(str != null && str.length() > len)
			return str.substring(0, len);
		else
			return str;
	}
	public static String parseName(String bareJid) {
		if (bareJid == null)
			return null;
		// Uses the last '@', and returns the string unchanged when '@' is absent or first.
		int atIndex = bareJid.lastIndexOf("@");
		if (atIndex <= 0)
			return bareJid;
		else
			return bareJid.substring(0, atIndex);
	}
}
