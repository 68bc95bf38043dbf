package com.ralnenix;

import static com.ralnenix.AcJobs.*;
import static org.junit.Assert.*;

import android.content.Context;

import com.liucd.share.bean.AccessInfo;
import com.ralnenix.main.Application;
import com.ralnenix.main.Configs;
import com.ralnenix.main.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import standin.HostRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.Host;

/** J21-J26: login, auto-login, logout, register, find password, modify password. */
@RunWith(HostRunner.class)
@Config(shadows = Host.ImplicitServiceIntents.class)
public class AccountJobsTest {

	/** J21: login from the menu; a wrong password and an empty name are refused; another user gets the warning. */
	@Test
	public void loginWarnsOnAnotherUser() throws Exception {
		Application app = start();
		Host.pick(null, 6);
		login("", "123456");
		assertEquals(str(R.string.usernamehint), answer());
		login("reader@example.com", "bad");
		assertEquals("密码错误", answer());
		assertFalse(Configs.isLogin);
		login("reader@example.com", "123456");
		assertTrue(Configs.isLogin);
		assertEquals("U20001", Configs.customerId);
		assertTrue(Configs.clientTypeANDversion[0].contains("customerid=U20001"));
		assertTrue(on("MainDC"));

		Host.pick(null, 6); // logout
		Host.dialog("positive");
		Application.user = new AccessInfo();
		menuLogin("listener@example.com", "abc123");
		assertEquals(str(R.string.countchangenotice), dialog());
		Host.dialog("positive");
		Host.idle(1.5);
		assertTrue(Configs.isLogin);
		assertEquals("U20002", Configs.customerId);
		assertNull("the Weibo binding is dropped", Application.user);
		assertEquals("listener@example.com", app.getSharedPreferences("username", 0).getString("username", ""));
	}

	/** J22: the saved password logs in at start; a stale one shows the server's refusal; no auto-login when not ticked. */
	@Test
	public void autoLogin() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		c.getSharedPreferences("username", 0).edit().putString("username", "reader@example.com").commit();
		c.getSharedPreferences("rempassword", 0).edit().putString("autologin", "true").putString("password", "123456").commit();
		start();
		assertTrue(Configs.isLogin); // the customer id is the login's or the check-in's, whichever answers last
		Host.pick(null, 6);
		assertEquals("您确定要注销登录吗?", dialog());
		Host.dialog("negative");

		c.getSharedPreferences("rempassword", 0).edit().putString("password", "654321").commit();
		start();
		assertFalse(Configs.isLogin);
		assertEquals("密码错误", answer());

		c.getSharedPreferences("rempassword", 0).edit().putString("autologin", "false").putString("password", "123456").commit();
		start();
		assertFalse(Configs.isLogin);
		assertNull(dialog());
	}

	/** J23: logout by the menu (cancel keeps the login) and by the settings button. */
	@Test
	public void logoutByMenuAndSettings() throws Exception {
		start();
		menuLogin("reader@example.com", "123456");
		Host.pick(null, 6);
		assertEquals("您确定要注销登录吗?", dialog());
		Host.dialog("negative");
		assertTrue(Configs.isLogin);
		Host.pick(null, 6);
		Host.dialog("positive");
		assertFalse(Configs.isLogin);
		assertFalse(Configs.clientTypeANDversion[0].contains("U20001"));

		menuLogin("reader@example.com", "123456");
		assertTrue(Configs.isLogin);
		Host.pick(null, 7);
		Host.tap("loginorlocal");
		assertFalse(Configs.isLogin);
		assertEquals(str(R.string.login), text("loginorlocal"));
		assertFalse(Configs.clientTypeANDversion[0].contains("U20001"));
	}

	static void register(String email, String pin, String repeat) throws Exception {
		Host.type("registerNumEditText", email);
		Host.type("registerPinEditText", pin);
		Host.type("registerRePinEditText", repeat);
		Host.tap("registerBuy");
		Host.idle(1);
	}

	/** J24: register checks the address, length and repeat; the server adds the user, who can then log in; a taken name is refused. */
	@Test
	public void registerChecksInput() throws Exception {
		start();
		String name = "r" + System.nanoTime() + "@example.com";
		Host.pick(null, 6);
		Host.tap("register");
		register("reader.example.com", "123456", "123456");
		assertEquals(str(R.string.errEmail), answer());
		register("reader@example", "123456", "123456");
		assertEquals(str(R.string.errEmail), answer());
		register(name, "12345", "12345");
		assertEquals(str(R.string.errPin), answer());
		register(name, " 12345", " 12345");
		assertEquals(str(R.string.errPin), answer());
		register(name, "123456", "123457");
		assertEquals(str(R.string.errRePin), answer());
		register(name, "ab+c&d", "ab+c&d"); // "+" and "&" are registered as typed
		assertEquals("注册成功，请登录", answer());
		assertTrue(on("MainDC"));
		menuLogin(name, "ab+c&d");
		assertTrue(Configs.isLogin);

		Host.pick(null, 6);
		Host.dialog("positive");
		Host.pick(null, 6);
		Host.tap("register");
		register(name, "abcdef", "abcdef");
		assertEquals("该用户名已被注册", answer());
	}

	/** J25: find password needs an "@"; the server's answer is shown for a known and an unknown address. */
	@Test
	public void findPassword() throws Exception {
		start();
		Host.pick(null, 6);
		Host.tap("forgetpassword");
		Host.type("email", "reader");
		Host.tap("send");
		assertEquals(str(R.string.emailerror), answer());
		Host.type("email", "reader@example.com");
		Host.tap("send");
		Host.idle(1);
		assertEquals("新密码已发送到您的邮箱 reader@example.com", answer());
		Host.type("email", "ghost@example.com");
		Host.tap("send");
		Host.idle(1);
		assertEquals("该用户不存在", answer());
	}

	/** J26: modify password: the three input checks, a wrong old password, then a change that holds at the server and in the store. */
	@Test
	public void modifyPassword() throws Exception {
		Application app = start();
		String name = "m" + System.nanoTime() + "@example.com";
		Host.pick(null, 6);
		Host.tap("register");
		register(name, "123456", "123456");
		answer();
		menuLogin(name, "123456");
		Host.pick(null, 7);
		Host.tap("confirmpassword");
		String[][] bad = { { "", "abcdef", "abcdef", str(R.string.oldpasswordisempty) }, { "123456", "abc", "abc", str(R.string.errPin) },
				{ "123456", "abcdef", "abcdeg", str(R.string.pwdnosame) }, { "654321", "abcdef", "abcdef", "原密码错误" } };
		for (String[] b : bad) {
			Host.type("oldpassword", b[0]);
			Host.type("newpassword", b[1]);
			Host.type("conmpassword", b[2]);
			Host.tap("modifypassword");
			Host.idle(0.5);
			assertEquals(b[3], answer());
		}
		Host.type("oldpassword", "123456");
		Host.type("newpassword", "ab&c#d %f"); // reserved url characters arrive whole
		Host.type("conmpassword", "ab&c#d %f");
		Host.tap("modifypassword");
		Host.idle(0.5);
		assertEquals("密码修改成功", answer());
		assertTrue(on("SettingDC"));
		assertEquals("ab&c#d %f", app.getSharedPreferences("rempassword", 0).getString("password", ""));

		Host.tap("loginorlocal"); // logout, then the login screen
		Host.tap("loginorlocal");
		login(name, "123456");
		assertEquals("密码错误", answer());
		login(name, "ab&c#d %f");
		assertTrue(Configs.isLogin);
	}
}
