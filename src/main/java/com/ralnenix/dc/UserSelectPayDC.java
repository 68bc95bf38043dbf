/*
 * Shows a screen for choosing how to pay: it inflates the selectpay layout, finds the back button,
 * the title, the tip text and six option buttons, and registers itself as their click listener.
 * init receives the handler and screen size and scales the areas and buttons to fractions of that
 * size. onClicked turns a button id into a numeric message on the handler. The three show methods
 * each pop up a fixed notice with a single OK button.
 */
package com.ralnenix.dc;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnenix.main.R;

public class UserSelectPayDC extends BaseDC {

	/**
	 * Field initializers run after super(context) returns, so the inflater from BaseDC is ready
	 * here; the constructor then attaches the unparented layout.
	 */
	LinearLayout		layout						=	(LinearLayout) this.inflater.inflate(R.layout.selectpay, null);
	LinearLayout		layout1;
	Button				backButton;
	TextView			textViewTitle;
	TextView			textView;
	LinearLayout		layout2;
	Button				smsButton;
	Button				szfButton;
	Button				actButton;
	Button				aliButton;
	Button				yeeButton;
	Button				qrButton;
	TextView serviceTip;
	/**
	 * findViewById can only reach the inflated children once addView has run, so every lookup must
	 * follow it.
	 */
	public UserSelectPayDC(Context context) {
		super(context);
		this.addView(layout);
		
		layout1	=	(LinearLayout) this.findViewById(R.id.selectPayTop);
		backButton	=	(Button) this.findViewById(R.id.selectPayBack);
		backButton.setOnClickListener(this);
		textViewTitle	=	(TextView) this.findViewById(R.id.selectPayTitle);
		textView	=	(TextView) this.findViewById(R.id.selectPayTip);
		layout2	=	(LinearLayout) this.findViewById(R.id.selectPayMain);
		smsButton	=	(Button) this.findViewById(R.id.selectPaySMS);
		smsButton.setOnClickListener(this);
		szfButton	=	(Button) this.findViewById(R.id.selectPaySZF);
		szfButton.setOnClickListener(this);
		actButton	=	(Button) this.findViewById(R.id.selectPayActive);
		actButton.setOnClickListener(this);
		aliButton	=	(Button) this.findViewById(R.id.selectPayAlipay);
		aliButton.setOnClickListener(this);
		yeeButton	=	(Button) this.findViewById(R.id.selectYeepay);
		yeeButton.setOnClickListener(this);
		qrButton	=	(Button) this.findViewById(R.id.selectQueryRecord);
		qrButton.setOnClickListener(this);
	}
	
	@Override
	public void init(Handler handler, int SWidth, int SHeight) {
		super.init(handler, SWidth, SHeight);
		// Heights are whole-number fractions of ScreenHeight: with 800 pixels the top bar gets
		// 800*4/30 = 106 and the main area 800*26/30 = 693, and rounding down leaves one pixel
		// spare.
		layout1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,ScreenHeight*4/30));
		layout2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,ScreenHeight*26/30));
		textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,ScreenHeight*5/30));
		ViewGroup.MarginLayoutParams	mParams	=	new ViewGroup.MarginLayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		mParams.setMargins(0,ScreenHeight*1/30 , ScreenWidth*1/20, 0);
		textViewTitle.setLayoutParams(new LinearLayout.LayoutParams(mParams));
		// Each button is 2/5 of the width by 2/30 of the height, so a 480 by 800 screen gives 192
		// by 53.
		ViewGroup.MarginLayoutParams	mParams1	=	new ViewGroup.MarginLayoutParams(ScreenWidth*2/5,ScreenHeight*2/30);
		aliButton.setLayoutParams(new LinearLayout.LayoutParams(mParams1));
		// Each LinearLayout.LayoutParams copies the margins mParams1 holds when it is built, so
		// aliButton keeps no top margin while the five later buttons get a gap of 1/30 of the
		// height.
		mParams1.setMargins(0, ScreenHeight*1/30, 0, 0);
		yeeButton.setLayoutParams(new LinearLayout.LayoutParams(mParams1));
		szfButton.setLayoutParams(new LinearLayout.LayoutParams(mParams1));
		smsButton.setLayoutParams(new LinearLayout.LayoutParams(mParams1));
		actButton.setLayoutParams(new LinearLayout.LayoutParams(mParams1));
		qrButton.setLayoutParams(new LinearLayout.LayoutParams(mParams1));
	}
	
	public void setServiceTip(String tip)
	{
	}

	
	public void showCantSupportSMS()
	{
		// Each call builds a new dialog; the OK button has no listener, so pressing it only closes
		// the dialog.
		new AlertDialog.Builder(context).setTitle(context.getString(R.string.userTip))
		.setMessage(context.getString(R.string.smspaynotsupport))
		.setNegativeButton(context.getString(R.string.userTipOk), null)
		.create()
		.show();
	}

	
	public void showCantAlipay()
	{
		new AlertDialog.Builder(context).setTitle(context.getString(R.string.userTip))
		.setMessage(context.getString(R.string.userTipNotAlipay))
		.setNegativeButton(context.getString(R.string.userTipOk), null)
		.create()
		.show();
	}
	
	public void showCantSMS()
	{
		new AlertDialog.Builder(context).setTitle(context.getString(R.string.userTip))
		.setMessage(context.getString(R.string.simnotexist))
		.setNegativeButton(context.getString(R.string.userTipOk), null)
		.create()
		.show();
	}
	
	@Override
	public void onClicked(View v) {
		// sendEmptyMessage carries only the code, so the receiver tells the buttons apart by these
		// numbers alone; an id with no case sends nothing.
		switch(v.getId())
		{
		case R.id.selectPayBack:
			this.handler.sendEmptyMessage(4);
			break;
		case R.id.selectPaySZF:
			this.handler.sendEmptyMessage(5);
			break;
		case R.id.selectPaySMS:
			this.handler.sendEmptyMessage(6);
			break;
		case R.id.selectPayActive:
			this.handler.sendEmptyMessage(7);
			break;
		case R.id.selectPayAlipay:
			this.handler.sendEmptyMessage(8);
			break;
		case R.id.selectYeepay:
			this.handler.sendEmptyMessage(45);
			break;
		case R.id.selectQueryRecord:
			this.handler.sendEmptyMessage(53);
			break;
		}
	}
}
