/*
 * Progress bar that follows playback through onPlaying and lets the user seek after
 * setIsCanSeek(true). During a drag, isFing makes it ignore playback updates, and release reports
 * the dragged percent. init must run before getSeekHeight is called.
 */
package com.ralnenix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 播放进度条：底图、已播放部分(按百分比裁剪)、拖动块。
 * 不能拖动时触摸无效；松手时回调onSeek(0..100)。
 */
public class TlcySeekBar extends View {
	public interface OnSeekListener {
		void onSeek(int percent);
	}

	private Drawable bgDrawable;
	private Drawable progressDrawable;
	private Drawable thumbDrawable;
	private int screenWidth;
	private int percent = 0;
	private boolean isCanSeek = false;
	private boolean isFing = false; // 正在拖动时不跟随播放进度
	private OnSeekListener onSeekListener;

	public TlcySeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(int bgDrawableId, int progressDrawableId,
			int thumbDrawableId, int screenWidth) {
		bgDrawable = getResources().getDrawable(bgDrawableId);
		progressDrawable = getResources().getDrawable(progressDrawableId);
		thumbDrawable = getResources().getDrawable(thumbDrawableId);
		this.screenWidth = screenWidth;
	}

	public int getSeekHeight() {
		return Math.max(bgDrawable.getIntrinsicHeight(), Math.max(
				progressDrawable.getIntrinsicHeight(),
				thumbDrawable.getIntrinsicHeight()));
	}

	/**
	 * Must be set before seeking is enabled, because a release calls it without a null check.
	 */
	public void setOnSeekListener(OnSeekListener l) {
		onSeekListener = l;
	}

	public void setIsCanSeek(boolean isCanSeek) {
		this.isCanSeek = isCanSeek;
	}

	public void onPlaying(int percent) {
		if (!isFing) {
			this.percent = percent;
			invalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true still consumes the touch, so the parent does not handle it.
		if (!isCanSeek)
			return true;
		// 触摸来自整行，x按屏幕宽度换算
		int per = (int) (event.getX() * 100 / screenWidth);
		// For example, screenWidth 480 and x 240 give 50; touches left of the view or past
		// screenWidth clamp to 0 or 100.
		per = per < 0 ? 0 : (per > 100 ? 100 : per);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			isFing = true;
			percent = per;
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			// An up without a preceding down or move in this view sends no seek.
			if (isFing) {
				isFing = false;
				percent = per;
				invalidate();
				onSeekListener.onSeek(per);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancel ends the drag without seeking; the bar keeps the dragged position until the
			// next onPlaying.
			isFing = false;
			break;
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bgDrawable == null)
			return;
		int width = getWidth();
		int height = getHeight();
		int thumbWidth = thumbDrawable.getIntrinsicWidth();
		// Keeps the thumb inside the view: width 400 and thumb 20 at 50% give x = 190, and the
		// fill is clipped at 200, the thumb's centre.
		int x = (width - thumbWidth) * percent / 100;
		drawCentered(canvas, bgDrawable, 0, width, height);
		canvas.save();
		canvas.clipRect(0, 0, x + thumbWidth / 2, height);
		drawCentered(canvas, progressDrawable, 0, width, height);
		canvas.restore();
		drawCentered(canvas, thumbDrawable, x, x + thumbWidth, height);
	}

	private void drawCentered(Canvas canvas, Drawable d, int left, int right,
			int height) {
		int top = (height - d.getIntrinsicHeight()) / 2;
		d.setBounds(left, top, right, top + d.getIntrinsicHeight());
		d.draw(canvas);
	}
}
