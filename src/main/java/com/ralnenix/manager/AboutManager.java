/*
 * Shows the About screen and pops it when that screen sends message 0; initDC must run before
 * showDC, because aboutDC stays null until then.
 */
package com.ralnenix.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ralnenix.dc.AboutDC;
import com.ralnenix.main.Application;

/**
 * 关于界面的Manager
 */
public class AboutManager extends BaseManager {
	AboutDC aboutDC = null;

	@Override
	public void initDC(Context c) {
		context = c;
		aboutDC = new AboutDC(c);
		aboutDC.init(handler, Application.ScreenWidth, Application.ScreenHeight);
	}

	@Override
	protected void initHandler() {
		// The BaseManager constructor builds this, so handler already exists when initDC passes it
		// to AboutDC.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					back();
					break;
				}
			}
		};
	}

	@Override
	public void showDC() {
		enterDC(aboutDC);
	}
}
