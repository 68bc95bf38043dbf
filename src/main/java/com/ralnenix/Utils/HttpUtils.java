package com.ralnenix.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralnenix.main.Application;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * GET requests whose parameters are already in the url (POST for those carrying a password).
 * Every body comes back trimmed, or null on any failure.
 */
public class HttpUtils {

	/**
	 * Body in UTF-8. n is the number of attempts (-1 for one); with check set, a body that does not
	 * split into several fields on sep counts as a failed attempt.
	 */
	public static String getServerString(String url, String sep, boolean check, int n) {
		return getServerString(url, sep, check, n, "UTF-8");
	}

	/** As the four-argument form, with the body decoded as GBK. */
	public static String getServerStringgbk(String url, String sep, boolean check, int n) {
		return getServerString(url, sep, check, n, "GBK");
	}

	/**
	 * With a savePath, writes the raw body to that file; returns the body as UTF-8 text either way.
	 */
	public static String getServerString(String url, String savePath) {
		byte[] body = getBytes(url);
		if (body == null)
			return null;
		try {
			if (savePath != null) {
				FileOutputStream out = new FileOutputStream(new File(savePath));
				out.write(body);
				out.close();
			}
			return new String(body, "UTF-8").trim();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * As getServerString(url, "", false, -1), but the url's query goes as a form body (POST), so a
	 * password in it stays out of the request line and the server's and proxies' logs.
	 */
	public static String postServerString(String url) {
		try {
			int q = url.indexOf('?');
			HttpPost post = new HttpPost(escape(url.substring(0, q)));
			post.setEntity(new StringEntity(escape(url.substring(q + 1)), "UTF-8"));
			post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			HttpResponse response = newClient().execute(post);
			HttpEntity entity = response.getEntity();
			byte[] body = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
			return response.getStatusLine().getStatusCode() / 100 == 2 ? new String(body, "UTF-8").trim() : null;
		} catch (Exception e) {
			LogInfo.LogOut("HttpUtils failed " + url.substring(0, url.indexOf('?') + 1) + " " + e);
			return null;
		}
	}

	/** Payment requests: one attempt, body in UTF-8, null on failure. */
	public static String getServerStringDonate(String url) {
		return getServerString(url, "", false, -1, "UTF-8");
	}

	public static boolean isWifi() {
		if (Application.application == null)
			return false;
		ConnectivityManager cm = (ConnectivityManager) Application.application.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** Content-Length of the remote file, -1 on failure. */
	public static int getFileLength(String url) {
		HttpGet get = null;
		try {
			get = new HttpGet(escape(url));
			HttpResponse response = newClient().execute(get);
			int code = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			return code / 100 == 2 && entity != null ? (int) entity.getContentLength() : -1;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			if (get != null)
				get.abort();
		}
	}

	private static String getServerString(String url, String sep, boolean check, int n, String charset) {
		int attempts = n < 1 ? 1 : n;
		for (int i = 0; i < attempts; i++) {
			byte[] body = getBytes(url);
			if (body == null)
				continue;
			try {
				String rs = new String(body, charset).trim();
				if (check && rs.split(sep).length < 2)
					continue;
				return rs;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	private static byte[] getBytes(String url) {
		try {
			HttpResponse response = newClient().execute(new HttpGet(escape(url)));
			HttpEntity entity = response.getEntity();
			byte[] body = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
			if (response.getStatusLine().getStatusCode() / 100 != 2) {
				LogInfo.LogOut("HttpUtils status " + response.getStatusLine().getStatusCode() + " " + url);
				return null;
			}
			return body;
		} catch (Exception e) {
			LogInfo.LogOut("HttpUtils failed " + url + " " + e);
			return null;
		}
	}

	private static DefaultHttpClient newClient() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 10000);
		return new DefaultHttpClient(params);
	}

	/** Urls are built by concatenation, so raw spaces may arrive; the request line cannot hold them. */
	private static String escape(String url) {
		return url.replace(" ", "%20");
	}
}
