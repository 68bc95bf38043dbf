/*
 * Fetches poster walls, poster channels, single posters and their goods from a signed REST gateway
 * on background threads, parses the JSON into lists supplied by the caller, and reports progress
 * to the UI through the Handler given to the constructor. Each request builds its parameters
 * twice: once into a map that orderMap signs and once into the form body, so the two must stay in
 * step. Poster-list and channel threads are stored by key in threads so stopTheSpecelThread can
 * interrupt them. Image threads live in ths and are cancelled whenever a new group or position is
 * requested, and the static loadingPosition tells a running image thread whether its position is
 * still wanted. Session values written by the auto-login step (sid, topsession) are read later
 * when an item page is opened.
 */
package com.ralnenix.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;

import com.ralnenix.Utils.LogInfo;
import com.ralnenix.Utils.MD5;
import com.ralnenix.Utils.Utils;
import com.ralnenix.main.Application;
import com.ralnenix.manager.BaoBeiManager;
import com.ralnenix.manager.PostersManager;
import com.ralnenix.model.BaoBeiDescModel;
import com.ralnenix.model.PosterModel;
import com.ralnenix.model.PostersChanelModel;
import com.ralnenix.model.PostersModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class PostersEngine {
	/**
	 * Keys for background threads in threads. POSTERS, POSTER and POSTER_CHANEL are used when
	 * storing threads here, and stopTheSpecelThread looks up POSTER and POSTERIMG.
	 */
	static public String POSTERS = "posters";
	static public String POSTER = "poster";

	static public String POSTER_CHANEL = "poster_chanel";
	static public String POSTERSIMG = "postersImg";
	static public String POSTERIMG = "posterImg";
	/**
	 * Shared connect and socket timeouts, set to 10 s each in the constructor, for every
	 * DefaultHttpClient the engine creates.
	 */
	HttpParams httpParameters = new BasicHttpParams();
	Handler handler = null;
	PostersManager manager = null;
	/**
	 * Maps a key such as POSTERS or POSTER to the thread running that request so a later call can
	 * interrupt it. A new put under the same key replaces the earlier entry without stopping the
	 * older thread.
	 */
	Map<String, Thread> threads = null;
	/**
	 * Image download threads for the group or position currently requested. The list is
	 * interrupted and emptied each time another one is requested.
	 */
	List<Thread> ths = null;
	/**
	 * Static, so it is shared by every engine and by the static isFirst; each constructor call
	 * overwrites it.
	 */
	static Context context = null;
	/**
	 * Position whose images are being fetched, shared across instances. -1 means none, so any
	 * valid position passes the repeat check. Running download threads compare their own position
	 * to it and skip the download once it has moved on.
	 */
	private static int loadingPosition = -1;

	/**
	 * Only the poster-list floor is handled; any other floor value does nothing. Interrupting the
	 * POSTER thread sets its cancelled flag so it stops sending messages. Removing the entry means
	 * the finished thread is not interrupted again. Any exception here is swallowed.
	 */
	public void stopTheSpecelThread(int floor) {
		switch (floor) {

		case PostersManager.FLOOR_POSTER_LIST:

			try {
				if (threads != null && threads.get(POSTER) != null) {
					threads.get(POSTER).interrupt();
					threads.remove(POSTER);
					Log.e("threads", "POSTER");
				}
				if (threads != null && threads.get(POSTERIMG) != null) {
					threads.get(POSTERIMG).interrupt();
					threads.remove(POSTERIMG);
					Log.e("threads", "POSTERIMG");
				}
			} catch (Exception e) {
			}
			break;
		}
	}

	/**
	 * The context is kept in a static field, so the most recently built engine decides which
	 * context every instance and isFirst use.
	 */
	public PostersEngine(Handler handler, Context c, PostersManager manager) {
		this.handler = handler;
		this.manager = manager;
		context = c;
		// Both limits apply to every client built from httpParameters. A gateway that does not
		// answer within about 10 s makes the request methods fall back to their empty or false
		// results.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 10 * 1000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10 * 1000);
		threads = new HashMap<String, Thread>();
		ths = new ArrayList<Thread>();

	}

	/**
	 * Loads one page of the poster wall on a background thread and fills data with groups of
	 * posters. It then tries the auto-login so the session values are refreshed, and finally posts
	 * message 100 with arg1 1. The thread is registered under POSTERS before it starts.
	 */
	public void getPostersData(final List<List<PostersModel>> data, final int page) {
		Thread t = new Thread() {
			@Override
			public void run() {
				// Without a manager or thread map the thread exits without sending any message.
				if (manager == null || threads == null) {
					super.run();
					return;
				}
				try {
					// Called before the list request; its effect lies in BaoBeiEngine.
					BaoBeiEngine.connFirst(context);
					String result = getTaoBaoPostersList(page);
					// A failed request yields "" rather than null, which the JSON parse rejects,
					// so isOk is false and arg2 becomes 2.
					boolean isOk = parsePostersResult(result, data);
					// Runs on every load, including failed ones. Its return value is not used, and
					// it does nothing when no token is stored.
					autoLoginTaoBao();
					/** 向UI层发送消息 arg2: 1为正确数据、2是无数据的错误 **/
					handler.sendMessage(handler.obtainMessage(100, 1,
							isOk ? 1 : 2));
					// Reached only when everything above ran without an exception; otherwise the
					// entry stays in the map.
					threads.remove(POSTERS);
				} catch (Exception e) {
					e.printStackTrace();
				}
				super.run();
			}
		};
		threads.put(POSTERS, t);
		t.start();
	}

	/**
	 * Parses the wall response and appends posters to pages in groups of four. index starts at 1
	 * and is bumped after each add, so a group is flushed when the fourth poster makes it 5. For
	 * 10 posters the groups are 4, 4 and 2. Returns false on null input or any parse failure, and
	 * groups appended before a failing item remain in pages.
	 */
	public boolean parsePostersResult(String result, List<List<PostersModel>> pages) {
		if (result == null)
			return false;
		if (pages == null)
			return false;
		try {
			JSONArray items = new JSONObject(result.trim()).getJSONObject(
					"huabao_posters_get_response").getJSONObject("posters").getJSONArray("poster");
			List<PostersModel> page = new ArrayList<PostersModel>();
			int index = 1;
			for (int i = 0; i < items.length(); i++) {

				PostersModel poster = new PostersModel();
				// id, hits and channel_id arrive as strings and are parsed to int, so a
				// non-numeric value throws and ends parsing.
				int id = Integer.parseInt(items.getJSONObject(i).getString("id"));
				poster.setId(id);
				poster.setCreate(items.getJSONObject(i).getString("created"));
				poster.setModified(items.getJSONObject(i).getString("modified"));
				poster.setTitle(items.getJSONObject(i).getString("title"));
				poster.setShort_title(items.getJSONObject(i).getString("short_title"));
				poster.setTags(items.getJSONObject(i).getString("tags"));
				poster.setWeight(items.getJSONObject(i).getString("weight"));
				// cover_urls must hold at least two comma-separated URLs: the first becomes the
				// small image and the second the big one. A single URL makes urls[1] throw, and
				// the whole parse returns false.
				String[] urls = items.getJSONObject(i).getString("cover_urls").split(",");
				poster.setSmallImage(urls[0]);
				poster.setBigImage(urls[1]);
				int hits = Integer.parseInt(items.getJSONObject(i).getString("hits"));
				poster.setHits(hits);
				int channel_id = Integer.parseInt(items.getJSONObject(i).getString("channel_id"));
				poster.setChannel_id(channel_id);
				page.add(poster);
				index++;

				if (index == 5) {
					pages.add(page);
					page = new ArrayList<PostersModel>();
					index = 1;
				}
			}
			// Keeps the last, shorter group. With 8 posters the counter was reset after the second
			// flush, page is empty, and nothing extra is added.
			if (page.size() > 0)
				pages.add(page);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Posts a signed request for one page of 100 posters in the chosen channel and returns the raw
	 * body, or "" when the request fails.
	 */
	public String getTaoBaoPostersList(int page) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Map<String, String> map = new HashMap<String, String>();
		HttpClient hc = new DefaultHttpClient(httpParameters);
		// The channel picked by the user is read from shared preferences; an empty or missing
		// value falls back to a fixed default id.
		String chanelId = Application.application.getSharedPreferences(
				PostersManager.USER_POSTERS_CHANEL, Context.MODE_APPEND).getString("chanel_id", "");
		if (chanelId == null || chanelId.trim().equals("")) {
			chanelId = "16";
		}
		// One timestamp is used for both the signed map and the form body. Formatting it twice
		// could give two different seconds and a signature that no longer matches.
		CharSequence date = DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date());
		// map holds every parameter that is sent except sign itself, because orderMap derives the
		// signature from it. A parameter added to params but not to map would go unsigned.
		map.put("method", "taobao.huabao.posters.get");
		map.put("timestamp", date.toString());
		map.put("app_key", BaoBeiManager.appKey);
		map.put("v", "2.0");
		map.put("sign_method", "md5");
		map.put("channel_id", chanelId);
		map.put("format", "json");
		map.put("page_size", "100");
		map.put("page_no", page + "");
		HttpPost post = new HttpPost("http://gw.api.taobao.com/router/rest");
		params.add(new BasicNameValuePair("method", "taobao.huabao.posters.get"));
		params.add(new BasicNameValuePair("timestamp", date.toString()));
		params.add(new BasicNameValuePair("app_key", BaoBeiManager.appKey));
		params.add(new BasicNameValuePair("v", "2.0"));
		params.add(new BasicNameValuePair("sign", orderMap(map)));
		params.add(new BasicNameValuePair("sign_method", "md5"));
		params.add(new BasicNameValuePair("channel_id", chanelId));
		params.add(new BasicNameValuePair("page_size", "100"));
		params.add(new BasicNameValuePair("format", "json"));
		params.add(new BasicNameValuePair("page_no", page + ""));
		String responseBody = "";
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			post.setEntity(entity);
			responseBody = hc.execute(post, responseHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return responseBody;
	}

	/**
	 * Refreshes the session using the stored token. Returns "" when no token is saved or the
	 * request fails; otherwise it returns whatever parseAutoLoginJson gives, which is "ok" or
	 * "error".
	 */
	public String autoLoginTaoBao() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Map<String, String> map = new HashMap<String, String>();
		HttpClient hc = new DefaultHttpClient(httpParameters);
		// Falls back to the application object when no engine has set the static context yet.
		if (context == null) {
			context = Application.application;
		}
		String data = context.getSharedPreferences("UserSession", Context.MODE_APPEND)
				.getString("token", "");
		String nick = context.getSharedPreferences("UserSession", Context.MODE_APPEND).getString("nick", "");
		if (data == null || data.trim().equals("")) {
			return "";
		}
		long currentTime = System.currentTimeMillis();
		String result = null;
		// getIMEI and getIMSI are each called twice, once for the null test and once for the
		// value; a null becomes "".
		String imei = Utils.getIMEI(context) == null ? "" : Utils
				.getIMEI(context).trim();
		String imsi = Utils.getIMSI(context) == null ? "" : Utils
				.getIMSI(context).trim();

		// These three entries feed only the appsign value placed inside data. orderMap also wraps
		// them with the secret, so the secret appears both among the signed pairs and around them.
		map.put("appkey", BaoBeiManager.appKey);
		map.put("appsecret", BaoBeiManager.appSecret);
		map.put("nick", nick);

		HttpPost post = new HttpPost("https://api.m.taobao.com/rest/api2.do");
		params.add(new BasicNameValuePair("api", "com.taobao.client.sys.autologin"));
		params.add(new BasicNameValuePair("imei", imei));
		params.add(new BasicNameValuePair("imsi", imsi));
		params.add(new BasicNameValuePair("t", String.valueOf(currentTime).trim()));
		params.add(new BasicNameValuePair("v", "androidClient"));
		// The data value is a JSON object string carrying the stored token, the app key and the
		// signature from orderMap.
		params.add(new BasicNameValuePair("data", "{\"token\" : \"" + data + "\""
				+ ",\"appkey\":\"" + BaoBeiManager.appKey + "\"" + ",\"appsign\":\""
				+ orderMap(map) + "\"}"));
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			post.setEntity(entity);
			result = hc.execute(post, responseHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Each call creates its own client and shuts its connection manager down here after use.
		hc.getConnectionManager().shutdown();
		return parseAutoLoginJson(result);
	}

	/**
	 * Copies the session fields from the response's data object into the UserSession preferences.
	 * Returns "" for an empty body, "ok" once all five fields are committed, and "error" when any
	 * field is missing or the body is not JSON; in that last case nothing is committed.
	 */
	protected String parseAutoLoginJson(String result) {
		if (result == null || result.trim().equals(""))
			return "";
		try {
			SharedPreferences sp = context.getSharedPreferences("UserSession",
					Context.MODE_APPEND);
			JSONObject rsp = new JSONObject(result).getJSONObject("data");
			SharedPreferences.Editor e = sp.edit();
			e.putString("sid", rsp.getString("sid"));
			e.putString("ecode", rsp.getString("ecode"));
			e.putString("nick", rsp.getString("nick"));
			e.putString("logintime", rsp.getString("logintime"));
			// Saved under the lower-case key topsession, which convertItem reads; sid is read by
			// toCommodityPage.
			e.putString("topsession", rsp.getString("topSession"));
			e.commit();
			return "ok";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "error";
	}

	/**
	 * Builds the request signature. It sorts the keys into ascending String.compareTo order with a
	 * pairwise swap sort, then writes each key followed by its value between two copies of the app
	 * secret, and returns the upper-case MD5 of that text. For keys v, format and app_key the
	 * order becomes app_key, format, v. That gives secret, "app_key" plus its value, "format" plus
	 * "json", "v" plus "2.0", then secret. A null map gives "".
	 */
	private String orderMap(Map<String, String> map) {
		if (map != null) {
			String[] key = new String[map.size()];
			Iterator<String> keys = map.keySet().iterator();
			int index = 0;
			while (keys.hasNext()) {
				key[index] = keys.next();
				index++;
			}
			// The sort gives a fixed key order, which the signature depends on, because HashMap
			// iteration order is unspecified.
			for (int i = 0; i < key.length; i++) {
				for (int j = i + 1; j < key.length; j++) {
					if (key[i].compareTo(key[j]) > 0) {
						String k = key[i];
						key[i] = key[j];
						key[j] = k;
					}
				}
			}
			StringBuilder sb = new StringBuilder();
			sb.append(BaoBeiManager.appSecret);
			for (int i = 0; i < key.length; i++) {
				// A null value is appended as the text "null" by StringBuilder.
				sb.append(key[i]).append(map.get(key[i]));
			}
			sb.append(BaoBeiManager.appSecret);
			return MD5.md5Upper(sb.toString());
		}
		return "";
	}

	/**
	 * Downloads the big images of every poster in one wall group into the disk cache, with one
	 * thread per uncached image. A repeat request for the group already loading returns at once;
	 * any other request first interrupts every running image thread. An index outside data returns
	 * without touching state, while a null data throws before the try block.
	 */
	public void getTheSpecilPositonImg(final int position, final List<List<PostersModel>> data) {
		if (!(position >= 0 && position < data.size())) {
			return;
		}
		if (loadingPosition == position) {
			return;
		}
		try {
			// Interrupting makes older threads skip their download, and clearing the list means
			// they are no longer tracked.
			if (ths != null && ths.size() != 0) {
				Iterator<Thread> iterator = ths.iterator();
				while (iterator.hasNext()) {
					Thread t = iterator.next();
					if (t.isAlive()) {
						t.interrupt();
					}
				}
				ths.clear();
			}
			// Set before the threads start, so their p == loadingPosition test passes until a
			// newer request moves it.
			loadingPosition = position;
			final int size = data.get(position).size();

			for (int i = 0; i < size; i++) {
				// Images already in the shared cache map get no thread; only missing ones are
				// fetched.
				if (PostersManager.imgs_posters.containsKey(data.get(position).get(i)
						.getBigImage())) {
					continue;
				}
				// Copy of the loop index so the anonymous thread can capture it.
				final int m = i;
				Thread t = new Thread() {

					private HttpURLConnection conn = null;

					boolean cancelled = false;
					int p = position;

					@Override
					public void interrupt() {
						cancelled = true;
						if (conn != null) {
							conn.disconnect();
							conn = null;
						}
						super.interrupt();
					}

					@Override
					public void run() {
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
						try {
							// Skips the download when the thread was cancelled before it ran or a
							// different group is now loading; the completion message is still
							// sent.
							if (!cancelled && p == loadingPosition) {

								/** 首先检查图片文件夹是否存在 没有就建立一个该文件夹 **/
								File dir = new File("/sdcard/NewBook/cache/");
								if (!dir.exists()) {
									dir.mkdir();
								}
								// This local p shadows the int field p for the rest of the block.
								PostersModel p = data.get(position).get(m);

								FileOutputStream fos = null;
								InputStream is = null;
								try {
									/** 图片已在缓存表中时不再下载 **/
									if (PostersManager.imgs_posters.get(p.getBigImage()) == null) {
										URL url = new URL(p.getBigImage());
										conn = (HttpURLConnection) url.openConnection();
										conn.setConnectTimeout(3 * 1000); // connection timeout 3 seconds
										try {

											conn.connect();

											int connectTimes = 0;
											// After the first connect, the response code is
											// checked up to three times. On the third pass the
											// connect timeout is raised to 5 s before connecting
											// again. The same loop runs when the first connect
											// throws.
											while (connectTimes < 3) {
												if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
													break;
												}
												if (connectTimes == 2) {
													conn.setConnectTimeout(5 * 1000);
												}
												conn.connect();
												connectTimes++;

											}

										} catch (Exception e) {
											int connectTimes = 0;
											while (connectTimes < 3) {
												if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
													break;
												}
												if (connectTimes == 2) {
													conn.setConnectTimeout(5 * 1000); // retry timeout 5 seconds
												}
												conn.connect();
												connectTimes++;
											}
										}
										is = conn.getInputStream();
										// Named by the current time in milliseconds; a file
										// already at that name is deleted first.
										File img = new File(dir, System.currentTimeMillis() + ".jpg");
										if (img.exists())
											img.delete();
										final String path = img.getAbsolutePath();
										fos = new FileOutputStream(img);
										if (fos != null && is != null) {
											// The whole image is read into memory before it is
											// written. The cache entry is recorded only after a
											// non-null read, so a failed read leaves the URL
											// uncached and it is fetched again on the next
											// request.
											byte[] b = getData(is);
											if (b != null) {
												fos.write(b);
												fos.flush();
												PostersManager.imgs_posters.put(p.getBigImage(), path);
											}
										}
									}
								} catch (IllegalStateException e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									// Streams and the connection are closed here whatever
									// happened. conn is set to null so a later interrupt does not
									// disconnect it a second time.
									try {
										if (is != null) {
											is.close();
										}
										if (fos != null) {
											fos.close();
										}
										if (conn != null) {
											conn.disconnect();
											conn = null;
										}
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
							// The thread removes itself from ths and sends 100 with arg1 4 whether
							// or not it downloaded anything, so the UI is told once per finished
							// thread.
							ths.remove(this);
							handler.sendMessage(handler.obtainMessage(
									100, 4, 0));
							super.run();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				};
				ths.add(t);
				t.start();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the stream to its end in 1 KB chunks and returns all the bytes. Returns null for a
	 * null stream or when reading fails. The stream is not closed here.
	 */
	public byte[] getData(InputStream in) {
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		byte[] b = new byte[1024];
		try {
			for (int i = 0; (i = in.read(b, 0, b.length)) != -1;) {
				bs.write(b, 0, i);
			}
			return bs.toByteArray();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Loads the channel list on a background thread into data and posts 102 with arg1 11, where
	 * arg2 is 1 on success and 2 otherwise. A null data returns without starting a thread.
	 */
	public void getPosterChanels(final List<PostersChanelModel> data) {
		if (data == null) {
			return;
		}
		Thread t = new Thread() {
			public void run() {
				if (manager != null && threads != null) {
					boolean isOk = false;
					try {
						isOk = getTaoBaoPosterChanelList(data);
					} catch (Exception e) {
						e.printStackTrace();
					}
					/** 向UI层发送消息 arg2: 1为正确数据、2是无数据的错误 **/
					handler.sendMessage(handler.obtainMessage(102, 11,
							isOk ? 1 : 2));
				}
				// Unlike getPostersData, the entry is removed whether or not the request
				// succeeded.
				threads.remove(POSTER_CHANEL);
				super.run();
			}
		};
		threads.put(POSTER_CHANEL, t);
		t.start();
	}

	/**
	 * Signed request for the channel list. Here the default channel id is a different fixed value
	 * from the one used for the wall. Returns the parse result, or false when the request throws.
	 */
	private boolean getTaoBaoPosterChanelList(List<PostersChanelModel> data) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Map<String, String> map = new HashMap<String, String>();
		HttpClient hc = new DefaultHttpClient(httpParameters);
		String chanelId = context.getSharedPreferences(PostersManager.USER_POSTERS_CHANEL, Context.MODE_APPEND)
				.getString("chanel_id", "");
		if (chanelId == null || chanelId.trim().equals("")) {
			chanelId = "9";
		}
		CharSequence date = DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date());
		map.put("method", "taobao.huabao.channels.get");
		map.put("timestamp", date.toString());
		map.put("app_key", BaoBeiManager.appKey);
		map.put("v", "2.0");
		map.put("sign_method", "md5");
		map.put("channel_id", chanelId);
		map.put("format", "json");
		HttpPost post = new HttpPost("http://gw.api.taobao.com/router/rest");
		params.add(new BasicNameValuePair("method", "taobao.huabao.channels.get"));
		params.add(new BasicNameValuePair("timestamp", date.toString()));
		params.add(new BasicNameValuePair("app_key", BaoBeiManager.appKey));
		params.add(new BasicNameValuePair("v", "2.0"));
		params.add(new BasicNameValuePair("sign", orderMap(map)));
		params.add(new BasicNameValuePair("sign_method", "md5"));
		params.add(new BasicNameValuePair("channel_id", chanelId));
		params.add(new BasicNameValuePair("format", "json"));
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			post.setEntity(entity);
			String responseBody = hc.execute(post, responseHandler);
			return parsePostersChanel(responseBody, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Round-trips the body through UTF-8 and replaces each newline and carriage return with a dot
	 * before parsing. It then appends one channel model per entry to data. A null body makes both
	 * steps fail and returns false. Channels appended before a failing entry stay in data.
	 */
	private boolean parsePostersChanel(String responseBody, List<PostersChanelModel> data) {
		if (data == null)
			return false;
		String str = null;
		try {
			str = new String(responseBody.getBytes("UTF-8"), "UTF-8");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			JSONArray items = new JSONObject(str.replaceAll("\n", ".").replaceAll("\r", ".")
					.replaceAll("\n\r", ".")).getJSONObject("huabao_channels_get_response")
					.getJSONObject("channels").getJSONArray("poster_channel");
			for (int i = 0; i < items.length(); i++) {
				PostersChanelModel pcm = new PostersChanelModel();
				pcm.setName(items.getJSONObject(i).getString("cn_name"));
				// desc is optional; it stays unset when the key is absent or holds JSON null.
				if (!items.getJSONObject(i).isNull("desc"))
					pcm.setDesc(items.getJSONObject(i).getString("desc"));
				pcm.setId(items.getJSONObject(i).getString("id"));
				data.add(pcm);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Loads one poster on a background thread in three stages: its pictures, then the goods on
	 * each picture, then each good's details. Message 101 with arg1 16 reports the first stage,
	 * with arg2 1 or 2. Message 101 with arg1 17 is sent once immediately after the details stage
	 * and again 500 ms later. Each stage checks cancelled, which interrupt sets, so a stopped
	 * thread sends nothing further.
	 */
	public void getPosterList(final String itemId, final List<PosterModel> data) {
		if (data == null) {
			return;
		}
		loadingPosition = -1; // a new poster's pictures: the wall's last page number is not this page's
		Thread t = new Thread() {
			boolean cancelled = false;

			public void run() {
				if (manager != null && threads != null && !cancelled) {
					boolean isOk = false;
					try {
						// itemId is trimmed here, so a null itemId throws and is caught, leaving
						// isOk false.
						String result = getTaoBaoPosterList(itemId.trim());
						isOk = parsePosterResult(result, data);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (!cancelled) {
						handler.sendMessage(handler.obtainMessage(101, 16,
								isOk ? 1 : 2));
						// Runs even when the picture step failed; with no pictures there is
						// nothing to attach goods to.
						getTaoBaoPosterCommodityList(itemId, data);
					}
					if (!cancelled)
						convertToCommodity(data);
					if (!cancelled) {
						handler.sendMessage(handler.obtainMessage(101, 17,
								0));
						handler.sendMessageDelayed(
								handler.obtainMessage(101, 17, 0), 500);
					}
				}
				// Runs on every path, cancelled or not.
				threads.remove(POSTER);
				super.run();
			}

			@Override
			public void interrupt() {
				cancelled = true;
				super.interrupt();
			}
		};
		threads.put(POSTER, t);
		t.start();
	}

	/**
	 * 转换成同步数据，价格。标题。地址等
	 * 
	 * @param posters
	 */
	protected void convertToCommodity(List<PosterModel> posters) {
		// Sends one convert request per batch of up to 20 item ids, all sharing one timestamp, and
		// lets parseCommodity fill the matching goods in place. Afterwards removeNull drops goods
		// still lacking a title or picture.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Map<String, String> map = new HashMap<String, String>();
		CharSequence date = DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date());
		List<String> strs = getCommodityIdParam(posters);
		if (strs != null) {
			for (int i = 0; i < strs.size(); i++) {
				// Both collections are reused across batches and must be cleared; otherwise
				// parameters from the previous batch would be sent and signed again.
				params.clear();
				// A new client per batch, shut down in finally so its connections are released
				// even when the call fails.
				HttpClient hc = new DefaultHttpClient(httpParameters);
				map.clear();
				map.put("method", "taobao.taobaoke.items.convert");
				map.put("timestamp", date.toString());
				map.put("app_key", BaoBeiManager.appKey);
				map.put("v", "2.0");
				map.put("sign_method", "md5");
				map.put("format", "json");
				map.put("fields",
						"num_iid,title,nick,pic_url,price,click_url,commission,commission_rate,commission_num,commission_volume,shop_click_url,seller_credit_score,item_location,volume ");
				map.put("pid", BaoBeiManager.pid);
				map.put("num_iids", strs.get(i));
				HttpPost post = new HttpPost("http://gw.api.taobao.com/router/rest");
				params.add(new BasicNameValuePair("method", "taobao.taobaoke.items.convert"));
				params.add(new BasicNameValuePair("timestamp", date.toString()));
				params.add(new BasicNameValuePair("app_key", BaoBeiManager.appKey));
				params.add(new BasicNameValuePair("v", "2.0"));
				params.add(new BasicNameValuePair("sign", orderMap(map)));
				params.add(new BasicNameValuePair("sign_method", "md5"));
				params.add(new BasicNameValuePair("format", "json"));
				params.add(new BasicNameValuePair("fields",
						"num_iid,title,nick,pic_url,price,click_url,commission,commission_rate,commission_num,commission_volume,shop_click_url,seller_credit_score,item_location,volume "));
				params.add(new BasicNameValuePair("pid", BaoBeiManager.pid));
				params.add(new BasicNameValuePair("num_iids", strs.get(i)));
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				try {
					HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
					post.setEntity(entity);
					String responseBody = hc.execute(post, responseHandler);
					// parseCommodity catches its own parse errors, so a bad batch does not stop
					// the later ones.
					parseCommodity(responseBody, posters);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (hc != null)
						hc.getConnectionManager().shutdown();
				}
			}
			// 去除null元素
			removeNull(posters);
		}
	}

	/**
	 * Drops goods whose title is null or blank, or whose picture URL is null. After a removal j is
	 * stepped back so the element that slid into slot j is checked too. With goods A, B (no
	 * title), C, removing B at index 1 moves C into index 1, and the decrement makes the next pass
	 * look at index 1 again.
	 */
	private void removeNull(List<PosterModel> posters) {
		for (int i = 0; i < posters.size(); i++) {
			if (posters.get(i).getBbs() != null) {
				for (int j = 0; j < posters.get(i).getBbs().size(); j++) {
					if (posters.get(i).getBbs().get(j).getTitle() == null
							|| posters.get(i).getBbs().get(j).getTitle().trim().equals("")
							|| posters.get(i).getBbs().get(j).getPic_url() == null) {
						posters.get(i).getBbs().remove(j);
						j--;
					}
				}
			}

		}

	}

	/**
	 * 
	 * 详细的商品信息
	 * 
	 */
	private void parseCommodity(String result, List<PosterModel> posters) {
		if (result == null)
			return;
		if (posters == null)
			return;
		try {
			// For each returned item, every good of every poster with the same id gets the
			// returned fields, so an id shared by several posters updates them all. getString
			// throws when a field is missing, which stops the parse; goods updated before that
			// keep their new values.
			JSONArray items = new JSONObject(result)
					.getJSONObject("taobaoke_items_convert_response")
					.getJSONObject("taobaoke_items").getJSONArray("taobaoke_item");
			for (int i = 0; i < items.length(); i++) {
				BaoBeiDescModel bb = new BaoBeiDescModel();
				bb.setId(items.getJSONObject(i).getString("num_iid"));

				for (int j = 0; j < posters.size(); j++) {

					// Every poster needs a non-null bbs list, which parsePosterResult sets for
					// each poster it creates.
					for (int j2 = 0; j2 < posters.get(j).getBbs().size(); j2++) {
						if (posters.get(j).getBbs().get(j2).getId().equals(bb.getId())) {
							posters.get(j).getBbs().get(j2)
									.setClick_url(items.getJSONObject(i).getString("click_url"));
							posters.get(j).getBbs().get(j2)
									.setPic_url(items.getJSONObject(i).getString("pic_url"));
							posters.get(j).getBbs().get(j2)
									.setPrice(items.getJSONObject(i).getString("price"));
							posters.get(j).getBbs().get(j2)
									.setTitle(items.getJSONObject(i).getString("title"));
							posters.get(j).getBbs().get(j2)
									.setLocation(items.getJSONObject(i).getString("item_location"));
							posters.get(j)
									.getBbs()
									.get(j2)
									.setSeller_credit_score(
											items.getJSONObject(i).getString("seller_credit_score"));
							posters.get(j).getBbs().get(j2)
									.setVolume(items.getJSONObject(i).getString("volume"));

							posters.get(j)
									.getBbs()
									.get(j2)
									.setShop_click_url(
											items.getJSONObject(i).getString("shop_click_url"));
							posters.get(j).getBbs().get(j2)
									.setCommission(items.getJSONObject(i).getString("commission"));

							posters.get(j)
									.getBbs()
									.get(j2)
									.setCommission_num(
											items.getJSONObject(i).getString("commission_num"));
							posters.get(j)
									.getBbs()
									.get(j2)
									.setCommission_rate(
											items.getJSONObject(i).getString("commission_rate"));
							posters.get(j)
									.getBbs()
									.get(j2)
									.setCommission_volume(
											items.getJSONObject(i).getString("commission_volume"));
							posters.get(j).getBbs().get(j2)
									.setNick(items.getJSONObject(i).getString("nick"));
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 商品id，批量请求使用
	 * 
	 * @param posters
	 * @return
	 */
	private List<String> getCommodityIdParam(List<PosterModel> posters) {
		// Joins item ids, across all posters in order, into comma-separated strings of at most 20
		// ids each, with the trailing comma cut from each. For 45 ids the result holds batches of
		// 20, 20 and 5. With no ids it is an empty list, and a null list gives null.
		if (posters == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		List<String> str = new ArrayList<String>();
		int p = 0;
		for (int i = 0; i < posters.size(); i++) {

			// 每20条宝贝id为一个请求
			for (int j = 0; j < posters.get(i).getBbs().size(); j++) {
				// A full batch is flushed only when the 21st id arrives, so a final batch of
				// exactly 20 is left for the p > 0 check below.
				if (p == 20) {
					str.add(sb.toString().substring(0, sb.length() - 1));
					sb = new StringBuilder();

					p = 0;
				}
				sb.append(posters.get(i).getBbs().get(j).getId()).append(",");
				p++;
			}
		}
		if (p > 0)
			str.add(sb.toString().substring(0, sb.length() - 1));
		return str;

	}

	/**
	 * Fetches the goods placed on each picture of a poster and attaches them through
	 * parseTaoBaoCommodity. Returns "" for a null id and null otherwise; the useful output is the
	 * change made to posters.
	 */
	public String getTaoBaoPosterCommodityList(final String posterId, List<PosterModel> posters) {
		if (posterId == null)
			return "";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Map<String, String> map = new HashMap<String, String>();
		HttpClient hc = new DefaultHttpClient(httpParameters);
		CharSequence date = DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date());
		map.put("method", "taobao.huabao.poster.goodsinfo.get");
		map.put("timestamp", date.toString());
		map.put("app_key", BaoBeiManager.appKey);
		map.put("v", "2.0");
		map.put("sign_method", "md5");
		map.put("format", "json");
		map.put("poster_id", posterId.trim());
		HttpPost post = new HttpPost("http://gw.api.taobao.com/router/rest");
		params.add(new BasicNameValuePair("method", "taobao.huabao.poster.goodsinfo.get"));
		params.add(new BasicNameValuePair("timestamp", date.toString()));
		params.add(new BasicNameValuePair("app_key", BaoBeiManager.appKey));
		params.add(new BasicNameValuePair("v", "2.0"));
		params.add(new BasicNameValuePair("sign", orderMap(map)));
		params.add(new BasicNameValuePair("sign_method", "md5"));
		params.add(new BasicNameValuePair("format", "json"));
		params.add(new BasicNameValuePair("poster_id", posterId.trim()));
		String responseBody = "";
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			post.setEntity(entity);
			responseBody = hc.execute(post, responseHandler);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A failed request leaves responseBody as "", which fails to parse and leaves posters
		// unchanged.
		return parseTaoBaoCommodity(responseBody, posters);
	}

	/**
	 * Each entry carries an item id and the id of the picture it sits on. A new good holding only
	 * that id is added to the first poster whose trimmed id equals the picture id, and that
	 * poster's short title is replaced by the entry's. When several entries share one picture, the
	 * last one's short title wins. Entries with no matching picture are dropped.
	 */
	private String parseTaoBaoCommodity(String result, List<PosterModel> posters) {
		if (result == null)
			return null;
		if (posters == null)
			return null;
		try {
			JSONArray items = new JSONObject(result)
					.getJSONObject("huabao_poster_goodsinfo_get_response")
					.getJSONObject("goodsinfolist").getJSONArray("poster_goods_info");
			for (int i = 0; i < items.length(); i++) {
				BaoBeiDescModel bb = new BaoBeiDescModel();
				bb.setId(items.getJSONObject(i).getString("num_id"));
				String pic_id = items.getJSONObject(i).getString("pic_id");
				for (int j = 0; j < posters.size(); j++) {
					if (posters.get(j).getId() != null
							&& posters.get(j).getId().trim().equals(pic_id)) {
						posters.get(j).getBbs().add(bb);
						posters.get(j).setShort_title(
								items.getJSONObject(i).getString("short_title"));
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Appends one poster model per picture, each with an empty goods list for the later stages.
	 * Returns false for a null result or a parse failure. A null list is replaced by a new local
	 * list.
	 */
	public boolean parsePosterResult(String result, List<PosterModel> posters) {
		if (result == null)
			return false;
		if (posters == null)
			posters = new ArrayList<PosterModel>();
		try {
			JSONArray items = new JSONObject(result)
					.getJSONObject("huabao_poster_get_response").getJSONObject("pics")
					.getJSONArray("poster_picture");
			for (int i = 0; i < items.length(); i++) {
				PosterModel poster = new PosterModel();
				poster.setId(items.getJSONObject(i).getString("id"));
				// Line breaks written as <br/> become newlines, and everything from the first "--"
				// on is dropped: "Red coat<br/>Warm--note" gives "Red coat\nWarm".
				String desc = items.getJSONObject(i).getString("desc").replaceAll("<br/>", "\n");
				if (desc.contains("--")) {
					desc = desc.split("--")[0];
				}
				poster.setDesc(desc);
				poster.setImgUrl(items.getJSONObject(i).getString("url"));
				poster.setBbs(new ArrayList<BaoBeiDescModel>());
				posters.add(poster);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Signed request for one poster's pictures. Returns the body, or "" for a null id or a failed
	 * request.
	 */
	public String getTaoBaoPosterList(String posterId) {
		if (posterId == null)
			return "";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Map<String, String> map = new HashMap<String, String>();
		HttpClient hc = new DefaultHttpClient(httpParameters);
		CharSequence date = DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date());
		map.put("method", "taobao.huabao.poster.get");
		map.put("timestamp", date.toString());
		map.put("app_key", BaoBeiManager.appKey);
		map.put("v", "2.0");
		map.put("sign_method", "md5");
		map.put("format", "json");
		map.put("poster_id", posterId.trim());
		HttpPost post = new HttpPost("http://gw.api.taobao.com/router/rest");
		params.add(new BasicNameValuePair("method", "taobao.huabao.poster.get"));
		params.add(new BasicNameValuePair("timestamp", date.toString()));
		params.add(new BasicNameValuePair("app_key", BaoBeiManager.appKey));
		params.add(new BasicNameValuePair("v", "2.0"));
		params.add(new BasicNameValuePair("sign", orderMap(map)));
		params.add(new BasicNameValuePair("sign_method", "md5"));
		params.add(new BasicNameValuePair("format", "json"));
		params.add(new BasicNameValuePair("poster_id", posterId.trim()));
		String responseBody = "";
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			post.setEntity(entity);
			responseBody = hc.execute(post, responseHandler);
			return responseBody;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return responseBody;
	}

	/**
	 * Single-image counterpart of getTheSpecilPositonImg for a poster's pictures. It cancels
	 * running image threads, records the position, and downloads that picture into the imgs cache
	 * map unless it is already there. A repeat of the position in progress returns at once.
	 */
	public void getThePositionPoster(final int position, final List<PosterModel> data) {
		if (!(position >= 0 && position < data.size())) {
			return;
		}
		if (loadingPosition == position) {
			return;
		}
		try {
			if (ths != null && ths.size() != 0) {
				Iterator<Thread> iterator = ths.iterator();
				while (iterator.hasNext()) {
					Thread t = iterator.next();
					if (t.isAlive()) {
						t.interrupt();
					}
				}
				ths.clear();
			}
			// Set before the cache check, so a cached picture still becomes the current position
			// and a second request for it returns early.
			loadingPosition = position;

			if (PostersManager.imgs.containsKey(data.get(position).getImgUrl())) {
				return;
			}
			Thread t = new Thread() {
				private HttpURLConnection conn = null;
				boolean cancelled = false;
				int p = position;

				@Override
				public void interrupt() {
					cancelled = true;
					if (conn != null) {
						conn.disconnect();
						conn = null;
					}
					super.interrupt();
				}

				@Override
				public void run() {
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
					try {
						if (!cancelled && p == loadingPosition) {

							/** 首先检查图片文件夹是否存在 没有就建立一个该文件夹 **/
							File dir = new File("/sdcard/NewBook/cache/");
							if (!dir.exists()) {
								dir.mkdir();
							}
							PosterModel p = data.get(position);
							FileOutputStream fos = null;
							InputStream is = null;
							try {
								/** 图片已在缓存表中时不再下载 **/
								if (PostersManager.imgs.get(p.getImgUrl()) == null) {
									URL url = new URL(p.getImgUrl());
									conn = (HttpURLConnection) url.openConnection();
									conn.setConnectTimeout(3 * 1000); // connection timeout 3 seconds
									try {

										conn.connect();

										int connectTimes = 0;
										while (connectTimes < 3) {
											if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
												break;
											}
											if (connectTimes == 2) {
												conn.setConnectTimeout(5 * 1000);
											}
											conn.connect();
											connectTimes++;

										}

									} catch (Exception e) {
										int connectTimes = 0;
										while (connectTimes < 3) {
											if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
												break;
											}
											if (connectTimes == 2) {
												conn.setConnectTimeout(5 * 1000); // retry timeout 5 seconds
											}
											conn.connect();
											connectTimes++;
										}
									}
									is = conn.getInputStream();
									File img = new File(dir, System.currentTimeMillis() + ".jpg");
									if (img.exists())
										img.delete();
									final String path = img.getAbsolutePath();
									fos = new FileOutputStream(img);
									if (fos != null && is != null) {
										byte[] b = getData(is);
										if (b != null) {
											fos.write(b);
											fos.flush();
											PostersManager.imgs.put(p.getImgUrl(), path);
										}
									}
								}
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								try {
									if (is != null) {
										is.close();
									}
									if (fos != null) {
										fos.close();
									}
									if (conn != null) {
										conn.disconnect();
										conn = null;
									}
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
						ths.remove(this);
						// Unlike the wall version, a cancelled thread sends no message.
						if (!cancelled)
							handler.sendMessage(handler.obtainMessage(
									101, 17, 0));
						super.run();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			};
			ths.add(t);
			t.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only when a context is set and the stored taoBaoUser value is the text "true"; the
	 * default "0" gives false.
	 */
	public boolean isSynchronizeTaoBao() {
		return context != null
				&& context.getSharedPreferences("tongbuUsers", Context.MODE_APPEND)
						.getString("taoBaoUser", "0").equals("true");
	}

	/**
	 * Resolves the link for one good on a background thread and posts message 103 with arg1 21 and
	 * the URL as obj. The thread is not stored in threads, so stopTheSpecelThread cannot cancel
	 * it. A null good does nothing.
	 */
	public void toCommodityPage(final BaoBeiDescModel bbdm) {
		if (bbdm != null) {
			Thread t = new Thread() {
				boolean cancelled = false;

				@Override
				public void run() {
					if (manager == null || threads == null || cancelled) {
						super.run();
						return;
					}
					// Runs first so the click URL is refreshed before session parameters are
					// appended. On failure it is replaced by the item's mobile detail URL.
					convertItem(bbdm);
					String sid = context.getSharedPreferences("UserSession", Context.MODE_APPEND).getString(
							"sid", "");
					String url = bbdm.getClick_url();
					if (sid != null && !sid.trim().equals("") && url != null) {
						// For "detail.jhtml" with sid abc the result starts
						// "detail.jhtml?sid=abc&imsi=". Without a sid or a URL, the URL is sent
						// unchanged, possibly null.
						if (url.endsWith(".jhtml"))// 判断是否已包含其他参数
							url += "?sid=" + sid.trim();
						else
							url += "&sid=" + sid.trim();
						// The IMSI and IMEI are appended as returned, so a null shows up as the
						// text null.
						url += "&imsi=" + Utils.getIMSI(context);
						url += "&imei=" + Utils.getIMEI(context);
						url += "&ttid=" + BaoBeiManager.ttid;
					}
					handler.sendMessage(handler
							.obtainMessage(103, 21, 0, url));
					super.run();
				}

				@Override
				public void interrupt() {
					cancelled = true;
					super.interrupt();
				}
			};
			t.start();

		}
	}

	/**
	 * Requests a mobile convert link for one item, signed with the stored topsession value;
	 * parseBaoBeiConvert then updates data in place. The client is shut down in finally.
	 */
	protected void convertItem(BaoBeiDescModel data) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Map<String, String> map = new HashMap<String, String>();
		HttpClient hc = new DefaultHttpClient(httpParameters);
		CharSequence date = DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date());
		String session = context.getSharedPreferences("UserSession", Context.MODE_APPEND).getString("topsession",
				"");
		map.put("method", "taobao.taobaoke.items.convert");
		map.put("timestamp", date.toString());
		map.put("session", session);
		map.put("pid", BaoBeiManager.pid);
		map.put("app_key", BaoBeiManager.appKey);
		map.put("is_mobile", "true");
		map.put("v", "2.0");
		map.put("sign_method", "md5");
		map.put("format", "json");
		map.put("num_iids", data.getId());
		map.put("fields",
				"num_iid,title,nick,pic_url,price,click_url,commission,ommission_rate,commission_num,commission_volume,shop_click_url,seller_credit_score,item_location,volume");
		HttpPost post = new HttpPost("https://gw.api.taobao.com/router/rest");
		params.add(new BasicNameValuePair("method", "taobao.taobaoke.items.convert"));
		params.add(new BasicNameValuePair("timestamp", date.toString()));
		params.add(new BasicNameValuePair("session", session));
		params.add(new BasicNameValuePair("pid", BaoBeiManager.pid));
		params.add(new BasicNameValuePair("app_key", BaoBeiManager.appKey));
		params.add(new BasicNameValuePair("is_mobile", "true"));
		params.add(new BasicNameValuePair("v", "2.0"));
		params.add(new BasicNameValuePair("sign", orderMap(map)));
		params.add(new BasicNameValuePair("sign_method", "md5"));
		params.add(new BasicNameValuePair("format", "json"));
		params.add(new BasicNameValuePair("num_iids", data.getId()));
		params.add(new BasicNameValuePair(
				"fields",
				"num_iid,title,nick,pic_url,price,click_url,commission,ommission_rate,commission_num,commission_volume,shop_click_url,seller_credit_score,item_location,volume"));
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			post.setEntity(entity);
			String responseBody = hc.execute(post, responseHandler);
			parseBaoBeiConvert(responseBody, data);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (hc != null)
				hc.getConnectionManager().shutdown();
		}
	}

	/**
	 * Takes the first returned item's click URL and, when present, its location. Any failure here,
	 * including an empty item list or a missing click_url, falls back to getItemDesc, so one good
	 * can cost two requests.
	 */
	private void parseBaoBeiConvert(String result, BaoBeiDescModel data) {
		if (result == null || data == null) {
			return;
		}
		Log.e("parseResult", "parseResult" + result);
		try {
			JSONArray items = new JSONObject(result)
					.getJSONObject("taobaoke_items_convert_response")
					.getJSONObject("taobaoke_items").getJSONArray("taobaoke_item");
			// Only the first item is read because a single id was requested.
			data.setClick_url(items.getJSONObject(0).getString("click_url"));
			if (!items.getJSONObject(0).isNull("item_location"))
				data.setLocation(items.getJSONObject(0).getString("item_location"));
		} catch (Exception e1) {
			getItemDesc(data);
			e1.printStackTrace();
		}

	}

	/**
	 * Fallback lookup of the item's own record. parseBaoBeiFormal copies the title, the mobile
	 * detail URL as the click URL, and the city.
	 */
	private void getItemDesc(BaoBeiDescModel data) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Map<String, String> map = new HashMap<String, String>();
		HttpClient hc = new DefaultHttpClient(httpParameters);
		CharSequence date = DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date());
		map.put("method", "taobao.item.get");
		map.put("timestamp", date.toString());
		map.put("app_key", BaoBeiManager.appKey);
		map.put("v", "2.0");
		map.put("sign_method", "md5");
		map.put("format", "json");
		map.put("num_iid", data.getId());
		map.put("fields",
				"wap_detail_url,detail_url,num_iid,title,nick,type,cid,seller_cids,props,input_pids,input_str,pic_url,num,valid_thru,list_time,delist_time,stuff_status,location,price,post_fee,express_fee,ems_fee,has_discount,freight_payer,has_invoice,has_warranty,has_showcase,modified,increment,approve_status,postage_id,product_id,auction_point,property_alias,item_img,prop_img,sku,video,outer_id,is_virtual");
		HttpPost post = new HttpPost("http://gw.api.taobao.com/router/rest");
		params.add(new BasicNameValuePair("method", "taobao.item.get"));
		params.add(new BasicNameValuePair("timestamp", date.toString()));
		params.add(new BasicNameValuePair("app_key", BaoBeiManager.appKey));
		params.add(new BasicNameValuePair("v", "2.0"));
		params.add(new BasicNameValuePair("sign", orderMap(map)));
		params.add(new BasicNameValuePair("sign_method", "md5"));
		params.add(new BasicNameValuePair("format", "json"));
		params.add(new BasicNameValuePair("num_iid", data.getId()));
		params.add(new BasicNameValuePair(
				"fields",
				"wap_detail_url,detail_url,num_iid,title,nick,type,cid,seller_cids,props,input_pids,input_str,pic_url,num,valid_thru,list_time,delist_time,stuff_status,location,price,post_fee,express_fee,ems_fee,has_discount,freight_payer,has_invoice,has_warranty,has_showcase,modified,increment,approve_status,postage_id,product_id,auction_point,property_alias,item_img,prop_img,sku,video,outer_id,is_virtual"));
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			post.setEntity(entity);
			String responseBody = hc.execute(post, responseHandler);
			parseBaoBeiFormal(responseBody, data);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (hc != null)
				hc.getConnectionManager().shutdown();
		}
	}

	/**
	 * Fields are set in order, so a missing location still leaves the title and URL updated.
	 */
	private void parseBaoBeiFormal(String result, BaoBeiDescModel data) {
		if (data == null || result == null || result.trim().equals("")) {
			return;
		}

		try {
			JSONObject item = new JSONObject(result).getJSONObject("item_get_response")
					.getJSONObject("item");
			data.setTitle(item.getString("title"));
			data.setClick_url(item.getString("wap_detail_url"));
			data.setLocation(item.getJSONObject("location").getString("city"));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * True unless the stored request_time equals today's date in yyyy-MM-dd form. It is also true
	 * when no context is set or either value is empty. request_time is only read here, never
	 * written.
	 */
	public static boolean isFirst() {
		LogInfo.LogOut("connFirst start..");
		boolean isFirst = true;
		if (context != null) {
			String str = context.getSharedPreferences("UserSession", Context.MODE_APPEND).getString(
					"request_time", "");
			String time = PostersEngine.getCurrentTime();
			LogInfo.LogOut("request_time:(" + str + ") time:(" + time + ")");

			if (str == null || time == null || str.trim().equals("") || time.trim().equals(""))
				return isFirst;
			if (str.trim().equals(time.trim()))
				isFirst = false;
		}
		return isFirst;

	}

	/**
	 * A new SimpleDateFormat is made on each call because that class is not safe to share between
	 * threads.
	 */
	public static String getCurrentTime() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date curDate = new Date(System.currentTimeMillis());
		return formatter.format(curDate);
	}

}
