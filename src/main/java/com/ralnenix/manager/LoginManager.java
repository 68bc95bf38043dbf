package com.ralnenix.manager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.ralnenix.Utils.LogInfo;
import com.ralnenix.Utils.Utils;
import com.ralnenix.dc.FindPasswordDC;
import com.ralnenix.dc.LoginDC;
import com.ralnenix.dc.RegisterDC;
import com.ralnenix.engine.LoginEngine;
import com.ralnenix.main.Application;
import com.ralnenix.main.Configs;
import com.ralnenix.main.R;
import com.liucd.share.db.AccessInfoHelper;

/**
 * 
 * 用户登陆的Manager
 * 
 */
public class LoginManager extends BaseManager {

	/**
	 * Screen object for the login form; showDC enters it, updatePassword fills it with the
	 * remembered password, and case 26 passes it the registration result.
	 */
	public LoginDC mainDC = null;
	RegisterDC registerDC;

	private FindPasswordDC findPasswordDC = null;

	/**
	 * Built in initDC with this manager's handler, so its replies arrive as messages in
	 * handleMessage below; login, autologin and sendEmail call it on background threads.
	 */
	private LoginEngine loginEngine = null;

	/**
	 * Login request prefix: login and autologin append the device IMEI, the first
	 * client-type/version fragment, the encoded trimmed credentials and logout=0.
	 */
	private String loginUrl = Configs.HostName[6] + "/tlcy/UserLogin.do?imei=";

	/**
	 * Password-recovery prefix; sendEmail appends the URL-encoded address after username=.
	 */
	private String updateUrl = Configs.HostName[6]
			+ "/tlcy/userlogin/updatePwd.jsp?"
			+ Configs.clientTypeANDversion[0] + "&username=";

	/**
	 * Shared by the handler and all three tasks; every dialog rebuilds the builder, while the
	 * progress dialog is created once and then reused, so a spinner already showing is not shown
	 * twice.
	 */
	private AlertDialog.Builder builder = null;
	private ProgressDialog progressDialog = null;

	@Override
	public void initDC(Context c) {
		// Each DC and the engine receive this manager's handler, so their events come back to the
		// switch in initHandler.
		mainDC = new LoginDC(c, handler);
		findPasswordDC = new FindPasswordDC(c, handler);
		context = c;
		registerDC = new RegisterDC(c);
		registerDC.init(handler, Application.ScreenWidth,
				Application.ScreenHeight);
		loginEngine = new LoginEngine(handler, context);
	}

	@Override
	protected void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Dispatches codes sent by the DCs, the engine and the Login task; every case runs
				// on the handler's thread.
				switch (msg.what) {
				case -102: {
					clearHelpPart();
					break;
				}
				// 登录界面：登录
				case 1: {
					String username = (String) msg.getData().getCharSequence(
							"username");
					final String password = (String) msg.getData()
							.getCharSequence("password");
					// The prompt appears only when a stored non-empty name differs from a
					// non-empty typed one, e.g. stored "alice" and typed "bob"; an empty stored
					// name or the same name logs in at once. UserName is set before the dialog, so
					// a second attempt with "bob" is not asked again.
					if (!TextUtils.isEmpty(LoginDC.UserName)
							&& !TextUtils.isEmpty(username)
							&& !LoginDC.UserName.equals(username)) {
						LoginDC.UserName = username;
						builder = new AlertDialog.Builder(context);
						builder.setMessage(context.getText(R.string.countchangenotice))
								.setCancelable(false)
								.setPositiveButton(context.getString(R.string.userOK),new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,final int id) {
												// Confirming deletes the locally stored access info
												// and drops the cached user before logging in;
												// cancelling keeps both and logs in anyway.
												AccessInfoHelper accessDBHelper = new AccessInfoHelper(context);
												accessDBHelper.open();
												accessDBHelper.delete();
												accessDBHelper.close();
												Application.user = null;
												login(username, password);
												
											}
										})
								.setNegativeButton(
										context.getString(R.string.userCancel),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												login(username, password);

											}
										});
						builder.show();
					} else
						login(username, password);
					break;
				}
				case 2: {
					enterDC(registerDC);
					break;
				}
				case 3: {
					enterDC(findPasswordDC);
					break;
				}
				// 登录成功
				case 4: {
					// After a successful login the main list is refreshed and the setting DC
					// re-initialised, then one target is chosen: the setting screen if its flag is
					// set (flag cleared afterwards), else the manager that asked for login (used
					// once, then cleared), else the main DC.
					Application.mainDC.mainAdpter.notifyDataSetChanged();
					Application.settingManager.mainDC.initSettingDc();
					if (Application.settingManager.mainDC.isSetting) {
						enterDCandCleanLast(Application.settingManager.mainDC);
						Application.settingManager.mainDC.isSetting=false;
					} else if (lastManager != null) {
						lastManager.gotoTheLastManagerSpecilDC(context,
								LoginManager.this);
						lastManager = null;
					} else
						enterDCandCleanLast(Application.mainDC);
					break;
				}
				// 找回密码：发送邮件
				case 10: {
					// msg.obj must hold the email address as a String.
					String email = (String) msg.obj;
					sendEmail(email);
					break;
				}
				case 21: {
					back();
					break;
				}
				// 注册界面：注册
				case 22: {
					// Uses the email and pin held by registerDC; cases 23 and 24 take the
					// registering indicator down again.
					registerDC.showReging();
					loginEngine.register(registerDC.email, registerDC.pin);
					break;
				}
				// 注册 注册服务器无返回
				case 23: {
					registerDC.disReging();
					registerDC.showTip(R.string.errOnlineLink);
					break;
				}
				// 注册 显示注册结果
				case 24: {
					registerDC.disReging();
					// With no visible activity the text is parked in Application.toAlert instead
					// of a dialog, the same pattern the tasks below follow.
					if (Application.isActivityShow)
						registerDC.showRegResult(msg.obj.toString());
					else
						Application.toAlert = msg.obj.toString();
					break;
				}
				// 注册 取消注册
				case 25: {
					loginEngine.cancel();
					break;
				}
				case 26: {
					// Hands the registration result to the login DC, then leaves this manager.
					mainDC.onReg((String) msg.obj);
					quit();
					break;
				}

				}
			}
		};

	}

	private void sendEmail(String email) {
		FindPassword findPassword = new FindPassword();
		String sendUrl = updateUrl + Uri.encode(email);
		findPassword.execute(sendUrl);
	}

	public void login(String username, String password) {
		// Credentials are trimmed before encoding, so " bob " is sent as "bob". The client-type
		// fragment is read at call time, so after a successful login it already carries the
		// customerid prefix and simType suffix.
		String url = loginUrl + Utils.getIMEI(context)
				+ Configs.clientTypeANDversion[0] + "&username="
				+ Uri.encode(username.trim()) + "&password="
				+ Uri.encode(password.trim())
				+ "&logout=0";
		Login asynLogin = new Login();
		asynLogin.execute(url);
	}
	public void updatePassword(){
		// Reads the remembered password from the "rempassword" preferences, empty string when none
		// is stored.
		String password = context.getSharedPreferences("rempassword", Context.MODE_WORLD_READABLE)
				.getString("password", "");
		mainDC.updatePassword(password);
	}

	/**
	 * 里面用于自动判断IMEI是否匹配及登录，直接从登录功能里抽出来的，如果登录的功能改了，那么这个里面也要改
	 * 
	 * @param username
	 *            用户名
	 * @param password
	 *            密码
	 */
	public void autologin(String username, String password) {
		// Same URL as login; only the task differs: AutoLogin shows no spinner and does not
		// navigate on success.
		String url = loginUrl + Utils.getIMEI(context)
				+ Configs.clientTypeANDversion[0] + "&username="
				+ Uri.encode(username.trim()) + "&password="
				+ Uri.encode(password.trim())
				+ "&logout=0";
		AutoLogin autoLogin = new AutoLogin();
		autoLogin.execute(url);
	}

	@Override
	public void showDC() {
		enterDC(mainDC);
	}

	/**
	 * 登陆
	 */
	private class Login extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			if (progressDialog == null)
				progressDialog = new ProgressDialog(context);
			if (!progressDialog.isShowing()) {
				progressDialog.setMessage(context
						.getString(R.string.logining));
				progressDialog.setCancelable(true);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
			}
		};

		@Override
		protected void onCancelled() {
			progressDialog.dismiss();
		}

		@Override
		protected String doInBackground(String... params) {
			// Runs off the UI thread. The reply is split on '-' and its second field taken as the
			// customer id, so "success-123" gives "123". Here any reply containing "success"
			// counts, while onPostExecute needs the first field to equal "success". The isLogin
			// guard makes the Configs update happen once; fragments are restored first so the
			// prefix is not stacked, each becoming "&customerid=123" + fragment + "&simType=" +
			// simType.
			String str = loginEngine.login(params[0]);
			String[] parts = str.split("-");
			if (str.contains("success") && !Configs.isLogin) {
				Configs.isLogin = true;
				Configs.clientTypeANDversionRestore();
				Configs.customerId = parts[1];
				for (int i = 0; i < Configs.clientTypeANDversion.length; i++)
					Configs.clientTypeANDversion[i] = "&customerid="
							+ parts[1] + Configs.clientTypeANDversion[i]+ "&simType=" + Configs.simType;
			}
			return str;
		}

		@Override
		protected void onPostExecute(String result) {
			String[] parts = result.split("-");
			// Success closes the spinner and posts code 4 for navigation; an empty reply shows the
			// generic login error text, any other reply is shown verbatim, both in non-cancelable
			// dialogs.
			if (parts[0].equals("success")) {
				progressDialog.dismiss();
				handler.sendEmptyMessage(4);
			} else {
				if ("".equals(result)) {
					progressDialog.dismiss();
					if (Application.isActivityShow) {
						builder = new AlertDialog.Builder(context);
						builder.setMessage(
								context.getText(R.string.loginerror))
								.setCancelable(false)
								.setPositiveButton(
										context.getString(R.string.userOK),
										null);
						builder.show();
					} else {
						Application.toAlert = context
								.getString(R.string.loginerror);
					}
				} else {
					progressDialog.dismiss();
					if (Application.isActivityShow) {
						builder = new AlertDialog.Builder(context);
						builder.setMessage(result)
								.setCancelable(false)
								.setPositiveButton(
										context.getString(R.string.userOK),
										null);
						builder.show();
					} else {
						Application.toAlert = result;
					}
				}
			}

		}
	}

	/**
	 * 找回密码
	 */
	private class FindPassword extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			// An empty reply is later reported with the generic login error text, otherwise the
			// reply itself is shown.
			return loginEngine.sendEmail(params[0]);
		}

		@Override
		protected void onCancelled() {
			progressDialog.dismiss();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			// The result is reported only while the spinner is still up; if the user dismissed it
			// the reply is dropped without a message.
			if (progressDialog.isShowing()) {
				if ("".equals(result)) {
					progressDialog.dismiss();
					if (Application.isActivityShow) {
						builder = new AlertDialog.Builder(context);
						builder.setMessage(
								context.getText(R.string.loginerror))
								.setPositiveButton(
										context.getString(R.string.userOK),
										null);
						builder.show();
					} else {
						Application.toAlert = context
								.getString(R.string.loginerror);
					}
				} else {
					progressDialog.dismiss();
					if (Application.isActivityShow) {
						builder = new AlertDialog.Builder(context);
						builder.setMessage(result).setPositiveButton(
								context.getString(R.string.userOK),
								null);
						builder.show();
					} else {
						Application.toAlert = result;
					}
				}
			}
		}

		@Override
		protected void onPreExecute() {
			// Reuses the spinner shared with Login, showing the send-email text instead.
			if (progressDialog == null)
				progressDialog = new ProgressDialog(context);
			if (!progressDialog.isShowing()) {
				progressDialog.setMessage(context
						.getString(R.string.sendemail));
				progressDialog.setCancelable(true);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
			}
		}
	}

	/**
	 * 自动登陆
	 */
	public class AutoLogin extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected String doInBackground(String... params) {
			// Same reply parsing and one-time Configs update as Login.doInBackground.
			String str = loginEngine.login(params[0]);
			String[] parts = str.split("-");
			if (str.contains("success") && !Configs.isLogin) {
				Configs.isLogin = true;
				Configs.clientTypeANDversionRestore();
				Configs.customerId = parts[1];
				for (int i = 0; i < Configs.clientTypeANDversion.length; i++)
					Configs.clientTypeANDversion[i] = "&customerid="
							+ parts[1] + Configs.clientTypeANDversion[i]+ "&simType=" + Configs.simType;
			}
			return str;
		}

		@Override
		protected void onPostExecute(String result) {
			String[] parts = result.split("-");
			// Success only refreshes the main list and logs; no code 4 is sent, so the current
			// screen stays. Failures are reported as in Login, but in dialogs left cancelable.
			if (parts[0].equals("success")) {
				Application.mainDC.mainAdpter.notifyDataSetChanged();
				LogInfo.LogOut("-----AutoLogin success----");
			} else {
				if ("".equals(result)) {
					if (Application.isActivityShow) {
						builder = new AlertDialog.Builder(context);
						builder.setMessage(
								context.getText(R.string.loginerror))
								.setPositiveButton(
										context.getString(R.string.userOK),
										null);
						builder.show();
					} else {
						Application.toAlert = context
								.getString(R.string.loginerror);
					}
				} else {
					if (Application.isActivityShow) {
						builder = new AlertDialog.Builder(context);
						builder.setMessage(result).setPositiveButton(
								context.getString(R.string.userOK),
								null);
						builder.show();
					} else {
						Application.toAlert = result;
					}
				}
			}

		}
	}

	/**
	 * Stored for case 4, which returns to this manager after a successful login and then clears
	 * it.
	 */
	public void setLastManager(BaseManager manager) {
		this.lastManager = manager;
	}
}
