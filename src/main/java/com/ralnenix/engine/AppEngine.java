/*
 * Screen navigation engine. It keeps an ArrayList stack of BaseDC screens inside one FrameLayout.
 * Every navigation call edits the stack and then calls changeDC. changeDC first finishes any
 * running transition, adds the incoming screen, and slides the two screens left or right. A
 * delayed runnable later calls endAnimation, which removes every child except the shown screen.
 * isAnimation stays true in between, which BaseDC.notAnimition uses to ignore taps.
 */
package com.ralnenix.engine;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.ralnenix.dc.BaseDC;
import com.ralnenix.main.R;

import java.util.ArrayList;

/**
 * 界面栈：下标0是主菜单，最后一个是当前显示的界面。
 * 切换动画结束后只留当前界面在容器里。
 */
public class AppEngine {
	private Context context;
	private FrameLayout dcEngine;
	private ArrayList<BaseDC> dcStack = new ArrayList<BaseDC>();
	private BaseDC showDC = null;
	private boolean isAnimation = false;
	/**
	 * Created on the constructing thread, so endRunnable runs on that thread's looper.
	 */
	private Handler handler = new Handler();
	private Runnable endRunnable = new Runnable() {
		public void run() {
			endAnimation();
		}
	};

	public AppEngine(Activity activity) {
		context = activity;
		dcEngine = new FrameLayout(activity);
	}

	public View getDCEngine() {
		return dcEngine;
	}

	/** 启动画面，不进栈 */
	public void setInitDC(BaseDC dc) {
		changeDC(dc, true);
	}

	/** 主菜单放在栈底，替换启动画面 */
	public void setMainDC(BaseDC dc) {
		// Inserted at index 0 even if screens are already stacked. It is shown only when it is the
		// first entry.
		dcStack.add(0, dc);
		if (dcStack.size() == 1)
			changeDC(dc, true);
	}

	public boolean isShowDC(BaseDC dc) {
		return dc != null && dc == showDC;
	}

	public boolean isAnimation() {
		return isAnimation;
	}

	public void enterDC(BaseDC dc) {
		// Moves dc to the top if it is already stacked, so it never appears twice.
		dcStack.remove(dc);
		dcStack.add(dc);
		changeDC(dc, true);
	}

	/** 去掉栈顶界面再进入dc；dc已在栈中时退回到它 */
	public void enterDCandCleanLast(BaseDC dc) {
		// Example: stack [M, A, B]. Entering A pops B, finds A at index 1 and shows it backward;
		// entering C gives [M, A, C] and slides forward.
		if (dcStack.size() > 1)
			dcStack.remove(dcStack.size() - 1);
		int index = dcStack.indexOf(dc);
		if (index < 0) {
			dcStack.add(dc);
			changeDC(dc, true);
		} else {
			// Drops everything above dc, so dc becomes the top.
			dcStack.subList(index + 1, dcStack.size()).clear();
			changeDC(dc, false);
		}
	}

	/** 只剩主菜单(或还在启动画面)时返回false */
	public boolean back() {
		// Pops the top and slides back to the new top.
		if (dcStack.size() <= 1)
			return false;
		dcStack.remove(dcStack.size() - 1);
		changeDC(dcStack.get(dcStack.size() - 1), false);
		return true;
	}

	/** 回到主菜单 */
	public void quit() {
		if (dcStack.size() > 1) {
			dcStack.subList(1, dcStack.size()).clear();
			changeDC(dcStack.get(0), false);
		}
	}

	public int getStackSize() {
		return dcStack.size();
	}

	/** 从栈中去掉一个不在栈顶的界面，主菜单和栈顶不动 */
	public void removeItemByIndex(int index) {
		// Only middle entries are removed. Index -1 from removeDC, the main menu and the shown top
		// are ignored; e.g. with 4 entries only indices 1 and 2 qualify.
		if (index > 0 && index < dcStack.size() - 1) {
			BaseDC dc = dcStack.remove(index);
			dc.clearAnimation();
			dcEngine.removeView(dc);
		}
	}

	public void removeDC(BaseDC dc) {
		removeItemByIndex(dcStack.indexOf(dc));
	}

	private void changeDC(BaseDC in, boolean forward) {
		// Finishing the previous transition first leaves only the outgoing screen as a child, so
		// at most two screens ever animate.
		endAnimation();
		BaseDC out = showDC;
		showDC = in;
		// Re-showing the current screen only ends the animation and does nothing else.
		if (in == out)
			return;
		relayout(in);
		dcEngine.addView(in, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));
		if (out != null) {
			// Forward slides in from the right and out to the left; back is the mirror image. The
			// first screen, with nothing to replace, appears without animation.
			Animation inAnimation = AnimationUtils.loadAnimation(context,
					forward ? R.anim.slideinright : R.anim.slideinleft);
			Animation outAnimation = AnimationUtils.loadAnimation(context,
					forward ? R.anim.slideoutleft : R.anim.slideoutright);
			in.startAnimation(inAnimation);
			out.startAnimation(outAnimation);
			isAnimation = true;
			// Cleanup is scheduled for when the longer of the two animations ends.
			handler.postDelayed(endRunnable, Math.max(
					inAnimation.getDuration(), outAnimation.getDuration()));
		}
	}

	/**
	 * A list detached with its screen misses notifyDataSetChanged; on attach it recounts but lays out
	 * its rows only when asked, so the whole screen is asked.
	 */
	private static void relayout(View v) {
		v.forceLayout();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				relayout(((ViewGroup) v).getChildAt(i));
	}

	/** 结束正在进行的切换，移走已离开的界面 */
	private void endAnimation() {
		handler.removeCallbacks(endRunnable);
		isAnimation = false;
		// Walks backward so that removing a child does not shift the indices still to be visited.
		for (int i = dcEngine.getChildCount() - 1; i >= 0; i--) {
			View v = dcEngine.getChildAt(i);
			v.clearAnimation();
			if (v != showDC)
				dcEngine.removeView(v);
		}
	}
}
