/*
 * Account binding screen. It shows one row for Taobao and one for Sina Weibo, and refreshSelf sets
 * each row's text and button label from the current binding state. The Taobao button always sends
 * message 7 to the handler. The Weibo button either asks to unbind and then deletes the stored
 * access data locally, or starts binding by setting Application flags and sending message 9.
 */
package com.ralnenix.dc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnenix.main.Application;
import com.ralnenix.main.R;
import com.ralnenix.manager.SettingManager;
import com.liucd.share.db.AccessInfoHelper;

/**
 * 账号绑定界面：淘宝和新浪微博
 */
public class SettingSynDC extends BaseDC {

	View layout = null;
	SettingManager manager = null;
	LinearLayout headlayout;
	TextView taobaoText, sinaText;
	Button back, home, taobaoBtn, sinaBtn;

	public SettingSynDC(Context context, Handler handler, SettingManager manager) {
		super(context);
		this.handler = handler;
		this.manager = manager;
		// init runs after handler and manager are assigned. refreshSelf comes last because it
		// needs both the views and the manager.
		init(handler, 0, 0);
		addView(layout);
		refreshSelf();
	}

	@Override
	public void init(Handler handler, int SWidth, int SHeight) {
		super.init(handler, Application.ScreenWidth, Application.ScreenHeight);
		layout = inflater.inflate(R.layout.setting_syn, null);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		headlayout = (LinearLayout) layout.findViewById(R.id.head);
		back = (Button) layout.findViewById(R.id.back);
		home = (Button) layout.findViewById(R.id.home);
		taobaoText = (TextView) layout.findViewById(R.id.ss_taobao_syn);
		taobaoBtn = (Button) layout.findViewById(R.id.ss_taobao_syn_btn);
		sinaText = (TextView) layout.findViewById(R.id.ss_xinlang_syn);
		sinaBtn = (Button) layout.findViewById(R.id.ss_xinlang_syn_btn);

		back.setOnClickListener(this);
		home.setOnClickListener(this);
		taobaoBtn.setOnClickListener(this);
		sinaBtn.setOnClickListener(this);
		setheadHeight();
	}

	public void setheadHeight() {
		// Only these four resolutions resize the head, to height*4/30. Other sizes keep the layout
		// height.
		if ((ScreenWidth == 240 && ScreenHeight == 320)
				|| (ScreenWidth == 480 && ScreenHeight == 800)
				|| (ScreenWidth == 320 && ScreenHeight == 480)
				|| (ScreenWidth == 480 && ScreenHeight == 854)) {
			headlayout.getLayoutParams().height = ScreenHeight * 4 / 30;
		}
	}

	/** 按当前绑定状态刷新两行文字和按钮 */
	public void refreshSelf() {
		// Bound rows show the label plus the account name and a delete button. Unbound rows show
		// only the label and a bind button.
		if (manager.isSynchronizeTaoBao()) {
			// The Taobao account name is read from the "tongbuUsers" preferences under
			// "tusername", and is empty if absent.
			taobaoText.setText(context.getString(R.string.taobao_syn) + ": "
					+ context.getSharedPreferences("tongbuUsers", Context.MODE_APPEND)
							.getString("tusername", ""));
			taobaoBtn.setText(R.string.delete_syn);
		} else {
			taobaoText.setText(R.string.taobao_syn);
			taobaoBtn.setText(R.string.perform_syn);
		}
		// A non-null Application.user is what counts as bound for the Weibo row; a null user name
		// shows as empty.
		if (Application.user != null) {
			String name = Application.user.getuserNAME();
			sinaText.setText(context.getString(R.string.sina_sync) + ": "
					+ (name == null ? "" : name));
			sinaBtn.setText(R.string.delete_syn);
		} else {
			sinaText.setText(R.string.sina_sync);
			sinaBtn.setText(R.string.perform_syn);
		}
	}

	@Override
	public void onClicked(View view) {
		switch (view.getId()) {
		case R.id.back:
			// Back sends 3 and home sends 0 here. This differs from the -1000/-1001 codes used by
			// the other pages.
			handler.sendEmptyMessage(3);
			break;
		case R.id.home:
			handler.sendEmptyMessage(0);
			break;
		case R.id.ss_taobao_syn_btn:
			// The same message is sent whether the Taobao row is currently bound or not.
			handler.sendEmptyMessage(7);
			break;
		case R.id.ss_xinlang_syn_btn:
			if (Application.user != null) {
				// 已绑定：确认后在本地解除绑定
				new AlertDialog.Builder(context)
						.setMessage(R.string.cancelcountbind)
						.setPositiveButton(R.string.userOK, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Deletes the stored access data, clears the in-memory user, then
								// redraws the rows before showing the toast.
								AccessInfoHelper accessDBHelper = new AccessInfoHelper(context);
								accessDBHelper.open();
								accessDBHelper.delete();
								accessDBHelper.close();
								Application.user = null;
								refreshSelf();
								Toast.makeText(context, R.string.cancelcountbindover,
										Toast.LENGTH_SHORT).show();
							}
						}).setNegativeButton(R.string.userCancel, null).create().show();
			} else {
				// 让Application.onNewIntent显示"绑定成功"
				Application.binding_flag = true;
				// Clears the share flag so the binding path is taken rather than sharing.
				Application.sinashare_flag = false;
				handler.sendEmptyMessage(9);
			}
			break;
		}
	}
}
