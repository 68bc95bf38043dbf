// Stand-in for the Taobao hosts: the open API (gw.api.taobao.com/router/rest), the mobile session API (api.m.taobao.com/rest/api2.do) and the m.taobao.com pages.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static standin.Servers.js;

/**
 * Data from stubs/data/taobao.txt. Signatures, app keys and timestamps are not checked. Every
 * API reply is HTTP 200; a failure is a JSON body without the keys the app reads, as the real
 * service answers. Sign-in is plain: getLoginUrl issues a key, the login page at its url may name
 * a nick for it, and getUserSessionKey / autologin answer a session for any issued key.
 */
final class Taobao {
	static final String PAGE = "http://m.taobao.com/";
	static List<String[]> rows;
	/** Issued login keys -> nick. */
	static final Map<String, String> keys = new ConcurrentHashMap<String, String>();
	static final AtomicInteger nextKey = new AtomicInteger(1000);

	private Taobao() {
	}

	static void load() throws Exception {
		rows = Servers.rows("taobao.txt");
	}

	static void handle(HttpExchange ex, String host, String path, Map<String, String> q) throws Exception {
		if (host.equals("gw.api.taobao.com") && path.equals("/router/rest"))
			Servers.send(ex, 200, Servers.JSON, rest(q));
		else if (host.equals("api.m.taobao.com") && path.equals("/rest/api2.do"))
			Servers.send(ex, 200, Servers.JSON, session(q));
		else if (host.equals("m.taobao.com") && path.equals("/syscheck.htm"))
			Servers.send(ex, 200, Servers.CHARSET_UTF8, "ok");
		else if (host.equals("m.taobao.com") && path.equals("/login.htm")) {
			String key = q.getOrDefault("key", "");
			// The password field is never read, so any password signs in under the submitted nick,
			// unlike the real Taobao login, which checks it; a blank nick falls back to
			// tb_listener.
			if (q.containsKey("nick") && keys.containsKey(key)) {
				keys.put(key, q.get("nick").trim().isEmpty() ? "tb_listener" : q.get("nick").trim());
				html(ex, "登录成功", "<p>" + esc(keys.get(key)) + "，已登录淘宝，请返回应用完成绑定。</p>");
			} else
				html(ex, "淘宝登录", "<form method=\"post\" action=\"/login.htm\"><input type=\"hidden\" name=\"key\" value=\"" + esc(key)
						+ "\"><p>账号 <input name=\"nick\"></p><p>密码 <input name=\"password\" type=\"password\"></p><p><button>登录</button></p></form>");
		} else if (host.equals("m.taobao.com") && path.equals("/item.htm")) {
			String[] i = item(q.getOrDefault("id", ""));
			if (i == null)
				html(ex, "宝贝不存在", "<p>宝贝不存在或已下架。</p>");
			else
				html(ex, i[3], "<img src=\"" + pic(i) + "\"><p>" + esc(i[3]) + "</p><p>￥" + i[5] + "　" + esc(i[4]) + "　" + esc(i[7])
						+ "</p><p><button>立即购买</button></p>");
		} else if (host.equals("m.taobao.com") && path.equals("/tlcy.htm")) {
			StringBuilder sb = new StringBuilder();
			for (String[] i : rows)
				if (i[0].equals("I"))
					sb.append("<li><a href=\"").append(PAGE).append("item.htm?id=").append(i[1]).append("\">").append(esc(i[3])).append("</a> ￥")
							.append(i[5]).append("</li>");
			html(ex, "听书好物", "<ul>" + sb + "</ul>");
		} else
			Servers.send(ex, 404, Servers.CHARSET_UTF8, "no such page");
	}

	private static String rest(Map<String, String> q) {
		String m = q.getOrDefault("method", "");
		switch (m) {
		case "taobao.items.search": {
			String word = q.getOrDefault("q", "").trim(), cid = q.getOrDefault("cid", "0");
			List<String[]> found = new ArrayList<String[]>(), inCat = new ArrayList<String[]>();
			for (String[] i : rows)
				if (i[0].equals("I") && matches(i, word))
					found.add(i);
			StringBuilder cats = new StringBuilder();
			for (String[] k : rows)
				if (k[0].equals("K")) {
					int n = 0;
					for (String[] i : found)
						if (i[2].equals(k[1]))
							n++;
					if (n > 0)
						cats.append(cats.length() == 0 ? "" : ",").append("{\"category_id\":").append(k[1]).append(",\"count\":").append(n).append('}');
				}
			for (String[] i : found)
				if (cid.equals("0") || i[2].equals(cid))
					inCat.add(i);
			List<String[]> page = page(inCat, q, 20);
			if (page.isEmpty())
				return "{\"items_search_response\":{\"total_results\":" + inCat.size() + "}}";
			StringBuilder items = new StringBuilder();
			for (String[] i : page)
				items.append(items.length() == 0 ? "" : ",").append("{\"num_iid\":").append(i[1]).append(",\"title\":").append(js(i[3]))
						.append(",\"nick\":").append(js(i[4])).append(",\"pic_url\":").append(js(pic(i))).append(",\"cid\":").append(i[2])
						.append(",\"price\":").append(js(i[5])).append(",\"type\":\"fixed\",\"delist_time\":\"2030-12-31 23:59:59\",\"post_fee\":\"10.00\"")
						.append(",\"score\":5,\"volume\":").append(i[8]).append('}');
			return "{\"items_search_response\":{\"total_results\":" + inCat.size() + ",\"item_search\":{\"items\":{\"item\":[" + items
					+ "]},\"item_categories\":{\"item_category\":[" + cats + "]}}}}";
		}
		case "taobao.itemcats.get": {
			StringBuilder sb = new StringBuilder();
			for (String cid : q.getOrDefault("cids", "").split(","))
				for (String[] k : rows)
					if (k[0].equals("K") && k[1].equals(cid.trim()))
						sb.append(sb.length() == 0 ? "" : ",").append("{\"cid\":").append(k[1]).append(",\"parent_cid\":").append(k[2])
								.append(",\"name\":").append(js(k[3])).append(",\"is_parent\":false}");
			return "{\"itemcats_get_response\":{\"item_cats\":{\"item_cat\":[" + sb + "]}}}";
		}
		case "taobao.taobaoke.items.convert": {
			StringBuilder sb = new StringBuilder();
			for (String id : q.getOrDefault("num_iids", "").split(",")) {
				String[] i = item(id.trim());
				if (i == null)
					continue;
				// Commission is a flat 5% of the price for every item (price 20.00 gives "1.00"),
				// with commission_rate fixed at "500.00", whereas the real service returns each
				// item's own rate and commission.
				String price = i[5], commission = String.format("%.2f", Double.parseDouble(price) * 0.05);
				sb.append(sb.length() == 0 ? "" : ",").append("{\"num_iid\":").append(i[1]).append(",\"title\":").append(js(i[3]))
						.append(",\"nick\":").append(js(i[4])).append(",\"pic_url\":").append(js(pic(i))).append(",\"price\":").append(js(price))
						.append(",\"click_url\":").append(js(PAGE + "item.htm?id=" + i[1])).append(",\"commission\":").append(js(commission))
						.append(",\"commission_rate\":\"500.00\",\"commission_num\":").append(js(i[8])).append(",\"commission_volume\":")
						.append(js(commission)).append(",\"shop_click_url\":").append(js(PAGE + "tlcy.htm")).append(",\"seller_credit_score\":10")
						.append(",\"item_location\":").append(js(i[7])).append(",\"volume\":").append(i[8]).append('}');
			}
			return sb.length() == 0 ? "{\"taobaoke_items_convert_response\":{\"total_results\":0}}"
					: "{\"taobaoke_items_convert_response\":{\"taobaoke_items\":{\"taobaoke_item\":[" + sb + "]}}}";
		}
		case "taobao.item.get": {
			String[] i = item(q.getOrDefault("num_iid", ""));
			if (i == null)
				return "{\"error_response\":{\"code\":560,\"msg\":\"Remote service error\",\"sub_msg\":\"宝贝不存在\"}}";
			return "{\"item_get_response\":{\"item\":{\"num_iid\":" + i[1] + ",\"title\":" + js(i[3]) + ",\"nick\":" + js(i[4]) + ",\"cid\":" + i[2]
					+ ",\"price\":" + js(i[5]) + ",\"pic_url\":" + js(pic(i)) + ",\"num\":" + i[8] + ",\"type\":\"fixed\",\"wap_detail_url\":"
					+ js(PAGE + "item.htm?id=" + i[1]) + ",\"detail_url\":" + js(PAGE + "item.htm?id=" + i[1]) + ",\"location\":{\"city\":"
					+ js(i[7]) + ",\"state\":" + js(i[7]) + "}}}}";
		}
		case "taobao.huabao.channels.get": {
			StringBuilder sb = new StringBuilder();
			for (String[] h : rows)
				if (h[0].equals("H"))
					sb.append(sb.length() == 0 ? "" : ",").append("{\"id\":").append(h[1]).append(",\"cn_name\":").append(js(h[2]))
							.append(",\"desc\":").append(js(h[3])).append('}');
			return "{\"huabao_channels_get_response\":{\"channels\":{\"poster_channel\":[" + sb + "]}}}";
		}
		case "taobao.huabao.posters.get": {
			List<String[]> all = new ArrayList<String[]>();
			for (String[] o : rows)
				if (o[0].equals("O") && o[2].equals(q.getOrDefault("channel_id", "")))
					all.add(o);
			StringBuilder sb = new StringBuilder();
			for (String[] o : page(all, q, 100))
				sb.append(sb.length() == 0 ? "" : ",").append(poster(o));
			return sb.length() == 0 ? "{\"huabao_posters_get_response\":{\"total_count\":" + all.size() + "}}"
					: "{\"huabao_posters_get_response\":{\"total_count\":" + all.size() + ",\"posters\":{\"poster\":[" + sb + "]}}}";
		}
		case "taobao.huabao.poster.get": {
			String[] o = find("O", q.getOrDefault("poster_id", ""));
			if (o == null)
				return "{\"error_response\":{\"code\":41,\"msg\":\"Invalid arguments:poster_id\"}}";
			StringBuilder sb = new StringBuilder();
			for (String[] p : rows)
				if (p[0].equals("Q") && p[2].equals(o[1]))
					sb.append(sb.length() == 0 ? "" : ",").append(picture(p[1], o[1], p[3], p[4]));
			if (sb.length() == 0) // a poster without pictures of its own shows its cover
				sb.append(picture(o[1] + "0", o[1], o[3], o[6]));
			return "{\"huabao_poster_get_response\":{\"poster\":" + poster(o) + ",\"pics\":{\"poster_picture\":[" + sb + "]}}}";
		}
		case "taobao.huabao.poster.goodsinfo.get": {
			StringBuilder sb = new StringBuilder();
			for (String[] p : rows)
				if (p[0].equals("Q") && p[2].equals(q.getOrDefault("poster_id", "")))
					for (String id : p[5].split(",")) {
						String[] i = item(id);
						if (i != null)
							sb.append(sb.length() == 0 ? "" : ",").append("{\"num_id\":").append(i[1]).append(",\"pic_id\":").append(p[1])
									.append(",\"short_title\":").append(js(i[3].split(" ")[0])).append(",\"title\":").append(js(i[3])).append('}');
					}
			return "{\"huabao_poster_goodsinfo_get_response\":{\"goodsinfolist\":{\"poster_goods_info\":[" + sb + "]}}}";
		}
		default:
			return "{\"error_response\":{\"code\":22,\"msg\":\"Invalid Method\"}}";
		}
	}

	private static String session(Map<String, String> q) {
		String api = q.getOrDefault("api", ""), data = q.getOrDefault("data", "");
		String now = String.valueOf(System.currentTimeMillis());
		String fail = "{\"api\":" + js(api) + ",\"v\":\"androidClient\",\"ret\":[\"FAIL_SYS_SESSION_EXPIRED::令牌无效\"],\"data\":{}}";
		String ok = "{\"api\":" + js(api) + ",\"v\":\"androidClient\",\"ret\":[\"SUCCESS::调用成功\"],\"data\":";
		switch (api) {
		case "com.taobao.wireless.mtop.getLoginUrl": {
			// Issued keys are never removed or timed out, so a key keeps answering
			// getUserSessionKey and autologin until the servers restart, unlike real Taobao
			// sessions, which expire.
			String key = "tk" + nextKey.incrementAndGet();
			keys.put(key, "tb_listener");
			return ok + "{\"key\":" + js(key) + ",\"url\":" + js(PAGE + "login.htm?key=" + key) + "}}";
		}
		case "com.taobao.client.mtop.getUserSessionKey": {
			String key = field(data, "key");
			if (!keys.containsKey(key))
				return fail;
			return ok + "{\"token\":" + js(key) + ",\"sid\":" + js("sid" + key) + ",\"ecode\":" + js("ec" + key) + ",\"nick\":" + js(keys.get(key))
					+ ",\"time\":" + js(now) + ",\"topsession\":" + js("top" + key) + "}}";
		}
		case "com.taobao.client.sys.autologin": {
			String key = field(data, "token");
			if (!keys.containsKey(key))
				return fail;
			return ok + "{\"sid\":" + js("sid" + key) + ",\"ecode\":" + js("ec" + key) + ",\"nick\":" + js(keys.get(key)) + ",\"logintime\":"
					+ js(now) + ",\"topSession\":" + js("top" + key) + "}}";
		}
		default:
			return "{\"api\":" + js(api) + ",\"ret\":[\"FAIL_SYS_API_NOT_FOUNDED::API不存在\"],\"data\":{}}";
		}
	}

	/** An item matches when its title holds the word, the word holds one of its tags, or a tag holds the word. */
	private static boolean matches(String[] i, String word) {
		if (word.isEmpty() || i[3].toLowerCase().contains(word.toLowerCase()))
			return true;
		for (String tag : i[9].split(","))
			if (!tag.isEmpty() && (word.toLowerCase().contains(tag.toLowerCase()) || tag.toLowerCase().contains(word.toLowerCase())))
				return true;
		return false;
	}

	/** page_no (1-based) of page_size rows. */
	private static List<String[]> page(List<String[]> all, Map<String, String> q, int size) {
		size = Math.max(1, Servers.num(q.get("page_size"), size));
		int from = (Math.max(1, Servers.num(q.get("page_no"), 1)) - 1) * size;
		return from >= all.size() ? new ArrayList<String[]>() : all.subList(from, Math.min(all.size(), from + size));
	}

	private static String poster(String[] o) {
		String cover = Servers.MEDIA + o[6];
		return "{\"id\":" + o[1] + ",\"channel_id\":" + o[2] + ",\"title\":" + js(o[3]) + ",\"short_title\":" + js(o[4]) + ",\"tags\":" + js(o[5])
				+ ",\"cover_urls\":" + js(cover + "," + cover) + ",\"created\":" + js(o[7]) + ",\"modified\":" + js(o[7])
				+ ",\"weight\":\"0\",\"hits\":" + (100 + Integer.parseInt(o[1]) % 97) + "}";
	}

	private static String picture(String id, String poster, String desc, String file) {
		return "{\"id\":" + id + ",\"poster_id\":" + poster + ",\"desc\":" + js(desc) + ",\"url\":" + js(Servers.MEDIA + file) + "}";
	}

	private static String[] item(String id) {
		return find("I", id);
	}

	private static String[] find(String kind, String id) {
		for (String[] r : rows)
			if (r[0].equals(kind) && r[1].equals(id))
				return r;
		return null;
	}

	private static String pic(String[] i) {
		return "http://m.taobao.com/media/" + i[6];
	}

	/** A string field of the JSON text the app sends in "data". */
	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		return m.find() ? m.group(1) : "";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void html(HttpExchange ex, String title, String body) throws Exception {
		Servers.send(ex, 200, "text/html; charset=UTF-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
				+ "</title></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>");
	}
}
