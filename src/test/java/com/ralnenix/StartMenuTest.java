package com.ralnenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.ralnenix.main.Application;
import com.ralnenix.main.Configs;
import com.ralnenix.main.R;
import com.ralnenix.main.TLCYClearService;

import java.io.File;
import java.security.Permission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import standin.HostRunner;
import org.robolectric.shadows.ShadowEnvironment;

import standin.Host;
import standin.Servers;

/** J1 start-up, J2 exit and background, J3 main menu (issue 7). */
@RunWith(HostRunner.class)
public class StartMenuTest {

	/** Turns System.exit into an exception carrying the status, so the exit paths can be run. */
	static class Exit extends SecurityException {
		final int status;

		Exit(int status) {
			super("exit " + status);
			this.status = status;
		}
	}

	static class TrapExit extends SecurityManager {
		@Override
		public void checkExit(int status) {
			throw new Exit(status);
		}

		@Override
		public void checkPermission(Permission p) {
		}

		@Override
		public void checkPermission(Permission p, Object context) {
		}
	}

	@Before
	public void loggedOutNotCheckedIn() {
		// App statics outlive each test in the sandbox: start every test as a fresh install would.
		Configs.isLogin = false;
		Configs.isCheckin = false;
		Configs.clientTypeANDversionRestore();
		Application.toAlert = null;
		Application.toAlertBuider = null;
	}

	/** The screen (DC) on top of the app's screen stack. */
	static String top() {
		ViewGroup engine = (ViewGroup) ((ViewGroup) Host.app.findViewById(android.R.id.content)).getChildAt(0);
		return engine.getChildAt(engine.getChildCount() - 1).getClass().getSimpleName();
	}

	static String message(android.app.Dialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	/** Runs the press, expecting it to end in System.exit; returns the exit status. */
	static int exitStatus(Runnable press) {
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new TrapExit());
		try {
			press.run();
		} catch (Exit e) {
			return e.status;
		} catch (RuntimeException e) {
			for (Throwable c = e; c != null; c = c.getCause())
				if (c instanceof Exit)
					return ((Exit) c).status;
			throw e;
		} finally {
			System.setSecurityManager(before);
		}
		fail("no System.exit");
		return -1;
	}

	static void press(String button) {
		try {
			Host.dialog(button);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static void pressBack() {
		try {
			Host.back();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	// J1 + J3: splash, folders, unpaid check-in's probation screen, then the 9-item menu; each item
	// opens its screen (8, logged out: the login prompt, whose OK opens login) and back returns.
	@Test
	public void startShowsMenuAndEachItemOpensItsScreen() throws Exception {
		adSwitchStored(0);
		Host.launch();
		assertEquals("InitDC", top());
		Host.pastSplash();
		assertTrue(new File("/sdcard/NewBook/lrc").isDirectory());
		assertTrue(new File("/sdcard/NewBook/music").isDirectory());
		for (int i = 0; i < 50 && !top().equals("UserProbationDC"); i++)
			Host.idle(0.1);
		assertEquals("UserProbationDC", top());
		Host.tap("probationBack");
		assertEquals("MainDC", top());
		assertEquals("no ad banner with the switch off", 1, Application.mainDC.getChildCount());

		GridView grid = (GridView) Host.find("CategoryGrid");
		String[] names = Host.app.getResources().getStringArray(R.array.mainNames);
		assertEquals(9, grid.getCount());
		for (int i = 0; i < 9; i++)
			assertEquals(names[i], ((TextView) grid.getChildAt(i).findViewById(R.id.title)).getText().toString());

		String[] screens = { "CategoryDC", "FavoriteDC", "BookmarksDC", "PlayDC", "DownloadDC", "LocalDC", "LoginDC", "SettingDC" };
		for (int i = 0; i < screens.length; i++) {
			Host.pick("CategoryGrid", i);
			assertEquals("menu " + i, screens[i], top());
			Host.back();
			assertEquals("back from menu " + i, "MainDC", top());
			assertNull("back from menu " + i, Host.dialog());
		}
		Host.pick("CategoryGrid", 8);
		assertEquals("您还没有登录,请先登录..", message(Host.dialog()));
		Host.dialog("确定");
		assertEquals("LoginDC", top());
		Host.back();
		assertEquals("MainDC", top());
	}

	/** The ad switch as the last check-in stored it (issue 19). */
	static void adSwitchStored(int aw) {
		RuntimeEnvironment.getApplication().getSharedPreferences("adsw", 0).edit().putInt("aw", aw).commit();
	}

	// Ads (issue 19): with the ad switch stored on, the menu shows the banner; a tap reports one
	// click to the app's server with the customer id the check-in gave.
	@Test
	public void adBannerWithSwitchOnReportsItsClick() throws Exception {
		adSwitchStored(1);
		Host.start();
		DlSteps.waitFor(() -> top().equals("UserProbationDC"), 15);
		Host.tap("probationBack");
		int before = Servers.adClicks.size();
		Host.tap("AD");
		DlSteps.waitFor(() -> Servers.adClicks.size() > before, 5);
		Host.idle(1);
		assertEquals(java.util.List.of(Configs.customerId), Servers.adClicks.subList(before, Servers.adClicks.size()));
	}

	// J2: stop leaves a notification reopening the app; back at the menu asks before leaving
	// (cancel stays); OK starts the cache-clear service, drops the notification, exits with 0.
	@Test
	public void backgroundNotificationAndExit() throws Exception {
		Host.start();
		if (top().equals("UserProbationDC"))
			Host.tap("probationBack");
		Host.controller.pause().stop();
		NotificationManager nm = (NotificationManager) Host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(R.layout.main);
		assertNotNull(n);
		Intent reopen = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Application.class.getName(), reopen.getComponent().getClassName());
		Host.controller.restart().resume();

		Host.back();
		assertEquals(Host.app.getString(R.string.exitTip), message(Host.dialog()));
		Host.dialog("negative");
		assertNull(Host.dialog());
		assertEquals("MainDC", top());

		Host.back();
		while (shadowOf(Host.app).getNextStartedService() != null)
			;
		assertEquals(0, exitStatus(() -> press("positive")));
		Intent clear = shadowOf(Host.app).getNextStartedService();
		assertEquals(TLCYClearService.class.getName(), clear.getComponent().getClassName());
		assertNull(shadowOf(nm).getNotification(R.layout.main));
	}

	// J1 check: without a mounted card the app shows only the no-SD-card dialog; OK exits.
	@Test
	public void noCardShowsDialogAndOkExits() throws Exception {
		Servers.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Host.controller = Robolectric.buildActivity(Application.class).create().start().resume().visible();
		Host.app = Host.controller.get();
		Host.idle(2);
		AlertDialog d = (AlertDialog) Host.dialog();
		assertEquals(Host.app.getString(R.string.noSDCARD), message(d));
		assertEquals("InitDC", top());
		assertEquals(0, exitStatus(() -> press("positive")));
	}
}
