// Stand-in for the weibo4andriod Weibo client: posts a status to the Sina Weibo API over plain HTTP.
package weibo4andriod;

/*
 * Requests this stand-in sends (the only ones; sign-in and users/show are done by the app's own
 * com.ralnenix.Utils.OAuth, not here):
 *
 * 1. updateStatus(text):
 *    POST http://api.t.sina.com.cn/statuses/update.json
 *    Content-Type: application/x-www-form-urlencoded; charset=UTF-8
 *    Authorization: OAuth oauth_consumer_key="<CONSUMER_KEY>", oauth_token="<token>",
 *        oauth_signature_method="PLAINTEXT", oauth_signature="<CONSUMER_SECRET>&<tokenSecret>",
 *        oauth_version="1.0"   (each value percent-encoded as UTF-8)
 *    body: source=<CONSUMER_KEY>&status=<text, form-encoded as UTF-8>
 *    The app hands over text that it has already URL-encoded, so after one form-decoding the
 *    server sees percent-escapes (e.g. "%E9%80%9A..."); decode twice to get the words.
 * 2. uploadStatus(text, image) (never sent by the app as it stands):
 *    POST http://api.t.sina.com.cn/statuses/upload.json, same Authorization header,
 *    multipart/form-data with a "status" field and a "pic" file part.
 *
 * Reply wanted for both: HTTP 200 with a JSON status object holding at least a numeric "id",
 * e.g. {"id":1001,"text":"..."}. Any other status code, or a body without "id", throws, and the
 * app reports a failed share.
 */

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.json.JSONObject;

public class Weibo {
	public static String CONSUMER_KEY = "";
	public static String CONSUMER_SECRET = "";
	static final String BASE_URL = "http://api.t.sina.com.cn/";

	private String token;
	private String tokenSecret;

	public void setToken(String token, String tokenSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	public Status updateStatus(String status) throws Exception {
		HttpURLConnection conn = open("statuses/update.json",
				"application/x-www-form-urlencoded; charset=UTF-8");
		write(conn, ("source=" + enc(CONSUMER_KEY) + "&status=" + enc(status)).getBytes("UTF-8"));
		return reply(conn);
	}

	public Status uploadStatus(String status, File image) throws Exception {
		String boundary = "----weibo" + System.currentTimeMillis();
		HttpURLConnection conn = open("statuses/upload.json",
				"multipart/form-data; boundary=" + boundary);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"status\"\r\n\r\n"
				+ status + "\r\n--" + boundary
				+ "\r\nContent-Disposition: form-data; name=\"pic\"; filename=\"" + image.getName()
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		body.write(Files.readAllBytes(image.toPath()));
		body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		write(conn, body.toByteArray());
		return reply(conn);
	}

	private HttpURLConnection open(String path, String contentType) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", contentType);
		conn.setRequestProperty("Authorization", "OAuth oauth_consumer_key=\"" + enc(CONSUMER_KEY)
				+ "\", oauth_token=\"" + enc(token)
				+ "\", oauth_signature_method=\"PLAINTEXT\", oauth_signature=\""
				+ enc(enc(CONSUMER_SECRET) + "&" + enc(tokenSecret))
				+ "\", oauth_version=\"1.0\"");
		return conn;
	}

	private static void write(HttpURLConnection conn, byte[] body) throws IOException {
		OutputStream out = conn.getOutputStream();
		out.write(body);
		out.close();
	}

	private static Status reply(HttpURLConnection conn) throws Exception {
		int code = conn.getResponseCode();
		if (code != 200) {
			conn.disconnect();
			throw new IOException("HTTP " + code);
		}
		InputStream in = conn.getInputStream();
		String text = new String(in.readAllBytes(), "UTF-8");
		in.close();
		return new Status(new JSONObject(text));
	}

	private static String enc(String s) throws IOException {
		return URLEncoder.encode(s == null ? "" : s, "UTF-8");
	}
}
