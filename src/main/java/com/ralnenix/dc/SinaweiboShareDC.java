/*
 * Sina Weibo share screen. A text watcher copies each edit into a volatile string and updates a
 * 140-character counter. refsh_text_disp1 pre-fills a default message from CategoryDC.fsharecm.
 * The share button rejects blank text; otherwise it starts the manager's send and posts SHARE_SEND
 * to the handler.
 */
package com.ralnenix.dc;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnenix.main.Application;
import com.ralnenix.main.R;
import com.ralnenix.manager.SinaweiboShareManager;

/**
 * 新浪微博分享界面：编辑分享文字并发送
 */
public class SinaweiboShareDC extends BaseDC {

	/** 上次分享成功的文字，用来判断重复发布 */
	public static String sharemessgcopy = null;

	View layout = null;
	SinaweiboShareManager manager = null;
	LinearLayout headlayout;
	Button back, share;
	TextView counter;
	EditText content;
	/** 文字的副本，发送线程也会读它 */
	private volatile String text = "";

	public SinaweiboShareDC(Context context, Handler handler, SinaweiboShareManager manager) {
		super(context);
		this.handler = handler;
		this.manager = manager;
		init(handler, 0, 0);
		addView(layout);
	}

	@Override
	public void init(Handler handler, int SWidth, int SHeight) {
		super.init(handler, Application.ScreenWidth, Application.ScreenHeight);
		layout = inflater.inflate(R.layout.sinaweibo_share, null);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		headlayout = (LinearLayout) layout.findViewById(R.id.head);
		back = (Button) layout.findViewById(R.id.SharBack);
		share = (Button) layout.findViewById(R.id.Sinasharebutton);
		counter = (TextView) layout.findViewById(R.id.TextView01);
		content = (EditText) layout.findViewById(R.id.sinasharecontent);
		// Only afterTextChanged does work. It keeps text in step with the field, including changes
		// made by set_text_disp and refsh_text_disp1.
		content.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				text = s.toString();
				refsh_text_disp();
			}
		});
		back.setOnClickListener(this);
		share.setOnClickListener(this);
		BaoBeiBuyDC.setheadHeight(headlayout, ScreenWidth, ScreenHeight);
	}

	public String sina_get_edit_text() {
		return text;
	}

	public void set_text_disp(String s) {
		content.setText(s);
	}

	/** 刷新字数提示（微博最多140字） */
	public void refsh_text_disp() {
		// The counter goes negative past 140; e.g. 150 characters shows -10. Nothing here blocks
		// sending in that case.
		counter.setText("还可以输入" + (140 - text.length()) + "字");
	}

	/** 每次进入时按当前节目填入默认的分享文字 */
	public void refsh_text_disp1() {
		// When there is no programme or no name, the previous text is kept. The counter is still
		// refreshed.
		if (CategoryDC.fsharecm != null && CategoryDC.fsharecm.name != null) {
			content.setText("我正在收听《" + CategoryDC.fsharecm.name + "》，推荐给大家！");
		}
		refsh_text_disp();
	}

	@Override
	public void onClicked(View view) {
		switch (view.getId()) {
		case R.id.SharBack:
			handler.sendEmptyMessage(-1000);
			break;
		case R.id.Sinasharebutton:
			// Whitespace-only text counts as empty and only shows a tip.
			if (text.trim().length() == 0) {
				new AlertDialog.Builder(context).setTitle(R.string.userTip)
						.setMessage("请输入分享内容")
						.setNegativeButton(R.string.userTipOk, null).create().show();
			} else {
				// The manager's send is started first, then SHARE_SEND is posted to the handler.
				manager.startsendSinaweiboData();
				handler.sendEmptyMessage(SinaweiboShareManager.SHARE_SEND);
			}
			break;
		}
	}
}
