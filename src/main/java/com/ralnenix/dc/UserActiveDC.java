/*
 * Screen for entering a phone number and an activation PIN, built by inflating the buyactive
 * layout into this view. The constructor binds the widgets and routes both button clicks to this
 * object. init must then run to size rows and fields from the screen size and to set the input
 * length limits. A buy click validates both fields, stores them in the public cellNum and
 * activePin, and asks for confirmation before sending message 32 to the handler; back sends 31. A
 * non-cancelable spinner dialog can be shown and hidden around the request.
 */
package com.ralnenix.dc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnenix.main.R;

public class UserActiveDC extends BaseDC implements DialogInterface.OnKeyListener{
	/**
	 * Field initialisers run after the superclass constructor, so inflater must already be set by
	 * then.
	 */
	LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.buyactive,
			null);
	LinearLayout layout1;
	LinearLayout layout2;
	LinearLayout layout3;
	LinearLayout layout4;
	LinearLayout layout5;
	Button backButton;
	Button buyButton;
	EditText numEditText;
	EditText pinEditText;
	TextView pinTextView;
	TextView numTextView;
	ProgressDialog buying;
	public String cellNum = null;
	public String activePin = null;
	TextView textView;
	public UserActiveDC(Context context) {
		super(context);
		this.addView(layout);
		// findViewById finds these widgets only because addView has just attached the inflated
		// layout as a child.
		layout1 = (LinearLayout) findViewById(R.id.activeTop);
		layout2 = (LinearLayout) findViewById(R.id.activeLinearLayout00);
		layout3 = (LinearLayout) findViewById(R.id.activeLinearLayout01);
		layout4 = (LinearLayout) findViewById(R.id.activeLinearLayout02);
		backButton = (Button) findViewById(R.id.activeBack);
		backButton.setOnClickListener(this);
		buyButton = (Button) findViewById(R.id.activeBuy);
		buyButton.setOnClickListener(this);
		numTextView = (TextView) findViewById(R.id.activeNumTextView);
		pinTextView = (TextView) findViewById(R.id.activePinTextView);
		numEditText=(EditText)findViewById(R.id.activeNumEditText);
		pinEditText=(EditText)findViewById(R.id.activePinEditText);
	}

	@Override
	public void init(Handler h, int SWidth, int SHeight) {
		// Runs first so the sizes below use the values held after init; e.g. at 480x800 the top
		// row is 800*4/30 = 106 px, row two 80 px, rows three and four 133 px each, and both
		// fields 288 px wide.
		super.init(h, SWidth, SHeight);
		layout1.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, ScreenHeight * 4 / 30));
		layout2.getLayoutParams().height = ScreenHeight * 6 / 60;
		layout3.getLayoutParams().height = ScreenHeight * 10 / 60;
		layout4.getLayoutParams().height = ScreenHeight * 10 / 60;
		// Caps the number at 11 characters; together with the length check in onClicked, only
		// exactly 11 characters pass.
		numEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
		numEditText.setLayoutParams(new LinearLayout.LayoutParams(ScreenWidth * 6 / 10,
				LayoutParams.WRAP_CONTENT));
		pinEditText.setLayoutParams(new LinearLayout.LayoutParams(ScreenWidth * 6 / 10,
				LayoutParams.WRAP_CONTENT));
		// The PIN field accepts at most 32 characters.
		pinEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});

	}
	void showNumTip() {
		showTip(R.string.userTip5);
	}

	void showPinTip() {
		showTip(R.string.userTip6);
	}
	/**
	 * 初始化输入框
	 * 
	 * 
	 */
	public void cleanInput() {
		numEditText.getText().clear();
		pinEditText.getText().clear();
	}

	/**
	 * Builds a fresh one-button dialog on each call, with the message taken from a string
	 * resource; the overload below takes literal title and message text.
	 */
	void showTip(int id) {
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle(
				context.getString(R.string.userTip)).setMessage(context.getString(id))
				.setNegativeButton(context.getString(R.string.userTipOk),
						null).create();
		dialog.show();
	}

	public void showTip(String title,String msg) {
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle(
				title).setMessage(msg)
				.setNegativeButton(context.getString(R.string.userTipOk),
						null).create();
		dialog.show();
	}

	public void showBuying() {
		// Created once and reused; it is non-cancelable and onKey consumes every key, so only
		// disBuying closes it.
		if (buying == null) {
			buying = new ProgressDialog(context);
			buying.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			buying.setCancelable(false);
			buying.setOnKeyListener(this);
			buying.setMessage(context.getString(R.string.userActingTip));
		}
		buying.show();
	}

	public void disBuying() {
		// The guard makes calling this before showBuying, or twice in a row, do nothing.
		if (buying != null && buying.isShowing()) {
			buying.dismiss();
		}
	}

	public void onClicked(View view) {
		// Validation runs only for the buy button, so back works with empty fields; a failed check
		// shows a tip and returns before the switch.
		if (view.getId() == R.id.activeBuy) {
			// The length test counts the untrimmed text and the stored number is trimmed
			// afterwards; for example, ten digits give a length of 10 and show the number tip.
			if (numEditText.getText() == null
					|| numEditText.getText().toString().length() < 11) {
				showNumTip();
				return;
			} else {
				cellNum = numEditText.getText().toString().trim();
			}
			// The PIN needs at least 2 characters, and the filter set in init allows at most 32.
			if (pinEditText.getText() == null
					|| pinEditText.getText().toString().length() < 2) {
				showPinTip();
				return;
			} else {
				activePin = pinEditText.getText().toString().trim();
			}
		}
		switch (view.getId()) {
		case R.id.activeBack:
			handler.sendEmptyMessage(31);
			break;
		case R.id.activeBuy:
			activeBuy();
			break;
		}
	}

	private void activeBuy() {
		// Confirmation dialog: OK sends message 32 to the handler and Cancel only closes it, so
		// nothing is sent if the user backs out.
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(context.getText(R.string.sureactive));
		dialog.setCancelable(true);
		dialog.create();
		dialog.setPositiveButton(context.getText(R.string.userOK),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						handler.sendEmptyMessage(32);
					}
				});
		dialog.setNegativeButton(context.getText(R.string.userCancel),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
					}
				});
		dialog.show();
	}

	/**
	 * Returning true consumes every key on the progress dialog, including back.
	 */
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		return true;
	}
	public void setActivationCode(String activiationcode){
		// Fills the PIN field from code instead of by typing; invalidate requests a redraw.
		pinEditText.setText(activiationcode);
		pinEditText.invalidate();
	}
}
