/*
 * Sina Weibo authorization page in a web view. Normal links load in place. A URL starting with the
 * "myapp:" scheme is fired as an ACTION_VIEW intent, so the app receives it rather than the web
 * view. Page finish, load error or a rejected URL each dismiss the manager's wait dialog. The
 * register button opens the SMS registration screen.
 */
package com.ralnenix.dc;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ralnenix.main.Application;
import com.ralnenix.main.R;
import com.ralnenix.manager.SinaweiboManager;

/**
 * 新浪微博授权页。授权完成后网页转到回调地址myapp://...，
 * 这个地址不在WebView里打开，而是发给Application（onNewIntent读取令牌）
 */
public class SinaweiboDC extends BaseDC {

	View layout = null;
	SinaweiboManager manager = null;
	WebView web = null;
	Button back, home, register;
	LinearLayout headlayout;

	public SinaweiboDC(Context context, Handler handler, SinaweiboManager manager) {
		super(context);
		this.handler = handler;
		this.manager = manager;
		// Same order as the other web pages: fields first, then init, then addView of the inflated
		// layout.
		init(handler, 0, 0);
		addView(layout);
	}

	@Override
	public void init(Handler handler, int SWidth, int SHeight) {
		super.init(handler, Application.ScreenWidth, Application.ScreenHeight);
		layout = inflater.inflate(R.layout.sinaweibo_syn, null);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		back = (Button) layout.findViewById(R.id.bbs_back);
		home = (Button) layout.findViewById(R.id.home);
		register = (Button) layout.findViewById(R.id.register_title);
		web = (WebView) layout.findViewById(R.id.bbs_webView);
		headlayout = (LinearLayout) layout.findViewById(R.id.head);
		back.setOnClickListener(this);
		home.setOnClickListener(this);
		register.setOnClickListener(this);
		BaoBeiBuyDC.initWebView(context, web);
		web.setWebViewClient(new WebViewClient() {
			// Returning true in both branches means the web view never follows a link by itself.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("myapp:")) {
					SinaweiboDC.this.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse(url)));
				} else {
					view.loadUrl(url);
				}
				return true;
			}

			public void onPageFinished(WebView view, String url) {
				SinaweiboDC.this.manager.dismissWaitDialog();
			}

			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				SinaweiboDC.this.manager.dismissWaitDialog();
			}
		});
		BaoBeiBuyDC.setheadHeight(headlayout, ScreenWidth, ScreenHeight);
	}

	public void loadURL(String url) {
		// URLs rejected by checkURL are not loaded; only the wait dialog is closed.
		if (BaoBeiBuyDC.checkURL(context, url)) {
			web.loadUrl(url);
		} else {
			manager.dismissWaitDialog();
		}
	}

	public void clearSelf() {
		BaoBeiBuyDC.clearWebView(web);
	}

	@Override
	public void onClicked(View view) {
		switch (view.getId()) {
		case R.id.bbs_back:
			handler.sendEmptyMessage(-1000);
			break;
		case R.id.home:
			handler.sendEmptyMessage(-1001);
			break;
		case R.id.register_title: // 没有微博账号：短信注册
			// Shows the SMS registration screen through its manager; no handler message is sent.
			Application.sinaSmsRegisterManager.showDC();
			break;
		}
	}
}
