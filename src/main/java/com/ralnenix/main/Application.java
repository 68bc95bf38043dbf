/*
 * Hosts the whole app in one activity. onCreate builds the shared engine and constructs every
 * manager into a static field. It defers their initDC calls to an AsyncTask's onPostExecute, which
 * runs once the sdcard folders exist and at least one second has passed since startup. Other code
 * reaches this state through static fields: application, the managers, user and the flags. The
 * handler maps menu codes 0 to 8 onto manager views, and onNewIntent reads the OAuth result using
 * binding_flag and sinashare_flag. Every exit path ends in onDestroy, which unbinds services,
 * cancels the notification and ends the process.
 */
package com.ralnenix.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDiskIOException;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.ralnenix.Utils.LogInfo;
import com.ralnenix.Utils.Utils;
import com.ralnenix.dc.CategoryDC;
import com.ralnenix.dc.InitDC;
import com.ralnenix.dc.MainDC;
import com.ralnenix.engine.AppEngine;
import com.ralnenix.engine.SinaweiboEngine;
import com.ralnenix.manager.AboutManager;
import com.ralnenix.manager.BaoBeiManager;
import com.ralnenix.manager.BaseManager;
import com.ralnenix.manager.BookmarksManager;
import com.ralnenix.manager.CategoryManager;
import com.ralnenix.manager.DownloadManager;
import com.ralnenix.manager.FavoriteManager;
import com.ralnenix.manager.LocalManager;
import com.ralnenix.manager.LoginManager;
import com.ralnenix.manager.PlayManager;
import com.ralnenix.manager.PostersManager;
import com.ralnenix.manager.SettingManager;
import com.ralnenix.manager.SinaSmsRegisterManager;
import com.ralnenix.manager.SinaweiboManager;
import com.ralnenix.manager.SinaweiboShareManager;
import com.ralnenix.manager.UserManager;
import com.liucd.share.bean.AccessInfo;
import com.liucd.share.common.InfoHelper;

import java.io.File;

public class Application extends Activity {
	private long timeForAnimator;
	private AlertDialog.Builder builder = null;
	NotificationManager mNM;
	public static BaseManager currentMng = null;
	/**
	 * Set true in onResume and false in onPause, so it tells whether this activity is in the
	 * foreground.
	 */
	public static boolean isActivityShow = true;
	/**
	 * Holds a message that is shown as a dialog on the next onResume and then cleared, so it is
	 * shown at most once.
	 */
	public static String toAlert = null;
	/**
	 * Holds a prepared builder that the next onResume shows and then clears, like toAlert.
	 */
	public static AlertDialog.Builder toAlertBuider = null;
	/**
	 * Assigned in onCreate; loginTaoBao checks it for null before doing anything.
	 */
	public static Application application;
	/**
	 * Read once from the default display in onCreate and passed to mainDC.init together with
	 * ScreenHeight.
	 */
	public static int ScreenWidth;
	public static int ScreenHeight;
	public static AppEngine appEngine;
	public static PlayManager playManager;
	public static UserManager userManager;
	public static BookmarksManager bookmarksManager;
	public static AboutManager aboutManager;
	public static CategoryManager categoryManager;
	public static DownloadManager downloadManager;
	public static FavoriteManager favoriteManager;
	public static LocalManager localManager;
	public static LoginManager loginManager;
	public static SettingManager settingManager;
	public static SinaweiboManager sinaweiboManager;
	public static SinaSmsRegisterManager sinaSmsRegisterManager;
	public static SinaweiboShareManager sinaweiboShareManager;
	public static AccessInfo user = null;
	public static AccessInfo usertmp = null;
	public static BaoBeiManager baoBeiManager;
	public static PostersManager postersManager;
	/**
	 * Read in onNewIntent to tell an account-binding callback from a plain login, and reset to
	 * false after every callback and on handler message 0.
	 */
	public static Boolean binding_flag = false;
	public static Boolean sinashare_flag = false;
	public static MainDC mainDC;

	AlertDialog exitDialog = null;
	AlertDialog imeiDialog = null;
	/**
	 * Receives menu selections as msg.what codes 0 to 8 and opens the matching manager's view; any
	 * other code only reaches the gc call at the end.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Clears the binding flag and rebuilds the category view, but shows it only when
			// CategoryManager.init_flag is 1.
			case 0:
				binding_flag = false;
				categoryManager.initDC(Application.this);
				if (CategoryManager.init_flag == 1) {
					categoryManager.showDC();
				}
				break;
			case 1:
				favoriteManager.showDC();
				break;
			case 2:
				bookmarksManager.showDC();
				break;
			case 3:
				playManager.showDC();
				break;
			case 4:
				downloadManager.showDC();
				break;
			case 5:
				localManager.showDC();
				break;
			// The same entry logs out when logged in and opens the login form otherwise.
			case 6:
				if (Configs.isLogin) {
					showLogoutDialog();
				} else {
					loginManager.mainDC.loginFormSetting();
					loginManager.showDC();
				}
				break;
			case 7:
				settingManager.showDC();
				settingManager.mainDC.initSettingDc();
				break;
			// The user view needs a login; otherwise the login dialog receives userManager, so the
			// login flow can return to it.
			case 8:
				if (Configs.isLogin)
					userManager.showDC();
				else
					showLoginDialog(userManager);
				break;
			}
			System.gc();
		}
	};

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		LogInfo.LogOut("TAGonNewIntent");
		// The returned user ID doubles as a status: "urinull" falls back to the stored access
		// info, and "idnull" shows an error whose OK button clears user.
		user = SinaweiboEngine.SinaOauth.GetAccessToken(intent);
		if (user.getUserID().equals("urinull")) {
			LogInfo.LogOut("TAGonNewIntent---------------0");
			user = InfoHelper.getAccessInfo(this);
		} else if (user.getUserID().equals("idnull")) {// 登录失败
			LogInfo.LogOut("TAGonNewIntent-----------------1");
			builder = new AlertDialog.Builder(this);
			builder.setMessage(getText(R.string.loginerror))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.userOK),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int id) {
									user = null;
								}
							});
			builder.show();
		} else if (binding_flag) { // 绑定账号
			LogInfo.LogOut("TAGonNewIntent-------------------2");
			LogInfo.LogOut("111111111111111sinashare_flag=" + sinashare_flag);
			if (sinashare_flag) {
				sinaweiboManager.tobacka();
				sinaweiboShareManager.showDC();
				sinashare_flag = false;
			} else {
				LogInfo.LogOut("22222222222222sinashare_flag=" + sinashare_flag);
				builder = new AlertDialog.Builder(this);
				builder.setMessage(getText(R.string.bindcountsuccess))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.userOK),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int id) {
									}
								});
				builder.show();
			}
		} else {
			LogInfo.LogOut("TAGonNewIntent---------------------3");
		}
		// Both flags are cleared whatever branch ran, so a later intent cannot reuse a stale
		// binding or share request.
		binding_flag = false;
		sinashare_flag = false;

	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogInfo.LogOut("TAGonCreate");
		// The window flag and feature request come before setContentView below, because Android
		// rejects requestWindowFeature after content is set.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Makes the volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		application = this;
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Display display = getWindowManager().getDefaultDisplay();
		ScreenHeight = display.getHeight();
		ScreenWidth = display.getWidth();
		Configs.simType = Utils.getSimType(this);
		Configs.categoryNames = getResources().getStringArray(
				R.array.categoryNames);
		Configs.mainNames = getResources().getStringArray(R.array.mainNames);
		appEngine = new AppEngine(application);
		// Stops the clear-service loop started by the previous onDestroy, by setting its stop flag
		// and interrupting its thread.
		stopServiceRun(this);		
		setContentView(appEngine.getDCEngine());
		appEngine.setInitDC(new InitDC(Application.this));
		// Start time for the minimum splash delay enforced in the background task.
		timeForAnimator = System.currentTimeMillis();
		
		// Restores the stored access info before any OAuth callback can replace it.
		user = InfoHelper.getAccessInfo(application);

		// Managers are only constructed here; their initDC calls wait for onPostExecute, so they
		// must not be shown before that.
		playManager = new PlayManager();
		aboutManager = new AboutManager();
		userManager = new UserManager();
		bookmarksManager = new BookmarksManager();
		categoryManager = new CategoryManager();
		favoriteManager = new FavoriteManager();
		localManager = new LocalManager();
		downloadManager = new DownloadManager();
		loginManager = new LoginManager();
		settingManager = new SettingManager();
		baoBeiManager = new BaoBeiManager(application);
		postersManager = new PostersManager(application);
		sinaweiboManager = new SinaweiboManager();
		sinaSmsRegisterManager = new SinaSmsRegisterManager();
		sinaweiboShareManager = new SinaweiboShareManager();
		registerReceiver(tiemSwithOffReceiver, new IntentFilter(
				Configs.SETTING_SWITCHOFF_INTENT_ACTION));
 
		// The connection callbacks are empty; the bindings are kept so that onDestroy can unbind
		// them.
		bindService(new Intent("com.ralnenix.engine.mp3engine"), mp3Connection,
				BIND_AUTO_CREATE);
		bindService(new Intent("com.ralnenix.engine.macengine"), macConnection,
				BIND_AUTO_CREATE);

		AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
			protected String doInBackground(String... params) {
				try {
					// mkdir creates one level only, so NewBook is made before its lrc and music
					// subfolders.
					File file = new File("/sdcard/NewBook/");
					if (!file.isDirectory()) {
						file.mkdir();
					}
					File lrcfile = new File("/sdcard/NewBook/lrc/");
					if (!lrcfile.isDirectory()) {
						lrcfile.mkdir();
					}
					File mpfile = new File("/sdcard/NewBook/music/");
					if (!mpfile.isDirectory()) {
						mpfile.mkdir();
					}

					Configs.getAdsw();

					// Enforces a minimum splash time: if 300 ms have passed since timeForAnimator,
					// it sleeps 700 ms, so initialisation waits at least 1000 ms. If the delay is
					// already over, it does not sleep.
					long timeUsed = System.currentTimeMillis() - timeForAnimator;
					if (timeUsed < 1000L) {
						Thread.sleep(1000L - timeUsed);
					}
				} catch (Exception e) {
					// Any failure here, including the sleep, is only printed, and onPostExecute
					// still runs.
					e.printStackTrace();
				}
				return null;
			}

			// Runs on the UI thread, so the manager views are built where Android allows view
			// work.
			protected void onPostExecute(String result) {
				try {
					playManager.initDC(Application.this);
					aboutManager.initDC(Application.this);
					userManager.initDC(Application.this);
					bookmarksManager.initDC(Application.this);
					localManager.initDC(Application.this);
					favoriteManager.initDC(Application.this);
					downloadManager.initDC(Application.this);
					loginManager.initDC(Application.this);
					settingManager.initDC(Application.this);
					sinaweiboManager.initDC(Application.this);
					sinaSmsRegisterManager.initDC(Application.this);
					mainDC = new MainDC(Application.this);
					sinaweiboShareManager.initDC(Application.this);
					// autologin runs before mainDC.init, and both need loginManager already
					// initialised above.
					autologin();
					mainDC.init(handler, ScreenWidth, ScreenHeight);
					appEngine.setMainDC(mainDC);
					// The user check and the connection test run on their own threads to keep
					// network work off the UI thread.
					new Thread() {
						public void run() {
							userManager.checkUser();
						}
					}.start();
					new Thread() {
						public void run() {
							loginTaoBao();
						}
					}.start();

				} catch (SQLiteDiskIOException e) {
					new AlertDialog.Builder(Application.this)
							.setMessage("SDCARD异常，请检查你的SDcard,或重新安装！")
							.setPositiveButton(
									R.string.userOK,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											onDestroy();
										}
									}).create().show();
				}
			}
		};

		// If the card is present and free, the task runs. If there is no card, a non-cancelable
		// dialog whose only button exits is shown, and the managers are never initialised. If the
		// card is present but not free, the task runs and a warning lets the user continue or
		// exit.
		if (Utils.isSDCard() && Utils.isSDCardFree()) {
			task.execute();
		} else if (!Utils.isSDCard()) {
			ProgressDialog progress = new ProgressDialog(Application.this);
			progress.setMessage(getText(R.string.noSDCARD));

			progress.setIndeterminate(true);

			progress.setCancelable(false);
			progress.setButton(getString(R.string.userOK),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Application.this.onDestroy();
						}
					});
			progress.show();
		} else {
			task.execute();
			new AlertDialog.Builder(Application.this)
					.setMessage(
							getString(R.string.noSDCARDmem)
									+ getString(R.string.noSDCARDmemConfirm))
					.setPositiveButton(R.string.userOK, null)
					.setNegativeButton(R.string.userCancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Application.this.onDestroy();
								}
							}).create().show();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		LogInfo.LogOut("TAGonStart");
	}

	@Override
	public void onResume() {
		super.onResume();
		isActivityShow = true;
		if (toAlert != null) {
			new AlertDialog.Builder(Application.this)
					.setTitle(getString(R.string.userTip))
					.setMessage(toAlert)
					.setNegativeButton(getString(R.string.userTipOk), null)
					.create().show();
			toAlert = null;
		}
		if (toAlertBuider != null) {
			toAlertBuider.show();
			toAlertBuider = null;
		}
		LogInfo.LogOut("TAGonResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		isActivityShow = false;
		LogInfo.LogOut("TAGonPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		LogInfo.LogOut("TAGonStop");
		// Posts a notification when the activity leaves the screen; its single-top intent returns
		// to this instance through onNewIntent instead of starting a new one.
		Notification notification = new Notification(R.drawable.bookinfoicon,
				null, System.currentTimeMillis());
		Intent notificationIntent = new Intent(Application.this, Application.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(Application.this,
				10, notificationIntent, 2);
		notification.setLatestEventInfo(Application.this,
				getText(R.string.app_name), getText(R.string.app_name),
				contentIntent);
		// R.layout.main serves as the notification ID, so onDestroy cancels the same notification.
		mNM.notify(R.layout.main, notification);
	}

	@Override
	public void onRestart() {
		super.onRestart();
		LogInfo.LogOut("TAGonReStart");
	}

	@Override
	protected void onDestroy() {
		// Starts the clear service before unbinding; the next onCreate stops its loop through
		// stopServiceRun.
		Intent intent = new Intent(this, TLCYClearService.class);
		this.startService(intent);
		unbindService(mp3Connection);
		unbindService(macConnection);
		mNM.cancel(R.layout.main);
		super.onDestroy();
		// Ends the process, so every static field starts over on the next launch.
		System.exit(0);

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Defaults to true, so back, call and D-pad keys are consumed here; menu, volume and other
		// keys go to the framework.
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			handled = super.onKeyDown(keyCode, event);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			handled = super.onKeyDown(keyCode, event);
		} else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN
				|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER
				|| keyCode == KeyEvent.KEYCODE_DPAD_UP
				|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
				|| keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
			Log.e("NewBook","down : "+keyCode);
		}  else if (keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_BACKSLASH) {
			// Leaving the play view clears the check state in the local, favourite and bookmark
			// lists.
			if (appEngine.isShowDC(playManager.mainDC)) {
				try {
					Thread.sleep(200);
				} catch (Exception e) {
					e.printStackTrace();
				}
				localManager.clearCheck();
				favoriteManager.clearCheck();
				bookmarksManager.cleanChecked();
				localManager.removeCheckbox();
			}
			if (appEngine.isShowDC(sinaweiboManager.mainDC))
				sinaweiboManager.toback();
			// Leaving the category view waits 800 ms and, when its flag is 0 and search is not yet
			// initialised, resets the search and bitmap flags before stepping back.
			if (appEngine.isShowDC(CategoryManager.categoryDC)) {
				try {
					Thread.sleep(800);					
					if (CategoryManager.categoryDC.flag == 0 && !CategoryManager.search_init_flag) {
						CategoryDC.BookSearchFlag = false;
						CategoryManager.getbookbitmp_flag = true;
						CategoryManager.search_init_flag = true;
						
					}	
					Log.e("NewBook","enter back....");
				} catch (Exception e) {
					e.printStackTrace();
				}
				categoryManager.back(false);
			}
			// Checked again after the category step, so reaching the play view also triggers
			// categoryManager.back(true).
			if (appEngine.isShowDC(playManager.mainDC)) {
				categoryManager.back(true);
			}
			if (appEngine.isShowDC(favoriteManager.favoriteDC)
					|| appEngine.isShowDC(favoriteManager.secondfavoriteDC))
				favoriteManager.back();
			// appEngine.back returns false when there is nothing to go back to, and then the exit
			// dialog is offered.
			if (!appEngine.back()) {
				showExit();
			}
		} else if (keyCode == KeyEvent.KEYCODE_CALL) {
			new AlertDialog.Builder(application)
					.setPositiveButton(R.string.userOK,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									onDestroy();
								}
							})
					.setNegativeButton(R.string.userCancel, null)
					.setMessage(R.string.callTip).create().show();
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// D-pad events are consumed here and never reach the framework's default dispatch;
		// trackball events are consumed below as well.
		if(event.getKeyCode()==KeyEvent.KEYCODE_DPAD_DOWN
				|| event.getKeyCode()==KeyEvent.KEYCODE_DPAD_CENTER
				|| event.getKeyCode()==KeyEvent.KEYCODE_DPAD_UP
				|| event.getKeyCode()==KeyEvent.KEYCODE_DPAD_RIGHT
				|| event.getKeyCode()==KeyEvent.KEYCODE_DPAD_LEFT){
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		return true;
	}

	/**
	 * Builds the dialog once and reuses it; the isShowing check keeps repeated back presses from
	 * stacking dialogs.
	 */
	void showExit() {
		if (exitDialog == null) {
			exitDialog = new AlertDialog.Builder(Application.this)
					.setMessage(R.string.exitTip)
					.setPositiveButton(R.string.userOK,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									onDestroy();
								}
							}).setNegativeButton(R.string.userCancel, null)
					.create();
		}

		if (!exitDialog.isShowing()) {
			exitDialog.show();
		}
	}

	/**
	 * When Android restores saved state, the process is killed instead, so the app starts fresh
	 * rather than with empty static fields.
	 */
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		finish();
		onDestroy();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * The stop flag is cleared before the interrupt, so the woken thread sees it; any interrupt
	 * failure is ignored.
	 */
	public void stopServiceRun(Context context) {
		TLCYClearService.isGoOn = false;
		if (TLCYClearService.thread != null) {
			try {
				TLCYClearService.thread.interrupt();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * On confirmation it stops all downloads, sets check_flag to 2 on the requesting manager and
	 * records it as the login manager's last manager, then enters the login view.
	 */
	protected void showLoginDialog(final BaseManager manager) {
		AlertDialog loginDialog = new AlertDialog.Builder(application)
				.setTitle("登录确认")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						loginManager.mainDC.loginFormSetting();
						downloadManager.stopAll();
						loginManager.updatePassword();
						loginManager.setLastManager(manager);
						manager.check_flag = 2;
						loginManager.enterDC(loginManager.mainDC);
					}
				}).setNegativeButton("取消", null).create();
		loginDialog.setMessage("您还没有登录,请先登录..");
		loginDialog.show();
	}

	/**
	 * On confirmation it clears the login flag, restores the client type and version, updates the
	 * settings view and refreshes the main list so its entries reflect the logout.
	 */
	protected void showLogoutDialog() {
		AlertDialog logoutDialog = new AlertDialog.Builder(this).setTitle("注销确认")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Configs.isLogin = false;
						Configs.clientTypeANDversionRestore();
						settingManager.mainDC.dismissButton();
						mainDC.mainAdpter.notifyDataSetChanged();
					}
				}).setNegativeButton("取消", null).create();
		logoutDialog.setMessage("您确定要注销登录吗?");
		logoutDialog.show();

	}

	ServiceConnection mp3Connection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {

		}

		public void onServiceConnected(ComponentName name, IBinder service) {

		}
	};
	ServiceConnection macConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
		}

		public void onServiceConnected(ComponentName name, IBinder service) {

		}
	};
	/**
	 * When the scheduled switch-off broadcast arrives, the saved time is reset to "00:00" and the
	 * app exits.
	 */
	private final BroadcastReceiver tiemSwithOffReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			settingManager.savaSettingTime("00:00");
			Toast.makeText(Application.this, "程序定时退出", Toast.LENGTH_LONG)
					.show();
			// Exits two seconds later, leaving the main thread free to show the toast meanwhile.
			handler.postDelayed(new Runnable() {
				public void run() {
					onDestroy();
				}
			}, 2000);
		}
	};

	/**
	 * Only the exact string "true" under "autologin" in "rempassword" triggers a login. The
	 * password defaults to "1", and the username is read from separate "username" preferences,
	 * defaulting to an empty string.
	 */
	protected void autologin() {
		SharedPreferences settings;
		settings = getSharedPreferences("rempassword", Context.MODE_PRIVATE);
		String autoLogin = settings.getString("autologin", "false");
		if (autoLogin.equals("true")) {
			String password = settings.getString("password", "1");

			SharedPreferences settings1 = getSharedPreferences("username",Context.MODE_PRIVATE);
			String username = settings1.getString("username", "");
			LogInfo.LogOut("username =" + username);

			loginManager.autologin(username, password);
			
		}
	}

	/**
	 * Guards loginTaoBao against starting a second connection test while one is running.
	 */
	static boolean isLogining = false;

	public static void loginTaoBao() {// 按当前时间在两种登录方式中任选其一
		if (application != null && !isLogining) {
			isLogining = true;
			// For a positive millisecond clock the remainder is 0 or 1: at 1001 ms it is 1, so
			// loginByHB runs; at 1000 ms loginByBB runs.
			long selectFlag = System.currentTimeMillis() % 2;
			if (selectFlag == 0) {
				loginByBB();
			} else if (selectFlag == 1) {
				loginByHB();
			}
			isLogining = false;
		}

	}

	private static void loginByBB() {
		baoBeiManager.toConnTest();
	}

	private static void loginByHB() {
		postersManager.toConnTest();

	}
}
