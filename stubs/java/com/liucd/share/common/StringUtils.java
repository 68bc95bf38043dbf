// Stand-in for the share library's StringUtils.
package com.liucd.share.common;

public class StringUtils {
	/** True for null, empty and whitespace-only text. */
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}
}
