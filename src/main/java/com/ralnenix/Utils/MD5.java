package com.ralnenix.Utils;

import java.security.MessageDigest;

public class MD5 {
	/**
	 * Upper-case hex MD5 of the UTF-8 bytes, as the Taobao signature expects.
	 */
	public static String md5Upper(String s) {
		StringBuilder sb = new StringBuilder();
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			for (byte b : d) {
				sb.append(String.format("%02X", b & 0xFF));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
}
