// Stand-in for the Sina Weibo API host api.t.sina.com.cn: OAuth 1.0 tokens, users/show.json, statuses/update.json and upload.json.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static standin.Servers.js;

/**
 * Sina accounts are the W rows of stubs/data/accounts.txt. Sign-in is plain: signatures are not
 * checked, and the authorise page signs in the first account at once; once loaded, it sends the
 * browser on (a meta refresh) to the callback given with the request token
 * (myapp://Application.application) with oauth_token and oauth_verifier. The access token for account u is "at" + u (secret "as" + u), so it still holds
 * after the servers restart; users/show and statuses/update answer only for such a token.
 */
final class Sina {
	/** Request token -> {secret, callback, verifier}. */
	static final Map<String, String[]> requests = new ConcurrentHashMap<String, String[]>();
	static final AtomicInteger next = new AtomicInteger(1000);

	private Sina() {
	}

	static void handle(HttpExchange ex, String path, Map<String, String> q) throws Exception {
		Map<String, String> oauth = authorization(ex.getRequestHeaders().getFirst("Authorization"));
		oauth.putAll(q);
		String form = "application/x-www-form-urlencoded; charset=UTF-8";
		switch (path) {
		case "/oauth/request_token": {
			int n = next.incrementAndGet();
			String cb = oauth.getOrDefault("oauth_callback", "");
			requests.put("rt" + n, new String[] { "rs" + n, cb.isEmpty() || cb.equals("oob") ? "myapp://Application.application" : cb, "" });
			Servers.send(ex, 200, form, "oauth_token=rt" + n + "&oauth_token_secret=rs" + n + "&oauth_callback_confirmed=true");
			return;
		}
		case "/oauth/authorize": {
			String token = oauth.getOrDefault("oauth_token", "");
			String[] r = requests.get(token);
			if (r == null) {
				Servers.send(ex, 400, "text/html; charset=UTF-8", "<html><body><p>授权失败：oauth_token 无效</p></body></html>");
				return;
			}
			r[2] = String.valueOf(100000 + next.incrementAndGet());
			String back = r[1] + (r[1].contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier=" + r[2];
			Servers.send(ex, 200, "text/html; charset=UTF-8", "<html><head><meta http-equiv=\"refresh\" content=\"0; url="
					+ back.replace("&", "&amp;") + "\"></head><body><p>已授权，正在返回应用</p></body></html>");
			return;
		}
		case "/oauth/access_token": {
			String[] r = requests.get(oauth.getOrDefault("oauth_token", ""));
			if (r == null || r[2].isEmpty() || !r[2].equals(oauth.get("oauth_verifier"))) {
				Servers.send(ex, 401, form, "error=invalid oauth_verifier");
				return;
			}
			requests.remove(oauth.get("oauth_token"));
			String uid = Servers.row(Servers.accounts, "W")[1];
			Servers.send(ex, 200, form, "oauth_token=at" + uid + "&oauth_token_secret=as" + uid + "&user_id=" + uid);
			return;
		}
		default:
		}
		String[] me = user(oauth.getOrDefault("oauth_token", "").replaceFirst("^at", ""));
		if (me == null || !oauth.get("oauth_token").startsWith("at")) {
			error(ex, 401, "40113:Error: token is invalid!", path);
			return;
		}
		switch (path) {
		case "/users/show.json": {
			String[] u = user(q.getOrDefault("user_id", ""));
			if (u == null)
				error(ex, 400, "20003:Error: user does not exists!", path);
			else
				Servers.send(ex, 200, Servers.JSON, userJson(u));
			return;
		}
		case "/statuses/update.json":
		case "/statuses/upload.json": {
			// The client sends text it has already URL-encoded, so the form field needs a second decoding.
			String text = Servers.decode(q.getOrDefault("status", ""), true);
			if (path.startsWith("/statuses/update") && text.trim().isEmpty()) {
				error(ex, 400, "40012:Error: content is null!", path);
				return;
			}
			String now = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date());
			Servers.send(ex, 200, Servers.JSON, "{\"id\":" + (3000000L + next.incrementAndGet()) + ",\"created_at\":" + js(now) + ",\"text\":" + js(text)
					+ ",\"source\":\"<a href=\\\"http://www.storyapp.example\\\">听书</a>\",\"favorited\":false,\"truncated\":false,\"user\":" + userJson(me) + "}");
			return;
		}
		default:
			error(ex, 404, "40025:Error: request api not found!", path);
		}
	}

	private static String[] user(String id) {
		for (String[] r : Servers.accounts)
			if (r[0].equals("W") && r[1].equals(id))
				return r;
		return null;
	}

	private static String userJson(String[] u) {
		return "{\"id\":" + u[1] + ",\"screen_name\":" + js(u[3]) + ",\"name\":" + js(u[2]) + ",\"province\":\"11\",\"city\":\"1\",\"location\":\"北京\""
				+ ",\"description\":\"\",\"url\":\"\",\"profile_image_url\":\"\",\"domain\":\"\",\"gender\":\"m\",\"followers_count\":12"
				+ ",\"friends_count\":8,\"statuses_count\":3,\"favourites_count\":0,\"created_at\":\"Mon Jan 01 08:00:00 +0800 2024\",\"following\":false"
				+ ",\"allow_all_act_msg\":false,\"geo_enabled\":false,\"verified\":false}";
	}

	private static void error(HttpExchange ex, int code, String msg, String path) throws Exception {
		Servers.send(ex, code, Servers.JSON, "{\"request\":" + js(path) + ",\"error_code\":\"" + code + "\",\"error\":" + js(msg) + "}");
	}

	/** The fields of an "OAuth k="v", ..." header, decoded. */
	private static Map<String, String> authorization(String header) {
		Map<String, String> m = new HashMap<String, String>();
		if (header != null && header.startsWith("OAuth ")) {
			Matcher f = Pattern.compile("([\\w.]+)=\"([^\"]*)\"").matcher(header);
			while (f.find())
				m.put(f.group(1), Servers.decode(f.group(2), false));
		}
		return m;
	}
}
