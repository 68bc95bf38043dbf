/*
 * Base view for every screen: a LinearLayout that keeps the context, a layout inflater ready
 * before any subclass field uses it, the message handler and the screen size, and routes each
 * click through onClick into the overridable onClicked.
 */
package com.ralnenix.dc;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.ralnenix.main.Application;

/**
 * 所有界面的基类。子类的字段初始化会用到inflater，所以构造函数里就要设置好，
 * 但不能调用init等可被覆盖的方法。
 */
public class BaseDC extends LinearLayout implements View.OnClickListener {
	protected Context context;
	protected Handler handler;
	protected LayoutInflater inflater;
	protected int ScreenWidth = Application.ScreenWidth;
	protected int ScreenHeight = Application.ScreenHeight;
	// BaoBeiDC在onClicked里又调用super.onClick，这里跳过嵌套的调用
	private boolean isClicking = false;

	public BaseDC(Context context) {
		super(context);
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * Overwrites the Application-derived size defaults with the given values. The subclasses in
	 * this package that override init ignore SWidth and SHeight and pass the Application sizes
	 * instead.
	 */
	public void init(Handler handler, int SWidth, int SHeight) {
		this.handler = handler;
		this.ScreenWidth = SWidth;
		this.ScreenHeight = SHeight;
	}

	/**
	 * The flag is cleared only after onClicked returns, so any click handled while it is running
	 * is dropped rather than nested.
	 */
	public void onClick(View v) {
		if (isClicking)
			return;
		isClicking = true;
		onClicked(v);
		isClicking = false;
	}

	public void onClicked(View v) {
	}

	/** 没有界面切换动画在进行时返回true */
	public boolean notAnimition() {
		return !Application.appEngine.isAnimation();
	}
}
