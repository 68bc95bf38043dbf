/*
 * Product page opened from a poster. It reuses the baobei_buy layout and BaoBeiBuyDC's web view
 * helpers. The page title comes from the manager's name. The manager's wait dialog is dismissed
 * when a page finishes, fails, or is rejected by checkURL. Back and home map to messages -1000 and
 * -1001.
 */
package com.ralnenix.dc;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnenix.main.Application;
import com.ralnenix.main.R;
import com.ralnenix.manager.PostersManager;

/**
 * 画报里的商品页：与宝贝单品页相同，沿用baobei_buy布局
 */
public class PosterBuyDC extends BaseDC {

	View layout = null;
	PostersManager manager = null;
	WebView web = null;
	Button back, home;
	TextView title;
	LinearLayout headlayout;

	public PosterBuyDC(Context context, Handler handler, PostersManager manager) {
		super(context);
		// handler and manager are set before init, because init reads manager.name. The field
		// initializers ran right after super(), so init's assignments are not reset.
		this.handler = handler;
		this.manager = manager;
		init(handler, 0, 0);
		addView(layout);
	}

	@Override
	public void init(Handler handler, int SWidth, int SHeight) {
		// The size arguments are ignored; the Application sizes are used instead.
		super.init(handler, Application.ScreenWidth, Application.ScreenHeight);
		layout = inflater.inflate(R.layout.baobei_buy, null);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		back = (Button) layout.findViewById(R.id.buy_back);
		home = (Button) layout.findViewById(R.id.buy_home);
		title = (TextView) layout.findViewById(R.id.buy_title);
		web = (WebView) layout.findViewById(R.id.buy_webView);
		headlayout = (LinearLayout) layout.findViewById(R.id.head);
		title.setText(manager.name);
		back.setOnClickListener(this);
		home.setOnClickListener(this);
		BaoBeiBuyDC.initWebView(context, web);
		web.setWebViewClient(new WebViewClient() {
			// Every link opens inside this web view rather than in another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			public void onPageFinished(WebView view, String url) {
				PosterBuyDC.this.manager.dismissWaitDialog();
			}

			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				PosterBuyDC.this.manager.dismissWaitDialog();
			}
		});
		BaoBeiBuyDC.setheadHeight(headlayout, ScreenWidth, ScreenHeight);
	}

	public void loadURL(String url) {
		// A URL that checkURL rejects is not loaded, and the wait dialog is closed so the user is
		// not left waiting.
		if (BaoBeiBuyDC.checkURL(context, url)) {
			web.loadUrl(url);
		} else {
			manager.dismissWaitDialog();
		}
	}

	/**
	 * Detaches both button listeners and hands the web view to BaoBeiBuyDC.clearWebView.
	 */
	public void clearSelf() {
		back.setOnClickListener(null);
		home.setOnClickListener(null);
		BaoBeiBuyDC.clearWebView(web);
	}

	@Override
	public void onClicked(View view) {
		switch (view.getId()) {
		case R.id.buy_back:
			handler.sendEmptyMessage(-1000);
			break;
		case R.id.buy_home:
			handler.sendEmptyMessage(-1001);
			break;
		}
	}
}
