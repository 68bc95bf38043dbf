package com.ralnenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnenix.dc.BaoBeiBuyDC;
import com.ralnenix.dc.BaoBeiSynDC;
import com.ralnenix.dc.BaseDC;
import com.ralnenix.dc.LocalSecondDC;
import com.ralnenix.dc.PosterBuyDC;
import com.ralnenix.dc.SettingSynDC;
import com.ralnenix.dc.SinaweiboDC;
import com.ralnenix.dc.SinaweiboShareDC;
import com.ralnenix.mac.MacInfo;
import com.ralnenix.mac.Macdecode;
import com.ralnenix.main.Application;
import com.ralnenix.main.Configs;
import com.ralnenix.main.R;
import com.ralnenix.manager.BaoBeiManager;
import com.ralnenix.manager.SinaweiboManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import standin.HostRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

/** Issues 3-6: the Macdecode stand-in, the framework (stack, main menu), the rebuilt screens with their managers, and the resources every screen inflates. */
@RunWith(HostRunner.class)
public class FoundationScreensTest {

	/** Started app at the main menu: the trial screen that the unpaid check-in pushes is left with its back button. */
	static void startAtMenu() throws Exception {
		Host.start();
		if (Host.dialog() != null)
			Host.back();
		if (!Application.appEngine.isShowDC(Application.mainDC))
			Host.tap("probationBack");
		assertTrue(Application.appEngine.isShowDC(Application.mainDC));
	}

	/** The screen on top. */
	static BaseDC top() {
		ViewGroup g = (ViewGroup) Application.appEngine.getDCEngine();
		return (BaseDC) g.getChildAt(g.getChildCount() - 1);
	}

	static String text(String id) {
		return ((TextView) Host.find(id)).getText().toString();
	}

	static String dialogMessage() {
		return ((TextView) Host.dialog().findViewById(android.R.id.message)).getText().toString();
	}

	static void noDialogs() throws InterruptedException {
		for (int i = 0; i < 10 && Host.dialog() != null; i++)
			Host.back();
	}

	/** Issue 4: main-menu taps reach Application's handler; managers enter screens; back() and quit() return. */
	@Test
	public void frameworkStackAndMenu() throws Exception {
		startAtMenu();
		assertEquals(1, Application.appEngine.getStackSize());
		assertFalse(Application.appEngine.back());
		Host.back();
		assertEquals(app(R.string.exitTip), dialogMessage());
		Host.dialog("negative");

		Host.pick("CategoryGrid", 7);
		assertTrue(Application.appEngine.isShowDC(Application.settingManager.mainDC));
		Host.tap("setting_about_help");
		assertEquals("AboutDC", top().getClass().getSimpleName());
		assertEquals(3, Application.appEngine.getStackSize());
		// neither the root nor the top may be taken out of the stack
		Application.appEngine.removeItemByIndex(0);
		Application.appEngine.removeItemByIndex(2);
		assertEquals(3, Application.appEngine.getStackSize());
		Host.tap("aboutBack");
		assertTrue(Application.appEngine.isShowDC(Application.settingManager.mainDC));
		assertEquals(1, ((ViewGroup) Application.appEngine.getDCEngine()).getChildCount());
		Host.back();
		assertTrue(Application.appEngine.isShowDC(Application.mainDC));

		Host.pick("CategoryGrid", 5);
		assertTrue(Application.appEngine.isShowDC(Application.localManager.mainDC));
		Host.back();
		Host.pick("CategoryGrid", 6);
		assertTrue(Application.appEngine.isShowDC(Application.loginManager.mainDC));
		Host.tap("register");
		assertEquals("RegisterDC", top().getClass().getSimpleName());
		Application.appEngine.quit();
		Host.idle(1);
		assertEquals(1, Application.appEngine.getStackSize());
		assertTrue(Application.appEngine.isShowDC(Application.mainDC));
		// a screen entered again is shown again, not stacked twice
		Host.pick("CategoryGrid", 7);
		Application.settingManager.enterDC(Application.settingManager.mainDC);
		Host.idle(1);
		assertEquals(2, Application.appEngine.getStackSize());
		Host.back();
		assertTrue(Application.appEngine.isShowDC(Application.mainDC));
	}

	static String app(int id) {
		return Host.app.getString(id);
	}

	/** Issue 5: each new screen, built by its manager, sends the messages its manager acts on. */
	@Test
	public void newScreensDriveTheirManagers() throws Exception {
		startAtMenu();
		// LoginDC: its own input checks, then register (2), forgotten password (3), back (21), login (1)
		Host.pick("CategoryGrid", 6);
		Host.type("username", "");
		Host.type("password", "");
		Host.tap("login");
		assertEquals(app(R.string.usernamehint), dialogMessage());
		Host.back();
		Host.type("username", "reader@example.com");
		Host.tap("login");
		assertEquals(app(R.string.inputpassword), dialogMessage());
		Host.back();
		Host.tap("register");
		assertEquals("RegisterDC", top().getClass().getSimpleName());
		Host.back();
		Host.tap("forgetpassword");
		assertEquals("FindPasswordDC", top().getClass().getSimpleName());
		Host.back();
		Host.tap("loginBack");
		assertTrue(Application.appEngine.isShowDC(Application.mainDC));
		Host.pick("CategoryGrid", 6);
		Host.type("username", "reader@example.com");
		Host.type("password", "123456");
		Host.tap("login");
		Host.idle(2);
		noDialogs();
		assertTrue(Configs.isLogin);
		assertTrue(Application.appEngine.isShowDC(Application.mainDC));
		try {
			// SettingSynDC: Taobao (7) opens BaoBeiSynDC; its bind (perform) binds and comes back refreshed
			Host.pick("CategoryGrid", 7);
			Host.tap("setting_syn_acconts");
			assertTrue(top() instanceof SettingSynDC);
			assertEquals(app(R.string.perform_syn), text("ss_taobao_syn_btn"));
			Host.tap("ss_taobao_syn_btn");
			noDialogs();
			assertTrue(top() instanceof BaoBeiSynDC);
			Host.tap("bbs_back");
			assertTrue(top() instanceof SettingSynDC);
			Host.tap("ss_taobao_syn_btn");
			noDialogs();
			Host.tap("bbs_syn");
			Host.idle(1);
			assertEquals("账号绑定成功", ShadowToast.getTextOfLatestToast());
			assertTrue(top() instanceof SettingSynDC);
			assertEquals(app(R.string.delete_syn), text("ss_taobao_syn_btn"));
			// Sina (9) is built anew by SinaweiboManager and entered
			SinaweiboDC before = Application.sinaweiboManager.mainDC;
			Application.user = null;
			Host.find("ss_xinlang_syn_btn").performClick();
			Host.idle(0);
			assertNotSame(before, Application.sinaweiboManager.mainDC);
			assertTrue(top() instanceof SinaweiboDC);
			noDialogs();
			Application.appEngine.quit();
			Host.idle(1);
			noDialogs();

			// BaoBeiBuyDC: from the player's goods list, titled with the item; its back (-1000) returns to the list
			Host.pick("CategoryGrid", 3);
			Host.tap("playerImageViewInfo");
			Host.idle(1);
			noDialogs();
			String item = ((TextView) Host.find("bb_listview").findViewById(R.id.bb_title)).getText().toString();
			Host.pick("bb_listview", 0);
			assertTrue(top() instanceof BaoBeiBuyDC);
			noDialogs();
			assertEquals(item, text("buy_title"));
			Host.tap("buy_back");
			assertEquals("BaoBeiDC", top().getClass().getSimpleName());
			Host.tap("bb_home");
			assertTrue(Application.appEngine.isShowDC(Application.mainDC));

			// PosterBuyDC on the posters manager: back (-1000) leaves it, home (-1001) unwinds to the menu
			Host.pick("CategoryGrid", 7);
			PosterBuyDC poster = new PosterBuyDC(Host.app, Application.postersManager.handler, Application.postersManager);
			Application.postersManager.enterDC(poster);
			Host.idle(1);
			Host.tap("buy_back");
			assertTrue(Application.appEngine.isShowDC(Application.settingManager.mainDC));
			Application.postersManager.enterDC(new PosterBuyDC(Host.app, Application.postersManager.handler, Application.postersManager));
			Host.idle(1);
			Host.tap("buy_home");
			assertTrue(Application.appEngine.isShowDC(Application.mainDC));

			// unbind Taobao again through SettingSynDC (7 when bound)
			Host.pick("CategoryGrid", 7);
			Host.tap("setting_syn_acconts");
			Host.tap("ss_taobao_syn_btn");
			assertEquals(app(R.string.perform_syn), text("ss_taobao_syn_btn"));
			Host.tap("back");
			assertTrue(Application.appEngine.isShowDC(Application.settingManager.mainDC));
			Host.back();
		} finally {
			// log out again through the menu (6 when logged in)
			noDialogs();
			Application.appEngine.quit();
			Host.idle(1);
			Host.pick("CategoryGrid", 6);
			Host.dialog("positive");
		}
		assertFalse(Configs.isLogin);

		// LocalSecondDC: a column of the local list opens it (1); delete with nothing checked is refused; back returns
		Host.pick("CategoryGrid", 5);
		Application.localManager.handler.sendMessage(Application.localManager.handler.obtainMessage(4, "Column Z"));
		Host.idle(1);
		int col = Application.localManager.data.size() - 1;
		assertEquals("Column Z", Application.localManager.data.get(col).name);
		Application.localManager.handler.sendMessage(Application.localManager.handler.obtainMessage(1, col, 0));
		Host.idle(1);
		assertTrue(top() instanceof LocalSecondDC);
		assertEquals("Column Z", text("title"));
		Host.tap("del");
		assertEquals(app(R.string.seldownloaditem), dialogMessage());
		Host.dialog("positive");
		Host.tap("back");
		assertTrue(Application.appEngine.isShowDC(Application.localManager.mainDC));
		Host.back();

		// SinaSmsRegisterDC: shows the server's SMS number and text (102); send (101) is tapped once only
		Application.sinaSmsRegisterManager.showDC();
		Host.idle(2);
		assertTrue(text("myTextView1").contains("10690000000"));
		assertEquals("注册微博", text("myEditText2"));
		int toasts = ShadowToast.shownToastCount();
		Host.tap("myButton1");
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		Host.tap("myButton1");
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		Host.tap("back");
		assertTrue(Application.appEngine.isShowDC(Application.mainDC));

		// SinaweiboShareDC: an empty text is refused with a tip; typing updates the counter; back (-1000)
		Application.sinaweiboShareManager.showDC();
		Host.idle(1);
		assertTrue(top() instanceof SinaweiboShareDC);
		Host.type("sinasharecontent", "");
		Host.tap("Sinasharebutton");
		assertNotNull(Host.dialog());
		assertFalse(Host.dialog() instanceof android.app.ProgressDialog);
		Host.back();
		Host.type("sinasharecontent", "hello");
		assertEquals("hello", Application.sinaweiboShareManager.get_edit_text());
		assertTrue(text("TextView01").contains("135"));
		Host.tap("SharBack");
		assertTrue(Application.appEngine.isShowDC(Application.mainDC));
	}

	/** Issue 6: every screen a manager makes, at start-up or on demand, inflates from the packaged resources. */
	@Test
	public void everyScreenInflates() throws Exception {
		startAtMenu();
		Application a = Host.app;
		// start-up: the managers' initDC made these
		Object[] made = { Application.playManager.mainDC, Application.loginManager.mainDC, Application.settingManager.mainDC,
				Application.localManager.mainDC, Application.downloadManager.mainDC, Application.bookmarksManager.mainDC,
				Application.sinaweiboManager.mainDC, Application.sinaSmsRegisterManager.mainDC, Application.sinaweiboShareManager.mainDC };
		for (Object o : made)
			assertNotNull(o);
		// each manager's showDC, back to the menu after each
		Runnable[] shows = { Application.playManager::showDC, Application.aboutManager::showDC, Application.userManager::showDC,
				Application.bookmarksManager::showDC, Application.localManager::showDC, Application.favoriteManager::showDC,
				Application.downloadManager::showDC, Application.loginManager::showDC, Application.settingManager::showDC,
				Application.sinaSmsRegisterManager::showDC, Application.sinaweiboShareManager::showDC };
		for (Runnable r : shows) {
			r.run();
			Host.idle(0.5);
			noDialogs();
			assertTrue(top().getChildCount() > 0);
			Application.appEngine.quit();
			Host.idle(0.5);
		}
		Application.categoryManager.initDC(a);
		Application.baoBeiManager.initDC(a);
		Application.postersManager.initDC(a);
		assertTrue(com.ralnenix.manager.CategoryManager.categoryDC.getChildCount() > 0);
		// the screens the managers build on demand, and the ones each message builds anew
		BaoBeiManager bb = Application.baoBeiManager;
		View[] onDemand = { new com.ralnenix.dc.BaoBeiSearchTypeDC(a, bb.handler, bb), new BaoBeiBuyDC(a, bb.handler, bb),
				new BaoBeiSynDC(a, bb.handler, bb), new PosterBuyDC(a, Application.postersManager.handler, Application.postersManager),
				new com.ralnenix.dc.PosterDC(a, Application.postersManager.handler, Application.postersManager),
				new com.ralnenix.dc.PostersDC(a, Application.postersManager.handler, Application.postersManager),
				new LocalSecondDC(a, Application.localManager.handler, "c"), new SettingSynDC(a, Application.settingManager.handler, Application.settingManager),
				new com.ralnenix.dc.FavoriteDC(a, Application.favoriteManager.handler, "t"),
				new com.ralnenix.dc.QueryRecordDC(a, Application.userManager.handler), new com.ralnenix.dc.UserProbationDC(a),
				new com.ralnenix.dc.UserYeeDC(a), new com.ralnenix.dc.UserSzfDC(a), new com.ralnenix.dc.UserSMSDC(a),
				new com.ralnenix.dc.UserActiveDC(a), new com.ralnenix.dc.UserAlipayDC(a), new com.ralnenix.dc.UserSelectPayDC(a),
				new com.ralnenix.dc.UserAgreementDC(a), new com.ralnenix.dc.ModifyPasswordDC(a, Application.settingManager.handler),
				new com.ralnenix.dc.FindPasswordDC(a, Application.loginManager.handler), new com.ralnenix.dc.RegisterDC(a),
				new com.ralnenix.dc.AboutDC(a), new com.ralnenix.dc.InitDC(a) };
		for (View v : onDemand)
			assertTrue(v.getClass().getSimpleName(), ((ViewGroup) v).getChildCount() > 0);
		// the Weibo authorise screen a bind builds anew
		SinaweiboDC sina = Application.sinaweiboManager.mainDC;
		Application.sinaweiboManager.synToSinaweibo(SinaweiboManager.VIEWS_FROM.FROM_SETTING, a);
		assertNotSame(sina, Application.sinaweiboManager.mainDC);
		assertTrue(Application.sinaweiboManager.mainDC.getChildCount() > 0);
		Host.idle(0.5);
		noDialogs();
		Application.appEngine.quit();
		Host.idle(1);
		noDialogs();
	}

	/** Issue 3: the stand-in MacDecode library through Macdecode.init and decode (as PlayMacEngine), on a .mac buffer made here. */
	@Test
	public void macdecodeLoadsLibraryAndDecodes() throws Exception {
		// 14-byte header: "EASF", header length 14, file length, packed field (profile 1, interval 2,
		// 1 channel, rate index 1 = 44100, bitrate index 7 = 40000 bit/s)
		int frameBytes = (4096 * 40000 / 44100 + 7) / 8;
		int packed = 1 << 21 | 2 << 17 | 1 << 14 | 1 << 10 | 7 << 2;
		ByteArrayOutputStream mac = new ByteArrayOutputStream();
		mac.write("EASF".getBytes());
		mac.write(new byte[] { 0, 0, 14 });
		int len = 14 + 2 * frameBytes;
		mac.write(new byte[] { (byte) (len >> 24), (byte) (len >> 16), (byte) (len >> 8), (byte) len });
		mac.write(new byte[] { (byte) (packed >> 16), (byte) (packed >> 8), (byte) packed });
		byte[] frame = new byte[frameBytes];
		for (int i = 0; i < frameBytes; i++)
			frame[i] = (byte) (i % 2 == 0 ? 40 : -40);
		mac.write(frame);
		mac.write(frame);

		// as PlayMacEngine.DecoderInit: init on the stream, then frames of getMacBufSize() into getPcmBufSize()
		InputStream in = new ByteArrayInputStream(mac.toByteArray());
		Macdecode decoder = new Macdecode();
		MacInfo info = decoder.init(in);
		assertEquals(14, info.getHeadSize());
		assertEquals(1, info.getNumChannels());
		assertEquals(44100, info.getSmpRate());
		assertEquals(40000, info.getBsRate());
		assertEquals(frameBytes, info.getMacBufSize());
		assertEquals(8192, info.getPcmBufSize());
		assertEquals(1, info.getProfile());
		assertEquals(2, info.getRef_frame_interval());

		byte[] macBuf = new byte[info.getMacBufSize()];
		byte[] pcm = new byte[info.getPcmBufSize()];
		assertEquals(frameBytes, in.read(macBuf));
		assertArrayEquals(frame, macBuf);
		assertEquals(pcm.length, decoder.decode(macBuf, pcm));
		int loud = 0;
		for (int i = 0; i + 1 < pcm.length; i += 2)
			if (Math.abs((short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8))) == 40 * 256)
				loud++;
		assertEquals(4096, loud);

		// the served tone.mac: a frame fills the whole buffer its header asks for
		MacInfo tone = decoder.init(new FileInputStream("stubs/data/tone.mac"));
		assertEquals(tone.getNumChannels() * 4096 * 2, tone.getPcmBufSize());
		byte[] out = new byte[tone.getPcmBufSize()];
		assertEquals(out.length, decoder.decode(new byte[tone.getMacBufSize()], out));
	}
}
