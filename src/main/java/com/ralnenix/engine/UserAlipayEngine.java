/*
 * Sends a top-up order to the app's billing server on a worker thread and reports back through the
 * caller's Handler. pay returns before any reply arrives; cancle sets a volatile flag that the
 * worker reads just before posting, so a reply that comes after it is dropped.
 */
package com.ralnenix.engine;

import android.content.Context;
import android.os.Handler;

import com.ralnenix.Utils.HttpUtils;
import com.ralnenix.main.Configs;
import com.ralnenix.main.R;

/**
 * 支付宝支付。订单只交给本应用自己的计费服务器（H7），不连任何真实的支付服务；
 * 结果以"memo={...};result={...}"的形式作为消息42发回UserManager。
 */
public class UserAlipayEngine {

	private Context context = null;
	/** 用户取消后，丢弃正在进行的支付结果 */
	private volatile boolean canceled = false;

	public UserAlipayEngine(Context context) {
		this.context = context;
	}

	/** 不需要另装支付插件：订单走本应用的计费服务器 */
	public boolean isMobile_spExist() {
		return true;
	}

	/** 没有要安装的插件 */
	public void installAlipay() {
	}

	/**
	 * 把订单交给计费服务器，返回true表示已提交。答复与充值卡等支付相同，以^分隔：
	 * [1]为"1"表示成功，[2]为错误文字，[3]/[4]为服务期。
	 */
	public boolean pay(final Handler handler, final int money) {
		canceled = false;
		new Thread() {
			public void run() {
				String str = HttpUtils.getServerStringDonate(Configs.HostName[7]
						+ "/tlcy/payABmonthalipay.do?money=" + 100 * money
						+ Configs.clientTypeANDversion[0]);
				// A null reply gives no fields, so memo falls to the generic error text and result
				// is empty.
				String[] ss = str == null ? new String[0] : str.split("\\^");
				String memo;
				if (ss.length >= 5 && ss[1].equals("1")) {
					memo = context.getString(R.string.userTipBuySuc)
							+ context.getString(R.string.userTipBuyFrom) + ss[3]
							+ context.getString(R.string.userTipBuyTo) + ss[4];
				} else if (ss.length >= 3) {
					memo = ss[2];
				} else {
					memo = context.getString(R.string.userTipErr);
				}
				if (!canceled)
					handler.sendMessage(handler.obtainMessage(42, "memo={" + memo
							+ "};result={" + (ss.length > 1 ? ss[1] : "") + "}"));
			}
		}.start();
		return true;
	}

	public void cancle() {
		canceled = true;
	}
}
