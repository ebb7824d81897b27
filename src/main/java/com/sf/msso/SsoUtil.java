/*
 * Maps a null string to "" and passes any other string through unchanged.
 */
package com.sf.msso;

public class SsoUtil {
	public static String checkNull(String str) {
		if (str == null)
			return "";
		return str;
	}
}
