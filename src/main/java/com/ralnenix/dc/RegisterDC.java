/*
 * Collects an email and a password typed twice, checks them locally and reports through the
 * handler passed to init. The constructor inflates the form and finds its views. init must come
 * next, because it sizes the rows and sets the 32-character input limits. onClicked validates
 * before sending message 22 and leaves the accepted values in the public email and pin fields,
 * while showReging and disReging drive a registering spinner whose back key sends message 25.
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

public class RegisterDC extends BaseDC implements DialogInterface.OnKeyListener {
	/**
	 * Field initializers run right after the BaseDC constructor returns, so inflater must already
	 * be usable; the view is added to this container in the constructor.
	 */
	LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.register,
			null);
	LinearLayout layout1;
	LinearLayout layout2;
	LinearLayout layout3;
	LinearLayout layout4;
	LinearLayout layout5;
	LinearLayout layout6;
	LinearLayout layout7;

	Button backButton;
	Button registerButton;
	TextView emailTextView;
	TextView pinTextView;
	TextView rePinTextView;
	EditText emailEditText;
	EditText pinEditText;
	EditText rePinEditText;
	TextView tipTextView;
	TextView textView;
	public String email = null;
	public String pin = null;
	public String rePin = null;
	ProgressDialog reging;

	public RegisterDC(Context context) {
		super(context);

		addView(layout);

		// Lookups go through this container rather than through layout, which works because layout
		// was added as a child just before.
		layout1 = (LinearLayout) findViewById(R.id.registerTop);
		layout2 = (LinearLayout) findViewById(R.id.registerLinearLayout00);
		layout3 = (LinearLayout) findViewById(R.id.registerLinearLayout01);
		layout4 = (LinearLayout) findViewById(R.id.registerLinearLayout02);
		layout6 = (LinearLayout) findViewById(R.id.registerLinearLayout03);
		layout7 = (LinearLayout) findViewById(R.id.registerLinearLayout05);

		backButton = (Button) findViewById(R.id.registerBack);
		backButton.setOnClickListener(this);

		registerButton = (Button) findViewById(R.id.registerBuy);
		registerButton.setOnClickListener(this);

		emailTextView = (TextView) findViewById(R.id.registerNumTextView);
		pinTextView = (TextView) findViewById(R.id.registerPinTextView);
		rePinTextView = (TextView) findViewById(R.id.registerRePinTextView);

		emailEditText = (EditText) findViewById(R.id.registerNumEditText);
		pinEditText = (EditText) findViewById(R.id.registerPinEditText);
		rePinEditText = (EditText) findViewById(R.id.registerRePinEditText);

		tipTextView = (TextView) findViewById(R.id.registerTipTextView);

		layout.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

	}

	/**
	 * Heights are fractions of the screen height. At 800 pixels the top bar gets 4/30 = 106, the
	 * next row 3/60 = 40, the three input rows 8/60 = 106 each and the last row 20/60 = 266. The
	 * edit fields take 6/10 of the width and the tip text 8/10.
	 */
	public void init(Handler _handler, int SWidth, int SHeight) {

		super.init(_handler, SWidth, SHeight);
		layout1.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, ScreenHeight * 4/ 30));
		layout2.getLayoutParams().height = ScreenHeight * 3 / 60;
		layout3.getLayoutParams().height = ScreenHeight * 8 / 60;
		layout4.getLayoutParams().height = ScreenHeight * 8 / 60;
		layout6.getLayoutParams().height = ScreenHeight * 8 / 60;
		layout7.getLayoutParams().height = ScreenHeight * 20 / 60;
		tipTextView.getLayoutParams().width = ScreenWidth * 8 / 10;
		emailEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				32) });
		emailEditText.setLayoutParams(new LinearLayout.LayoutParams(
				ScreenWidth * 6 / 10, LayoutParams.WRAP_CONTENT));
		pinEditText.setLayoutParams(new LinearLayout.LayoutParams(ScreenWidth
				* 6 / 10, LayoutParams.WRAP_CONTENT));

		pinEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				32) });
		rePinEditText.setLayoutParams(new LinearLayout.LayoutParams(ScreenWidth
				* 6 / 10, LayoutParams.WRAP_CONTENT));
		rePinEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				32) });
	}

	void showEmailTip() {
		showTip(R.string.errEmail);
	}

	void showPinTip() {
		showTip(R.string.errPin);
	}

	void showRePinTip() {
		showTip(R.string.errRePin);
	}

	/**
	 * Clears the text buffers of all three fields in place without replacing the fields.
	 */
	public void cleanInput() {
		emailEditText.getText().clear();
		pinEditText.getText().clear();
		rePinEditText.getText().clear();
	}

	/**
	 * tip is a string resource id; the title and the OK label are also resolved from resources
	 * here.
	 */
	public void showTip(int tip) {
		new AlertDialog.Builder(context).setTitle(
				context.getString(R.string.userTip)).setMessage(context.getString(tip))
				.setNegativeButton(
						context.getString(R.string.userTipOk),
						null).create().show();
	}

	public void showRegResult(String result) {
		new AlertDialog.Builder(context).setTitle(
				context.getString(R.string.userTip)).setMessage(result)
				.setNegativeButton(
						context.getString(R.string.userTipOk),
						null).create().show();

	}

	/**
	 * The spinner is built once and reused. Because it is not cancelable, the only ways to close
	 * it are disReging and the key listener below.
	 */
	public void showReging() {
		if (reging == null) {
			reging = new ProgressDialog(context);
			reging.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			reging.setCancelable(false);
			reging.setOnKeyListener(this);
			reging.setMessage(context.getString(R.string.registering));
		}
		reging.show();
	}

	public void disReging() {
		if (reging != null)
			if (reging.isShowing()) {
				reging.dismiss();
			}
	}

	public void onClicked(View view) {

		if (view.getId() == R.id.registerBuy) {
			email = emailEditText.getText().toString();
			if (emailEditText.getText() == null || email.indexOf("@") == -1
					|| email.split("@").length < 2
					|| email.split("@")[1].split("\\.").length < 2) {
				showEmailTip();
				return;
			}

			email = email.trim();
			// The six-character minimum is measured after trimming, as the pin is stored.
			if (pinEditText.getText() == null
					|| pinEditText.getText().toString().trim().length() < 6) {
				showPinTip();
				return;
			}
			pin = pinEditText.getText().toString().trim();
			rePin = rePinEditText.getText().toString().trim();
			// Both entries are trimmed before they are compared, so "abcdef " and "abcdef" count
			// as a match.
			if (!pin.equals(rePin)) {
				showRePinTip();
				return;
			}

		}
		// Message 22 is reached only when all three checks above pass, since each failure returns
		// early; back sends 21 without any checks.
		switch (view.getId()) {
		case R.id.registerBack:
			handler.sendEmptyMessage(21);
			break;
		case R.id.registerBuy:
			handler.sendEmptyMessage(22);
			break;
		default:
			break;
		}

	}

	/**
	 * Returning true consumes every key while the spinner has focus; only back or backslash on a
	 * showing spinner dismisses it and sends 25.
	 */
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_BACKSLASH) && reging != null
				&& reging.isShowing()) {
			reging.dismiss();
			handler.sendEmptyMessage(25);
		}
		return true;
	}

}
