package com.ralnenix.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.ralnenix.main.Application;
import com.ralnenix.main.Configs;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Utils {
	/** Stand-in device id when the platform gives none or refuses it. */
	private static final String DEFAULT_IMEI = "000000000000001";
	/** Least free external storage, in bytes, that counts as "not full". */
	private static final long MIN_FREE_SPACE = 1024 * 1024;

	/**
	 * Device id, or DEFAULT_IMEI when there is none or it is refused (SDK 29 and later refuse it to
	 * normal apps).
	 */
	public static String getIMEI(Context c) {
		String imei = null;
		try {
			TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
			imei = tm.getDeviceId();
		} catch (Exception e) {
		}
		return imei == null ? DEFAULT_IMEI : imei;
	}

	/**
	 * Subscriber id; null when there is no SIM, no id, or it is refused. Null is the app's "no SIM".
	 */
	public static String getIMSI(Context c) {
		try {
			TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getSubscriberId();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Operator from the IMSI prefix: 1 China Mobile, 2 China Unicom, 3 China Telecom, 0 none or
	 * other.
	 */
	public static int getSimType(Context c) {
		String imsi = getIMSI(c);
		if (imsi == null)
			return 0;
		if (imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46007"))
			return 1;
		if (imsi.startsWith("46001"))
			return 2;
		if (imsi.startsWith("46003"))
			return 3;
		return 0;
	}

	/** Build.MODEL with spaces replaced, since it goes unencoded into every query string. */
	public static String getMobileModel() {
		return String.valueOf(Build.MODEL).replace(' ', '_');
	}

	public static String getSDKVersion() {
		return String.valueOf(Build.VERSION.SDK_INT);
	}

	public static String getLocalLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public static boolean isNetworkValidate() {
		if (Application.application == null)
			return false;
		ConnectivityManager cm = (ConnectivityManager) Application.application.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isSDCardFree() {
		try {
			return Environment.getExternalStorageDirectory().getUsableSpace() >= MIN_FREE_SPACE;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isFileExist(String path) {
		return path != null && new File(path).exists();
	}

	/** Length in bytes, 0 when the file is missing. */
	public static long getTempFileLength(String path) {
		if (path == null)
			return 0;
		return new File(path).length();
	}

	public static void deleteFile(String path) {
		if (path != null && path.length() > 0) {
			new File(path).delete();
		}
	}

	public static void deleteTempFile(String path) {
		deleteFile(path);
	}

	/**
	 * Extension of a url or path without the dot, e.g. "mp3"; the query string is dropped. "" for
	 * null or no extension.
	 */
	public static String buildFileType(String url) {
		if (url == null)
			return "";
		int q = url.indexOf('?');
		if (q >= 0)
			url = url.substring(0, q);
		int slash = url.lastIndexOf('/');
		int dot = url.lastIndexOf('.');
		if (dot <= slash)
			return "";
		return url.substring(dot + 1);
	}

	public static boolean isMAC(String url) {
		return buildFileType(url).equalsIgnoreCase("mac");
	}

	public static boolean isMP3(String url) {
		return buildFileType(url).equalsIgnoreCase("mp3");
	}

	public static boolean isAMR(String url) {
		return buildFileType(url).equalsIgnoreCase("amr");
	}

	/** MM:SS, zero padded; minutes go past 59 for long tracks. */
	public static String formatSeconds(long seconds) {
		return pad2(seconds / 60) + ":" + pad2(seconds % 60);
	}

	/**
	 * Whole seconds of an LRC time tag such as "01:23.45" (83). Throws on text that is not a time.
	 */
	public static long parseSeconds(String tag) {
		String[] parts = tag.split(":");
		long s = 0;
		for (int i = 0; i < parts.length - 1; i++) {
			s = s * 60 + Long.parseLong(parts[i].trim());
		}
		String last = parts[parts.length - 1];
		int dot = last.indexOf('.');
		if (dot >= 0)
			last = last.substring(0, dot);
		return s * 60 + Long.parseLong(last.trim());
	}

	/** HH:mm, zero padded. */
	public static String timeformat(int hourOfDay, int minute) {
		return pad2(hourOfDay) + ":" + pad2(minute);
	}

	private static String pad2(long v) {
		return v < 10 ? "0" + v : String.valueOf(v);
	}

	/**
	 * Days from lastTime to currentTime (positive when currentTime is later). Both are server dates
	 * that start with yyyy-MM-dd; 0 when either cannot be read.
	 */
	public static int returnCalculateDays(String lastTime, String currentTime) {
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			long last = f.parse(lastTime.trim()).getTime();
			long now = f.parse(currentTime.trim()).getTime();
			return (int) Math.round((now - last) / (24 * 3600 * 1000.0));
		} catch (Exception e) {
			return 0;
		}
	}

	public static long returnNowTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Fallback Taobao session id: "s" and the first 15 characters of the IMEI, the rule
	 * BaoBeiEngine uses.
	 */
	public static void doDefaultTaoBaoSid(Context c) {
		String imei = getIMEI(c);
		Configs.TAOBAO_SID_DEFAULT = "s" + (imei.length() > 15 ? imei.substring(0, 15) : imei);
	}
}
