/*
 * A button that shows the chosen label. A click opens a single-choice dialog, and a pick updates
 * selected and the text without any callback, so callers read getSelectedValue when they need it.
 */
package com.ralnenix.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

/**
 * 显示选中项的按钮，点击弹出单选列表。labels与values一一对应。
 */
public class TlcySpinner extends Button implements View.OnClickListener {
	private String[] labels;
	private String[] values;
	private int selected = 0;
	private String buttonText;

	public TlcySpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	/**
	 * Must run before the first click or getSelectedValue; selected must be a valid index in both
	 * arrays.
	 */
	public void init(String[] labels, String[] values, int selected) {
		this.labels = labels;
		this.values = values;
		this.selected = selected;
		setText(labels[selected]);
	}

	/** 选择框上关闭按钮的文字 */
	public void setButton(String text) {
		buttonText = text;
	}

	public String getSelectedValue() {
		return values[selected];
	}

	public void onClick(View v) {
		new AlertDialog.Builder(getContext())
				.setSingleChoiceItems(labels, selected,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The same index later picks the value, so values must be at least
								// as long as labels.
								selected = which;
								setText(labels[which]);
								dialog.dismiss();
							}
						}).setNegativeButton(buttonText, null).show();
	}
}
