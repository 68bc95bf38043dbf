/*
 * run moves the text 2 px every 50 ms, and onDraw draws it at x = width − step, so it enters at
 * the right edge.
 */
package com.ralnenix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 从右向左循环滚动的标题。setText后调用init重新量文字，再startScroll。
 */
public class AutoScrollTextView extends TextView implements Runnable {
	private float textLength = 0f;
	private float step = 0f;
	private boolean isStarting = false;

	public AutoScrollTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init() {
		textLength = getPaint().measureText(getText().toString());
		step = 0f;
	}

	public void startScroll() {
		isStarting = true;
		// Drops any pending run first, so repeated calls never double the speed.
		removeCallbacks(this);
		post(this);
	}

	public void run() {
		step += 2f;
		// Restarts once the text clears the left edge: with width 300 and text 200, that happens
		// at step 502, after 251 ticks.
		if (step > getWidth() + textLength)
			step = 0f;
		invalidate();
		postDelayed(this, 50);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!isStarting) {
			super.onDraw(canvas);
			return;
		}
		Paint paint = getPaint();
		paint.setColor(getCurrentTextColor());
		canvas.drawText(getText().toString(), getWidth() - step, getBaseline(),
				paint);
	}
}
