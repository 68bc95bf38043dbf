package com.ralnenix;

import android.app.Dialog;
import android.widget.TextView;

import com.ralnenix.main.Application;
import com.ralnenix.main.Configs;

import standin.Host;

/** Start-up and look-ups shared by the account, user-centre and settings job tests. */
final class AcJobs {
	private AcJobs() {
	}

	/** A fresh launch (app statics reset as a new process has them), past check-in, on the main menu. */
	static Application start() throws Exception {
		reset();
		Application app = Host.start();
		for (int i = 0; i < 100 && !Configs.isCheckin; i++)
			Host.idle(0.1);
		Host.idle(0.5);
		if (Host.dialog() == null && on("UserProbationDC"))
			Host.tap("probationBack");
		return app;
	}

	static void reset() {
		Configs.isLogin = false;
		Configs.isCheckin = false;
		Configs.isBill = false;
		Configs.clientTypeANDversionRestore();
	}

	static boolean on(String dc) {
		return Host.screen().contains("  " + dc + "\n");
	}

	static String text(String id) {
		return ((TextView) Host.find(id)).getText().toString();
	}

	/** Message or else title of the topmost dialog; null if none. */
	static String dialog() {
		Dialog d = Host.dialog();
		if (d == null) return null;
		int msg = d.getContext().getResources().getIdentifier("message", "id", "android");
		TextView t = d.findViewById(msg);
		if (t != null && t.getText().length() > 0) return t.getText().toString();
		t = d.findViewById(d.getContext().getResources().getIdentifier("alertTitle", "id", "android"));
		return t == null ? null : t.getText().toString();
	}

	/** The topmost dialog's text, then closes it with its only/first button. */
	static String answer() throws Exception {
		String s = dialog();
		Dialog d = Host.dialog();
		if (d instanceof android.app.AlertDialog) {
			android.app.AlertDialog a = (android.app.AlertDialog) d;
			for (int w : new int[] { android.app.AlertDialog.BUTTON_POSITIVE, android.app.AlertDialog.BUTTON_NEGATIVE })
				if (a.getButton(w) != null && a.getButton(w).getVisibility() == android.view.View.VISIBLE) {
					a.getButton(w).performClick();
					break;
				}
			Host.idle(0.5);
		}
		return s;
	}

	static String str(int id) {
		return Host.app.getString(id);
	}

	/** On the login screen: types and submits, waits for the server. */
	static void login(String user, String pw) throws Exception {
		Host.type("username", user);
		Host.type("password", pw);
		Host.tap("login");
		Host.idle(1.5);
	}

	/** From the main menu, logged out: menu 6 and a login. */
	static void menuLogin(String user, String pw) throws Exception {
		Host.pick(null, 6);
		login(user, pw);
	}
}
