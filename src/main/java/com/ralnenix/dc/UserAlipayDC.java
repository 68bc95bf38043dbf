/*
 * Top-up screen where the user picks one of six fixed amounts with radio buttons and confirms
 * before a request is sent. The constructor inflates the layout straight into this view, and init
 * sizes the header from the screen height. Clicks and dialogs talk to the rest of the program only
 * through handler messages: 43 for back, 44 with the amount as arg1 on confirm, 41 from the
 * install prompt's positive button, and 50 when back closes the progress dialog.
 */
package com.ralnenix.dc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.ralnenix.main.R;

public class UserAlipayDC extends BaseDC implements DialogInterface.OnClickListener,DialogInterface.OnKeyListener{
	Button backButton;
	Button buyButton;
	RadioGroup radioGroup;
	LinearLayout layout1;
	LinearLayout layout4;
	AlertDialog alipayNotExist=null;
	ProgressDialog mProgress=null;
	public UserAlipayDC(Context context) {
		super(context);	
		// Inflating with this as the root attaches the layout, so findViewById below can find its
		// widgets.
		inflate(context,R.layout.buyalipay , this);
		backButton=(Button)findViewById(R.id.alipayBack);
		backButton.setOnClickListener(this);
		buyButton=(Button)findViewById(R.id.alipayBuy);
		buyButton.setOnClickListener(this);
		radioGroup=(RadioGroup)findViewById(R.id.alipaySele);
		layout1=(LinearLayout)findViewById(R.id.alipayTop);

	}
	@Override
	public void init(Handler h, int SWidth, int SHeight) {
		super.init(h, SWidth, SHeight);
		layout1.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, ScreenHeight * 4 / 30));
	

	}
	public void showAlipayNotExit(){
		// The install prompt is built once; its positive button uses this class as listener, so
		// onClick sends message 41, while the negative button only closes the prompt.
		if(alipayNotExist==null){
			alipayNotExist=new AlertDialog.Builder(context)
			.setTitle(R.string.userTip)
			.setMessage(R.string.alipayInstallTip)
			.setNegativeButton(R.string.userTipCancel,null)
			.setPositiveButton(R.string.userTipOk, this)
			.create();
		}
		alipayNotExist.show();
	}
	public void showTip(String rs) {
		AlertDialog resultDia = new AlertDialog.Builder(
				context).setTitle(R.string.userTip).setMessage(
				rs).setNegativeButton(R.string.userTipOk, null).create();
		resultDia.show();
	}
	public void showOnBuying(){
		// The progress dialog is reused and non-cancelable; onKey below decides what keys do.
		if(mProgress==null){
			mProgress=new ProgressDialog(context);
			mProgress.setTitle(R.string.userTip);
			mProgress.setMessage(context.getString(R.string.requestBill));
			mProgress.setIndeterminate(false);
			mProgress.setCancelable(false);
			mProgress.setOnKeyListener(this);
		}
		mProgress.show();
	}
	
	public void disBuying(){
		if(mProgress!=null&&mProgress.isShowing())
		mProgress.dismiss();
	}
	public void onClicked(View view) {	
		switch(view.getId()){
		case R.id.alipayBack:
			handler.sendEmptyMessage(43);
			break;
		case R.id.alipayBuy:
			// money is reset first; if no radio button is checked, the id matches no case, money
			// stays 0 and a tip is shown instead of the confirm dialog.
			money=0;
			switch(radioGroup.getCheckedRadioButtonId()){
			case R.id.alipayMoney1:
				money=5;
				break;
			case R.id.alipayMoney2:
				money=10;
				break;
			case R.id.alipayMoney3:
				money=20;
				break;
			case R.id.alipayMoney4:
				money=30;
				break;
			case R.id.alipayMoney5:
				money=50;
				break;
			case R.id.alipayMoney6:
				money=100;
				break;
			}
			if(money>0){
				 AlertDialog.Builder dialog=new AlertDialog.Builder(context);
				 dialog.setTitle(context.getText(R.string.surebuy));
				 dialog.setCancelable(true);
				 dialog.create();
				 // The listener reads the money field when OK is pressed; e.g. choosing
				 // alipayMoney3 sends message 44 with arg1 20 and arg2 0.
				 dialog.setPositiveButton(context.getText(R.string.userOK), new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							handler.sendMessage(handler.obtainMessage(44 ,money,0));	
						}
					});
				 dialog.setNegativeButton(context.getText(R.string.userCancel), new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				 dialog.show();
			}else{
				showTip(context.getString(R.string.userTip3));
			}
			break;
		
		}
	}
	private int money=0;
	public void cleanInput() {
		radioGroup.clearCheck();
	}
	public void onClick(DialogInterface dialog, int which) {
		handler.sendEmptyMessage(41);
		
	}
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		
		// Back or backslash sends 50 and closes the progress dialog; returning true consumes every
		// key, so other keys do nothing.
		if (keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_BACKSLASH) {
			handler.sendEmptyMessage(50);
			disBuying();
		}
		return true;
	}
}
