/*
 * Shows a Taobao login page in a WebView with a back button and a bind button. It reuses
 * BaoBeiBuyDC's static helpers for WebView settings, header height, url checking and cleanup. Any
 * finished or failed load closes the manager's wait dialog. The bind button tells the handler to
 * carry out the binding.
 */
package com.ralnenix.dc;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ralnenix.main.Application;
import com.ralnenix.main.R;
import com.ralnenix.manager.BaoBeiManager;

/**
 * 淘宝同步页：在WebView里登录淘宝，登录后点"绑定"完成账号绑定
 */
public class BaoBeiSynDC extends BaseDC {

	View layout = null;
	BaoBeiManager manager = null;
	WebView web = null;
	Button back, syn;
	LinearLayout headlayout;

	public BaoBeiSynDC(Context context, Handler handler, BaoBeiManager manager) {
		super(context);
		// Set before init, because the WebView callbacks created there call manager.
		this.handler = handler;
		this.manager = manager;
		init(handler, 0, 0);
		addView(layout);
	}

	@Override
	public void init(Handler handler, int SWidth, int SHeight) {
		super.init(handler, Application.ScreenWidth, Application.ScreenHeight);
		layout = inflater.inflate(R.layout.baobei_syn, null);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		back = (Button) layout.findViewById(R.id.bbs_back);
		syn = (Button) layout.findViewById(R.id.bbs_syn);
		web = (WebView) layout.findViewById(R.id.bbs_webView);
		headlayout = (LinearLayout) layout.findViewById(R.id.head);
		back.setOnClickListener(this);
		syn.setOnClickListener(this);
		BaoBeiBuyDC.initWebView(context, web);
		// Same in-view link loading and wait-dialog handling as the item page.
		web.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			public void onPageFinished(WebView view, String url) {
				BaoBeiSynDC.this.manager.dismissWaitDialog();
			}

			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				BaoBeiSynDC.this.manager.dismissWaitDialog();
			}
		});
		BaoBeiBuyDC.setheadHeight(headlayout, ScreenWidth, ScreenHeight);
	}

	public void loadURL(String url) {
		if (BaoBeiBuyDC.checkURL(context, url)) {
			web.loadUrl(url);
		} else {
			// An empty url starts no load, so the dialog would otherwise stay open.
			manager.dismissWaitDialog();
		}
	}

	public void clearSelf() {
		back.setOnClickListener(null);
		syn.setOnClickListener(null);
		BaoBeiBuyDC.clearWebView(web);
	}

	@Override
	public void onClicked(View view) {
		switch (view.getId()) {
		case R.id.bbs_back:
			// Uses the same back code, -1000, as the item page.
			handler.sendEmptyMessage(-1000);
			break;
		case R.id.bbs_syn:
			// Sends VIEW_BAOBEI_SYN with FLAG_BAOBEI_SYN_PERFORM as arg1 and 0 as arg2.
			handler.sendMessage(handler.obtainMessage(BaoBeiManager.VIEW_BAOBEI_SYN,
					BaoBeiManager.FLAG_BAOBEI_SYN_PERFORM, 0));
			break;
		}
	}
}
