/*
 * Builds the change-password panel from the modifypassword layout, shows the name stored under the
 * "username" preference, and checks the three password fields when the modify button is clicked.
 * Results leave only through the handler given to the constructor: message 3 for the back button,
 * message 4 carrying the old and new passwords, and message 25 when the progress dialog is closed
 * with a key. The caller pairs showReging with disReging and reports with showRegResult or
 * cleanInput.
 */
package com.ralnenix.dc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnenix.main.R;

public class ModifyPasswordDC extends BaseDC implements DialogInterface.OnKeyListener
{
	LinearLayout layout;
	Button backButton,modifyButton,buyButton;
	EditText oldpwdEditText,newEditText,confirmEditText;
	TextView curruserName,textView;
	
	/**
	 * Created on the first showReging and reused after that; it stays null until then, which
	 * disReging and onKey both check.
	 */
	ProgressDialog reging;
	private LinearLayout headlayout = null;
	public ModifyPasswordDC(Context context, Handler handler) {
		super(context);
		this.handler = handler;
		
		layout = (LinearLayout)inflater.inflate(R.layout.modifypassword, null);
		backButton =(Button)layout.findViewById(R.id.modifyBack);
		modifyButton = (Button)layout.findViewById(R.id.modifypassword);
		oldpwdEditText = (EditText)layout.findViewById(R.id.oldpassword);
		newEditText = (EditText)layout.findViewById(R.id.newpassword);
		confirmEditText = (EditText)layout.findViewById(R.id.conmpassword);
		curruserName = (TextView)layout.findViewById(R.id.currusername);
		headlayout =(LinearLayout) layout.findViewById(R.id.head);
		backButton.setOnClickListener(this);
		modifyButton.setOnClickListener(this);
		// A missing preference gives an empty name, so the label shows only the currusername
		// prefix.
		SharedPreferences preferences = context.getSharedPreferences("username", Context.MODE_WORLD_READABLE);
	    String  username = preferences.getString("username","");
	    curruserName.setText(context.getString(R.string.currusername)+username);
	    setheadHeight();
	    
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(params);
		
		addView(layout);
	}
	
	@Override
	public void init(Handler h, int SWidth, int SHeight) {
	
		super.init(h,SWidth,SHeight);
	}
	//按屏幕分辨率设置标题栏的高度
	public void setheadHeight(){
	
		// The listed resolutions set the header to 4/30 of the screen height with integer
		// division. For example, 480x800 gives 3200/30 = 106 pixels. 320x533 and every other size
		// keep the height set in the layout.
		if(ScreenWidth==240&&ScreenHeight==320){//手机

			headlayout.getLayoutParams().height= ScreenHeight*4/30;
		}else if(ScreenWidth==480&&ScreenHeight==800){//手机

			headlayout.getLayoutParams().height= ScreenHeight*4/30;
		}else if(ScreenWidth==480&&ScreenHeight==854){//手机

			headlayout.getLayoutParams().height= ScreenHeight*4/30;
		}else if(ScreenWidth==320&&ScreenHeight==533){//手机

		}else if(ScreenWidth==320&&ScreenHeight==480){//手机

			headlayout.getLayoutParams().height= ScreenHeight*4/30;
		}else if (ScreenWidth==320) {//mobile
		
		}
	}	
	void showOldPasswordTip()
	{
		showTip(R.string.oldpasswordisempty);
	}
	
	void showPinTip()
	{
		showTip(R.string.errPin);
	}
	void showRePinTip()
	{
		showTip(R.string.pwdnosame);
	}
	public void cleanInput()
	{
		oldpwdEditText.getText().clear();
		newEditText.getText().clear();
		confirmEditText.getText().clear();
	}
	
	public void showTip(int id)
	{
		new AlertDialog.Builder(context).setTitle(context.getString(R.string.userTip))
			.setMessage(context.getString(id))
			.setNegativeButton(context.getString(R.string.userTipOk),null).create().show();
	}
	
	public void showRegResult(String result)
	{
		new AlertDialog.Builder(context).setTitle(context.getString(R.string.userTip))
			.setMessage(result)
			.setNegativeButton(context.getString(R.string.userTipOk),null).create().show();
	}
	
	public void showReging()
	{
		if (reging==null)
		{
			reging = new ProgressDialog(context);
			reging.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Because it can't be cancelled, the back key doesn't close it on its own; key presses
			// go to onKey instead.
			reging.setCancelable(false);
			reging.setOnKeyListener(this);
			reging.setMessage(context.getString(R.string.registering));
		}
		reging.show();
	}
	
	public void disReging()
	{
		// Does nothing when the dialog was never created or is already hidden.
		if (reging!=null&&reging.isShowing())
		{
			reging.dismiss();
		}
	}
	
	/**
	 * oldpwd is set on every modify click, but newpwd and conpwd are set only after the length
	 * check passes. All three keep their last values between clicks.
	 */
	public String oldpwd = null;
	public String newpwd = null;
	public String conpwd = null;
	@Override
	public void onClicked(View v)
	{
		// Only the modify button is checked; the back button goes straight to the switch. Each
		// failed check shows a tip and returns, so message 4 is sent only once all three checks
		// pass.
		if (v.getId()==R.id.modifypassword)
		{
			oldpwd = oldpwdEditText.getText().toString().trim();
			if (oldpwdEditText.getText()==null||oldpwdEditText.getText().toString().trim().length()==0)
			{
				showOldPasswordTip();
				return;
			}
			
			oldpwd = oldpwd.trim();
			// The trimmed new password needs at least six characters: "  abc12  " trims to five
			// and is rejected, while "abc123" passes.
			if (newEditText.getText()==null||newEditText.getText().toString().trim().length()<6)
			{
				showPinTip();
				return;
			}
			
			newpwd = newEditText.getText().toString().trim();
			conpwd = confirmEditText.getText().toString().trim();
			// Both values are trimmed first, so a confirmation that differs only in outer spaces
			// still matches.
			if(!(newpwd.equals(conpwd))){
				showRePinTip();
				return;
			}
		}
		
		switch (v.getId())
		{
		case R.id.modifyBack:
			handler.sendEmptyMessage(3);
			break;
		case R.id.modifypassword:
			
			// The passwords travel in the message's data Bundle under "oldpwd" and "newpwd"; the
			// confirmation is not sent.
			Message msg = new Message();
			
			msg.what = 4;
			msg.getData().putString("oldpwd", oldpwd);
			msg.getData().putString("newpwd", newpwd);
			handler.sendMessage(msg);
			break;
		
		}
	}
	
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		//按返回键时关闭进度框并通知取消

		if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_BACKSLASH) 
				&& reging != null&&reging.isShowing()) 
		{
			reging.dismiss();
			handler.sendEmptyMessage(25);
		}
		// Returning true consumes every key event on the dialog, including other keys and keys
		// pressed while it is hidden.
		return true;
	}
}
