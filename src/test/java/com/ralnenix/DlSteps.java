package com.ralnenix;

import static standin.Host.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ralnenix.main.Application;
import com.ralnenix.main.Configs;
import com.ralnenix.main.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowToast;

/** Steps a user takes, shared by the download, local, favourite and bookmark job tests. */
final class DlSteps {
	static final File MUSIC = new File("/sdcard/NewBook/music");

	/** The app started once for the test class (past its splash and the probation screen, L1); each test from the main menu, logged out. */
	static void startOnce() throws Exception {
		if (app == null) {
			freshCard();
			start();
			waitFor(() -> Configs.isCheckin, 15); // its customer id set before a login's
			if (shows("probationBack")) tap("probationBack");
		} else
			oneWindowRegistry();
		home();
		if (Configs.isLogin) { pick(null, 6); dialog("positive"); }
	}

	/**
	 * Robolectric gives each test method a new window registry, while the Activity (started once)
	 * keeps the one it was made with: dialogs would be added to one and removed from the other, and
	 * a dialog shown again would be refused. Hand the Activity's back.
	 */
	static void oneWindowRegistry() throws Exception {
		Object wm = app.getWindowManager();
		java.lang.reflect.Field g = wm.getClass().getDeclaredField("mGlobal");
		java.lang.reflect.Field d = Class.forName("android.view.WindowManagerGlobal").getDeclaredField("sDefaultWindowManager");
		g.setAccessible(true);
		d.setAccessible(true);
		d.set(null, g.get(wm));
	}

	/** The player screen's status line (under a dialog too). */
	static String status() {
		return ((TextView) app.findViewById(R.id.playerStatusTextView)).getText().toString();
	}

	/** On the login screen: types the account, logs in, says OK to the account-change notice if it comes. */
	static void login(String user, String password) throws Exception {
		type("username", user);
		type("password", password);
		tap("login");
		waitFor(() -> Configs.isLogin || dialog() instanceof android.app.AlertDialog && !(dialog() instanceof android.app.ProgressDialog), 15);
		if (!Configs.isLogin) dialog("positive");
		waitFor(() -> Configs.isLogin, 15);
		idle(1);
	}

	/** Logs in from the menu as a customer the billing stand-in answers as paid (only tests set that switch); returns the id. */
	static String paidLogin() throws Exception {
		menu(6);
		login("reader@example.com", "123456");
		standin.Servers.paidCustomers.add(Configs.customerId);
		return Configs.customerId;
	}

	/** Prints the screen when a test fails. */
	static org.junit.rules.TestWatcher dump() {
		return new org.junit.rules.TestWatcher() {
			protected void failed(Throwable e, org.junit.runner.Description d) {
				System.out.println("#### " + d.getMethodName() + " failed on screen:\n" + screen());
			}
		};
	}

	static void home() throws Exception {
		while (dialog() != null) dialog().dismiss();
		for (int i = 0; i < 10 && !Application.appEngine.isShowDC(Application.mainDC); i++) back();
	}

	static void menu(int n) throws Exception {
		home();
		pick(null, n);
	}

	/** Catalogue -> category -> sub-category -> book: the chapter list. */
	static void openBook(String... path) throws Exception {
		menu(0);
		idle(1);
		for (String p : path) {
			waitFor(() -> shows(p), 15);
			tap(p);
			idle(1);
		}
	}

	/** The list row showing text. */
	static View row(String text) {
		View v = find(text);
		while (!(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
		return v;
	}

	static void check(String rowText) throws Exception {
		row(rowText).findViewById(R.id.checkbox).performClick();
		idle(0.2);
	}

	static String rowText(String rowText, int id) {
		return ((TextView) row(rowText).findViewById(id)).getText().toString();
	}

	static boolean shows(String text) {
		try { find(text); return true; } catch (IllegalArgumentException e) { return false; }
	}

	static String toast() { return ShadowToast.getTextOfLatestToast(); }

	static String text(int id) { return Application.application.getString(id); }

	static String message() { return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString(); }

	static void waitFor(BooleanSupplier c, double seconds) throws Exception {
		for (int i = 0; i < seconds * 5 && !c.getAsBoolean(); i++) idle(0.2);
	}

	/** Waits until a download has landed: renamed under music, taken by the local files, its row gone from the queue's table. */
	static void waitLanded(String file, double seconds) throws Exception {
		waitFor(() -> new File(MUSIC, file).isFile() && q("select id from downings where id=?", file.replaceAll("\\..*", "")).isEmpty(), seconds);
		idle(0.5);
	}

	/** Column 0 of each row the query returns, from the app's own database file. */
	static List<String> q(String sql, String... args) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase("/sdcard/NewBook/tldb.db", null, SQLiteDatabase.OPEN_READONLY);
		List<String> l = new ArrayList<String>();
		try (Cursor c = db.rawQuery(sql, args)) {
			while (c.moveToNext()) l.add(c.getString(0));
		} finally {
			db.close();
		}
		return l;
	}
}
