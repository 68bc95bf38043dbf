package com.ralnenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static standin.Host.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.ListView;

import com.ralnenix.main.Application;
import com.ralnenix.main.Configs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** J40-J46: Taobao goods, buy and binding, background login, posters and poster buy. */
@RunWith(standin.HostRunner.class)
@Config(shadows = standin.Host.ImplicitServiceIntents.class)
public class TaobaoJobsTest {

	static void toPlayer() throws Exception {
		start();
		if (screen().contains("probationBack")) tap("probationBack");
		pick("CategoryGrid", 3);
	}

	static String waitFor(String text) throws Exception {
		for (int i = 0; i < 80 && !screen().contains(text); i++) idle(0.25);
		String s = screen();
		assertTrue("expected " + text + " in\n" + s, s.contains(text));
		return s;
	}

	static void waitGone() throws Exception {
		for (int i = 0; i < 80 && dialog() != null; i++) idle(0.25);
	}

	static SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	static String webUrl(String id) {
		return ((WebView) find(id)).getUrl();
	}

	static void login() throws Exception {
		waitGone();
		type("username", "reader@example.com");
		type("password", "123456");
		tap("login");
		for (int i = 0; i < 40 && !Configs.isLogin; i++) idle(0.25);
		assertTrue(Configs.isLogin);
	}

	/** J40: the player's info button lists goods for "书籍"; search (empty refused), category filter, next page. */
	@Test
	public void goodsListSearchCategoryPaging() throws Exception {
		toPlayer();
		tap("playerImageViewInfo");
		waitFor("射雕英雄传 有声小说 MP3光盘");
		waitGone();
		ListView list = (ListView) find("bb_listview");
		assertEquals(20, list.getCount()); // first page of the 21 "书籍" goods
		list.setSelection(19); // the user scrolls to the end and drags on
		idle(0.5);
		drag(list);
		for (int i = 0; i < 40 && list.getCount() == 20; i++) idle(0.25);
		assertEquals(21, list.getCount()); // the end of the list asked for page 2
		ShadowToast.reset();
		list.setSelection(20); // all 21 shown: dragging at the end asks for no further page
		idle(0.5);
		drag(list);
		idle(2);
		assertEquals(null, ShadowToast.getTextOfLatestToast());

		tap("bb_type");
		waitFor("有声读物");
		waitGone();
		pick(null, indexOf((ListView) find("bbst_list"), "有声读物"));
		idle(2);
		waitGone();
		list = (ListView) find("bb_listview");
		assertEquals("有声..", ((android.widget.TextView) find("bb_type")).getText().toString());
		assertEquals(7, list.getCount()); // the 7 of the 21 in 有声读物

		tap("bb_search");
		int toasts = ShadowToast.shownToastCount();
		dialog("positive");
		assertEquals("请输入关键字", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowToast.shownToastCount() > toasts);
		tap("bb_search");
		editText(dialog().getWindow().getDecorView()).setText("三国");
		dialog("positive");
		waitFor("三国演义 评书 全集 U盘");
		waitGone();
		list = (ListView) find("bb_listview");
		assertEquals(2, list.getCount());
		assertEquals("全部", ((android.widget.TextView) find("bb_type")).getText().toString());
	}

	static android.widget.EditText editText(android.view.View v) {
		if (v instanceof android.widget.EditText) return (android.widget.EditText) v;
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++)
			if (editText(((android.view.ViewGroup) v).getChildAt(i)) != null) return editText(((android.view.ViewGroup) v).getChildAt(i));
		return null;
	}

	static void drag(android.view.View v) throws Exception {
		long t = android.os.SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		for (int k = 1; k <= 5; k++)
			v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20 * k, android.view.MotionEvent.ACTION_MOVE, x, y - 30 * k, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 120, android.view.MotionEvent.ACTION_UP, x, y - 150, 0));
		idle(1);
	}

	static int indexOf(ListView l, String text) {
		for (int i = 0; i < l.getCount(); i++)
			if (text.equals(((com.ralnenix.model.BaoBeiSearchTypeModel) l.getItemAtPosition(i)).getTitle()))
				return i;
		throw new AssertionError("no " + text);
	}

	/** J41, J42, J43: buy asks for app login, then binding; bound, the item page opens; the background login refreshes the session under the name buy reads. */
	@Test
	public void buyNeedsLoginAndBindingThenBackgroundLogin() throws Exception {
		Configs.isLogin = false; // a static another test class may have left set
		toPlayer();
		tap("playerImageViewInfo");
		waitFor("射雕英雄传 有声小说 MP3光盘");
		waitGone();
		pick("bb_listview", 0);
		waitFor("需登录后才能继续操作，是否登录？");
		dialog("登录");
		login();
		idle(2);
		waitGone();
		// logged in, not bound: the binding page with Taobao's login page
		if (!screen().contains("bbs_webView")) pick("bb_listview", 0);
		waitFor("bbs_webView");
		waitGone();
		assertTrue(webUrl("bbs_webView"), webUrl("bbs_webView").startsWith("http://m.taobao.com/login.htm?key="));
		String token = prefs("UserSession").getString("token", "");
		tap("bbs_syn");
		waitFor("buy_webView");
		assertEquals("账号绑定成功", ShadowToast.getTextOfLatestToast());
		assertEquals("true", prefs("tongbuUsers").getString("taoBaoUser", ""));
		assertEquals("top" + token, prefs("UserSession").getString("topsession", ""));
		for (int i = 0; i < 40 && webUrl("buy_webView") == null; i++) idle(0.25);
		assertTrue(webUrl("buy_webView"), webUrl("buy_webView").startsWith("http://m.taobao.com/item.htm?id=10001&sid=sid" + token + "&imsi="));

		// J43: a stale session is replaced by the auto-login answer, under the name the buy reads
		prefs("UserSession").edit().putString("topsession", "old").putString("sid", "old").remove("request_time").commit();
		Application.loginTaoBao();
		for (int i = 0; i < 40 && prefs("UserSession").getString("topsession", "").equals("old"); i++) idle(0.25);
		assertEquals("top" + token, prefs("UserSession").getString("topsession", ""));
		assertEquals("sid" + token, prefs("UserSession").getString("sid", ""));
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()),
				prefs("UserSession").getString("request_time", ""));
	}

	/** L10: buy with the switch off is refused, before any login question. */
	@Test
	public void buyRefusedWhenSwitchOff() throws Exception {
		toPlayer();
		tap("playerImageViewInfo");
		waitFor("射雕英雄传 有声小说 MP3光盘");
		waitGone();
		Configs.baobei = 0;
		pick("bb_listview", 0);
		assertEquals("该功能不可用", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog() == null);
		tap("bb_back");
		tap("playerImageViewInfo");
		waitFor("此功能暂不能使用");
	}
}
