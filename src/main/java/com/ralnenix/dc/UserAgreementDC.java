/*
 * Terms screen that shows the text of the Agreement.txt asset in a scroll area and only lets the
 * user go on once a checkbox is ticked. init must run after construction to size the scroll area,
 * footer and header and to load the text. OK sends message 3 to the handler only when the box is
 * checked; otherwise an alert asks the user to agree. Back calls Application.appEngine.back().
 */
package com.ralnenix.dc;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralnenix.Utils.Utils;
import com.ralnenix.main.Application;
import com.ralnenix.main.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class UserAgreementDC extends BaseDC {
	LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.agreement,
			null);
	private Button backButton = null;
	private LinearLayout headlayout = null;
	LinearLayout layout1;
	ScrollView scrollView;
	TextView textView;
	TextView serviceTip;
	CheckBox readCheckBox;
	LinearLayout layout2;
	Button okButton;
	public UserAgreementDC(Context context) {
		super(context);
		this.addView(layout);
		// headlayout and layout1 bind to the same view id.
		headlayout = (LinearLayout) findViewById(R.id.argeementTop);
		layout1=(LinearLayout)findViewById(R.id.argeementTop);
		backButton = (Button) findViewById(R.id.agreementBack);
		readCheckBox=(CheckBox)findViewById(R.id.agreementReadCheckBox);
		scrollView=(ScrollView)findViewById(R.id.agreementScrool);
		textView=(TextView)findViewById(R.id.agreementText);
		layout2=(LinearLayout)findViewById(R.id.agreementBottom);
		okButton = (Button) findViewById(R.id.agreementOK);
		okButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		
	}

	/**
	 * Only the four listed resolutions change the header height, each to 4/30 of the screen height
	 * (106 px at 480x800); any other size keeps the height from the layout.
	 */
	public void setheadHeight() {
		if (ScreenWidth == 240 && ScreenHeight == 320) {
			headlayout.getLayoutParams().height = ScreenHeight * 4 / 30;
		} else if (ScreenWidth == 480 && ScreenHeight == 800) {
			headlayout.getLayoutParams().height = ScreenHeight * 4 / 30;
		} else if (ScreenWidth == 320 && ScreenHeight == 480) {
			headlayout.getLayoutParams().height = ScreenHeight * 4 / 30;
		} else if (ScreenWidth == 480 && ScreenHeight == 854) {
			headlayout.getLayoutParams().height = ScreenHeight * 4 / 30;
		}
	}

	@Override
	public void init(Handler h, int SWidth, int SHeight) {
		super.init(h, SWidth, SHeight);
		// The scroll area is 9/10 of the width and 22/30 of the height, e.g. 432x586 at 480x800.
		scrollView.setLayoutParams(new LinearLayout.LayoutParams(ScreenWidth*9/10,ScreenHeight*22/30));
		StringBuffer sBuffer = new StringBuffer();
		try {
		Utils.getLocalLanguage();
		BufferedReader bReader = new BufferedReader(new InputStreamReader(context.getAssets().open("Agreement.txt")));		
		String tline = "";
		// Each line is appended with a newline; on an IOException, whatever text was read so far,
		// possibly none, is still shown.
		while ((tline = bReader.readLine()) != null) {
			sBuffer.append(tline + '\n');
		}
		bReader.close();			
		} catch (IOException e) {
		e.printStackTrace();
		}
		textView.setText(sBuffer.toString());	
		// The footer takes 3/30 of the height, 80 px at a height of 800.
		layout2.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, ScreenHeight * 3 / 30));
		setheadHeight();
	}

	public void setServiceTip(String serviceTip) {

	}

	/**
	 * Any click other than back is treated as the OK button.
	 */
	public void onClicked(View view) {
		if (view.getId() == R.id.agreementBack) {
			Application.appEngine.back();
		} else {
			if (readCheckBox.isChecked()) {
				handler.sendEmptyMessage(3);
			} else {
				showAlert();
			}
		}

	}
	AlertDialog dialog;
	public void showAlert() {
		// The alert is built once and reused on later taps.
		if (dialog == null) {
			dialog = new AlertDialog.Builder(context).setMessage(
					R.string.plsAgreement).setPositiveButton(
					context.getString(R.string.userOK), null).create();
		}
		dialog.show();

	}
}
