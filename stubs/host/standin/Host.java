// Stand-in for the device: the host's part (storage, bound services, alarms, intents) and a user's taps, under Robolectric.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnenix.engine.PlayMacEngine;
import com.ralnenix.engine.PlayMp3Engine;
import com.ralnenix.main.Application;

import java.io.File;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class Host {
	public static ActivityController<Application> controller;
	public static Application app;
	/** Activities the app started that nothing here receives (browser, SMS...), for the screen dump. */
	static final List<String> started = new ArrayList<>();
	static int toasts;
	static Object lastSms;
	static int adClicks;

	/** Servers up, storage mounted, both services bound, Application launched and past its splash. */
	public static Application start() throws Exception {
		launch();
		pastSplash();
		return app;
	}

	/** Everything up to the Application's onCreate: the splash is set. */
	public static Application launch() throws Exception {
		Servers.start();
		new File("/sdcard").mkdir(); // the mount point only; the app makes /sdcard/NewBook itself
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PlayMp3Engine.h = PlayMacEngine.h = null; // a later start in the same JVM waits for its own engines, not the last start's
		service("com.ralnenix.engine.mp3engine", PlayMp3Engine.class);
		service("com.ralnenix.engine.macengine", PlayMacEngine.class);
		for (int i = 0; i < 500 && (PlayMp3Engine.h == null || PlayMacEngine.h == null); i++)
			Thread.sleep(10);
		controller = Robolectric.buildActivity(Application.class).create();
		app = controller.get();
		return app;
	}

	/** The rest of the launch (as buildActivity(..).setup()), then idles until the main menu has replaced the splash (at most 30 s). */
	public static void pastSplash() throws InterruptedException {
		controller.start().postCreate(null).resume().visible().topActivityResumed(true);
		for (int i = 0; i < 300 && (Application.mainDC == null || Application.mainDC.getContext() != app); i++)
			idle(0.1);
		idle(1);
	}

	/** Android lets an app targeting SDK < 21 bind a service by implicit intent; Robolectric never does. Use with @Config(shadows = ...). */
	@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
	public static class ImplicitServiceIntents extends ShadowContextImpl {
		@Override
		protected void validateServiceIntent(Intent intent) {
			if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21)
				super.validateServiceIntent(intent);
		}
	}

	/** A device's audio output: a write takes as long as its sound plays, so a track lasts its length (Robolectric's returns at once). */
	@Implements(android.media.AudioTrack.class)
	public static class RealTimeAudio extends org.robolectric.shadows.ShadowAudioTrack {
		@org.robolectric.annotation.RealObject
		android.media.AudioTrack track;

		@Override
		@org.robolectric.annotation.Implementation
		protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
			try {
				Thread.sleep(size * 1000L / (2L * track.getChannelCount() * track.getSampleRate()));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return super.native_write_byte(data, offset, size, format, blocking);
		}
	}

	static void service(String action, Class<? extends android.app.Service> c) {
		android.app.Service s = Robolectric.buildService(c).create().get();
		Intent intent = new Intent(action);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				intent, new ComponentName(s, c), s.onBind(intent));
	}

	/** A SIM in the device, as a phone has: a China Mobile subscriber id, readable with READ_PHONE_STATE. */
	public static void sim() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		shadowOf((android.telephony.TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
				.setSubscriberId("460001234567890");
	}

	/** Lets the main looper and the app's threads run for about that long, delivering alarms and intents. */
	public static void idle(double seconds) throws InterruptedException {
		long steps = Math.max(1, Math.round(seconds * 10));
		for (long i = 0; i < steps; i++) {
			if (seconds > 0) Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(seconds > 0 ? 100 : 0));
			deliver();
		}
	}

	static void deliver() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			boolean rtc = a.type == AlarmManager.RTC || a.type == AlarmManager.RTC_WAKEUP;
			if (a.triggerAtTime <= (rtc ? System.currentTimeMillis() : SystemClock.elapsedRealtime()))
				alarms.fireAlarm(a);
		}
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if ("myapp".equals(i.getScheme()) || i.getComponent() != null
					&& Application.class.getName().equals(i.getComponent().getClassName()))
				controller.newIntent(i);
			else
				started.add(i.toUri(0));
		}
		browse(app.getWindow().getDecorView());
	}

	static final java.util.Map<WebView, String> browsed = new java.util.WeakHashMap<>();

	/**
	 * The browser's part of a WebView: a page is reported loaded to its WebViewClient; a page that then
	 * sends the browser on to a non-web address (an app's callback, by a meta refresh) hands that on too.
	 */
	static void browse(View v) {
		if (v instanceof WebView) {
			WebView w = (WebView) v;
			String url = w.getUrl();
			android.webkit.WebViewClient client = shadowOf(w).getWebViewClient();
			if (url == null || !url.startsWith("http") || url.equals(browsed.put(w, url)) || client == null) return;
			try {
				java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
				java.io.InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
				String page = in == null ? "" : new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
				c.disconnect();
				client.onPageFinished(w, url);
				java.util.regex.Matcher to = java.util.regex.Pattern.compile("http-equiv=\"refresh\" content=\"\\d+;\\s*url=([^\"]+)\"").matcher(page);
				if (to.find() && !to.group(1).startsWith("http")) client.shouldOverrideUrlLoading(w, to.group(1).replace("&amp;", "&"));
			} catch (Exception e) {
				// no page: nothing to follow
			}
		} else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				browse(((ViewGroup) v).getChildAt(i));
	}

	/**
	 * Android restarts a service the app started when the app's process ends (System.exit) while it
	 * is pending; here the exit of the main thread first creates those services and gives them up
	 * to 5 s, or until one of them exits itself; then the app's private data is saved (saveData).
	 */
	@SuppressWarnings({ "removal", "unchecked" })
	public static void restartServicesAtExit() {
		Thread main = Thread.currentThread();
		System.setSecurityManager(new SecurityManager() {
			boolean exiting;

			@Override
			public void checkPermission(java.security.Permission p) {
			}

			@Override
			public void checkExit(int status) {
				if (Thread.currentThread() != main || exiting) return;
				exiting = true;
				Intent i;
				while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
					if (i.getComponent() == null) continue; // a bound service's intent: not started
					try {
						Class<? extends android.app.Service> c = (Class<? extends android.app.Service>) Class.forName(i.getComponent().getClassName());
						Robolectric.buildService(c, i).create().startCommand(0, 1);
						for (int n = 0; n < 50; n++) Thread.sleep(100);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				saveData();
			}
		});
	}

	static File kept;

	/** The app's private data folder (preferences, databases, files), kept in dir between starts as a phone keeps it: copied in now, out by saveData. */
	public static void keepData(File dir) throws java.io.IOException {
		kept = dir;
		if (dir.isDirectory()) copy(dir.toPath(), RuntimeEnvironment.getApplication().getDataDir().toPath());
	}

	/** At exit: the app's private data folder back to the kept one, if keepData named one. */
	public static void saveData() {
		if (kept == null) return;
		try {
			delete(kept.toPath());
			copy(RuntimeEnvironment.getApplication().getDataDir().toPath(), kept.toPath());
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
	}

	static void copy(java.nio.file.Path from, java.nio.file.Path to) throws java.io.IOException {
		try (java.util.stream.Stream<java.nio.file.Path> s = java.nio.file.Files.walk(from)) {
			for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) s::iterator) {
				java.nio.file.Path t = to.resolve(from.relativize(p).toString());
				if (java.nio.file.Files.isDirectory(p)) java.nio.file.Files.createDirectories(t);
				else java.nio.file.Files.copy(p, t, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	static void delete(java.nio.file.Path dir) throws java.io.IOException {
		if (java.nio.file.Files.exists(dir))
			try (java.util.stream.Stream<java.nio.file.Path> s = java.nio.file.Files.walk(dir)) {
				s.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
	}

	/** The card as a fresh install finds it: the app's folder removed (tests that count what the app stores). */
	public static void freshCard() throws java.io.IOException {
		delete(Paths.get("/sdcard/NewBook"));
	}

	/** The topmost dialog showing, or null. */
	public static Dialog dialog() {
		List<Dialog> ds = ShadowDialog.getShownDialogs();
		for (int i = ds.size() - 1; i >= 0; i--)
			if (ds.get(i).isShowing()) return ds.get(i);
		return null;
	}

	static View root() {
		Dialog d = dialog();
		return d != null ? d.getWindow().getDecorView() : app.findViewById(android.R.id.content);
	}

	/** The first visible view, depth-first in the topmost window, whose id name, text or hint is key (else whose text contains it). */
	public static View find(String key) {
		View v = find(root(), key, true);
		if (v == null) v = find(root(), key, false);
		if (v == null) throw new IllegalArgumentException("no view: " + key);
		return v;
	}

	static View find(View v, String key, boolean exact) {
		if (v.getVisibility() != View.VISIBLE) return null;
		String t = v instanceof TextView ? ((TextView) v).getText().toString().trim() : null;
		if (exact ? key.equals(idName(v)) || key.equals(t) || t != null && key.equals(String.valueOf(((TextView) v).getHint())) : t != null && t.contains(key)) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), key, exact);
				if (f != null) return f;
			}
		return null;
	}

	public static void tap(String idOrText) throws InterruptedException {
		click(find(idOrText));
		idle(1);
	}

	/** Clicks the view, or the first ancestor that takes clicks, or the list item holding it; else touches it. */
	static void click(View v) {
		for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
			if (c.hasOnClickListeners() || c instanceof CompoundButton) {
				c.performClick();
				return;
			}
			if (c.getParent() instanceof AdapterView) {
				AdapterView<?> a = (AdapterView<?>) c.getParent();
				if (a.getOnItemClickListener() == null) { // a list that reads touches (the posters wall): touch where v is
					int[] va = new int[2], aa = new int[2];
					v.getLocationInWindow(va);
					a.getLocationInWindow(aa);
					touch(a, va[0] - aa[0] + v.getWidth() / 2f, va[1] - aa[1] + v.getHeight() / 2f);
					return;
				}
				int p = a.getPositionForView(c);
				a.performItemClick(c, p, a.getItemIdAtPosition(p));
				return;
			}
		}
		touch(v, 1, 1);
	}

	static void touch(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	public static void type(String id, String text) throws InterruptedException {
		TextView t = (TextView) find(id);
		t.requestFocus();
		t.setText(text);
		idle(0);
	}

	/** Picks item n (0-based adapter position) of the list/grid/spinner named id, or of the first visible one. */
	public static void pick(String id, int n) throws InterruptedException {
		AdapterView<?> a = (AdapterView<?>) (id != null ? find(id) : firstList(root()));
		if (a == null) throw new IllegalArgumentException("no list");
		a.setSelection(n);
		if (!(a instanceof AbsSpinner)) {
			idle(0.1);
			a.performItemClick(a.getChildAt(n - a.getFirstVisiblePosition()), n, a.getItemIdAtPosition(n));
		}
		idle(1);
	}

	static AdapterView<?> firstList(View v) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof AdapterView) return (AdapterView<?>) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				AdapterView<?> a = firstList(((ViewGroup) v).getChildAt(i));
				if (a != null) return a;
			}
		return null;
	}

	/** The back key, to the topmost dialog or else to the Activity. */
	public static void back() throws InterruptedException {
		Dialog d = dialog();
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
			KeyEvent e = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
			if (d != null) d.dispatchKeyEvent(e);
			else app.dispatchKeyEvent(e);
		}
		idle(1);
	}

	/** Presses a button of the topmost dialog: positive, negative, neutral, or by its text. */
	public static void dialog(String button) throws InterruptedException {
		Dialog d = dialog();
		if (d == null) throw new IllegalArgumentException("no dialog");
		int which = button.equals("positive") ? AlertDialog.BUTTON_POSITIVE
				: button.equals("negative") ? AlertDialog.BUTTON_NEGATIVE
				: button.equals("neutral") ? AlertDialog.BUTTON_NEUTRAL : 0;
		if (which != 0 && d instanceof AlertDialog) ((AlertDialog) d).getButton(which).performClick();
		else click(find(button));
		idle(1);
	}

	/** The visible views of the Activity and of any dialog, depth-first, then new toasts, SMS sent, ad clicks reported and unhandled activity starts. */
	public static String screen() {
		StringBuilder b = new StringBuilder();
		dump(app.findViewById(android.R.id.content), "", "", b);
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing()) {
				b.append("== dialog ").append(kind(d.getClass())).append('\n');
				dump(d.getWindow().getDecorView(), "  ", "", b);
			}
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			b.append("== toast \"").append(ShadowToast.getTextOfLatestToast()).append("\"\n");
		}
		org.robolectric.shadows.ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
		if (sms != null && sms != lastSms)
			b.append("== SMS sent to ").append(sms.getDestinationAddress()).append(" \"").append(sms.getText()).append("\"\n");
		lastSms = sms;
		for (; adClicks < Servers.adClicks.size(); adClicks++)
			b.append("== ad click reported for ").append(Servers.adClicks.get(adClicks)).append('\n');
		for (String s : started)
			b.append("== started activity ").append(s).append('\n');
		started.clear();
		return b.toString();
	}

	/** One line a view; framework layouts without an id are left out, their children shown in their place. */
	static void dump(View v, String ind, String mark, StringBuilder b) {
		if (v.getVisibility() != View.VISIBLE) return;
		String id = idName(v);
		if (v instanceof ViewGroup && !(v instanceof AdapterView) && !(v instanceof WebView) && id == null
				&& !v.getClass().getName().startsWith("com.ralnenix")) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				dump(((ViewGroup) v).getChildAt(i), ind, i == 0 ? mark : mark.replaceAll(".", " "), b);
			return;
		}
		b.append(ind).append(mark).append(kind(v.getClass()));
		if (id != null) b.append(" #").append(id);
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			boolean hint = t.getText().length() == 0 && t.getHint() != null;
			b.append(hint ? " hint=\"" : " \"").append((hint ? t.getHint() : t.getText()).toString().replace("\n", "\\n")).append('"');
		}
		if (v instanceof CompoundButton) b.append(((CompoundButton) v).isChecked() ? " [x]" : " [ ]");
		if (v instanceof ProgressBar) b.append(' ').append(((ProgressBar) v).getProgress()).append('/').append(((ProgressBar) v).getMax());
		if (v instanceof WebView) b.append(" url=").append(((WebView) v).getUrl());
		if (!v.isEnabled()) b.append(" (disabled)");
		b.append('\n');
		if (!(v instanceof ViewGroup)) return;
		ViewGroup g = (ViewGroup) v;
		ind = ind + mark.replaceAll(".", " ") + "  ";
		if (v instanceof AdapterView) {
			AdapterView<?> a = (AdapterView<?>) v;
			for (int i = 0; g.getChildCount() == 0 && a.getAdapter() != null && i < a.getCount(); i++)
				b.append(ind).append('[').append(i).append("] ").append(a.getItemAtPosition(i)).append('\n');
			for (int i = 0; i < g.getChildCount(); i++)
				dump(g.getChildAt(i), ind, "[" + (a.getFirstVisiblePosition() + i) + "] ", b);
		} else
			for (int i = 0; i < g.getChildCount(); i++)
				dump(g.getChildAt(i), ind, "", b);
	}

	static String kind(Class<?> c) {
		while (c.getSimpleName().isEmpty()) c = c.getSuperclass();
		return c.getSimpleName();
	}

	static String idName(View v) {
		if (v.getId() == View.NO_ID) return null;
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (Exception e) {
			return null;
		}
	}
}
