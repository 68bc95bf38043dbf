package com.ralnenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnenix.engine.BaoBeiEngine;
import com.ralnenix.engine.CategoryEngine;
import com.ralnenix.main.Application;
import com.ralnenix.main.Configs;
import com.ralnenix.model.BaoBeiDescModel;
import com.ralnenix.model.BaoBeiSearchTypeModel;
import com.ralnenix.model.CategoryModel;
import com.ralnenix.model.OnlineModel;

import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import standin.HostRunner;

import standin.Host;
import standin.Servers;

/** Issue 8: the app's own engines read the stand-in servers' answers; no request leaves this machine. */
@RunWith(HostRunner.class)
public class StandInServersTest {

	@Before
	public void loggedOutNotCheckedIn() {
		Configs.isLogin = false;
		Configs.isCheckin = false;
		Configs.isBill = false;
		Configs.clientTypeANDversionRestore();
		Application.toAlert = null;
		Application.toAlertBuider = null;
	}

	static String top() {
		ViewGroup engine = (ViewGroup) ((ViewGroup) Host.app.findViewById(android.R.id.content)).getChildAt(0);
		return engine.getChildAt(engine.getChildCount() - 1).getClass().getSimpleName();
	}

	static List<String> names(List<? extends OnlineModel> l) {
		return l.stream().map(m -> m.name).collect(Collectors.toList());
	}

	/** Starts the app and leaves the start-up check-in's probation screen for the menu. */
	static void startAtMenu() throws Exception {
		Host.start();
		for (int i = 0; i < 50 && !top().equals("UserProbationDC"); i++)
			Host.idle(0.1);
		if (top().equals("UserProbationDC"))
			Host.tap("probationBack");
		assertEquals("MainDC", top());
	}

	// UserEngine check-in (J4, L1): unpaid -> isBill and the probation screen; a paid customer
	// passes. Then CategoryEngine: the GBK top list, a category's sub-list, a book's chapters.
	@Test
	public void checkInAndCatalogue() throws Exception {
		startAtMenu();
		Configs.isCheckin = false;
		Configs.isBill = false;
		Application.userManager.checkUser();
		Host.idle(1);
		String id = Configs.getCustomId(Host.app);
		assertTrue(Configs.isCheckin);
		assertTrue(Configs.isBill);
		assertFalse(id.isEmpty());
		assertEquals(id, Configs.customerId);
		assertTrue(Configs.clientTypeANDversion[3].endsWith("&customerid=" + id));
		assertEquals("UserProbationDC", top());
		Host.tap("probationBack");

		Servers.paidCustomers.add(id);
		try {
			Configs.isCheckin = false;
			Configs.isBill = false;
			Application.userManager.checkUser();
			Host.idle(1);
			assertTrue(Configs.isCheckin);
			assertFalse(Configs.isBill);
			assertEquals("MainDC", top());
		} finally {
			Servers.paidCustomers.remove(id);
		}

		CategoryEngine e = new CategoryEngine(Host.app);
		String top = Configs.HostName[8] + "/tlcy/ABSongList.do?" + Configs.clientTypeANDversion[2] + "&userid=" + Configs.customerId
				+ "&categoryid=-4&start=1&end=10000000";
		assertEquals("success-1", e.CategoryInfo(top));
		assertEquals(4, Configs.total);
		assertEquals(List.of("小说连播", "曲艺相声", "人文历史", "English Audiobooks"), names(e.getCategroyDataJson(Configs.categoryjson, Configs.total)));

		CategoryModel novels = new CategoryModel();
		assertEquals(List.of("武侠小说", "古典名著"), names(e.getList(1662, novels)));
		assertEquals(1, novels.childType);
		CategoryModel book = new CategoryModel();
		List<OnlineModel> chapters = e.getList(3001, book);
		assertEquals(List.of("第一回 风雪惊变", "第二回 江南七怪", "第三回 大漠风沙"), names(chapters));
		assertEquals(0, book.childType);
		assertEquals(500101, chapters.get(0).id);
		assertEquals("射雕英雄传", chapters.get(0).album);
	}

	// LoginManager.login: a seeded account logs in and its customer id joins every request; a
	// wrong password is refused with the server's reason and leaves the user logged out.
	@Test
	public void loginSeededAccountAndWrongPasswordRefused() throws Exception {
		startAtMenu();
		Application.loginManager.login("reader@example.com", "123456");
		for (int i = 0; i < 50 && !Configs.isLogin; i++)
			Host.idle(0.1);
		Host.idle(1);
		assertTrue(Configs.isLogin);
		assertEquals("U20001", Configs.customerId);
		assertTrue(Configs.clientTypeANDversion[0].startsWith("&customerid=U20001&version=1.0"));
		assertNull(Host.dialog());

		Configs.isLogin = false;
		Configs.clientTypeANDversionRestore();
		Application.loginManager.login("listener@example.com", "123456");
		for (int i = 0; i < 50 && (Host.dialog() == null || Host.dialog().findViewById(android.R.id.progress) != null); i++)
			Host.idle(0.1);
		assertFalse(Configs.isLogin);
		assertEquals("密码错误", ((TextView) Host.dialog().findViewById(android.R.id.message)).getText().toString());
	}

	// BaoBeiEngine's taobao.items.search: items and their categories for a keyword, one category
	// only with a cid, and a keyword without items read as "error" (the "暂无商品.." branch).
	@Test
	public void taobaoSearch() throws Exception {
		startAtMenu();
		BaoBeiEngine e = new BaoBeiEngine(new Handler(Looper.getMainLooper()), Host.app, Application.baoBeiManager);
		List<BaoBeiSearchTypeModel> cats = Application.baoBeiManager.data;
		cats.clear();
		List<BaoBeiDescModel> items = new ArrayList<>();
		assertEquals("ok", e.getBaoBeiListByKey("射雕英雄传", 1, 0, items, true, "0"));
		assertEquals(List.of("10001", "10002"), items.stream().map(BaoBeiDescModel::getId).collect(Collectors.toList()));
		assertEquals("射雕英雄传 有声小说 MP3光盘", items.get(0).getTitle());
		assertEquals("29.00", items.get(0).getPrice());
		assertEquals(List.of("0", "50010484", "50004359"), cats.stream().map(BaoBeiSearchTypeModel::getId).collect(Collectors.toList()));
		assertFalse(Application.baoBeiManager.isMore);

		items.clear();
		assertEquals("ok", e.getBaoBeiListByKey("射雕英雄传", 1, 0, items, false, "50004359"));
		assertEquals(List.of("10002"), items.stream().map(BaoBeiDescModel::getId).collect(Collectors.toList()));

		items.clear();
		assertEquals("error", e.getBaoBeiListByKey("没有这种东西", 1, 0, items, false, "0"));
		assertTrue(items.isEmpty());
		cats.clear();
	}

	// Every host the code names (Configs.HostName and each URL literal in the app and the
	// outside-code stand-ins) resolves to this machine; a host not named in stubs/hosts does not
	// resolve at all, so nothing can reach a real one.
	@Test
	public void everyNamedHostIsThisMachine() throws Exception {
		Set<String> hosts = new TreeSet<>();
		for (String h : Configs.HostName)
			hosts.add(new URL(h).getHost());
		Pattern url = Pattern.compile("\"https?://([A-Za-z0-9.\\-]+)");
		for (String dir : new String[] { "src/main/java", "stubs/java" })
			try (Stream<Path> files = Files.walk(Paths.get(dir))) {
				for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
					Matcher m = url.matcher(new String(Files.readAllBytes(p), "UTF-8"));
					while (m.find())
						hosts.add(m.group(1));
				}
			}
		hosts.remove("www.storyapp.example"); // the download link in the Weibo share text, never requested
		assertTrue(hosts.toString(), hosts.containsAll(List.of("server6.soundco.example", "gw.api.taobao.com", "api.t.sina.com.cn")));
		for (String h : hosts)
			assertTrue(h, InetAddress.getByName(h).isLoopbackAddress());
		try {
			InetAddress.getByName("www.taobao.com");
			fail("a host outside stubs/hosts resolved");
		} catch (UnknownHostException expected) {
		}
	}
}
