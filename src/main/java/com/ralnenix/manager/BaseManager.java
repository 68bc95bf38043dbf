/*
 * Base for screen managers: each builds its Handler first, then its screen in initDC, and hands
 * navigation (enter, back, quit, remove a screen) to Application.appEngine.
 */
package com.ralnenix.manager;

import android.content.Context;
import android.os.Handler;

import com.ralnenix.dc.BaseDC;
import com.ralnenix.main.Application;

/**
 * 管理器基类。构造时先建好handler，initDC再建界面。
 * 有几个子类自己声明了context，所以这里的方法不用context。
 */
public abstract class BaseManager {
	public Handler handler;
	protected Context context;
	/** 1: 登录后经消息1回到界面 */
	public int check_flag = 1;
	protected BaseManager lastManager;

	public BaseManager() {
		// This runs before subclass field initializers, so an override must not read fields that
		// the subclass declares.
		initHandler();
	}

	public abstract void initDC(Context c);

	protected abstract void initHandler();

	public abstract void showDC();

	public void enterDC(BaseDC dc) {
		Application.appEngine.enterDC(dc);
	}

	/** 进入dc，同时从栈中去掉当前界面 */
	protected void enterDCandCleanLast(BaseDC dc) {
		Application.appEngine.enterDCandCleanLast(dc);
	}

	public void back() {
		Application.appEngine.back();
	}

	public void quit() {
		Application.appEngine.quit();
	}

	public Handler getHandler() {
		return handler;
	}

	/** 登录成功后回到发起登录的管理器 */
	public void gotoTheLastManagerSpecilDC(Context context, BaseManager manager) {
		// Both arguments are ignored; the manager just shows its own screen again.
		showDC();
	}

	/** 登录后回到的界面已在登录界面之上，把登录界面从栈中去掉 */
	protected void clearHelpPart() {
		Application.appEngine.removeDC(Application.loginManager.mainDC);
	}
}
