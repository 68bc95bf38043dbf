/*
 * Robolectric tests that drive the settings screen (menu item 7) through the shared host helpers
 * and check the timed switch-off, the sync-accounts binding and the about/help text. The timer
 * test schedules alarms through the time picker and reads them back from the shadow alarm manager.
 * It then fires the alarm with a SecurityManager that records and blocks System.exit, so the exit
 * status and its timing can be asserted.
 */
package com.ralnenix;

import static com.ralnenix.AcJobs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Looper;

import com.ralnenix.main.Application;
import com.ralnenix.main.R;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import standin.HostRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

/** J36-J39: settings: timer switch-off, sync accounts, about/help. */
@RunWith(HostRunner.class)
@Config(shadows = Host.ImplicitServiceIntents.class)
public class SettingsJobsTest {

	/**
	 * The picker takes only hour and minute, so the given Calendar is changed in place and
	 * returned as that minute with seconds and milliseconds zeroed, e.g. 10:15:42.300 becomes
	 * 10:15:00.000.
	 */
	static long setTimer(Calendar at) throws Exception {
		Host.tap("settingBtn");
		((TimePickerDialog) Host.dialog()).updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
		Host.dialog("positive");
		at.set(Calendar.SECOND, 0);
		at.set(Calendar.MILLISECOND, 0);
		return at.getTimeInMillis();
	}

	/** J37: a later time sets today's alarm, an earlier one tomorrow's; cancel clears it; at the time the app exits. */
	@SuppressWarnings("removal")
	@Test
	public void timerSwitchOff() throws Exception {
		Application app = start();
		Host.pick(null, 7);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Two minutes in the past, so the alarm is expected one day (86400000 ms) after that
		// minute.
		Calendar before = Calendar.getInstance();
		before.add(Calendar.MINUTE, -2);
		long t = setTimer(before);
		assertEquals(t + 86400000L, alarms.peekNextScheduledAlarm().triggerAtTime);
		Calendar later = Calendar.getInstance();
		later.add(Calendar.MINUTE, 2);
		t = setTimer(later);
		String hhmm = String.format("%02d:%02d", later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE));
		assertEquals(hhmm, text("timeEdit"));
		assertEquals(hhmm, app.getSharedPreferences("settingTime", 0).getString("settingTime", ""));
		// Still one alarm after the second setting: the new time replaces the earlier alarm rather
		// than adding one.
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(AlarmManager.RTC_WAKEUP, alarms.peekNextScheduledAlarm().type);
		assertEquals(t, alarms.peekNextScheduledAlarm().triggerAtTime);

		Host.tap("cancelBtn");
		assertEquals("禁用", text("timeEdit"));
		assertNull(alarms.peekNextScheduledAlarm());

		setTimer(later);
		// One-element arrays let the anonymous SecurityManager and the try block write values read
		// after it; -1 means no exit was seen.
		int[] exit = { -1 };
		SecurityManager trap = new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission p) {
			}

			@Override
			public void checkExit(int status) {
				exit[0] = status;
				throw new SecurityException("exit");
			}
		};
		System.setSecurityManager(trap);
		int[] beforeDelay = { -2 };
		try {
			alarms.fireAlarm(alarms.peekNextScheduledAlarm());
			// Only tasks due now run here, so beforeDelay still holding -1 shows the exit is
			// posted later, leaving the main thread free to show the toast.
			shadowOf(Looper.getMainLooper()).idle();
			beforeDelay[0] = exit[0];
			// The two-second wait runs the delayed exit, whose trapped SecurityException lands in
			// the catch below.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		} catch (SecurityException e) {
			// the trapped System.exit
		} finally {
			// Cleared in finally so no later code has its System.exit blocked.
			System.setSecurityManager(null);
		}
		assertEquals("the main thread stays free for the toast until the exit", -1, beforeDelay[0]);
		assertEquals(0, exit[0]);
		assertEquals("程序定时退出", ShadowToast.getTextOfLatestToast());
		// After the exit the stored time reads "00:00".
		assertEquals("00:00", app.getSharedPreferences("settingTime", 0).getString("settingTime", ""));
	}

	/** J38: sync accounts only when logged in; a bound Taobao account is shown and unbound, an unbound one opens the binding. */
	@Test
	public void syncAccounts() throws Exception {
		Application app = start();
		Host.pick(null, 7);
		// Logged out, the sync-accounts entry is not offered at all.
		assertFalse(Host.screen().contains("setting_syn_acconts"));
		Host.tap("back");
		// A bound Taobao user is stored before login so the sync screen shows it as bound.
		app.getSharedPreferences("tongbuUsers", 0).edit().putString("taoBaoUser", "true").putString("tusername", "tb_reader").commit();
		menuLogin("reader@example.com", "123456");
		Host.pick(null, 7);
		Host.tap("setting_syn_acconts");
		assertEquals(str(R.string.taobao_syn) + ": tb_reader", text("ss_taobao_syn"));
		assertEquals(str(R.string.delete_syn), text("ss_taobao_syn_btn"));
		Host.tap("ss_taobao_syn_btn");
		assertEquals("false", app.getSharedPreferences("tongbuUsers", 0).getString("taoBaoUser", ""));
		assertEquals(str(R.string.taobao_syn), text("ss_taobao_syn"));
		// Tapped again after unbinding, the same button opens the binding screen instead.
		Host.tap("ss_taobao_syn_btn");
		Host.idle(1);
		assertTrue(on("BaoBeiSynDC"));
	}

	/** J39: about/help shows assets/Tlplayerabout.txt; back returns to settings. */
	@Test
	public void aboutHelp() throws Exception {
		Application app = start();
		Host.pick(null, 7);
		Host.tap("setting_about_help");
		try (InputStream in = app.getAssets().open("Tlplayerabout.txt")) {
			// Carriage returns are stripped and a final newline added when missing, as the shown
			// text is expected to end with one.
			String file = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("\r", "");
			assertEquals(file.endsWith("\n") ? file : file + "\n", text("aboutText"));
		}
		Host.tap("aboutBack");
		assertTrue(on("SettingDC"));
	}
}
