/*
 * Wraps the calls an Android client makes to a shop's mobile gateway and its REST router: item
 * search, category names, buy-link conversion, login URL and session exchange, auto-login, and a
 * startup ping sent once per day. The public entry points start a background thread, make blocking
 * HTTP posts, and report back by sending Messages to the supplied Handler; each message's
 * what/arg1 pair tells the UI which result arrived. Session state lives in the "UserSession"
 * SharedPreferences. The login step stores a token, the session exchange and auto-login store sid
 * and topsession, and later search and conversion calls read them back. Router requests are signed
 * by orderMap, and the static context is shared by every instance and by the static helpers.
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
import com.ralnenix.manager.BaoBeiManager;
import com.ralnenix.model.BaoBeiDescModel;
import com.ralnenix.model.BaoBeiSearchTypeModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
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

/**
 * Each instance holds a Handler, a manager whose data list and isMore flag it updates, and a map
 * of running threads. The context is static, so the latest constructor or connFirst(Context) call
 * sets it for all instances.
 */
public class BaoBeiEngine {
	/**
	 * Keys into the threads map; a new thread stored under an existing key replaces the earlier
	 * entry.
	 */
	public static String BBLIST = "bblist";
	public static String BBIMG = "bbimg";
	public static String BBDESC = "bbdesc";
	public static String BBDESCIMG = "bbdescimg";
	/**
	 * Static so that the static isFirst and connFirst helpers can read preferences without an
	 * instance.
	 */
	static Context context = null;
	/**
	 * Shared by every DefaultHttpClient this class creates, so the two timeouts set in the
	 * constructor apply to each request.
	 */
	HttpParams httpParameters = new BasicHttpParams();

	/**
	 * Running worker threads by key; a worker removes its own entry only after it has sent its
	 * message.
	 */
	Map<String, Thread> threads = null;
	Handler handler = null;
	BaoBeiManager manager = null;

	public BaoBeiEngine(Handler h, Context context, BaoBeiManager manager) {
		super();
		threads = new HashMap<String, Thread>();
		this.handler = h;
		this.manager = manager;

		// 最大请求时间10秒
		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
		// 每次通信的超时时间设置为10秒
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		BaoBeiEngine.context = context;
	}

	/**
	 * Fetches one page of search results off the UI thread. The thread runs the daily startup
	 * ping, searches with methodType 0, attempts auto-login, and only then posts what=100, arg1=2.
	 * arg2 is 1 when the search returned "ok" and 2 otherwise, and obj is the filled list.
	 */
	public void getBaoBeiList(final String key, final int page,
			final boolean isFirst, final String cid) {
		try {

			Thread t = new Thread() {
				public void run() {
					if (handler != null && threads != null) {
						connFirst();
						try {
							List<BaoBeiDescModel> data = new ArrayList<BaoBeiDescModel>();
							String isOk = getBaoBeiListByKey(key, page, 0, data,
									isFirst, cid);
							// Runs after the search, so the session it refreshes serves the next
							// request, not this one; its return value is ignored.
							BaoBeiEngine.this.autoLoginTaoBao();
							handler.sendMessage(handler.obtainMessage(
									100,
									2,
									isOk.trim().equals("ok") ? 1
											: 2, data));
							threads.remove(BBLIST);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					super.run();
				}
			};
			// Stored before start(), so the entry already exists when run() removes it.
			threads.put(BBLIST, t);
			t.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Fills in titles and checked flags for the given category list on a worker thread, then posts
	 * what=102, arg1=6 with no obj; the caller reads the list it passed in, which is now updated.
	 */
	public void getCategoryType(final List<BaoBeiSearchTypeModel> data) {
		Thread t = new Thread() {
			public void run() {
				if (manager != null) {
					getCategoryData(data);
					handler.sendMessage(handler.obtainMessage(
							102, 6,
							0));
				}
				super.run();
			}
		};
		t.start();
	}

	/**
	 * Resolves a buyable link for one item on a worker thread and posts it as what=101, arg1=11.
	 * convertItem first rewrites the item's click URL in place. When a sid is stored, the sid,
	 * IMSI, IMEI and ttid are appended as query parameters; with no sid the URL is sent unchanged
	 * and may be null.
	 */
	public void getBaoBeiBuyData(final BaoBeiDescModel bbdm) {
		if (bbdm != null) {
			Thread t = new Thread() {
				// Set by interrupt() and read once at the start of run(), so an interrupt after
				// that point does not stop the request.
				boolean cancelled = false;
				public void run() {
					if (manager != null && threads != null && !cancelled) {
						convertItem(bbdm);
						SharedPreferences share = context.getSharedPreferences(
								"UserSession", Context.MODE_APPEND);
						String sid = share.getString("sid", "");
						String url = bbdm.getClick_url();
						if (sid == null || sid.trim().equals("")) {
							
						} else {
							if (url != null) {
								if (url.endsWith(".jhtml")) {
									url += "?sid=" + sid.trim();
								} else {
									url += "&sid=" + sid.trim();
								}
								
								// These appends sit inside the non-null branch, so the device ids
								// are added only together with a sid parameter.
								url += "&imsi="+Utils.getIMSI(context);  
								url += "&imei="+Utils.getIMEI(context);
								url += "&ttid="+BaoBeiManager.ttid;
							}
						}
						handler.sendMessage(handler.obtainMessage(
								101,
								11, 0, url));
						// Uses the same BBDESC key as getBaoBeiBuyDataForPlayer, so starting one
						// replaces the other's map entry.
						threads.remove(BBDESC);
					}
					super.run();
				}

				public void interrupt() {
					this.cancelled = true;
					super.interrupt();
				}
			};
			threads.put(BBDESC, t);
			t.start();
		}
	}

	/**
	 * First step of account binding. Asks the mobile gateway for a login URL (loginTaoBao also
	 * stores the returned token) and posts it as what=103, arg1=16; the URL is "" when the request
	 * or the parse fails.
	 */
	public void synTaoBaoGetLoginURL() {
		new Thread() {
			public void run() {
				String loginUrl = loginTaoBao();
				handler.sendMessage(handler.obtainMessage(
						103,
						16,
						0, loginUrl));
				super.run();
			}
		}.start();

	}

	/**
	 * Second step of binding, meant for after the user has logged in at that URL. Exchanges the
	 * stored token for a session and posts a success or failure text as what=103, arg1=15.
	 */
	public void performSynTaoBao() {
		new Thread() {
			public void run() {
				String info = null;
				if (getUserSessionKey()) {
					info = "账号绑定成功";
				} else {
					info = "账号绑定失败,请登录后重新绑定";
				}
				handler.sendMessage(handler
						.obtainMessage(103,
								15,
								0, info));
			}
		}.start();
	}

	/**
	 * Blocking call that trades the stored token for session data. The sign is the upper-case MD5
	 * of appKey + appSecret + t, where t is the same millisecond timestamp sent in the "t"
	 * parameter. Returns parseSessionJson's result, or false when the post throws.
	 */
	public boolean getUserSessionKey() {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		HttpClient hc = new DefaultHttpClient(httpParameters);
		long currentTime = System.currentTimeMillis();
		SharedPreferences share = BaoBeiEngine.context.getSharedPreferences(
				"UserSession", Context.MODE_APPEND);
		String token = share.getString("token", "");
		// The token is sent under the JSON name "key", the same name parseLoginJson read it from.
		String data = "{\"key\" : \"" + token + "\",\"appkey\" : \""
				+ BaoBeiManager.appKey + "\"}";
		HttpPost post = new HttpPost("https://api.m.taobao.com/rest/api2.do");
		params.add(new BasicNameValuePair("api",
				"com.taobao.client.mtop.getUserSessionKey"));
		params.add(new BasicNameValuePair("imei", Utils.getIMEI(context)));
		params.add(new BasicNameValuePair("imsi", Utils.getIMSI(context)));
		params.add(new BasicNameValuePair("t", String.valueOf(currentTime)));
		params.add(new BasicNameValuePair("v", "androidClient"));
		params.add(new BasicNameValuePair("sign", MD5.md5Upper(BaoBeiManager.appKey
				+ BaoBeiManager.appSecret + currentTime)));
		params.add(new BasicNameValuePair("data", data));

		ResponseHandler<String> responseHandler = new BasicResponseHandler();

		try {
			HttpEntity entity;
			entity = new UrlEncodedFormEntity(params, "UTF-8");
			post.setEntity(entity);
			String responseBody = hc.execute(post, responseHandler);

			return parseSessionJson(responseBody);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (hc != null) {
				// Each call builds its own client, so shutting down its connection manager here
				// releases the connection whatever the outcome.
				hc.getConnectionManager().shutdown();
			}
		}
		return false;
	}

	/**
	 * Saves token, sid, ecode, nick, time and topsession from the "data" object in one commit,
	 * then marks the account as bound. A missing field throws before commit, so nothing is written
	 * and false is returned; a null or blank body also returns false.
	 */
	protected boolean parseSessionJson(String result) {
		boolean isSuccessful = false;
		if (result != null && !result.trim().equals("")) {
			try {
				// 把有效信息保存到本地以后使用
				SharedPreferences share = context.getSharedPreferences(
						"UserSession", Context.MODE_APPEND);
				JSONObject rsp = new JSONObject(result).getJSONObject("data");
				SharedPreferences.Editor editor = share.edit();
				editor.putString("token", rsp.getString("token"));
				String sid = rsp.getString("sid");
				editor.putString("sid", sid);
				editor.putString("ecode", rsp.getString("ecode"));
				String nick = rsp.getString("nick");
				editor.putString("nick", nick);
				editor.putString("time", rsp.getString("time"));
				editor.putString("topsession", rsp.getString("topsession"));
				editor.commit();
				// Writes the flag that isSynchronizeTaoBao checks.
				saveTaoBaoName(nick);
				isSuccessful = true;
			} catch (Exception e) {
				e.printStackTrace();
				isSuccessful = false;
			}
		}
		return isSuccessful;
	}

	/**
	 * 登陆成功保存用户名
	 * 
	 * @param username
	 */
	private void saveTaoBaoName(String username) {
		SharedPreferences taoBao = BaoBeiEngine.context.getSharedPreferences(
				"tongbuUsers", Context.MODE_APPEND);
		SharedPreferences.Editor editor = taoBao.edit();
		editor.putString("taoBaoUser", "true");
		editor.putString("tusername", username);
		editor.commit();
	}

	/**
	 * 返回值是登陆URL地址
	 */
	public String loginTaoBao() {

		// Only IOException is caught here; a null body then reaches parseLoginJson, which returns
		// an empty string.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		HttpClient hc = new DefaultHttpClient(httpParameters);
		long currentTime = System.currentTimeMillis();
		HttpPost post = new HttpPost("https://api.m.taobao.com/rest/api2.do");
		params.add(new BasicNameValuePair("api",
				"com.taobao.wireless.mtop.getLoginUrl"));
		params.add(new BasicNameValuePair("t", String.valueOf(currentTime)));
		params.add(new BasicNameValuePair("v", "androidClient"));
		params.add(new BasicNameValuePair("sign", MD5.md5Upper(BaoBeiManager.appKey
				+ BaoBeiManager.appSecret + currentTime)));
		params.add(new BasicNameValuePair("ttid", BaoBeiManager.ttid));

		// The data field carries only the app key here, whereas getUserSessionKey also sends the
		// token.
		params.add(new BasicNameValuePair("data", "{\"appkey\" : \"" + BaoBeiManager.appKey + "\"}"));
		params.add(new BasicNameValuePair("imei", Utils.getIMEI(context)));
		params.add(new BasicNameValuePair("imsi", Utils.getIMSI(context)));

		String responseBody = null;
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			post.setEntity(entity);
			responseBody = hc.execute(post, responseHandler);
		} catch (IOException e) {
			e.printStackTrace();
		}

		hc.getConnectionManager().shutdown();
		return parseLoginJson(responseBody);
	}

	/**
	 * 登录返回值json处理
	 */
	protected String parseLoginJson(String result) {
		// Starts as "", so a null, blank or malformed response yields an empty URL.
		String url = "";
		if (result != null && !result.trim().equals("")) {
			try {
				SharedPreferences share = BaoBeiEngine.context.getSharedPreferences(
						"UserSession", Context.MODE_APPEND);
				JSONObject json = new JSONObject(result);
				JSONObject rsp = json.getJSONObject("data");
				SharedPreferences.Editor editor = share.edit();
				// The token is stored under "token" but comes from the response field "key";
				// getUserSessionKey and autoLoginTaoBao later send it back.
				editor.putString("token", rsp.getString("key"));
				editor.commit();
				url = rsp.getString("url");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return url;
	}

	/**
	 * Converts one item to a link through the router's items-convert method, using the stored
	 * topsession. On success the item's click URL, and its location when present, are overwritten
	 * in place; on a parse failure parseBaoBeiConvert falls back to getItemDesc.
	 */
	protected void convertItem(BaoBeiDescModel data) {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Copy of the parameters used only for signing. orderMap signs these keys, so any
		// parameter added to the request needs a matching entry here to be covered by the
		// signature.
		Map<String, String> nameValuePair = new HashMap<String, String>();
		HttpClient hc = new DefaultHttpClient(httpParameters);
		// Router timestamp in local time with second precision; both collections use this one
		// value, so the signed and the sent timestamps match.
		CharSequence date = DateFormat.format("yyyy-MM-dd HH:mm:ss",
				new Date());
		SharedPreferences share = BaoBeiEngine.context.getSharedPreferences(
				"UserSession", Context.MODE_APPEND);
		String session = share.getString("topsession", "");
		nameValuePair.put("method", "taobao.taobaoke.items.convert");
		nameValuePair.put("timestamp", date.toString());
		nameValuePair.put("session", session);
		nameValuePair.put("pid", BaoBeiManager.pid);
		nameValuePair.put("app_key", BaoBeiManager.appKey);
		nameValuePair.put("is_mobile", "true");
		nameValuePair.put("v", "2.0");
		nameValuePair.put("sign_method", "md5");
		nameValuePair.put("format", "json");
		nameValuePair.put("num_iids", data.getId());
		nameValuePair
				.put("fields",
						"num_iid,title,nick,pic_url,price,click_url,commission,ommission_rate,commission_num,commission_volume,shop_click_url,seller_credit_score,item_location,volume");
		HttpPost post = new HttpPost("http://gw.api.taobao.com/router/rest");
		params.add(new BasicNameValuePair("method",
				"taobao.taobaoke.items.convert"));
		params.add(new BasicNameValuePair("timestamp", date.toString()));
		params.add(new BasicNameValuePair("session", session));
		params.add(new BasicNameValuePair("pid", BaoBeiManager.pid));
		params.add(new BasicNameValuePair("app_key", BaoBeiManager.appKey));
		params.add(new BasicNameValuePair("is_mobile", "true"));
		params.add(new BasicNameValuePair("v", "2.0"));
		// The sign is computed from the map alone, so the sign never includes itself.
		params.add(new BasicNameValuePair("sign", orderMap(nameValuePair)));
		params.add(new BasicNameValuePair("sign_method", "md5"));
		params.add(new BasicNameValuePair("format", "json"));
		params.add(new BasicNameValuePair("num_iids", data.getId()));
		params.add(new BasicNameValuePair("fields",
				"num_iid,title,nick,pic_url,price,click_url,commission,ommission_rate,commission_num,commission_volume,shop_click_url,seller_credit_score,item_location,volume"));

		ResponseHandler<String> responseHandler = new BasicResponseHandler();

		try {
			HttpEntity entity;
			entity = new UrlEncodedFormEntity(params, "UTF-8");
			post.setEntity(entity);
			String responseBody = hc.execute(post, responseHandler);

			parseBaoBeiConvert(responseBody, data);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (hc != null) {
				hc.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * Reads the first element of taobaoke_item. Only click_url is required; item_location is
	 * copied when present and not null. Any parse error, including an empty array or an error
	 * response, triggers getItemDesc instead. A null result returns without the fallback.
	 */
	private void parseBaoBeiConvert(String result, BaoBeiDescModel data) {
		if (result == null || data == null)
			return;
		Log.e("parseResult", "parseResult" + result);
		try {
			JSONObject responseJson = new JSONObject(result);
			responseJson = responseJson
					.getJSONObject("taobaoke_items_convert_response");
			responseJson = responseJson.getJSONObject("taobaoke_items");
			JSONArray jsonArray = responseJson.getJSONArray("taobaoke_item");
			data.setClick_url(jsonArray.getJSONObject(0).getString("click_url"));
			if (!jsonArray.getJSONObject(0).isNull("item_location")) {
				data.setLocation(jsonArray.getJSONObject(0).getString(
						"item_location"));
			}
		} catch (Exception e) {
			// 转换失败时改用商品详情接口
			getItemDesc(data);
			e.printStackTrace();
		}
	}

	/**
	 * Fallback lookup by item id through the item-get method; it sends no session, only the app
	 * key and a sign.
	 */
	private void getItemDesc(BaoBeiDescModel data) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Map<String, String> nameValuePair = new HashMap<String, String>();
		HttpClient hc = new DefaultHttpClient(httpParameters);
		CharSequence date = DateFormat.format("yyyy-MM-dd HH:mm:ss",
				new Date());
		nameValuePair.put("method", "taobao.item.get");
		nameValuePair.put("timestamp", date.toString());
		nameValuePair.put("app_key", BaoBeiManager.appKey);
		nameValuePair.put("v", "2.0");
		nameValuePair.put("sign_method", "md5");
		nameValuePair.put("format", "json");
		nameValuePair.put("num_iid", data.getId());
		nameValuePair
				.put("fields",
						"wap_detail_url,detail_url,num_iid,title,nick,type,cid,seller_cids,props,input_pids,input_str,pic_url,num,valid_thru,list_time,delist_time,stuff_status,location,price,post_fee,express_fee,ems_fee,has_discount,freight_payer,has_invoice,has_warranty,has_showcase,modified,increment,approve_status,postage_id,product_id,auction_point,property_alias,item_img,prop_img,sku,video,outer_id,is_virtual");
		HttpPost post = new HttpPost("http://gw.api.taobao.com/router/rest");
		params.add(new BasicNameValuePair("method", "taobao.item.get"));
		params.add(new BasicNameValuePair("timestamp", date.toString()));
		params.add(new BasicNameValuePair("app_key", BaoBeiManager.appKey));
		params.add(new BasicNameValuePair("v", "2.0"));
		params.add(new BasicNameValuePair("sign", orderMap(nameValuePair)));
		params.add(new BasicNameValuePair("sign_method", "md5"));
		params.add(new BasicNameValuePair("format", "json"));
		params.add(new BasicNameValuePair("num_iid", data.getId()));
		params.add(new BasicNameValuePair(
				"fields",
				"wap_detail_url,detail_url,num_iid,title,nick,type,cid,seller_cids,props,input_pids,input_str,pic_url,num,valid_thru,list_time,delist_time,stuff_status,location,price,post_fee,express_fee,ems_fee,has_discount,freight_payer,has_invoice,has_warranty,has_showcase,modified,increment,approve_status,postage_id,product_id,auction_point,property_alias,item_img,prop_img,sku,video,outer_id,is_virtual"));

		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		try {
			HttpEntity entity;
			entity = new UrlEncodedFormEntity(params, "UTF-8");
			post.setEntity(entity);
			String responseBody = hc.execute(post, responseHandler);
			parseBaoBeiFormal(responseBody, data);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (hc != null) {
				hc.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * Sets title, click URL (taken from wap_detail_url) and city on the item one by one, so a
	 * missing location still leaves the title and URL set.
	 */
	private void parseBaoBeiFormal(String result, BaoBeiDescModel data) {
		if (data == null || result == null || result.trim().equals("")) {
			return;
		}
		try {
			JSONObject responseJson = new JSONObject(result);
			responseJson = responseJson.getJSONObject("item_get_response");
			responseJson = responseJson.getJSONObject("item");
			data.setTitle(responseJson.getString("title"));
			data.setClick_url(responseJson.getString("wap_detail_url"));
			data.setLocation(responseJson.getJSONObject("location").getString(
					"city"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requests names for the categories whose ids are in data, joined by getCid, and lets
	 * parseBaoBeiChanel write the names back into the same objects. Returns at once for a null
	 * list.
	 */
	protected void getCategoryData(List<BaoBeiSearchTypeModel> data) {
		if (data == null) {
			return;
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Map<String, String> nameValuePair = new HashMap<String, String>();
		HttpClient hc = new DefaultHttpClient(httpParameters);
		CharSequence date = DateFormat.format("yyyy-MM-dd HH:mm:ss",
				new Date());
		// Comma-joined ids, for example "16,30".
		String cids = getCid(data);
		Log.e("getCid", cids + "");
		nameValuePair.put("method", "taobao.itemcats.get");
		nameValuePair.put("timestamp", date.toString());
		nameValuePair.put("app_key", BaoBeiManager.appKey);
		nameValuePair.put("v", "2.0");
		nameValuePair.put("cids", cids);
		nameValuePair.put("sign_method", "md5");
		nameValuePair.put("format", "json");
		nameValuePair.put("fields", "cid,parent_cid,name,is_parent");
		HttpPost post = new HttpPost("http://gw.api.taobao.com/router/rest");
		params.add(new BasicNameValuePair("method", "taobao.itemcats.get"));
		params.add(new BasicNameValuePair("timestamp", date.toString()));
		params.add(new BasicNameValuePair("app_key", BaoBeiManager.appKey));
		params.add(new BasicNameValuePair("v", "2.0"));
		params.add(new BasicNameValuePair("cids", cids));
		params.add(new BasicNameValuePair("sign", orderMap(nameValuePair)));
		params.add(new BasicNameValuePair("sign_method", "md5"));
		params.add(new BasicNameValuePair("format", "json"));
		params.add(new BasicNameValuePair("fields",
				"cid,parent_cid,name,is_parent"));

		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		try {
			HttpEntity entity;
			entity = new UrlEncodedFormEntity(params, "UTF-8");
			post.setEntity(entity);
			String responseBody = hc.execute(post, responseHandler);
			parseBaoBeiChanel(responseBody, data);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (hc != null) {
				hc.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * 淘宝频道
	 * 
	 * @param responseBody
	 */
	private void parseBaoBeiChanel(String responseBody,
			List<BaoBeiSearchTypeModel> data) {
		// For each returned category that has a name, the first entry in data with the same id
		// gets that name. The entry is checked only when its id equals the stored "cid"
		// preference, which defaults to "0". Entries with no match in the response keep their old
		// title and checked flag.
		if (responseBody != null && !"".equals(responseBody.trim())) {
			String str = null;
			try {
				str = new String(responseBody.getBytes("UTF-8"), "UTF-8");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			SharedPreferences share = context.getSharedPreferences(
					BaoBeiManager.USER_BAOBEI_CHANEL,
					Context.MODE_APPEND);
			String cid = share.getString("cid", "0");
			try {
				// Line breaks in the body are turned into "." before parsing.
				JSONObject responseJson = new JSONObject(str.replaceAll("\n",
						".").replaceAll("\r", ".").replaceAll("\n\r", "."));
				responseJson = responseJson
						.getJSONObject("itemcats_get_response");
				responseJson = responseJson.getJSONObject("item_cats");
				JSONArray listArray = responseJson.getJSONArray("item_cat");
				for (int i = 0; i < listArray.length(); i++) {
					String id = listArray.getJSONObject(i).getString("cid");
					if (!listArray.getJSONObject(i).isNull("name")) {
						for (int j = 0; j < data.size(); j++) {
							if (data.get(j).getId() != null
									&& data.get(j).getId().equals(id)) {
								data.get(j).setTitle(
										listArray.getJSONObject(i).getString(
												"name"));
								if (id.equals(cid)) {
									data.get(j).setChecked(true);
								} else {
									data.get(j).setChecked(false);
								}
								// Stops at the first match, so duplicate ids in data leave later
								// copies untouched.
								break;
							}
						}
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Joins the ids with commas and drops the trailing one: ids "1" and "2" build "1,2,", and the
	 * substring keeps "1,2". Returns null for a null or empty list.
	 */
	private String getCid(List<BaoBeiSearchTypeModel> data) {
		if (data == null || data.size() <= 0) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		String param;
		for (int i = 0; i < data.size(); i++) {
			sb.append(data.get(i).getId() + ",");
		}
		param = sb.toString();
		param = param.substring(0, sb.length() - 1);

		return param;
	}

	/**
	 * Dispatches on methodType. 0 runs the search and returns "ok" or "error" after parsing into
	 * data; 1 returns the raw response body of the commission listing without parsing it; any
	 * other value returns null. isFirst and cid are used only by the search path.
	 */
	public String getBaoBeiListByKey(String key, int page, int methodType,
			List<BaoBeiDescModel> data, boolean isFirst, String cid) {

		if (methodType == 0) {
			return getBaoBeiByKeyUseSearchMethod(key, page, data, isFirst, cid);
		} else if (methodType == 1) {
			return getBaoBeiByKeyUseGetMethod(key, page, data);
		}
		return null;
	}

	/**
	 * Requests the given page with 20 items per page. A cid that is null, blank or "0" means all
	 * categories and is left out of both the signed map and the request. Returns null for a null
	 * key and "error" when the post throws.
	 */
	private String getBaoBeiByKeyUseSearchMethod(String key, int page,
			List<BaoBeiDescModel> data, boolean isFirst, String cid) {
		if (key == null) {
			return null;
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Map<String, String> nameValuePair = new HashMap<String, String>();
		HttpClient hc = new DefaultHttpClient(httpParameters);
		CharSequence date = DateFormat.format("yyyy-MM-dd HH:mm:ss",
				new Date());
		SharedPreferences share = BaoBeiEngine.context.getSharedPreferences(
				"UserSession", Context.MODE_APPEND);
		String sid = share.getString("sid", "");
		nameValuePair.put("method", "taobao.items.search");
		nameValuePair.put("timestamp", date.toString());
		nameValuePair.put("app_key", BaoBeiManager.appKey);
		nameValuePair.put("v", "2.0");
		nameValuePair.put("session", sid);
		nameValuePair.put("fields",
				"num_iid,title,nick,pic_url,cid,price,type,delist_time,post_fee,score,volume");
		nameValuePair.put("page_no", page + "");
		nameValuePair.put("page_size", 20 + "");
		nameValuePair.put("sign_method", "md5");
		nameValuePair.put("format", "json");
		if (cid != null && !cid.trim().equals("0") && !cid.trim().equals("")) {
			nameValuePair.put("cid", cid);
		}
		nameValuePair.put("q", key.trim());
		HttpPost post = new HttpPost("http://gw.api.taobao.com/router/rest");
		params.add(new BasicNameValuePair("method", "taobao.items.search"));
		params.add(new BasicNameValuePair("timestamp", date.toString()));
		params.add(new BasicNameValuePair("app_key", BaoBeiManager.appKey));
		params.add(new BasicNameValuePair("v", "2.0"));
		params.add(new BasicNameValuePair("session", sid));
		params.add(new BasicNameValuePair("fields",
				"num_iid,title,nick,pic_url,cid,price,type,delist_time,post_fee,score,volume"));
		params.add(new BasicNameValuePair("page_no", page + ""));
		params.add(new BasicNameValuePair("page_size", 20 + ""));
		params.add(new BasicNameValuePair("sign", orderMap(nameValuePair)));
		params.add(new BasicNameValuePair("sign_method", "md5"));
		params.add(new BasicNameValuePair("format", "json"));
		params.add(new BasicNameValuePair("q", key.trim()));
		// Uses the same condition as the signed map above, so cid is either both signed and sent,
		// or neither.
		if (cid != null && !cid.trim().equals("0") && !cid.trim().equals("")) {
			params.add(new BasicNameValuePair("cid", cid));
		}

		ResponseHandler<String> responseHandler = new BasicResponseHandler();

		try {
			HttpEntity entity;
			entity = new UrlEncodedFormEntity(params, "UTF-8");
			post.setEntity(entity);
			String responseBody = hc.execute(post, responseHandler);

			return parseResultUseSearch(responseBody, data, isFirst, page);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (hc != null) {
				hc.getConnectionManager().shutdown();
			}
		}
		return "error";
	}

	/**
	 * Unlike the search path, the category comes from the stored "cid" preference rather than a
	 * parameter, and results are sorted by commission count, descending. Returns "" on failure.
	 */
	private String getBaoBeiByKeyUseGetMethod(String key, int page,
			List<BaoBeiDescModel> data) {
		if (key == null) {
			return null;
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Map<String, String> nameValuePair = new HashMap<String, String>();
		HttpClient hc = new DefaultHttpClient(httpParameters);
		CharSequence date = DateFormat.format("yyyy-MM-dd HH:mm:ss",
				new Date());
		SharedPreferences share = BaoBeiEngine.context.getSharedPreferences(
				"UserSession", Context.MODE_APPEND);
		String sid = share.getString("sid", "");
		String result = "";
		SharedPreferences bbCid = BaoBeiEngine.context.getSharedPreferences(
				BaoBeiManager.USER_BAOBEI_CHANEL, Context.MODE_APPEND);
		String cid = bbCid.getString("cid", "0");
		nameValuePair.put("method", "taobao.taobaoke.items.get");
		nameValuePair.put("timestamp", date.toString());
		nameValuePair.put("app_key", BaoBeiManager.appKey);
		nameValuePair.put("v", "2.0");
		nameValuePair.put("session", sid);
		nameValuePair.put("sort", "commissionNum_desc");
		nameValuePair.put("page_no", page + "");
		nameValuePair.put("sign_method", "md5");
		nameValuePair.put("format", "json");
		if (cid != null && !cid.trim().equals("0") && !cid.trim().equals("")) {
			nameValuePair.put("cid", cid);
		}
		nameValuePair
				.put("fields",
						"num_iid,title,nick,pic_url,price,click_url,commission,commission_rate,commission_num,commission_volume,shop_click_url,seller_credit_score,item_location,volume ");
		nameValuePair.put("keyword", key.trim());
		nameValuePair.put("pid", BaoBeiManager.pid);
		HttpPost post = new HttpPost("http://gw.api.taobao.com/router/rest");
		params.add(new BasicNameValuePair("method",
				"taobao.taobaoke.items.get"));
		params.add(new BasicNameValuePair("timestamp", date.toString()));
		params.add(new BasicNameValuePair("app_key", BaoBeiManager.appKey));
		params.add(new BasicNameValuePair("v", "2.0"));
		params.add(new BasicNameValuePair("session", sid));
		params.add(new BasicNameValuePair("sort", "commissionNum_desc"));
		params.add(new BasicNameValuePair("page_no", page + ""));
		params.add(new BasicNameValuePair("sign", orderMap(nameValuePair)));
		params.add(new BasicNameValuePair("sign_method", "md5"));
		params.add(new BasicNameValuePair("format", "json"));
		if (cid != null && !cid.trim().equals("0") && !cid.trim().equals("")) {
			params.add(new BasicNameValuePair("cid", cid));
		}
		params.add(new BasicNameValuePair("fields",
				"num_iid,title,nick,pic_url,price,click_url,commission,commission_rate,commission_num,commission_volume,shop_click_url,seller_credit_score,item_location,volume "));
		params.add(new BasicNameValuePair("keyword", key.trim()));
		params.add(new BasicNameValuePair("pid", BaoBeiManager.pid));
		ResponseHandler<String> responseHandler = new BasicResponseHandler();

		try {
			HttpEntity entity;
			entity = new UrlEncodedFormEntity(params, "UTF-8");
			post.setEntity(entity);
			result = hc.execute(post, responseHandler);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (hc != null) {
				hc.getConnectionManager().shutdown();
			}
		}
		return result;
	}

	/**
	 * Parses one search page. Each item is appended to baobeis. On the first page the manager's
	 * category list also gets an id-"0" entry when none exists (checked when the stored cid is
	 * "0"), plus one unchecked entry, with its count and no title, for each returned category id
	 * not yet listed. manager.isMore is then set from total_results. Returns "ok", or "error" on
	 * null input or any parse failure.
	 */
	public String parseResultUseSearch(String result,
			List<BaoBeiDescModel> baobeis, boolean isFirst, int page) {
		if (result == null) {
			return "error";
		}
		if (baobeis == null) {
			return "error";
		}
		Log.e("parseResultUseSearch",
				new StringBuilder("parseResultUseSearch:").append(result)
						.toString());
		try {
			JSONObject responseJson = new JSONObject(result);
			JSONObject responseSearch = responseJson.getJSONObject("items_search_response");
			responseJson = responseSearch.getJSONObject("item_search");
			JSONObject responseItemCategories = responseJson
					.getJSONObject("item_categories");
			responseJson = responseJson.getJSONObject("items");
			JSONArray i_item = responseJson.getJSONArray("item");
			JSONArray c_item = responseItemCategories
					.getJSONArray("item_category");
			// Every listed field is required; a missing one throws, leaving the items already
			// added in baobeis and returning "error".
			for (int i = 0; i < i_item.length(); i++) {
				BaoBeiDescModel bb = new BaoBeiDescModel();
				bb.setId(i_item.getJSONObject(i).getString("num_iid"));
				bb.setCid(i_item.getJSONObject(i).getString("cid"));
				bb.setDelist_time(i_item.getJSONObject(i).getString(
						"delist_time"));
				bb.setPic_url(i_item.getJSONObject(i).getString("pic_url"));
				bb.setPrice(i_item.getJSONObject(i).getString("price"));
				bb.setTitle(i_item.getJSONObject(i).getString("title"));
				bb.setVolume(i_item.getJSONObject(i).getString("volume"));
				bb.setNick(i_item.getJSONObject(i).getString("nick"));
				bb.setPost_fee(i_item.getJSONObject(i).getString("post_fee"));
				bb.setScore(i_item.getJSONObject(i).getString("score"));
				bb.setType(i_item.getJSONObject(i).getString("type"));
				baobeis.add(bb);
			}
			if (isFirst) {
				SharedPreferences bbCid = BaoBeiEngine.context.getSharedPreferences(
						BaoBeiManager.USER_BAOBEI_CHANEL,
						Context.MODE_APPEND);
				String cid = bbCid.getString("cid", "0");
				boolean noComing = true;
				for (int i = 0; i < manager.data.size(); i++) {
					if (manager.data.get(i).getId().equals("0")) {
						noComing = false;
						break;
					}
				}
				// The id-"0" entry keeps manager.data non-empty, which the merge loop below needs
				// in order to reach its last index.
				if (noComing) {
					BaoBeiSearchTypeModel btm = new BaoBeiSearchTypeModel();
					btm.setId("0");
					btm.setTitle("全部");
					if (cid.equals("0")) {
						btm.setChecked(true);
					}
					manager.data.add(btm);
				}

				for (int i = 0; i < c_item.length(); i++) {
					String id = c_item.getJSONObject(i).getString(
							"category_id");
					// Appends only when the scan reaches the last element without a match; a match
					// breaks out. Example: with ids "0","16" and category "30", both differ and
					// j=1 is last, so "30" is added. The list then grows and the next index
					// matches, so nothing is added twice.
					for (int j = 0; j < manager.data.size(); j++) {
						if (!manager.data.get(j).getId().trim().equals(id)) {
							if (j == manager.data.size() - 1) {
								BaoBeiSearchTypeModel bbst = new BaoBeiSearchTypeModel();
								bbst.setId(id);
								bbst.setCount(c_item.getJSONObject(i)
										.getString("count"));
								bbst.setChecked(false);
								manager.data.add(bbst);
							}
						} else {
							break;
						}
					}
				}
			}
			String totle = responseSearch.getString("total_results");
			if (totle != null && !"".equals(totle.trim())) {
				// More pages exist while the total exceeds the items seen so far. Example: total
				// 45, page 2 with 20 items gives 20+20=40 < 45, so isMore is true; page 3 with 5
				// items gives 40+5=45 ≤ 45, so it is false. This holds because getBaoBeiList
				// passes a fresh list holding only this page's items.
				if (Integer.parseInt(totle) <= (page - 1) * 20 + baobeis.size()) {
					this.manager.isMore = false;
				} else {
					this.manager.isMore = true;
				}
			} else {
				this.manager.isMore = false;
			}
			return "ok";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "error";
	}

	/*
	 * 自动登录淘宝，需本地已有token；返回登录结果解析值，无token时返回空字符串
	 */
	public String autoLoginTaoBao() {
		// Without a context the preferences cannot be read, so nothing is sent.
		if (context == null)
			return "";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		HttpClient hc = new DefaultHttpClient(httpParameters);

		SharedPreferences share = BaoBeiEngine.context.getSharedPreferences(
				"UserSession", Context.MODE_APPEND);
		// Without a stored token nothing is sent and "" is returned.
		String data = share.getString("token", "");
		String nick = share.getString("nick", "");
		if (data != null && !data.trim().equals("")) {

			long currentTime = System.currentTimeMillis();
			String result = null;
			String imei = Utils.getIMEI(context) == null ? ""
					: Utils.getIMEI(context).trim();
			String imsi = Utils.getIMSI(context) == null ? ""
					: Utils.getIMSI(context).trim();
			// appsign is orderMap over appkey, appsecret and nick, so the hashed string is the
			// secret, then "appkey", "appsecret" and "nick" each followed by its value, then the
			// secret again.
			Map<String, String> map = new HashMap<String, String>();
			map.put("appkey", BaoBeiManager.appKey);
			map.put("appsecret", BaoBeiManager.appSecret);
			map.put("nick", nick);
			HttpPost post = new HttpPost("https://api.m.taobao.com/rest/api2.do");
			params.add(new BasicNameValuePair("api",
					"com.taobao.client.sys.autologin"));
			params.add(new BasicNameValuePair("imei", imei));
			params.add(new BasicNameValuePair("imsi", imsi));
			params.add(new BasicNameValuePair("t", String.valueOf(currentTime)
					.trim()));
			params.add(new BasicNameValuePair("v", "androidClient"));
			params.add(new BasicNameValuePair("data", "{\"token\" : \"" + data
					+ "\",\"appkey\":\"" + BaoBeiManager.appKey + "\"" + ",\"appsign\":\"" + orderMap(map) + "\"}"));
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			try {
				HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
				post.setEntity(entity);
				result = hc.execute(post, responseHandler);

			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.e("TEST", new StringBuilder("success! : ").append(result != null)
					.toString());

			hc.getConnectionManager().shutdown();
			// parseAutoLoginJson returns "" for a null body (the case when the post threw), "ok"
			// after storing the new session, and "error" when a field is missing.
			return parseAutoLoginJson(result);
		}
		return "";
	}

	/**
	 * 登录返回值json处理
	 */
	protected String parseAutoLoginJson(String result) {
		// Three outcomes: "" for no body, "ok" once every field is committed, "error" when parsing
		// fails, in which case nothing is written.
		String isOk = "";
		if (result != null && !result.trim().equals("")) {
			try {
				SharedPreferences share = BaoBeiEngine.context.getSharedPreferences(
						"UserSession", Context.MODE_APPEND);
				JSONObject json = new JSONObject(result);
				JSONObject rsp = json.getJSONObject("data");
				SharedPreferences.Editor editor = share.edit();
				editor.putString("sid", rsp.getString("sid"));
				editor.putString("ecode", rsp.getString("ecode"));
				editor.putString("nick", rsp.getString("nick"));
				editor.putString("logintime", rsp.getString("logintime"));
				// The response field is "topSession", but it is stored as "topsession", the key
				// convertItem reads.
				editor.putString("topsession", rsp.getString("topSession"));
				editor.commit();
				isOk = "ok";
			} catch (Exception e) {
				e.printStackTrace();
				isOk = "error";
			}
		}
		return isOk;
	}

	/**
	 * Builds the router signature: keys sorted by String.compareTo, then appSecret + key1 + value1
	 * + key2 + value2 … + appSecret, hashed to upper-case MD5. Example: {v="2.0", format="json"}
	 * gives secret + "formatjson" + "v2.0" + secret. A null value is appended as the text "null";
	 * a null map returns "".
	 */
	private String orderMap(Map<String, String> map) {
		String sign = "";
		if (map != null) {
			int len = map.size(), i = 0, j;

			String[] str = new String[len];

			Iterator<String> it = map.keySet().iterator();
			while (it.hasNext()) {
				str[i] = it.next();
				i++;
			}

			// 参数名按字典序排序后拼接签名
			for (i = 0; i < str.length; i++)
				for (j = i + 1; j < str.length; j++) {
					String temp = str[i];
					if (str[i].compareTo(str[j]) > 0) {
						str[i] = str[j];
						str[j] = temp;
					}
				}
			int ii = 0;
			StringBuilder sb = new StringBuilder();
			sb.append(BaoBeiManager.appSecret);

			for (ii = 0; ii < str.length; ii++) {
				sb.append(str[ii]).append(map.get(str[ii]));
			}
			sb.append(BaoBeiManager.appSecret);
			sign = MD5.md5Upper(sb.toString());
		}
		return sign;
	}

	/**
	 * True unless a stored request_time equals today's date string; with no context or no stored
	 * time it returns true, so the startup ping runs.
	 */
	public static boolean isFirst() {
		LogInfo.LogOut("connFirst start..");
		boolean isfirst = true;
		if (context != null) {

			// 上次请求时间
			SharedPreferences share = context.getSharedPreferences(
					"UserSession", Context.MODE_APPEND);
			String request_time = share.getString("request_time", "");

			// 取当前时间
			String time = BaoBeiEngine.getCurrentTime();
			LogInfo.LogOut("request_time:(" + request_time + ") time:(" + time
					+ ")");

			if (request_time != null && time != null
					&& !request_time.trim().equals("")) {
				if (request_time.trim().equals(time.trim())) { // 不是第一次
					isfirst = false;
				}
			}

		}
		return isfirst;
	}

	/**
	 * Sends the startup ping at most once per calendar day that succeeds. request_time is written
	 * only after an HTTP 200, so a failed ping is retried on the next call. A fixed id replaces an
	 * unavailable IMEI, and the IMSI falls back to the IMEI.
	 */
	public static void connFirst() {
		if (isFirst()) {
			LogInfo.LogOut("connFirst connect..");
			HttpURLConnection conn = null;

			try {
				String imeiStr = Utils.getIMEI(context);
				String imsiStr = Utils.getIMSI(context);
				if (imeiStr == null)
					imeiStr = "000000000000001";
				if(imsiStr == null)
					imsiStr = imeiStr;
				URL url = new URL("http://m.taobao.com/syscheck.htm?ttid="
						+ BaoBeiManager.ttid + "&imei=" + imeiStr + "&imsi="
						+ imsiStr + "&clt_act=startup");
				LogInfo.LogOut("connFirst url:" + url);
				conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				int responseCode = conn.getResponseCode();
				LogInfo.LogOut("connFirst responseCode=" + responseCode);

				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
					byte[] buff = new byte[512];
					int rc = 0;
					// The body is read fully but only logged.
					while ((rc = conn.getInputStream().read(buff, 0, 512)) > 0) {
						swapStream.write(buff, 0, rc);
					}
					byte[] rs = swapStream.toByteArray();
					LogInfo.LogOut("connFirst rs=" + new String(rs));

					SharedPreferences share = context.getSharedPreferences(
							"UserSession", Context.MODE_APPEND);
					// Stores today's day string, so isFirst returns false for the rest of that
					// day.
					String time = BaoBeiEngine.getCurrentTime();
					share.edit().putString("request_time", time).commit();
				} else {
					LogInfo.LogOut("connFirst rs=null");
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		LogInfo.LogOut("connFirst complete..");

	}

	/**
	 * Lets code without an engine instance set the shared context and run the ping.
	 */
	public static void connFirst(Context ctx) {
		context = ctx;
		connFirst();
	}

	/**
	 * Day precision only, so isFirst's comparison changes once per local calendar day.
	 */
	public static String getCurrentTime() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		return formatter.format(curDate);
	}

	/**
	 * True only after saveTaoBaoName has run, that is after a successful session exchange; the
	 * default "0" counts as false.
	 */
	public boolean isSynchronizeTaoBao() {
		boolean isSynTao = false;
		if (context != null) {
			SharedPreferences tongbu = context.getSharedPreferences(
					"tongbuUsers", Context.MODE_APPEND);
			if (tongbu.getString("taoBaoUser", "0").equals("true")) {
				isSynTao = true;
			}
		}
		return isSynTao;
	}

	/**
	 * Like getBaoBeiBuyData, but the parameters are always appended to a non-null URL. With no
	 * stored sid it uses "s" followed by at most the first 15 characters of the IMEI. Posts
	 * what=200, arg1=11; there is no cancel flag, and interrupt() only delegates.
	 */
	public void getBaoBeiBuyDataForPlayer(final BaoBeiDescModel bbdm) {
		if (bbdm != null) {
			Thread t = new Thread() {
				public void run() {
					if (manager != null && threads != null) {
						convertItem(bbdm);
						SharedPreferences share = context.getSharedPreferences(
								"UserSession", Context.MODE_APPEND);
						String sid = share.getString("sid", "");
						String url = bbdm.getClick_url();
						String ims = "";
						// Keeps at most 15 characters: a 16-character id is cut to its first 15,
						// and a shorter one is used whole.
						if (Utils.getIMEI(context).length() >= 15) {
							ims = Utils.getIMEI(context).substring(0, 15);
						} else {
							ims = Utils.getIMEI(context).substring(0,
									Utils.getIMEI(context).length());
						}
						if (sid == null || sid.trim().equals("")) {
							sid = "s" + ims;
						}
						if (url != null) {
							if (url.endsWith(".jhtml")) {
								url += "?sid=" + sid.trim();
							} else {
								url += "&sid=" + sid.trim();
							}
							url += "&imsi=" + Utils.getIMSI(context);
							url += "&imei=" + Utils.getIMEI(context);
							url += "&ttid=" + BaoBeiManager.ttid;
						}
						handler.sendMessage(handler.obtainMessage(
								200,
								11,
								0, url));
						threads.remove(BBDESC);
					}
					super.run();
				}

				public void interrupt() {
					super.interrupt();
				}
			};
			threads.put(BBDESC, t);
			t.start();
		}
	}

}
