/*
 * Volume slider: touches set a 0..1 volume from the x position, and drawing clips the full image
 * to that fraction. init must run before getVolumeHeight, and the listener must be set before any
 * touch reaches the view.
 */
package com.ralnenix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 音量条：空图上按音量(0..1)裁剪画满图。
 * 拖动时回调onVolume，松手时回调onSaveVolume。
 */
public class TlcyVolumeBar extends View {
	public interface OnVolumeListener {
		void onVolume(float v);

		void onSaveVolume(float v);
	}

	private Drawable emptyDrawable;
	private Drawable fullDrawable;
	private int volumeWidth;
	private float volume = 1f;
	private OnVolumeListener onVolumeListener;

	public TlcyVolumeBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(int emptyDrawableId, int fullDrawableId, int screenWidth) {
		emptyDrawable = getResources().getDrawable(emptyDrawableId);
		fullDrawable = getResources().getDrawable(fullDrawableId);
		// Two fifths of the screen, so 480 gives 192; this is a width for callers' layout, while
		// touches use the view's actual width.
		volumeWidth = screenWidth * 2 / 5;
	}

	public void setVolume(float v) {
		volume = v;
		invalidate();
	}

	public int getVolumeWidth() {
		return volumeWidth;
	}

	public int getVolumeHeight() {
		return emptyDrawable.getIntrinsicHeight();
	}

	public void setOnVolumeListener(OnVolumeListener l) {
		onVolumeListener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// For example, x 96 on a 192-pixel view gives 0.5; drags past either end clamp to 0 or 1.
		float v = event.getX() / getWidth();
		v = v < 0f ? 0f : (v > 1f ? 1f : v);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			setVolume(v);
			onVolumeListener.onVolume(v);
			break;
		// Cancel is not handled, so after a cancelled drag onSaveVolume is never called for the
		// last value that was sent to onVolume.
		case MotionEvent.ACTION_UP:
			setVolume(v);
			onVolumeListener.onSaveVolume(v);
			break;
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (emptyDrawable == null)
			return;
		emptyDrawable.setBounds(0, 0, getWidth(), getHeight());
		emptyDrawable.draw(canvas);
		canvas.save();
		canvas.clipRect(0, 0, getWidth() * volume, getHeight());
		fullDrawable.setBounds(0, 0, getWidth(), getHeight());
		fullDrawable.draw(canvas);
		canvas.restore();
	}
}
