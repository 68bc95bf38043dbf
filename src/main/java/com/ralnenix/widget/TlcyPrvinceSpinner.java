/*
 * Behaves exactly as TlcySpinner and only supplies the constructor used for layout inflation.
 */
package com.ralnenix.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 短信支付的省份选择，值"0"表示未选省份
 */
public class TlcyPrvinceSpinner extends TlcySpinner {
	public TlcyPrvinceSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
