package com.ralnenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Host.*;

import android.content.Intent;

import com.ralnenix.main.Application;
import com.ralnenix.main.Configs;
import com.ralnenix.main.TLCYClearService;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** J44-J45 posters, J47 Weibo bind, J50 cache clear at exit. */
@RunWith(standin.HostRunner.class)
@Config(shadows = standin.Host.ImplicitServiceIntents.class)
public class PostersWeiboJobsTest {

	/** Statics outlive this class in the JVM: leave no login behind for the next class. */
	@org.junit.AfterClass
	public static void loggedOut() {
		Configs.isLogin = false;
		Configs.baobei = 1;
		Application.user = null;
		com.ralnenix.dc.SinaweiboShareDC.sharemessgcopy = null;
		com.ralnenix.engine.SinaSmsRegisterEngine.progressDialog = null;
	}


	static void toMenu() throws Exception {
		start();
		if (screen().contains("probationBack")) tap("probationBack");
	}

	/** J44: a page of five posters keeps the fifth in a last, shorter group. */
	@Test
	public void postersLastShortGroupKept() throws Exception {
		String p = "{\"id\":\"1\",\"created\":\"\",\"modified\":\"\",\"title\":\"t\",\"short_title\":\"t\",\"tags\":\"\",\"weight\":\"0\","
				+ "\"cover_urls\":\"a,b\",\"hits\":\"1\",\"channel_id\":\"16\"}";
		java.util.List<java.util.List<com.ralnenix.model.PostersModel>> groups = new java.util.ArrayList<java.util.List<com.ralnenix.model.PostersModel>>();
		new com.ralnenix.engine.PostersEngine(null, RuntimeEnvironment.getApplication(), null).parsePostersResult(
				"{\"huabao_posters_get_response\":{\"posters\":{\"poster\":[" + p + "," + p + "," + p + "," + p + "," + p + "]}}}", groups);
		assertEquals(2, groups.size());
		assertEquals(1, groups.get(1).size());
	}

	/** J44, J45: channel list, a channel's posters, two posters' pictures saved to the gallery. */
	@Test
	public void postersChannelsAndDetail() throws Exception {
		toMenu();
		pick("CategoryGrid", 3);
		tap("playerImageViewVolume");
		TaobaoJobsTest.waitGone();
		assertEquals("明星", ((android.widget.TextView) find("pChanel")).getText().toString());
		tap("p_img01"); // a tap on a quarter of the wall
		TaobaoJobsTest.waitFor("poster_savePic");
		// the gallery also binds the next picture; the page describes, and saves, the one shown
		assertTrue(((android.widget.TextView) find("pl_title")).getText().toString().startsWith("灯下读书"));
		savePicture();
		tap("poster_back"); // a second poster: its first picture loads too
		TaobaoJobsTest.waitFor("p_gallery");
		tap("p_img02");
		TaobaoJobsTest.waitFor("poster_savePic");
		savePicture();
		tap("poster_back");
		tap("pChanel");
		TaobaoJobsTest.waitFor("数码画报");
		TaobaoJobsTest.waitGone();
		pick("pc_list", 1);
		TaobaoJobsTest.waitFor("pChanel");
		TaobaoJobsTest.waitGone();
		assertEquals("数码画报", ((android.widget.TextView) find("pChanel")).getText().toString());
		assertEquals("17", app.getSharedPreferences("user_posters_chanel", 0).getString("chanel_id", ""));
		tap("p_img01");
		TaobaoJobsTest.waitFor("poster_savePic");
	}

	/** J44: leaving the posters and coming back shows the first posters again. */
	@Test
	public void postersFromTheFirstAfterReentry() throws Exception {
		toMenu();
		pick("CategoryGrid", 3);
		tap("playerImageViewVolume");
		TaobaoJobsTest.waitGone();
		tap("p_back");
		tap("playerImageViewVolume");
		TaobaoJobsTest.waitGone();
		tap("p_img01");
		TaobaoJobsTest.waitFor("poster_savePic");
	}

	static void savePicture() throws Exception {
		int n = ShadowToast.shownToastCount();
		for (int i = 0; i < 40 && ShadowToast.shownToastCount() == n; i++) { // the picture may still be loading
			tap("poster_savePic");
			idle(0.25);
		}
		assertEquals("已成功保存到相册..", ShadowToast.getTextOfLatestToast());
	}

	/** J46: a poster's goods ask for app login, then Taobao binding, then open the item page. */
	@Test
	public void posterBuyNeedsLoginAndBinding() throws Exception {
		Configs.isLogin = false; // a static an earlier test may have left set
		toMenu();
		pick("CategoryGrid", 3);
		tap("playerImageViewVolume");
		TaobaoJobsTest.waitGone();
		tap("p_img01");
		TaobaoJobsTest.waitFor("poster_open");
		TaobaoJobsTest.waitGone();
		tap("poster_open");
		String item = ((android.widget.TextView) find("pbb_title")).getText().toString();
		pick("poster_list", 0);
		TaobaoJobsTest.waitFor("需登录后才能继续操作，是否登录？");
		dialog("登录");
		TaobaoJobsTest.login();
		TaobaoJobsTest.waitFor("bbs_webView"); // logged in, not bound: the binding page
		TaobaoJobsTest.waitGone();
		String token = TaobaoJobsTest.prefs("UserSession").getString("token", "");
		tap("bbs_syn");
		TaobaoJobsTest.waitFor("buy_webView");
		assertEquals("账号绑定成功", ShadowToast.getTextOfLatestToast());
		for (int i = 0; i < 40 && TaobaoJobsTest.webUrl("buy_webView") == null; i++) idle(0.25);
		String url = TaobaoJobsTest.webUrl("buy_webView");
		assertTrue(url, url.matches("http://m\\.taobao\\.com/item\\.htm\\?id=100\\d\\d&sid=sid" + token + "&imsi=.*&ttid=.*"));
	}

	/** J47: settings binds Weibo through the authorise page handing back to the app. */
	@Test
	public void weiboBind() throws Exception {
		Configs.isLogin = false; // a static an earlier test may have left set
		toMenu();
		pick("CategoryGrid", 6); // the sync button shows only to a logged-in user
		TaobaoJobsTest.login();
		TaobaoJobsTest.waitFor("CategoryGrid");
		pick("CategoryGrid", 7);
		tap("setting_syn_acconts");
		tap("ss_xinlang_syn_btn");
		TaobaoJobsTest.waitFor("绑定");
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
			assertFalse("the authorise page loaded: its wait dialog is closed", d.isShowing() && d instanceof android.app.ProgressDialog);
		assertNotNull(Application.user);
		assertEquals("at1700001", Application.user.getAccessToken());
	}

	/** J50: leaving the app starts TLCYClearService, which empties the Taobao picture cache. */
	@SuppressWarnings("removal")
	@Test
	public void cacheClearedAtExit() throws Exception {
		toMenu();
		File cache = new File("/sdcard/NewBook/cache");
		cache.mkdirs();
		for (File f : cache.listFiles()) f.delete(); // pictures an earlier test cached
		for (String n : new String[] { "a.jpg", "b.jpg" })
			try (FileOutputStream o = new FileOutputStream(new File(cache, n))) {
				o.write(1);
			}
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission p) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			back();
			try {
				dialog("positive"); // the exit question
			} catch (SecurityException e) {
				// the app's System.exit
			}
			Intent i;
			while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).getComponent() == null)
				;
			assertEquals(TLCYClearService.class.getName(), i.getComponent().getClassName());
			assertEquals(2, cache.list().length);
			Robolectric.buildService(TLCYClearService.class, i).create(); // restarted by the system
			for (int n = 0; n < 50 && cache.list().length > 0; n++) Thread.sleep(100);
			assertEquals(0, cache.list().length);
		} finally {
			System.setSecurityManager(null);
		}
	}

	/** J48, J52: share from a chapter list asks to bind, binds, sends; a repeat of the same text is refused; each attempt is counted. */
	@Test
	public void weiboShareBindsSendsRefusesRepeat() throws Exception {
		Application.user = null; // a static an earlier test may have left set
		com.ralnenix.dc.SinaweiboShareDC.sharemessgcopy = null;
		toMenu();
		pick(null, 0);
		for (int i = 0; i < 3; i++) {
			idle(1);
			pick(null, 0);
		}
		TaobaoJobsTest.waitFor("第三回 大漠风沙");
		tap("sinashare");
		TaobaoJobsTest.waitFor("分享前需要先绑定微博账号，现在绑定吗？");
		dialog("positive");
		TaobaoJobsTest.waitFor("Sinasharebutton");
		assertNull(dialog()); // the authorise page finished loading: its wait dialog is closed
		assertEquals("at1700001", Application.user.getAccessToken());
		String text = ((android.widget.TextView) find("sinasharecontent")).getText().toString();
		assertTrue(text, text.contains("《射雕英雄传》"));
		int events = org.robolectric.shadows.ShadowLog.getLogsForTag("MobclickAgent").size();
		tap("Sinasharebutton");
		TaobaoJobsTest.waitFor("第三回 大漠风沙");
		assertEquals("微博分享成功", ShadowToast.getTextOfLatestToast());
		assertEquals(events + 1, org.robolectric.shadows.ShadowLog.getLogsForTag("MobclickAgent").size());
		tap("sinashare"); // bound now: straight to the share screen
		tap("Sinasharebutton");
		for (int i = 0; i < 40 && !ShadowToast.getTextOfLatestToast().endsWith("请勿重复发布！"); i++) idle(0.25);
		assertEquals("微博发布消息与上次发布消息相同，本次发布无效,请勿重复发布！", ShadowToast.getTextOfLatestToast());
		assertTrue(screen().contains("Sinasharebutton"));
		assertEquals(events + 1, org.robolectric.shadows.ShadowLog.getLogsForTag("MobclickAgent").size()); // a refused repeat is not counted
		// a token Sina no longer takes: failure, still counted, the screen stays
		Application.user.setAccessToken("revoked");
		type("sinasharecontent", "再推荐一次");
		tap("Sinasharebutton");
		for (int i = 0; i < 40 && !ShadowToast.getTextOfLatestToast().equals("微博分享失败"); i++) idle(0.25);
		assertEquals("微博分享失败", ShadowToast.getTextOfLatestToast());
		assertEquals(events + 2, org.robolectric.shadows.ShadowLog.getLogsForTag("MobclickAgent").size());
		assertTrue(screen().contains("Sinasharebutton"));
		Application.user.setAccessToken("at1700001");
	}

	/** J49: the authorise page's "register" button (tapped before the page hands back) opens the SMS register screen with the server's text. */
	@Test
	public void weiboSmsRegister() throws Exception {
		Application.user = null;
		Configs.isLogin = false;
		toMenu();
		pick("CategoryGrid", 6);
		TaobaoJobsTest.login();
		TaobaoJobsTest.waitFor("CategoryGrid");
		pick("CategoryGrid", 7);
		tap("setting_syn_acconts");
		find("ss_xinlang_syn_btn").performClick(); // no idling: the authorise page is still loading
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); // what is due now, no later
		find("register_title").performClick();
		TaobaoJobsTest.waitFor("听书  10690000000");
		idle(2);
		while (dialog() != null) back(); // the authorise page's spinner, left behind
		sim();
		tap("myButton1");
		org.robolectric.shadows.ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("10690000000", sms.getDestinationAddress());
		assertEquals("注册微博", sms.getText());
		com.ralnenix.engine.SinaSmsRegisterEngine.progressDialog = null; // statics outlive a test, its windows do not
	}
}
