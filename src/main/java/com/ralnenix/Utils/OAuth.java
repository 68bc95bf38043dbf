/*
 * Keeps the request token between the two steps of a Sina Weibo OAuth 1.0 login, then signs later
 * API calls. RequestSinaweiboAccessToken and GetAccessToken both go through fetchToken, and
 * SignRequest goes straight to execute. execute builds the signature and the Authorization header,
 * then sends one GET. The same instance must run RequestSinaweiboAccessToken before
 * GetAccessToken, because only that call fills requestToken and requestTokenSecret. The static
 * consumer key and secret are shared by every instance and go into every signature.
 */
package com.ralnenix.Utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.liucd.share.bean.AccessInfo;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * OAuth 1.0 client for Sina Weibo (HMAC-SHA1, GET, oauth_* fields in the Authorization header).
 * An instance keeps the request token between RequestSinaweiboAccessToken and GetAccessToken.
 */
public class OAuth {
	/**
	 * Sent as oauth_consumer_key on every request; consumerSecret is the first half of every HMAC
	 * key, so changing either affects all instances at once.
	 */
	public static String consumerKey = "YOUR_CONSUMER_KEY";
	public static String consumerSecret = "YOUR_CONSUMER_SECRET";

	private static final String OAUTH_URL = "http://api.t.sina.com.cn/oauth/";

	/**
	 * Null until a RequestSinaweiboAccessToken call succeeds; while it is null, GetAccessToken
	 * skips the exchange and returns "idnull".
	 */
	private String requestToken;
	private String requestTokenSecret;

	public OAuth() {
	}

	/**
	 * Gets a request token for callbackUrl, keeps it, and returns the authorisation page url; ""
	 * on failure.
	 */
	public String RequestSinaweiboAccessToken(Context c, String callbackUrl) {
		List<BasicNameValuePair> oauth = new ArrayList<BasicNameValuePair>();
		// The callback travels as an oauth field, so it is signed and sent in the header, not in
		// the query.
		oauth.add(new BasicNameValuePair("oauth_callback", callbackUrl));
		// No token and no secret yet, so the signing key is the encoded consumer secret followed
		// by "&" and nothing else.
		Map<String, String> rs = fetchToken(OAUTH_URL + "request_token", null, null, oauth);
		// A reply without oauth_token leaves any earlier kept token unchanged.
		if (rs == null || rs.get("oauth_token") == null)
			return "";
		requestToken = rs.get("oauth_token");
		requestTokenSecret = rs.get("oauth_token_secret");
		return OAUTH_URL + "authorize?oauth_token=" + encode(requestToken);
	}

	/**
	 * Exchanges the kept request token and the callback's oauth_verifier for the access token.
	 * Never null: user id "urinull" when the intent has no callback data, "idnull" when the
	 * exchange fails.
	 */
	public AccessInfo GetAccessToken(Intent intent) {
		AccessInfo info = new AccessInfo();
		// A null intent is treated the same as an intent without data.
		Uri uri = intent == null ? null : intent.getData();
		if (uri == null) {
			info.setUserID("urinull");
			return info;
		}
		Map<String, String> rs = null;
		String verifier = uri.getQueryParameter("oauth_verifier");
		// A missing verifier or a missing earlier request token both leave rs null, which ends in
		// "idnull" below.
		if (verifier != null && requestToken != null) {
			List<BasicNameValuePair> oauth = new ArrayList<BasicNameValuePair>();
			oauth.add(new BasicNameValuePair("oauth_verifier", verifier));
			// Signed with the request token secret as the second half of the HMAC key.
			rs = fetchToken(OAUTH_URL + "access_token", requestToken, requestTokenSecret, oauth);
		}
		if (rs == null || rs.get("oauth_token") == null || rs.get("user_id") == null) {
			info.setUserID("idnull");
			return info;
		}
		info.setUserID(rs.get("user_id"));
		info.setAccessToken(rs.get("oauth_token"));
		info.setAccessSecret(rs.get("oauth_token_secret"));
		return info;
	}

	/**
	 * Signed GET of url with params added to its query. Never null: a failed request gives a 503
	 * response without a body.
	 */
	public HttpResponse SignRequest(String token, String tokenSecret, String url, List<BasicNameValuePair> params) {
		try {
			// Here params go into the query, and no extra oauth fields are added; a null token
			// simply leaves oauth_token out.
			return execute(url, token, tokenSecret, params, new ArrayList<BasicNameValuePair>());
		} catch (Exception e) {
			e.printStackTrace();
			// The locally built 503 has no entity, so callers must check the status before reading
			// a body.
			return new BasicHttpResponse(HttpVersion.HTTP_1_1, HttpStatus.SC_SERVICE_UNAVAILABLE, String.valueOf(e));
		}
	}

	/** Sends a signed token request and returns its form-encoded reply as a map, or null. */
	private Map<String, String> fetchToken(String url, String token, String tokenSecret, List<BasicNameValuePair> oauth) {
		try {
			HttpResponse response = execute(url, token, tokenSecret, new ArrayList<BasicNameValuePair>(), oauth);
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				LogInfo.LogOut("OAuth " + url + " status " + response.getStatusLine().getStatusCode());
				return null;
			}
			Map<String, String> rs = new HashMap<String, String>();
			// For example, "oauth_token=abc&oauth_token_secret=x%2By" gives oauth_token "abc" and
			// oauth_token_secret "x+y". Pairs with no "=" or an empty name are dropped, and a
			// repeated name keeps its last value.
			for (String pair : body.trim().split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					rs.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
			return rs;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private HttpResponse execute(String url, String token, String tokenSecret, List<BasicNameValuePair> params,
			List<BasicNameValuePair> extraOAuth) throws Exception {
		// Copies extraOAuth, so the caller's list is never changed when the standard fields and
		// the signature are appended.
		List<BasicNameValuePair> oauth = new ArrayList<BasicNameValuePair>(extraOAuth);
		oauth.add(new BasicNameValuePair("oauth_consumer_key", consumerKey));
		oauth.add(new BasicNameValuePair("oauth_nonce", String.valueOf(Math.abs(new Random().nextLong()))));
		oauth.add(new BasicNameValuePair("oauth_signature_method", "HMAC-SHA1"));
		oauth.add(new BasicNameValuePair("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000)));
		// Token requests pass a null token, so oauth_token appears only on access-token and API
		// calls.
		if (token != null)
			oauth.add(new BasicNameValuePair("oauth_token", token));
		oauth.add(new BasicNameValuePair("oauth_version", "1.0"));

		StringBuilder query = new StringBuilder();
		for (BasicNameValuePair p : params) {
			query.append(query.length() == 0 ? "" : "&").append(encode(p.getName())).append('=').append(encode(p.getValue()));
		}
		// Appends with "&" when the url already has a query, and with "?" otherwise.
		String fullUrl = query.length() == 0 ? url : url + (url.indexOf('?') < 0 ? "?" : "&") + query;

		// Signature base: method, base url, and every query and oauth field sorted, all encoded.
		URI uri = new URI(fullUrl);
		int port = uri.getPort();
		String baseUrl = uri.getScheme().toLowerCase() + "://" + uri.getHost().toLowerCase()
				+ (port == -1 || port == 80 ? "" : ":" + port) + uri.getRawPath();
		List<String[]> all = new ArrayList<String[]>();
		if (uri.getRawQuery() != null) {
			// Each query field is decoded and then re-encoded, so raw and percent-escaped forms
			// sign the same way; a field without "=" gets an empty value.
			for (String pair : uri.getRawQuery().split("&")) {
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq);
				String v = eq < 0 ? "" : pair.substring(eq + 1);
				all.add(new String[] { encode(URLDecoder.decode(k, "UTF-8")), encode(URLDecoder.decode(v, "UTF-8")) });
			}
		}
		for (BasicNameValuePair p : oauth) {
			all.add(new String[] { encode(p.getName()), encode(p.getValue()) });
		}
		// Sorts by encoded name and then by value, so duplicate names are ordered by their values.
		Collections.sort(all, new Comparator<String[]>() {
			public int compare(String[] a, String[] b) {
				int c = a[0].compareTo(b[0]);
				return c != 0 ? c : a[1].compareTo(b[1]);
			}
		});
		StringBuilder normalized = new StringBuilder();
		for (String[] s : all) {
			normalized.append(normalized.length() == 0 ? "" : "&").append(s[0]).append('=').append(s[1]);
		}
		// The method is fixed as GET to match the HttpGet that is sent.
		String base = "GET&" + encode(baseUrl) + "&" + encode(normalized.toString());
		// With no token secret the key still ends in "&", for example "cs&".
		String key = encode(consumerSecret) + "&" + encode(tokenSecret == null ? "" : tokenSecret);
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
		// NO_WRAP keeps the signature on one line, because a line break would split the header.
		String signature = Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP);
		// Added only after signing, so the signature is not part of its own base string.
		oauth.add(new BasicNameValuePair("oauth_signature", signature));

		StringBuilder header = new StringBuilder("OAuth ");
		// Fields keep their insertion order: the extra fields first, then the standard ones, then
		// the signature.
		for (int i = 0; i < oauth.size(); i++) {
			header.append(i == 0 ? "" : ", ").append(encode(oauth.get(i).getName())).append("=\"")
					.append(encode(oauth.get(i).getValue())).append('"');
		}
		HttpGet get = new HttpGet(fullUrl);
		get.setHeader("Authorization", header.toString());
		// Each request gets a new client with 10-second connect and read timeouts.
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);
		return new DefaultHttpClient(httpParams).execute(get);
	}

	/** RFC 3986 percent-encoding, as OAuth 1.0 requires. */
	private static String encode(String s) {
		try {
			// URLEncoder turns a space into "+", leaves "*" as it is, and escapes "~". The
			// replacements change "a b*~" from "a+b*%7E" into "a%20b%2A~". A null string encodes
			// as "".
			return URLEncoder.encode(s == null ? "" : s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (Exception e) {
			return "";
		}
	}
}
