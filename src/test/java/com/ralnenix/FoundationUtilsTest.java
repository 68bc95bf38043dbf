package com.ralnenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnenix.Utils.HttpUtils;
import com.ralnenix.Utils.Json;
import com.ralnenix.Utils.MD5;
import com.ralnenix.mp3.MP3;
import com.ralnenix.mp3.Mp3Info;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * Issue 2: Utils and mp3 as their callers use them; plain JVM, no Android class. (Macdecode is tested under
 * Robolectric in FoundationScreensTest: a JNI library loads into one class loader per JVM, the sandbox's.)
 */
public class FoundationUtilsTest {

	/** MP3 through the calls and buffering of PlayMp3Engine.DecoderInit/DecodeAndPlay, over the served tone.mp3. */
	@Test
	public void mp3DecodesToneFramesIntoPcm() throws Exception {
		byte[] file = Files.readAllBytes(Paths.get("stubs/data/tone.mp3"));
		InputStream in = new FileInputStream("stubs/data/tone.mp3");
		byte[] buf = new byte[Mp3Info.getMainBufSize()];
		in.read(buf);
		MP3 mp3 = new MP3();
		Mp3Info info = mp3.init(buf);
		assertEquals(44100, info.getSmpRate());
		assertEquals(1, info.getNumChannels());
		assertEquals(48000, info.getBsRate());
		assertEquals(0, info.getHeadSize());

		byte[] pcm = new byte[info.getPcmBufSize()];
		byte[] ptr = new byte[buf.length - info.getHeadSize()];
		System.arraycopy(buf, info.getHeadSize(), ptr, 0, ptr.length);
		long readed = 0, samples = 0, energy = 0;
		int frames = 0, crossings = 0;
		short last = 0;
		while (frames < 1000) {
			if (ptr.length < Mp3Info.getMinBufSize()) {
				System.arraycopy(ptr, 0, buf, 0, ptr.length);
				int n = Math.max(0, in.read(buf, ptr.length, buf.length - ptr.length));
				for (int i = ptr.length + n; i < buf.length; i++)
					buf[i] = 0;
				ptr = buf;
			}
			int[] r = mp3.decode(ptr, pcm);
			if (r[1] < 0)
				break;
			frames++;
			readed += r[1];
			for (int i = 0; i + 1 < r[0]; i += 2) {
				short s = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
				energy += Math.abs(s);
				if ((s >= 0) != (last >= 0))
					crossings++;
				last = s;
				samples++;
			}
			byte[] rest = new byte[ptr.length - r[1]];
			System.arraycopy(ptr, r[1], rest, 0, rest.length);
			ptr = rest;
		}
		in.close();
		// 48 kbit/s at 44.1 kHz: 156/157-byte frames of 1152 mono samples, so the whole file is frames
		assertTrue("frames " + frames, frames >= file.length / 157 && frames <= file.length / 156 + 1);
		assertEquals(file.length, readed);
		assertEquals(frames * 1152L, samples);
		assertTrue("silent", energy / samples > 1000);
		// a steady tone: its pitch from the zero crossings lies in the audible range
		double hz = crossings / 2.0 / (samples / 44100.0);
		assertTrue("pitch " + hz, hz > 100 && hz < 4000);

		// data that holds no MPEG frame (AMR) is reported undecodable and decodes nothing
		Mp3Info amr = mp3.init("#!AMR\n<some amr frames that are not mpeg audio>".getBytes());
		assertEquals(0, amr.getSmpRate());
		assertEquals(-1, mp3.decode(buf, pcm)[1]);
	}

	/** Json as UserEngine/CategoryEngine/SinaSmsRegisterEngine read replies: missing keys and bad text give defaults. */
	@Test
	public void jsonDefaultsOnMissingKeys() {
		Json j = new Json("{\"result\":1,\"switch\":{\"poster\":1,\"ad\":[{\"type\":\"adwo\",\"sw\":\"1\"}]},\"expire\":20}");
		assertEquals(1, j.getInt("result"));
		assertEquals("20", j.getString("expire"));
		Json sw = j.getJson("switch");
		assertEquals(1, sw.getInt("poster"));
		assertEquals(0, sw.getInt("baobei"));
		assertEquals(1, sw.getJsonArray("ad")[0].getInt("sw"));
		assertEquals("adwo", sw.getJsonArray("ad")[0].getString("type"));
		// missing: 0, "", an empty object, an empty array
		assertEquals(0, j.getInt("paylist"));
		assertEquals("", j.getString("text"));
		assertEquals(0, j.getJson("nothing").getInt("poster"));
		assertEquals(0, j.getJsonArray("paylist").length);
		// a reply that is not JSON (an error page, null) reads as an empty object
		for (String bad : new String[] { "<html>502</html>", "", null }) {
			Json b = new Json(bad);
			assertEquals(0, b.getInt("result"));
			assertEquals("", b.getString("spnum"));
			assertEquals(0, b.getJsonArray("category").length);
		}
	}

	/** HttpUtils: null on any failed request (refused, non-2xx, or a reply that does not split when checked), else the trimmed body. */
	@Test
	public void httpUtilsNullOnFailedRequest() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			byte[] body = path.equals("/gbk") ? "\r\n中文^1\r\n".getBytes(Charset.forName("GBK"))
					: (path.equals("/fail") ? "server error" : " 1^ok^a b \n").getBytes("UTF-8");
			ex.sendResponseHeaders(path.equals("/fail") ? 500 : 200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			assertEquals("1^ok^a b", HttpUtils.getServerString(base + "/ok?model=a b", "", false, -1));
			assertEquals("1^ok^a b", HttpUtils.getServerString(base + "/ok", "\\^", true, 5));
			assertEquals("中文^1", HttpUtils.getServerStringgbk(base + "/gbk", "", false, -1));
			assertEquals("1^ok^a b", HttpUtils.getServerStringDonate(base + "/ok"));
			// a reply that is not ^-separated fails the subscription check's test
			assertNull(HttpUtils.getServerString(base + "/ok", "#", true, 2));
			assertNull(HttpUtils.getServerString(base + "/fail", "", false, -1));
			assertNull(HttpUtils.getServerStringDonate(base + "/fail"));
			assertNull(HttpUtils.getServerString(base + "/fail", (String) null));
		} finally {
			server.stop(0);
		}
		// nothing listens there any more
		assertNull(HttpUtils.getServerString(base + "/ok", "", false, -1));
		assertNull(HttpUtils.getServerStringDonate(base + "/ok"));
		assertNull(HttpUtils.getServerString(base + "/ok", (String) null));
	}

	/** MD5 as the Taobao signature uses it: upper-case hex of the UTF-8 bytes. */
	@Test
	public void md5KnownDigests() {
		assertEquals("D41D8CD98F00B204E9800998ECF8427E", MD5.md5Upper(""));
		assertEquals("9E107D9D372BB6826BD81D3542A419D6", MD5.md5Upper("The quick brown fox jumps over the lazy dog"));
		// sign = md5(secret + sorted key/value pairs + secret), values may be Chinese (UTF-8)
		assertEquals("A7BAC2239FCDCB3A067903D8077C4A07", MD5.md5Upper("中文"));
	}
}
