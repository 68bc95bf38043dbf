package com.ralnenix;

import static com.ralnenix.DlSteps.status;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnenix.engine.PlayMacEngine;
import com.ralnenix.engine.PlayMp3Engine;
import com.ralnenix.main.Application;
import com.ralnenix.main.Configs;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import standin.HostRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.Servers;

/** Check-in at start (J4, J5), catalogue (J6), search (J7), chapter list (J8), playback (J9-J11), play gates (J12, L1-L3, L7, L11), local play (J13). One app for the class, in name order. */
@RunWith(HostRunner.class)
@Config(shadows = { Host.ImplicitServiceIntents.class, Host.RealTimeAudio.class })
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CataloguePlayTest {
	static final String URL = "http://server8.soundco.example:1433/media/NewBook.apk";

	@BeforeClass
	public static void freshCard() throws Exception {
		Host.freshCard();
	}

	@Before
	public void oneWindowRegistry() throws Exception {
		if (Host.app != null) DlSteps.oneWindowRegistry();
	}

	static String screen() {
		return Host.screen();
	}

	static void until(String what, BooleanSupplier ok, double seconds) throws Exception {
		for (int i = 0; i < seconds * 5 && !ok.getAsBoolean(); i++)
			Host.idle(0.2);
		assertTrue(what + "\n" + screen(), ok.getAsBoolean());
	}

	static String dialogText() {
		Dialog d = Host.dialog();
		return d == null ? "" : text(d.getWindow().getDecorView());
	}

	static String text(View v) {
		StringBuilder b = new StringBuilder();
		if (v.getVisibility() == View.VISIBLE && v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	static String shown() {
		return text(Host.app.findViewById(android.R.id.content));
	}

	/** Back to the main menu, then menu item n. */
	static void menu(int n) throws Exception {
		while (Host.dialog() != null) Host.back();
		Application.appEngine.quit();
		Host.idle(1);
		Host.pick(null, n);
		Host.idle(2);
	}

	/** Catalogue -> 小说连播 -> 武侠小说 -> 射雕英雄传: its three chapters (mp3, mac, mp3). */
	static void book() throws Exception {
		menu(0);
		for (String next : new String[] { "English Audiobooks", "古典名著", "天涯明月刀" }) {
			until(next, () -> shown().contains(next), 10);
			Host.pick(null, 0);
		}
		until("chapter list", () -> shown().contains("第三回 大漠风沙"), 10);
	}

	@Test
	public void a_startChecksInShowsProbationAndOptionalUpdate() throws Exception {
		Configs.isCheckin = false;
		Servers.update.set(new String[] { "1", "2.0", "修复了若干问题", URL });
		try {
			Host.start();
			until("update prompt", () -> dialogText().contains("发现新版本：修复了若干问题是否现在更新？"), 10);
			assertTrue(Configs.isBill && Configs.isCheckin && !Configs.isForceUpdate);
			assertEquals("C000000000000001", Configs.getCustomId(Host.app));
			Host.tap("newversionupdate");
			Host.dialog("positive");
			assertTrue(screen().contains("started activity " + URL));
			assertEquals(Configs.customerId.isEmpty() ? "" : android.text.format.DateFormat.format("yyyy-MM-dd", new java.util.Date()).toString(),
					Host.app.getSharedPreferences("isShowTip", 0).getString("lasttime", ""));
			// L1: unpaid -> probation screen; its OK asks a logged-out user to log in.
			assertTrue(shown(), shown().contains("您正在试用本软件"));
			Host.tap("probationOK");
			assertTrue(dialogText(), dialogText().contains("您还没有登录,请先登录.."));
			Host.dialog("negative");
			Host.tap("probationBack");
			assertTrue(shown().contains("在线听书"));
		} finally {
			Servers.update.set(null);
		}
	}

	@Test
	public void c_catalogueCategoriesSubListsAndProgrammes() throws Exception {
		menu(0);
		until("top list", () -> shown().contains("English Audiobooks"), 10);
		assertTrue(shown().contains("小说连播\n") && shown().contains("曲艺相声"));
		Host.pick(null, 0);
		until("sub-list", () -> shown().contains("古典名著"), 10);
		Host.pick(null, 1);
		until("books", () -> shown().contains("西游记"), 10);
		// J8 detail: the info icon of a row with a description
		Host.tap("info");
		assertTrue(dialogText(), dialogText().contains("罗贯中 著"));
		Host.back();
		Host.pick(null, 0);
		until("programmes", () -> shown().contains("第二回 张翼德怒鞭督邮"), 10);
		assertTrue(shown(), shown().contains("收藏全部") && shown().contains("全选"));
	}

	@Test
	public void b_searchRefusesEmptyKeywordAndFindsBooks() throws Exception {
		menu(0);
		until("top list", () -> shown().contains("English Audiobooks"), 10);
		Host.tap("home");
		Host.dialog("positive");
		assertEquals("请输入关键字", ShadowToast.getTextOfLatestToast());
		assertNotNull("dialog reopens", Host.dialog());
		search("三国");
		until("result", () -> shown().contains("三国演义"), 10);
		assertFalse(shown().contains("西游记"));
		Host.back();
		Host.tap("home");
		search("没有这本书");
		Host.idle(2);
		assertEquals("没有找到相关内容", ShadowToast.getTextOfLatestToast());
		assertTrue(shown().contains("English Audiobooks"));
	}

	/** Types the keyword into the search dialog and sends it. */
	static void search(String keyword) throws Exception {
		Host.type("请输入书名或作者", keyword);
		Host.dialog("positive");
	}

	@Test
	public void d_unpaidPlayAsksLoggedOutUserToLogIn() throws Exception {
		book();
		Host.pick(null, 0);
		until("login prompt", () -> dialogText().contains("请注册和登录后，便可获取更多精彩节目！"), 10);
		Host.dialog("取消");
		assertEquals("已停止", status());
		assertTrue(PlayMp3Engine.state != 1 && PlayMacEngine.state != 1);
	}

	@Test
	public void e_paidPlayMp3AndMacWithControls() throws Exception {
		Servers.paidCustomers.add(Configs.customerId);
		book();
		Host.pick(null, 0); // the stopped chapter of d: shown, not restarted
		assertEquals("已停止", status());
		// J5 rule: a new check-in (L2, before the chapter URL) does not offer again an update
		// put off today; L1: a paid reply leaves isBill unset (nothing but a purchase clears it,
		// so start as a paid customer's fresh app would).
		Configs.isBill = false;
		Host.app.getSharedPreferences("isShowTip", 0).edit()
				.putString("lasttime", android.text.format.DateFormat.format("yyyy-MM-dd", new java.util.Date()).toString()).commit();
		Configs.isCheckin = false;
		Servers.update.set(new String[] { "1", "2.0", "修复了若干问题", URL });
		try {
			Host.tap("playerImageViewStart");
			until("mp3 plays", () -> PlayMp3Engine.state == 1 && status().equals("正在播放"), 20);
		} finally {
			Servers.update.set(null);
		}
		assertTrue(Configs.isCheckin && !Configs.isBill && Configs.isUpdate);
		assertNull(dialogText(), Host.dialog());
		assertTrue(new File("/sdcard/NewBook/lrc/500101.lrc").isFile());
		// pause, handled at once: the host runs the looper in 0.1 s steps, and a progress report
		// queued behind the tap, before the engine thread pauses, would show "playing" again
		Host.find("playerImageViewStart").performClick();
		Host.idle(0);
		Host.idle(1);
		assertEquals(PlayMp3Engine.state + screen(), "已暂停", status());
		assertEquals(2, PlayMp3Engine.state);
		Host.tap("playerImageViewNext");
		assertTrue(dialogText(), dialogText().contains("播放第二回 江南七怪吗？"));
		Host.dialog("positive");
		until(".mac plays", () -> PlayMacEngine.state == 1, 20);
		Host.tap("playerImageViewText"); // J11: the chapter's GBK .lrc, line by line
		assertTrue(shown(), shown().contains("话说天下大势\n分久必合，合久必分\n"));
		Host.tap("playerImageViewText"); // again: the text settings
		Host.tap("playerTextPositionCenter");
		Host.back();
		assertEquals(Gravity.CENTER, Configs.getTxtGravity(Host.app));
		Host.tap("playerImageViewList");
		assertTrue(shown(), shown().contains("第三回 大漠风沙"));
		Host.tap("playerImageViewMode");
		assertEquals("随机播放", ShadowToast.getTextOfLatestToast());
		assertEquals(1, Configs.getPlayMode(Host.app));
		Host.tap("playerImageViewMode");
		assertEquals(0, Configs.getPlayMode(Host.app));
		Host.tap("playerImageViewPrevious");
		Host.dialog("positive");
		until("mp3 again", () -> PlayMp3Engine.state == 1 && status().equals("正在播放"), 20);
		Host.find("playerImageViewStop").performClick(); // at once, as the pause above
		Host.idle(0);
		Host.idle(1);
		assertEquals("已停止", status());
		assertTrue(PlayMp3Engine.state == 3 && PlayMacEngine.state == 3);
	}

	/** J11: after a file with an offset, one without; a line with two time tags: each time points at its text. */
	@Test
	public void e2_lyricTimesPointAtTheirRows() throws Exception {
		com.ralnenix.model.PlayModel m = new com.ralnenix.model.PlayModel();
		m.id = 990001;
		m.lrcUrl = "a.lrc";
		java.nio.file.Files.writeString(new File("/sdcard/NewBook/lrc/990001.lrc").toPath(), "[offset:2000]\n[00:05.00]x\n");
		new com.ralnenix.dc.PlayAdapterText(Host.app, m, false);
		m.id = 990002;
		m.lrcUrl = "b.lrc";
		java.nio.file.Files.writeString(new File("/sdcard/NewBook/lrc/990002.lrc").toPath(), "[00:01.00]a\n[00:02.00][00:04.00]b\n[00:03.00]c\n");
		com.ralnenix.dc.PlayAdapterText t = new com.ralnenix.dc.PlayAdapterText(Host.app, m, false);
		String shown = "";
		for (String s : new String[] { "1", "2", "3", "4" })
			shown += t.getItem(Integer.parseInt(t.getTimePostion().get(s)));
		assertEquals("abcb", shown);
	}

	/** Position of the row showing name in the screen's list. */
	static int row(String name) {
		android.widget.ListView l = (android.widget.ListView) Host.find("listview");
		for (int i = 0; i < l.getChildCount(); i++)
			if (text(l.getChildAt(i)).startsWith(name + "\n")) return l.getFirstVisiblePosition() + i;
		throw new AssertionError("no row " + name + "\n" + screen());
	}

	/** Answers yes when the app asks to stop what plays. */
	static void stopOther() throws Exception {
		if (dialogText().contains("正在播放其他节目")) Host.dialog("positive");
	}

	@Test
	public void f_localPlayAndMissingFile() throws Exception {
		Servers.paidCustomers.add(Configs.customerId);
		book();
		Host.tap("allSel");
		Host.tap("downloadSel");
		Host.dialog("positive");
		until("downloaded", () -> new File("/sdcard/NewBook/music/500103.mp3").isFile() && new File("/sdcard/NewBook/music/500102.mac").isFile()
				&& new File("/sdcard/NewBook/music/500101.mp3").isFile(), 30);
		menu(5);
		assertTrue(shown(), shown().contains("射雕英雄传"));
		Host.pick(null, 0);
		Host.pick(null, row("第一回 风雪惊变"));
		stopOther();
		until("local mp3 plays", () -> status().equals("正在播放") && Application.playManager.model.type == 0, 20);
		Host.tap("playerImageViewStop");
		// a local file gone: toast, status, and the chapter leaves the local library
		new File("/sdcard/NewBook/music/500103.mp3").delete();
		Host.back();
		Host.pick(null, row("第三回 大漠风沙"));
		stopOther();
		until("missing", () -> "本地文件不存在".equals(status()), 10);
		assertEquals("本地文件不存在，已从列表中移除", ShadowToast.getTextOfLatestToast());
		android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase("/sdcard/NewBook/tldb.db", null, 1);
		try {
			assertEquals(0, android.database.DatabaseUtils.longForQuery(db, "select count(*) from localaudios where localid = 500103", null));
			assertEquals(1, android.database.DatabaseUtils.longForQuery(db, "select count(*) from localaudios where localid = 500101", null));
		} finally {
			db.close();
		}
	}

	@Test
	public void g_forcedUpdateRefusesPlayAndExits() throws Exception {
		Configs.isCheckin = false;
		Servers.update.set(new String[] { "2", "3.0", "请更新", URL });
		try {
			book();
			Host.pick(null, 2);
			stopOther();
			until("forced update", () -> dialogText().contains("当前版本必须更新后才能使用"), 10);
			assertTrue(Configs.isForceUpdate);
			assertEquals("已停止", status());
			assertTrue(PlayMp3Engine.state != 1 && PlayMacEngine.state != 1);
			Host.back(); // keys are swallowed
			assertTrue(dialogText().contains("当前版本必须更新后才能使用"));
			StartMenuTest.exitStatus(() -> StartMenuTest.press("negative"));
		} finally {
			Servers.update.set(null);
			Configs.isForceUpdate = false;
		}
	}
}
