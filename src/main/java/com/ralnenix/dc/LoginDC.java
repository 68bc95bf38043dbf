/*
 * Login screen. On construction and through loginFormSetting it fills the form from two
 * SharedPreferences files. On login it validates and saves the entries, then hands username and
 * password to the handler as message 1. Register, forgot-password, back and local-only buttons
 * become other handler messages. The home button returns the app to the main menu.
 */
package com.ralnenix.dc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralnenix.main.Application;
import com.ralnenix.main.R;

//用户登录 界面
public class LoginDC extends BaseDC
{
	/** 上次登录的账号，LoginManager用它判断是否换了账号 */
	public static String UserName = "";

	private LinearLayout layout = null;
	private LinearLayout headlayout = null;
	private EditText usernameText = null;
	private EditText passwordText = null;
	private CheckBox autoLogin = null;

	public LoginDC(Context context, Handler handler)
	{
		super(context);
		super.init(handler, Application.ScreenWidth, Application.ScreenHeight);

		// Inflated and wired before setheadHeight and loginFormSetting, both of which use these
		// views.
		layout = (LinearLayout) inflater.inflate(R.layout.login, null);
		headlayout = (LinearLayout) layout.findViewById(R.id.head);
		usernameText = (EditText) layout.findViewById(R.id.username);
		passwordText = (EditText) layout.findViewById(R.id.password);
		autoLogin = (CheckBox) layout.findViewById(R.id.autologin);
		int[] buttons = { R.id.loginBack, R.id.register_home, R.id.register,
				R.id.login, R.id.forgetpassword, R.id.onlyuselocal };
		for (int id : buttons)
			((Button) layout.findViewById(id)).setOnClickListener(this);

		setheadHeight();
		loginFormSetting();
		layout.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		addView(layout);
	}

	public void setheadHeight()
	{
		// Only these four resolutions get a head of height*4/30, e.g. 480 → 64. Other sizes keep
		// the layout's own height.
		if ((ScreenWidth == 240 && ScreenHeight == 320)
				|| (ScreenWidth == 480 && ScreenHeight == 800)
				|| (ScreenWidth == 320 && ScreenHeight == 480)
				|| (ScreenWidth == 480 && ScreenHeight == 854))
		{
			headlayout.getLayoutParams().height = ScreenHeight * 4 / 30;
		}
	}

	/**
	 * 按保存的状态重置表单：账号、"记住密码"勾选，记住时才填入密码
	 */
	public void loginFormSetting()
	{
		// The static UserName is refreshed only here. It is empty when nothing has been saved.
		UserName = context.getSharedPreferences("username", Context.MODE_PRIVATE)
				.getString("username", "");
		SharedPreferences rem = context.getSharedPreferences("rempassword",
				Context.MODE_PRIVATE);
		// The flag is stored as the strings "true"/"false". A missing value counts as not
		// remembered, which also empties the password field.
		boolean remember = rem.getString("autologin", "false").equals("true");
		usernameText.setText(UserName);
		autoLogin.setChecked(remember);
		passwordText.setText(remember ? rem.getString("password", "") : "");
	}

	public void updatePassword(String password)
	{
		passwordText.setText(password);
	}

	/**
	 * Fills the password field from the saved value, or leaves it empty if none is stored.
	 */
	public void updatePassword()
	{
		updatePassword(context.getSharedPreferences("rempassword",
				Context.MODE_PRIVATE).getString("password", ""));
	}

	/** 注册成功后填入新账号 */
	public void onReg(String username)
	{
		usernameText.setText(username);
		passwordText.setText("");
	}

	public void showTip(int id)
	{
		new AlertDialog.Builder(context).setTitle(context.getString(R.string.userTip))
				.setMessage(context.getString(id))
				.setNegativeButton(context.getString(R.string.userTipOk), null).create().show();
	}

	@Override
	public void onClicked(View v)
	{
		switch (v.getId())
		{
		// Back and local-only both send message 21.
		case R.id.loginBack:
		case R.id.onlyuselocal:
			handler.sendEmptyMessage(21);
			break;
		case R.id.register_home:
			// Clears the screen stack down to the main menu without sending any message.
			Application.appEngine.quit();
			break;
		case R.id.register:
			handler.sendEmptyMessage(2);
			break;
		case R.id.forgetpassword:
			handler.sendEmptyMessage(3);
			break;
		case R.id.login:
		{
			String username = usernameText.getText().toString().trim();
			String password = passwordText.getText().toString().trim();
			// Fields are trimmed first, so whitespace-only input counts as empty. The username is
			// checked before the password, and each failure shows one tip and stops.
			if (username.length() == 0)
			{
				showTip(R.string.usernamehint);
				return;
			}
			if (password.length() == 0)
			{
				showTip(R.string.inputpassword);
				return;
			}
			// The username is saved even when the checkbox is off. Only the password depends on
			// it.
			context.getSharedPreferences("username", Context.MODE_PRIVATE).edit()
					.putString("username", username).commit();
			// 一个勾选框同时管"记住密码"和"自动登录"；不勾选时清掉保存的密码
			boolean remember = autoLogin.isChecked();
			context.getSharedPreferences("rempassword", Context.MODE_PRIVATE).edit()
					.putString("autologin", remember ? "true" : "false")
					.putString("password", remember ? password : "").commit();

			// The credentials travel in the message's bundle under "username" and "password".
			Message msg = new Message();
			msg.what = 1;
			msg.getData().putString("username", username);
			msg.getData().putString("password", password);
			handler.sendMessage(msg);
		}
			break;
		default:
			break;
		}
	}
}
