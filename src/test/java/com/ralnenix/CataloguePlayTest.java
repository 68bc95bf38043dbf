package com.ralnenix;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnenix.engine.PlayMacEngine;
import com.ralnenix.engine.PlayMp3Engine;
import com.ralnenix.main.Application;
import com.ralnenix.main.Configs;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import standin.HostRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.Servers;

/** Check-in at start (J4, J5, L1), catalogue and chapter list (J6, J8, L11), the logged-out play gate (J12, L2, L3). One app for the class, in name order. */
@RunWith(HostRunner.class)
@Config(shadows = Host.ImplicitServiceIntents.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CataloguePlayTest {
	static final String URL = "http://server8.soundco.example:1433/media/NewBook.apk";

	static String screen() {
		return Host.screen();
	}

	static void until(String what, BooleanSupplier ok, double seconds) throws Exception {
		for (int i = 0; i < seconds * 5 && !ok.getAsBoolean(); i++)
			Host.idle(0.2);
		assertTrue(what + "\n" + screen(), ok.getAsBoolean());
	}

	static String status() {
		return ((TextView) Host.app.findViewById(com.ralnenix.main.R.id.playerStatusTextView)).getText().toString();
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
		// statics outlive a test method, its windows do not
		com.ralnenix.dc.CategoryDC.progressDialog = null;
		Application.appEngine.quit();
		Host.idle(1);
		Host.pick(null, n);
		Host.idle(2);
	}

	/** Catalogue -> 小说连播 -> 武侠小说 -> 射雕英雄传: its three chapters (mp3, mac, mp3). */
	static void book() throws Exception {
		menu(0);
		for (int i = 0; i < 3; i++) {
			Host.pick(null, 0);
			Host.idle(1);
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
	public void b_catalogueCategoriesSubListsAndProgrammes() throws Exception {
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
	public void d_unpaidPlayAsksLoggedOutUserToLogIn() throws Exception {
		book();
		Host.pick(null, 0);
		until("login prompt", () -> dialogText().contains("请注册和登录后，便可获取更多精彩节目！"), 10);
		Host.dialog("取消");
		assertEquals("已停止", status());
		assertTrue(PlayMp3Engine.state != 1 && PlayMacEngine.state != 1);
	}

}
