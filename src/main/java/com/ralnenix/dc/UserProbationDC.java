/*
 * Probation screen showing a text area with OK and back buttons, which send messages 1 and 2 to
 * the handler. init must follow construction to size the text area to 9/10 of the width by 8/10 of
 * the height and the footer to 2/10 of the height.
 */
package com.ralnenix.dc;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnenix.main.R;

public class UserProbationDC extends BaseDC {
	LinearLayout layout = (LinearLayout) inflater.inflate(
			R.layout.probation, null);

	TextView textView;
	LinearLayout layout2;
	Button okButton;
	Button backButton;
	public UserProbationDC(Context context) {
		super(context);
		this.addView(layout);
		textView=(TextView)findViewById(R.id.probationText);
		layout2=(LinearLayout)findViewById(R.id.probationBottom);
		okButton = (Button) findViewById(R.id.probationOK);
		okButton.setOnClickListener(this);
		backButton=(Button)findViewById(R.id.probationBack);
		backButton.setOnClickListener(this);
	}

	@Override
	public void init(Handler h, int SWidth, int SHeight) {
		super.init(h, SWidth, SHeight);
		textView.setLayoutParams(new LinearLayout.LayoutParams(
				ScreenWidth * 9 / 10, ScreenHeight * 8/ 10));
		layout2.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, ScreenHeight * 2 / 10));
		// Both buttons are a quarter of the width. LinearLayout.LayoutParams copies the margins
		// when it is built, so only back gets the ScreenWidth/6 left margin set afterwards; at a
		// width of 480 that is 120 px wide buttons and an 80 px margin.
		ViewGroup.MarginLayoutParams m=new ViewGroup.MarginLayoutParams(ScreenWidth/4,LayoutParams.WRAP_CONTENT);
		okButton.setLayoutParams(new LinearLayout.LayoutParams(m));
		m.setMargins(ScreenWidth/6, 0, 0, 0);
		backButton.setLayoutParams(new LinearLayout.LayoutParams(m));
	}

	

	public void onClicked(View view) {
		switch(view.getId()){
		case R.id.probationOK:
			handler.sendEmptyMessage(1);
			break;
		case R.id.probationBack:
			handler.sendEmptyMessage(2);
			break;	
		}
	}

}
