/*
 * Shows one item page in a WebView under a header titled with manager.name, with back and home
 * buttons. The static helpers setheadHeight, initWebView, checkURL and clearWebView are also used
 * by BaoBeiSynDC. A page finishing or failing to load closes the manager's wait dialog. Button
 * presses become empty messages to the owner's handler. clearSelf detaches the listeners and
 * empties the WebView when the page is dropped.
 */
package com.ralnenix.dc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnenix.main.Application;
import com.ralnenix.main.R;
import com.ralnenix.manager.BaoBeiManager;

/**
 * 宝贝单品页：在WebView里打开淘宝商品页
 */
public class BaoBeiBuyDC extends BaseDC {

	/**
	 * Null until init inflates it; the constructor adds it as a child only after init returns.
	 */
	View layout = null;
	BaoBeiManager manager = null;
	WebView web = null;
	Button back, home;
	TextView title;
	LinearLayout headlayout;

	public BaoBeiBuyDC(Context context, Handler handler, BaoBeiManager manager) {
		super(context);
		// Both fields are set before init, because init reads manager.name and wires the callbacks
		// to manager.
		this.handler = handler;
		this.manager = manager;
		// The zero sizes are ignored; init always uses the application's screen size.
		init(handler, 0, 0);
		addView(layout);
	}

	@Override
	public void init(Handler handler, int SWidth, int SHeight) {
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
		initWebView(context, web);
		// Every link loads in this same WebView; returning true tells the WebView that this code
		// has already loaded the url.
		web.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			// The wait dialog is closed on both success and failure, so it never stays up after a
			// load attempt.
			public void onPageFinished(WebView view, String url) {
				BaoBeiBuyDC.this.manager.dismissWaitDialog();
			}

			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				BaoBeiBuyDC.this.manager.dismissWaitDialog();
			}
		});
		setheadHeight(headlayout, ScreenWidth, ScreenHeight);
	}

	/** 只在这四种分辨率下把标题栏设为屏高的4/30 */
	static void setheadHeight(View headlayout, int ScreenWidth, int ScreenHeight) {
		// Only these four screen sizes change the header. For example, 480x800 gives 800*4/30 =
		// 106 pixels with integer division. Other sizes keep the height set in the layout.
		if ((ScreenWidth == 240 && ScreenHeight == 320)
				|| (ScreenWidth == 480 && ScreenHeight == 800)
				|| (ScreenWidth == 320 && ScreenHeight == 480)
				|| (ScreenWidth == 480 && ScreenHeight == 854)) {
			headlayout.getLayoutParams().height = ScreenHeight * 4 / 30;
		}
	}

	/**
	 * 与播放页的淘宝WebView相同的设置：开JavaScript，网页的alert/confirm/prompt改成对话框。
	 * 链接由各页面自己的WebViewClient留在WebView里打开。
	 */
	static void initWebView(final Context context, WebView web) {
		web.getSettings().setSavePassword(false);
		web.getSettings().setAllowFileAccess(true);
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setBuiltInZoomControls(true);
		// Takes focus on each touch so that fields on the page can receive typing; returning false
		// lets the WebView still handle the touch.
		web.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, android.view.MotionEvent event) {
				v.requestFocus();
				return false;
			}
		});
		web.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				// The page waits until result is confirmed or cancelled. The dialog cannot be
				// cancelled, so OK is the only way out, and returning true stops the WebView from
				// showing its own dialog.
				new AlertDialog.Builder(context).setTitle("提示对话框").setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new AlertDialog.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										result.confirm();
									}
								}).setCancelable(false).show();
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message,
					final JsResult result) {
				// The neutral button is used for cancel; since the dialog cannot be cancelled, one
				// of the two buttons always answers the page.
				new AlertDialog.Builder(context).setTitle("选择").setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new AlertDialog.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										result.confirm();
									}
								})
						.setNeutralButton(android.R.string.cancel,
								new AlertDialog.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										result.cancel();
									}
								}).setCancelable(false).show();
				return true;
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message,
					String defaultValue, final JsPromptResult result) {
				final View v = LayoutInflater.from(context).inflate(
						R.layout.baobei_buy_prom_dialog, null);
				((TextView) v.findViewById(R.id.bpd_title)).setText(message);
				((EditText) v.findViewById(R.id.bpd_content)).setText(defaultValue);
				// OK returns the edited text to the page. Both the cancel button and the back key
				// cancel, so every way out ends the prompt.
				new AlertDialog.Builder(context).setTitle("请输入 ").setView(v)
						.setPositiveButton(android.R.string.ok,
								new AlertDialog.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										result.confirm(((EditText) v
												.findViewById(R.id.bpd_content))
												.getText().toString());
									}
								})
						.setNegativeButton(android.R.string.cancel,
								new AlertDialog.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										result.cancel();
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								result.cancel();
							}
						}).show();
				return true;
			}
		});
	}

	/** 空网址时关掉等待框并提示，否则打开网址 */
	static boolean checkURL(Context context, String url) {
		// A url that is only whitespace counts as empty. This method only shows the toast; callers
		// close the wait dialog themselves.
		if (url == null || url.trim().equals("")) {
			Toast.makeText(context, R.string.net_address_error, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	/** 停止加载，摘掉回调，清空页面；没加载过也可以调用 */
	static void clearWebView(WebView web) {
		// Loading stops before the clients are removed, so no later page callback reaches manager
		// after the page is gone.
		web.stopLoading();
		web.setWebViewClient(null);
		web.setWebChromeClient(null);
		web.clearView();
		web.clearHistory();
	}

	public void loadURL(String url) {
		if (checkURL(context, url)) {
			web.loadUrl(url);
		} else {
			// No page load starts, so onPageFinished will not fire; the wait dialog has to be
			// closed here.
			manager.dismissWaitDialog();
		}
	}

	public void clearSelf() {
		back.setOnClickListener(null);
		home.setOnClickListener(null);
		clearWebView(web);
	}

	@Override
	public void onClicked(View view) {
		switch (view.getId()) {
		case R.id.buy_back:
			// Back sends -1000 and home sends -1001; the handler's owner decides what each one
			// does.
			handler.sendEmptyMessage(-1000);
			break;
		case R.id.buy_home:
			handler.sendEmptyMessage(-1001);
			break;
		}
	}
}
