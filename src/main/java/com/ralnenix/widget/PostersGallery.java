/*
 * Adds nothing to Gallery; it only has the constructor that takes an AttributeSet, as used when
 * inflating a layout.
 */
package com.ralnenix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * 画报翻页用的Gallery，每页占满整个控件
 */
public class PostersGallery extends Gallery {
	public PostersGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
