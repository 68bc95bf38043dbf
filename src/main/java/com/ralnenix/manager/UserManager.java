/*
 * Runs the account and payment screens, passing each action through one Handler that receives
 * integer message codes from screens and background threads. Each code leads to a method that
 * opens a screen, starts a purchase through UserEngine or UserAlipayEngine, or shows a result
 * dialog. The buyType field records which purchase screen is active, so that managerResult and
 * showConnectTimeOutInfo know which screen's busy state to clear. SMS purchases step through
 * Configs.SMSinfo with sendNumber, while the run loop polls smsRS, which onSMSresult sets. Dialogs
 * built while the activity is hidden are stored in Application.toAlertBuider instead of being
 * shown.
 */
package com.ralnenix.manager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.ralnenix.Utils.LogInfo;
import com.ralnenix.Utils.Utils;
import com.ralnenix.dc.QueryRecordDC;
import com.ralnenix.dc.UserActiveDC;
import com.ralnenix.dc.UserAgreementDC;
import com.ralnenix.dc.UserAlipayDC;
import com.ralnenix.dc.UserProbationDC;
import com.ralnenix.dc.UserSMSDC;
import com.ralnenix.dc.UserSelectPayDC;
import com.ralnenix.dc.UserSzfDC;
import com.ralnenix.dc.UserYeeDC;
import com.ralnenix.engine.UserAlipayEngine;
import com.ralnenix.engine.UserEngine;
import com.ralnenix.main.Application;
import com.ralnenix.main.Configs;
import com.ralnenix.main.R;
import com.ralnenix.model.QueryRecordModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserManager extends BaseManager implements Runnable {

	/**
	 * Polled by the thread started in initDC; once it is non-null, message 52 opens the activation
	 * prompt and the poll ends.
	 */
	public static String activationcode = null;
	UserAlipayEngine alipayEngine;
	UserEngine engine;
	UserAgreementDC mainDC;
	UserSelectPayDC selectPayDC = null;
	UserProbationDC probationDC = null;
	UserAgreementDC agreementDC = null;
	UserSzfDC szfDC = null;
	public UserActiveDC activeDC = null;
	UserSMSDC smsDC = null;
	UserAlipayDC alipayDC = null;
	UserYeeDC yeeDC = null;

	/**
	 * Purchase in progress: -1 select-pay screen, 1 szf, 2 SMS, 3 activation code, 4 Alipay, 5
	 * yee; managerResult and showConnectTimeOutInfo only act on 1, 2, 3 and 5.
	 */
	int buyType = -1;
	/**
	 * Index into Configs.SMSinfo for the current SMS step, advanced by onSMSresultSuc and smsNext
	 * and reset to 0 by managerResult.
	 */
	int sendNumber = 0;
	/**
	 * SMS send state: 0 idle, 1 waiting, 2 failed, 3 sent; volatile because onSMSresult writes it
	 * while the run thread polls it.
	 */
	volatile int smsRS = 0;
	private ProgressDialog progressDialog = null;
	private boolean isCheckedUpdate = false;
	/**
	 * Placeholder text shown until setServiceTip builds the real expiry text.
	 */
	public String serviceTip = "服务到期日为YY-MM-DD(剩余--天)";
	/**
	 * Compared with the saved "lasttime" in showNewVersion and stored by saveCurrentTime.
	 */
	public String currentTime = "";

	@Override
	public void initDC(Context c) {
		this.context = c;
		// mainDC is rebuilt on every call, while activeDC below is only built once and kept.
		mainDC = new UserAgreementDC(context);
		mainDC.init(handler, Application.ScreenWidth, Application.ScreenHeight);
		mainDC.setServiceTip(serviceTip);
		engine = new UserEngine(this);

		// 初始化激活码界面
		if (activeDC == null) {
			activeDC = new UserActiveDC(context);
			activeDC.init(handler, Application.ScreenWidth,
					Application.ScreenHeight);
		}
		// Checks every 5 seconds for an activation code; after posting 52 once it stops, and if no
		// code ever arrives it keeps polling for the life of the process.
		new Thread(new Runnable() {

			@Override
			public void run() {
				boolean isRun = true;
				while (isRun) {
					if (activationcode != null) {
						handler.sendEmptyMessage(52);
						isRun = false;
					}
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			}
		}).start();
	}

	private void showActivation() {
		// Setting buyType to 3 routes the later result to the activation branch of managerResult.
		buyType = 3;
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"activationcode", android.content.Context.MODE_APPEND);
		android.content.SharedPreferences.Editor editor = sharedPreferences
				.edit();
		editor.putString("activationcode", activationcode);
		editor.commit();
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(context.getText(R.string.activationornot));
		dialog.setCancelable(true);
		dialog.setPositiveButton(context.getText(R.string.userOK),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// If the activation screen is not already showing, passing false makes
						// showActivationDC enter it; otherwise only the code is filled in.
						if (!Application.appEngine
								.isShowDC(Application.userManager.activeDC)) {
							showActivationDC(activationcode, false);
						} else {
							showActivationDC(activationcode, true);
						}
						dialog.dismiss();
					}
				});
		dialog.setNegativeButton(context.getText(R.string.userCancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dialog.create();
		dialog.show();
	}

	public void setServiceTip(String from, String to) {
		serviceTip = context.getString(R.string.servicetime) + from
				+ context.getString(R.string.userTipBuyTo) + to;
		// Message 9 makes showServiceTip update the screens on the handler thread.
		handler.sendEmptyMessage(9);
	}

	public void showServiceTip() {
		Application.settingManager.setServiceTip();
		mainDC.setServiceTip(serviceTip);
		if (selectPayDC != null) {
			selectPayDC.setServiceTip(serviceTip);
		}

	}

	public void showProbationDC() {
		handler.sendEmptyMessage(-1);
	}

	void enterProbationDC() {
		if (probationDC == null) {
			probationDC = new UserProbationDC(context);
			probationDC.init(handler, Application.ScreenWidth,
					Application.ScreenHeight);
		}
		enterDC(probationDC);
	}

	void showYeeDC() {
		buyType = 5;
		if (yeeDC == null) {
			yeeDC = new UserYeeDC(context);
			yeeDC.init(handler, Application.ScreenWidth,
					Application.ScreenHeight);
		}
		yeeDC.cleanInput();
		enterDC(yeeDC);
	}

	void showSzfDC() {
		buyType = 1;
		if (szfDC == null) {
			szfDC = new UserSzfDC(context);
			szfDC.init(handler, Application.ScreenWidth,
					Application.ScreenHeight);
		}
		szfDC.cleanInput();
		enterDC(szfDC);
	}

	void showSMSDC() {
		// A null IMSI means no SIM is available; the warning goes through selectPayDC, so this
		// expects showSelectPayDC to have created it.
		if (Utils.getIMSI(context) == null) {
			selectPayDC.showCantSMS();
		} else {
			buyType = 2;
			if (!Configs.isCheckin) {
				engine.checkUser(true);
			}
			if (smsDC == null) {
				smsDC = new UserSMSDC(context);
				smsDC.init(handler, Application.ScreenWidth,
						Application.ScreenHeight);
			}
			// Spinner labels come from getProviceValue, which marks provinces the server does not
			// list.
			smsDC.initSpinner(getProviceValue(),
					context.getResources().getStringArray(R.array.provicekey));
			List<String[]> provices = engine.getProvinces();

			// The first field of the last province entry becomes the screen text; an empty
			// province list means SMS payment is not offered.
			if (provices.size() > 0) {
				smsDC.setText(provices.get(provices.size() - 1)[0]);
				enterDC(smsDC);
			} else {
				selectPayDC.showCantSupportSMS();
			}
		}
	}

	void showActiveDC() {
		buyType = 3;
		if (activeDC == null) {
			activeDC = new UserActiveDC(context);
			activeDC.init(handler, Application.ScreenWidth,
					Application.ScreenHeight);
		}
		activeDC.cleanInput();
		enterDC(activeDC);
	}

	void showAlipayDC() {
		buyType = 4;
		if (Utils.getIMSI(context) != null) {
			if (alipayDC == null) {
				alipayDC = new UserAlipayDC(context);
				alipayDC.init(handler, Application.ScreenWidth,
						Application.ScreenHeight);
			}
			alipayDC.cleanInput();
			enterDC(alipayDC);
		} else {
			selectPayDC.showCantAlipay();
		}
	}

	void showSelectPayDC() {
		buyType = -1;
		if (selectPayDC == null) {
			selectPayDC = new UserSelectPayDC(context);
			selectPayDC.init(handler, Application.ScreenWidth,
					Application.ScreenHeight);
			selectPayDC.setServiceTip(serviceTip);
		}
		enterDCandCleanLast(selectPayDC);
	}

	void szfBuy() {
		szfDC.showBuying();
		// Clearing the timeout flag lets managerResult accept the result of this new attempt.
		isConnOutTime = false;
		engine.szfBuy(szfDC.cardNum, szfDC.password, szfDC.cardMoney,
				szfDC.cardType);
	}

	void yeeBuy() {
		yeeDC.showBuying();
		isConnOutTime = false;
		engine.yeeBuy(yeeDC.cardNum, yeeDC.password, yeeDC.cardMoney,
				yeeDC.cardSeleType);
	}

	public void onBuyResult(boolean isSuc, String title, String msg) {
		// Title and message travel as one "title^msg" string with arg1 0 for success; case 13
		// splits it again, so ("Done","Paid") becomes ss = ["Done","Paid"], and an empty msg gives
		// "Done^", which splits to one part, so msg arrives as null.
		handler.sendMessage(handler.obtainMessage(13,
				isSuc ? 0 : 1, 0, title + "^" + msg));
	}

	void managerResult(boolean isSuc, String title, String msg) {
		// A result that arrives after showConnectTimeOutInfo is dropped once, and the flag resets.
		if (isConnOutTime) {
			isConnOutTime = false;
			return;
		}
		// The builder is only shown later, through Application.toAlertBuider, when the activity is
		// not visible.
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title)
				.setMessage(msg)
				.setNegativeButton(context.getString(R.string.userTipOk), null);
		builder.create();

		sendNumber = 0;

		if (buyType == 1) {
			szfDC.disBuying();
			if (Application.isActivityShow) {
				szfDC.showTip(title, msg);
			} else {
				Application.toAlertBuider = builder;
			}
			if (isSuc) {
				szfDC.cleanInput();
			}
		} else if (buyType == 2) {
			smsDC.disBuying();
			if (Application.isActivityShow) {
				smsDC.showTip(title, msg);
			} else {
				Application.toAlertBuider = builder;
			}
		} else if (buyType == 3) {
			// The activation branch always shows its tip directly, even when the activity is
			// hidden.
			activeDC.disBuying();
			activeDC.showTip(title, msg);
			if (isSuc) {
				activeDC.cleanInput();
			}
		} else if (buyType == 5) {
			yeeDC.disBuying();
			if (Application.isActivityShow) {
				yeeDC.showTip(title, msg);
			} else {
				Application.toAlertBuider = builder;
			}
			LogInfo.LogOut("yee " + title);
			if (isSuc) {
				yeeDC.cleanInput();
			}
		}
		// Success ends the flow, and any SMS result also quits, whether or not it succeeded.
		if (isSuc || buyType == 2) {
			quit();
		}

	}

	public void checkUser() {
		if (engine == null) {
			engine = new UserEngine(this);
		}
		engine.checkUser(false);
	}

	public String getString(int id) {
		return context.getString(id);
	}

	public void onNewVersion() {
		handler.sendEmptyMessage(0);
	}

	public void onSMSresult(boolean isSuc) {
		if (isSuc) {
			// Either value ends the wait loop in run.
			smsRS = 3;
		} else {
			smsRS = 2;
		}
	}

	void onSMSresultSuc() {
		smsDC.disBuying();
		sendNumber++;
		// Moves to the next instruction text once a billed SMS is confirmed.
		smsDC.setText(Configs.SMSinfo[sendNumber]);
	}

	void onSMSresultErr() {
		smsDC.disBuying();
		smsDC.setText(context.getString(R.string.userTip7));
	}

	public void run() {
		int flag = 0;
		// Polls every 100 ms for at most 900 rounds, about 90 seconds, while the send is still
		// pending.
		while (flag < 900 && smsRS == 1) {
			LogInfo.LogOut("sms waiting.. " + flag);
			flag++;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (smsRS == 3) {
			handler.sendEmptyMessage(24);
		} else {
			// A send that is still pending after the timeout is marked failed, so smsNext and
			// smsCancel treat it as failed.
			if (smsRS == 1) {
				smsRS = 2;
			}
			handler.sendEmptyMessage(25);
		}
	}

	void sendSMS() {
		smsDC.showBuying(R.string.userSMSingTip);
		// smsRS must be 1 before the thread starts, or run would leave its loop at once and report
		// failure.
		smsRS = 1;
		new Thread(this).start();
		engine.sendSMS(context, Configs.SMSnumber, Configs.SMSString);
	}

	void smsNext() {
		// After a failed send, the same step is shown again instead of advancing.
		if (smsRS == 2) {
			smsRS = 0;
			smsDC.setText(Configs.SMSinfo[sendNumber]);
		} else {
			// Steps in [SMSBillFirst, SMSBillFirst+SMSBillNumber) send a billed SMS. Other steps
			// only advance, and because && binds tighter than ||, the length bound applies only to
			// steps after the window. For example, with SMSBillFirst=1, SMSBillNumber=2 and 5
			// entries: step 0 advances to 1, steps 1 and 2 send, and step 3 advances to 4.
			if (sendNumber >= Configs.SMSBillFirst && sendNumber < Configs.SMSBillFirst + Configs.SMSBillNumber) {
				sendSMS();
			} else if (sendNumber < Configs.SMSBillFirst
					|| sendNumber >= Configs.SMSBillFirst + Configs.SMSBillNumber
					&& sendNumber < Configs.SMSinfo.length - 1) {
				sendNumber++;
				smsDC.setText(Configs.SMSinfo[sendNumber]);
			}
			// Runs after either branch, so reaching the last entry (4 of 5 above) triggers smsBuy
			// straight away.
			if (sendNumber + 1 == Configs.SMSinfo.length) {
				smsBuy();
			}
		}
	}

	void smsCancel() {
		if (smsRS == 2) {
			smsRS = 0;
			smsDC.setText(Configs.SMSinfo[sendNumber]);
		} else {
			// sendNumber only rises past SMSBillFirst after a confirmed send, so a positive
			// difference means at least one billed SMS went out and the purchase is reported
			// instead of leaving.
			if (sendNumber - Configs.SMSBillFirst > 0) {
				smsBuy();
			} else {
				back();
			}
		}
	}

	void smsBuy() {
		smsDC.showBuying(R.string.userSMSsynTip);
		isConnOutTime = false;
		// The engine is told how far the SMS sequence got.
		engine.smsBuy(sendNumber);
	}

	void activeBuy() {
		activeDC.showBuying();
		isConnOutTime = false;
		engine.activeBuy(activeDC.activePin.trim(), activeDC.cellNum.trim());
	}

	void checkAlipayExist(int money) {
		// Created on demand because message 44 can arrive without showAlipayDC having run.
		if (alipayEngine == null) {
			alipayEngine = new UserAlipayEngine(context);
		}
		if (alipayDC == null) {
			alipayDC = new UserAlipayDC(context);
			alipayDC.init(handler, Application.ScreenWidth,
					Application.ScreenHeight);
		}
		if (!alipayEngine.isMobile_spExist()) {
			alipayDC.showAlipayNotExit();
		} else {
			alipayBuy(money);
		}
	}

	void alipayBuy(int money) {
		boolean bRet = alipayEngine.pay(handler, money);
		// The screen only switches to the in-progress state when the payment call reports it
		// started.
		if (bRet) {
			alipayDC.disBuying();
			alipayDC.showOnBuying();
		}
	}

	void onAlipayBuyResult(String strRet) {
		alipayDC.disBuying();
		if (strRet != null) {
			String memo = "memo=";
			// Takes the text between "memo=" and ";result=", less one character at each end: for
			// "memo={ok};result=x", start lands on '{' and +1 skips it, while end-1 stops before
			// '}', giving "ok"; without "memo=" the whole string is shown.
			int imemoStart = strRet.indexOf("memo=");
			if (imemoStart != -1) {
				imemoStart += memo.length();
				int imemoEnd = strRet.indexOf(";result=");
				memo = strRet.substring(imemoStart + 1, imemoEnd - 1);
			} else {
				memo = strRet;
			}

			alipayDC.cleanInput();
			alipayDC.showTip(memo);

			// Checks the user again after any non-null result so the account state is refreshed.
			engine.checkUser(true);
		}
	}

	void showNewVersion() {
		SharedPreferences sharedPreferences = context
				.getSharedPreferences("isShowTip", 0);
		String lasttime = sharedPreferences.getString("lasttime", "false");
		// -100 marks "never saved"; currentday runs 0 (Sunday) to 6 (Saturday).
		int day = -100;
		int currentday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		if (!lasttime.equals("false")) {
			day = Utils.returnCalculateDays(lasttime, currentTime);
		}
		// Shows the prompt when the gap from the saved date exceeds 7-currentday in either
		// direction, when nothing is saved, or when an update is forced; on a Wednesday the limit
		// is 4, so a gap of 5 shows it.
		if (day > (7 - currentday) || day == -100
				|| day < (-(7 - currentday)) || Configs.isForceUpdate) {
			View newversion = LayoutInflater.from(context).inflate(
					R.layout.newversion, null);
			AlertDialog.Builder dialog = new AlertDialog.Builder(context)
					.setMessage(Configs.u_ShowPopStr)
					.setTitle(getString(R.string.newversion))
					.setPositiveButton(getString(R.string.userTipOk),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									try {
										// The date is only saved when the checkbox is ticked,
										// which holds back later prompts until the gap exceeds the
										// limit.
										if (isCheckedUpdate)
											saveCurrentTime();
										Uri uri = Uri.parse(Configs.u_Url);
										Intent intent = new Intent(
												Intent.ACTION_VIEW, uri);
										context.startActivity(intent);
										// A forced update quits the app after opening the link,
										// and quits too on cancel, below.
										if (Configs.isForceUpdate) {
											System.exit(0);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
			dialog.setView(newversion);
			CheckBox checkBox = (CheckBox) newversion
					.findViewById(R.id.newversionupdate);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					isCheckedUpdate = isChecked;
				}
			});
			dialog.setNegativeButton(getString(R.string.userTipCancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (Configs.isForceUpdate) {
								System.exit(0);
							} else {
								isCheckedUpdate = false;
							}
						}
					});
			// Consuming every key keeps Back from dismissing the dialog.
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					return true;
				}
			});
			dialog.setCancelable(false);
			dialog.create();
			if (Application.isActivityShow) {
				dialog.show();
			} else {
				Application.toAlertBuider = dialog;
			}
		}
	}

	private void saveCurrentTime() {
		SharedPreferences updateSharedPreferences = context
				.getSharedPreferences("isShowTip", 0);
		SharedPreferences.Editor editor = updateSharedPreferences.edit();
		editor.putString("lasttime", currentTime);
		editor.commit();
	}

	protected void initHandler() {
		// Several codes (2, 4, 11, 31, 43, 46) all go back, and codes 13 and 48 both carry a
		// "title^msg" result.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case -1:
					enterProbationDC();
					break;
				case 0:
					showNewVersion();
					break;
				case 1:
					if (Configs.isLogin) {
						enterDCandCleanLast(mainDC);
					} else {
						showLoginDialog(UserManager.this);
					}
					break;
				case 2:
					back();
					break;
				case 3:
					showSelectPayDC();
					break;
				case 4:
					back();
					break;
				case 5:
					showSzfDC();
					break;
				case 6:
					showSMSDC();
					break;
				case 7:
					showActiveDC();
					break;
				case 8:
					showAlipayDC();
					break;
				case 9:
					showServiceTip();
					break;
				case 11:
					back();
					break;
				case 12:
					szfBuy();
					break;
				case 13:
					String[] ss = msg.obj.toString().split("\\^");
					managerResult(msg.arg1 == 0, ss[0], ss.length > 1 ? ss[1]
							: null);
					break;
				case 21:
					smsCancel();
					break;
				case 22:
					sendMsg(msg);
					break;
				case 23:
					smsCancel();
					break;
				case 24:
					onSMSresultSuc();
					break;
				case 25:
					onSMSresultErr();
					break;
				case 31:
					back();
					break;
				case 32:
					activeBuy();
					break;
				case 41:
					alipayEngine.installAlipay();
					break;
				case 42:
					onAlipayBuyResult((String) msg.obj);
					break;
				case 43:
					back();
					break;
				case 44:
					checkAlipayExist(msg.arg1);
					break;
				case 45:
					showYeeDC();
					break;
				case 46:
					back();
					break;
				case 47:
					yeeBuy();
					break;
				case 48:
					String[] ss1 = msg.obj.toString().split("\\^");
					managerResult(msg.arg1 == 0, ss1[0],
							ss1.length > 1 ? ss1[1] : null);
					break;
				case 50:
					if (alipayEngine != null)
						alipayEngine.cancle();
					break;
				case 51:
					// Closes the progress dialog opened in sendMsg before showing the province's
					// reply text.
					progressDialog.dismiss();
					showMsgResult();
					break;
				case 52:// 显示激活界面
					showActivation();
					break;
				case 53:
					showQueryRecordDC();
					break;
				case 56:
					showConnectTimeOutInfo();
					break;

				default:
					break;
				}
			}

		};
	}

	private void sendMsg(Message msg) {
		// The province key chosen on the SMS screen; each matching province entry sends an SMS
		// built from fields 1, 2 and 3.
		final String key = (String) msg.obj;
		final List<String[]> data = engine.getProvinces();
		progressDialog = new ProgressDialog(context);
		if (!progressDialog.isShowing()) {
			progressDialog.setMessage(context.getText(R.string.sendmsg));
			progressDialog.setCancelable(true);
			progressDialog.show();
			new Thread(new Runnable() {

				@Override
				public void run() {
					for (int i = 0; i < data.size(); i++) {
						String[] str = data.get(i);
						if (str[0].equals(key)) {
							// Integer.parseInt throws NumberFormatException on a non-numeric
							// fourth field, ending the worker thread before message 51 is posted.
							engine.sendSMS(context, str[1], str[2],
									Integer.parseInt(str[3]));
							handler.sendEmptyMessage(51);
						}
					}
				}
			}).start();
		}
	}

	private void showMsgResult() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		List<String[]> provices = engine.getProvinces();

		// Uses the second field of the last province entry; an empty list throws
		// IndexOutOfBoundsException here.
		builder.setMessage(provices.get(provices.size() - 1)[1]);
		builder.setCancelable(true);
		builder.setPositiveButton(context.getText(R.string.userOK),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create();
		if (Application.isActivityShow) {
			builder.show();
		} else {
			Application.toAlertBuider = builder;
		}
	}

	@Override
	public void showDC() {
		enterDC(mainDC);
		if (!Configs.isCheckin) {
			// The check runs off the main thread; its results reach this manager through the
			// engine's callbacks.
			new Thread() {
				public void run() {
					engine.checkUser(true);
				}
			}.start();
		}
	}

	/**
	 * 显示激活界面
	 * 
	 * @param activiationcode
	 *            激活码
	 */
	public void showActivationDC(String activiationcode, boolean isActiveDC) {
		// Fills in the code every time, and only enters the screen when it is not already showing.
		activeDC.setActivationCode(activiationcode);
		if (!isActiveDC) {
			enterDC(activeDC);
		}
	}

	public Map<String, String> getAllProvices() {
		// Fixed map from key strings "1" to "34" to province names.
		Map<String, String> data = new HashMap<String, String>();
		data.put("1", "北京");
		data.put("2", "上海");
		data.put("3", "天津");
		data.put("4", "重庆");
		data.put("5", "河北");
		data.put("6", "山西");
		data.put("7", "辽宁");
		data.put("8", "吉林");
		data.put("9", "黑龙江");
		data.put("10", "江苏");
		data.put("11", "浙江");
		data.put("12", "安徽");
		data.put("13", "福建");
		data.put("14", "江西");
		data.put("15", "山东");
		data.put("16", "河南");
		data.put("17", "湖北");
		data.put("18", "湖南");
		data.put("19", "广东");
		data.put("20", "海南");
		data.put("21", "四川");
		data.put("22", "贵州");
		data.put("23", "云南");
		data.put("24", "陕西");
		data.put("25", "甘肃");
		data.put("26", "青海");
		data.put("27", "广西");
		data.put("28", "宁夏");
		data.put("29", "西藏");
		data.put("30", "新疆");
		data.put("31", "内蒙古");
		data.put("32", "台湾");
		data.put("33", "香港");
		data.put("34", "澳门");
		return data;
	}

	// 获得省份名称,不支持的省份加上标记
	public String[] getProviceValue() {
		String[] allvalues = context.getResources().getStringArray(
				R.array.provicevalue);// 获得所有省份名称
		String[] allkey = context.getResources().getStringArray(
				R.array.provicekey);// 获得所有省份key
		List<String> avaibleKey = engine.getProvincesKey();// 获得服务器省份key
		// Adding "0" keeps the entry with key "0" from being marked unsupported.
		avaibleKey.add("0");
		for (int i = 0; i < allkey.length; i++) {
			if (!avaibleKey.contains(allkey[i])) {
				// Writes into the array returned by getStringArray, so the marked labels come back
				// to the caller.
				allvalues[i] = allvalues[i] + "(暂不支持)";
			}
		}
		return allvalues;
	}

	// 获得支持的省份
	public List<String> getAvaibleKey() {
		return engine.getProvincesKey();// 获得服务器省份key
	}

	protected void showLoginDialog(final BaseManager manager) {
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle("登录确认")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								// Prepares the login screen, stops all downloads and records this
								// manager, so that after logging in the login manager can return
								// here through gotoTheLastManagerSpecilDC.
								Application.loginManager.mainDC
										.loginFormSetting();

								Application.downloadManager.stopAll();

								Application.loginManager.updatePassword();
								Application.loginManager
										.setLastManager(manager);
								enterDC(Application.loginManager.mainDC);
							}
						})
				.setNegativeButton("取消", null).create();
		dialog.setMessage("您还没有登录,请先登录..");
		dialog.show();
	}

	// 查询充值记录 时间段 状态 金额
	private void showQueryRecordDC() {
		// A new screen is made on each call; results reach it through the queryRecordDC field in
		// onQueryRecordResult and onQueryResultError.
		queryRecordDC = new QueryRecordDC(context, handler);
		if (engine == null) {
			engine = new UserEngine(this);
		}
		enterDC(queryRecordDC);
		queryRecordDC.showProgressDialog("正在加载数据........");
		// 获取充值记录
		engine.getQueryRecord();
	}

	QueryRecordDC queryRecordDC = null;

	// 充值记录结果
	public void onQueryRecordResult(String start, String end,
			ArrayList<QueryRecordModel> data) {
		// Ignores results that arrive before any query screen exists.
		if (queryRecordDC != null) {
			queryRecordDC.dimissProgressDialog();
			queryRecordDC.setData(data, start, end);
		}
	}

	// 查询结果错误
	public void onQueryResultError(String errInfo) {
		if (queryRecordDC != null) {
			queryRecordDC.dimissProgressDialog();
			queryRecordDC.showInfoDialog(errInfo);
		}
	}

	@Override
	public void gotoTheLastManagerSpecilDC(Context context, BaseManager manager) {
		// check_flag 1 goes through message 1, which opens the main screen only when logged in;
		// otherwise showDC opens it directly.
		if (check_flag == 1) {
			this.handler.sendEmptyMessage(1);
		} else {
			this.showDC();
		}
		// The calling manager is sent -102 after 800 ms.
		manager.getHandler().sendEmptyMessageDelayed(-102, 800);
	}

	/**
	 * Shared by the buy methods, managerResult and showConnectTimeOutInfo; it is set on timeout
	 * and cleared when a new purchase starts.
	 */
	boolean isConnOutTime = false;

	public void showConnectTimeOutInfo() {
		// Makes managerResult drop the next result for this attempt, until another purchase starts.
		isConnOutTime = true;
		// Alipay (buyType 4) has no busy state cleared here.
		if (buyType == 1) {
			szfDC.disBuying();
		} else if (buyType == 2) {
			smsDC.disBuying();
		} else if (buyType == 3) {
			activeDC.disBuying();
		} else if (buyType == 5) {
			yeeDC.disBuying();
		}
		if (Application.isActivityShow) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(context).setCancelable(
					false).setTitle("提示").setMessage("网络连接超时,请稍后查看充值记录！")
					.setPositiveButton("确定", null);
			dialog.show();
		} else {
			// Text stored here for the app to show once the activity is visible again.
			Application.toAlert = "网络连接超时,请稍后查看充值记录！";
		}
	}
}
