/*
 * SMS registration screen for Sina Weibo. SmsTextDisp shows the number and text held in Configs
 * and marks them ready. The send button is accepted only once that is done and the static
 * sendEnabled allows it; it then sends SENDSMS to the handler. SmsREgisterSend sends the text
 * message itself, after checking that a SIM is present.
 */
package com.ralnenix.dc;

import android.content.Context;
import android.os.Handler;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnenix.Utils.Utils;
import com.ralnenix.main.Application;
import com.ralnenix.main.Configs;
import com.ralnenix.main.R;
import com.ralnenix.manager.SinaSmsRegisterManager;

/**
 * 新浪微博短信注册：显示服务器给的短信号码和内容，发送一条注册短信
 */
public class SinaSmsRegisterDC extends BaseDC {

	/** 防止重复点击发送；管理器在返回、退出和进入时置回true */
	public static boolean sendEnabled = true;

	View layout = null;
	SinaSmsRegisterManager manager = null;
	LinearLayout headlayout;
	Button back, home, send;
	TextView info;
	EditText smsText;
	/** 收到消息102（服务器的短信信息）后才为true */
	boolean infoReady = false;

	public SinaSmsRegisterDC(Context context, Handler handler, SinaSmsRegisterManager manager) {
		super(context);
		this.handler = handler;
		this.manager = manager;
		// handler and manager are assigned before init; the layout is added only after init
		// inflates it.
		init(handler, 0, 0);
		addView(layout);
	}

	@Override
	public void init(Handler handler, int SWidth, int SHeight) {
		super.init(handler, Application.ScreenWidth, Application.ScreenHeight);
		layout = inflater.inflate(R.layout.sms_regisiter, null);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		headlayout = (LinearLayout) layout.findViewById(R.id.head);
		back = (Button) layout.findViewById(R.id.back);
		home = (Button) layout.findViewById(R.id.home);
		send = (Button) layout.findViewById(R.id.myButton1);
		info = (TextView) layout.findViewById(R.id.myTextView1);
		smsText = (EditText) layout.findViewById(R.id.myEditText2);
		back.setOnClickListener(this);
		home.setOnClickListener(this);
		send.setOnClickListener(this);
		BaoBeiBuyDC.setheadHeight(headlayout, ScreenWidth, ScreenHeight);
	}

	/** 显示服务器返回的短信号码、应用名和短信内容 */
	public void SmsTextDisp() {
		info.setText(Configs.SinaSmsAppName + "  " + Configs.SinaSmsSpNum);
		smsText.setText(Configs.SinaSmsSpText);
		infoReady = true;
	}

	/** 把注册短信发到服务器给的号码 */
	public void SmsREgisterSend() {
		// No IMSI from Utils.getIMSI is treated as no SIM. A toast is shown and nothing is sent.
		if (Utils.getIMSI(context) == null) {
			Toast.makeText(context, R.string.simnotexist, Toast.LENGTH_SHORT).show();
			return;
		}
		// The SMS is sent with no sent or delivery callbacks. The toast only means the request was
		// handed to SmsManager, and a failure only prints the stack trace.
		try {
			SmsManager.getDefault().sendTextMessage(Configs.SinaSmsSpNum, null,
					Configs.SinaSmsSpText, null, null);
			Toast.makeText(context, R.string.sendmsg, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClicked(View view) {
		switch (view.getId()) {
		case R.id.back:
			handler.sendEmptyMessage(-1000);
			break;
		case R.id.home:
			handler.sendEmptyMessage(-1001);
			break;
		case R.id.myButton1:
			// 服务器失败时引擎会填入备用号码，所以只在消息102到了以后才发送
			if (sendEnabled && infoReady) {
				// Cleared before the message is posted, so a second tap cannot queue another send
				// until the manager sets the flag back.
				sendEnabled = false;
				handler.sendEmptyMessage(SinaSmsRegisterManager.SENDSMS);
			}
			break;
		}
	}
}
