package com.ralnenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Host.*;

import android.content.Intent;

import com.ralnenix.main.Application;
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

	static void toMenu() throws Exception {
		start();
		if (screen().contains("probationBack")) tap("probationBack");
	}

	/** J44, J45: channel list, a channel's posters, a poster's pictures (saving left out: its first picture never loads, see report). */
	@Test
	public void postersChannelsAndDetail() throws Exception {
		toMenu();
		pick("CategoryGrid", 3);
		tap("playerImageViewVolume");
		TaobaoJobsTest.waitGone();
		assertEquals("明星", ((android.widget.TextView) find("pChanel")).getText().toString());
		tap("pChanel");
		TaobaoJobsTest.waitFor("数码画报");
		TaobaoJobsTest.waitGone();
		pick("pc_list", 1);
		TaobaoJobsTest.waitFor("pChanel");
		TaobaoJobsTest.waitGone();
		assertEquals("数码画报", ((android.widget.TextView) find("pChanel")).getText().toString());
		assertEquals("17", app.getSharedPreferences("user_posters_chanel", 0).getString("chanel_id", ""));
		android.view.View g = find("p_gallery"); // a tap on the top left quarter
		long t = android.os.SystemClock.uptimeMillis();
		float x = g.getWidth() / 4f, y = g.getHeight() / 4f + 31;
		g.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		g.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
		idle(1);
		TaobaoJobsTest.waitFor("poster_savePic");
	}

	/** J47: settings binds Weibo through the authorise page handing back to the app. */
	@Test
	public void weiboBind() throws Exception {
		toMenu();
		pick("CategoryGrid", 6); // the sync button shows only to a logged-in user
		TaobaoJobsTest.login();
		TaobaoJobsTest.waitFor("CategoryGrid");
		pick("CategoryGrid", 7);
		tap("setting_syn_acconts");
		tap("ss_xinlang_syn_btn");
		TaobaoJobsTest.waitFor("绑定");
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
}
