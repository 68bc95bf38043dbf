/*
 * Phone-bill payment screen where the user picks a province from a spinner and confirms the
 * charge. initSpinner must be called with item labels and values before paying, and init supplies
 * the handler. Pay checks for a SIM through the IMSI and for a real province choice, then after
 * confirmation sends message 22 with the selected value as obj; back sends 21. A reusable,
 * non-cancelable progress dialog and a text label let the caller show status.
 */
package com.ralnenix.dc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnenix.Utils.Utils;
import com.ralnenix.main.R;
import com.ralnenix.widget.TlcyPrvinceSpinner;

public class UserSMSDC extends BaseDC implements DialogInterface.OnKeyListener {

	/**
	 * The listener has an empty body, so attaching it has no effect.
	 */
	public View.OnFocusChangeListener listener = new View.OnFocusChangeListener() {

		public void onFocusChange(View v, boolean hasFocus) {
		}
	};

	LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.buysms,
			null);
	Button backButton;
	Button buyButton;
	private TlcyPrvinceSpinner provinceSpinner;
	TextView phonepayinfoText = null;
	TextView textViewTitle;

	ProgressDialog buying;
	public String cellNum = null;
	public String activePin = null;

	public UserSMSDC(Context context) {
		super(context);

		// Widgets are looked up on layout directly because it is added to this view only at the
		// end of the constructor.
		backButton = (Button) layout.findViewById(R.id.smsBack);
		backButton.setOnClickListener(this);
		buyButton = (Button) layout.findViewById(R.id.phonepaybutton);
		buyButton.setOnClickListener(this);
		provinceSpinner = (TlcyPrvinceSpinner) layout
				.findViewById(R.id.selprovincespinner);
		phonepayinfoText = (TextView) layout.findViewById(R.id.phonepayinfo);
		this.addView(layout);
	}

	public void showTip(String title, String msg) {
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title)
				.setMessage(msg).setNegativeButton(
						context.getString(R.string.userTipOk), null).create();
		dialog.show();
	}

	public void setText(String string) {
		phonepayinfoText.setText(string);
		phonepayinfoText.invalidate();
	}

	public void showBuying(int strid) {
		if (buying == null) {
			buying = new ProgressDialog(context);
			buying.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			buying.setCancelable(false);
			buying.setOnKeyListener(this);
		}

		// The message is set on every call, so one dialog instance serves different status
		// strings.
		buying.setMessage(context.getString(strid));
		buying.show();
	}

	public void disBuying() {
		if (buying != null && buying.isShowing())
			buying.dismiss();
	}

	public void onClicked(View view) {
		switch (view.getId()) {
		case R.id.smsBack:
			handler.sendEmptyMessage(21);
			break;
		case R.id.phonepaybutton:
			phonePay();
			break;
		default:
			break;
		}
	}

	private void phonePay() {
		// The value is read before the checks and captured as final, so the confirm listener sends
		// the choice made at click time.
		final String value = provinceSpinner.getSelectedValue();
		if (Utils.getIMSI(context) == null) {
			Toast.makeText(context, context.getText(R.string.simnotexist),
					Toast.LENGTH_SHORT).show();
		} else if (value.equals("0")) {
			Toast.makeText(context, context.getText(R.string.selectpayprovince),
					Toast.LENGTH_SHORT).show();
		} else {
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setTitle(context.getText(R.string.surepay));
			dialog.setCancelable(true);
			dialog.create();
			dialog.setPositiveButton(context.getText(R.string.userOK),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

							handler.sendMessage(handler
									.obtainMessage(22, value));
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
	}

	public void initSpinner(String[] itemStrings, String[] itemValues) {
		// Must run before phonePay, which reads the selected value from this spinner.
		provinceSpinner.init(itemStrings, itemValues, 0);
		provinceSpinner.setButton(context.getString(R.string.userBack));
	}

	/**
	 * Consumes every key, so the progress dialog ignores back and only disBuying closes it.
	 */
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		return true;
	}

}
