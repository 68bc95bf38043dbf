package com.ralnenix.Utils;

import android.util.Log;

/**
 * Debug output under one tag. Needs no Context, so it may run from static initialisers.
 */
public class LogInfo {
	public static boolean isDebug = true;
	private static final String TAG = "NewBook";

	public static void LogOut(String msg) {
		if (!isDebug)
			return;
		try {
			Log.d(TAG, String.valueOf(msg));
		} catch (Throwable e) {
		}
	}
}
