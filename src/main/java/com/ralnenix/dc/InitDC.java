/*
 * Splash screen: one text view with the app name, centred and filling the whole screen.
 */
package com.ralnenix.dc;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.ralnenix.main.R;

/**
 * 启动画面
 */
public class InitDC extends BaseDC {
	public InitDC(Context context) {
		super(context);
		TextView textView = new TextView(context);
		textView.setText(R.string.app_name);
		textView.setGravity(Gravity.CENTER);
		addView(textView, new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
	}
}
