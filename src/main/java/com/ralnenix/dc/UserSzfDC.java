/*
 * Collects a prepaid card purchase: card number, PIN, an amount from a spinner and a card type
 * from a three-choice radio group. When buy is pressed, onClicked checks the inputs in order and
 * stores each accepted value in a public field. It shows a tip and stops at the first missing
 * value; otherwise it asks for confirmation, and confirming sends message 12 to the handler, while
 * back sends 11. The radio listener keeps cardType in step with the checked choice, and cleanInput
 * empties the form. showBuying and disBuying manage one reused progress dialog that keys cannot
 * close.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralnenix.main.R;
import com.ralnenix.widget.TlcySpinner;

public class UserSzfDC extends BaseDC implements RadioGroup.OnCheckedChangeListener, DialogInterface.OnKeyListener {


	public String		cardNum						=	null;
	public String		password					=	null;
	/**
	 * -1 means nothing chosen; onClicked will not go on while cardMoney or cardType is -1, and the
	 * radio group sets cardType to 0, 1 or 2.
	 */
	public int			cardMoney					=	-1;
	public int			cardType					=	-1;
	LinearLayout		layout						=	(LinearLayout) this.inflater.inflate(R.layout.buyszf, null);
	LinearLayout		layout1;
	LinearLayout		layout2;
	LinearLayout		layout3;
	LinearLayout		layout4;
	LinearLayout		layout5;
	LinearLayout		layout6;
	TextView			textView;
	Button				backButton;
	Button				buyButton;
	EditText			cardEditText;
	EditText			pinEditText;
	TlcySpinner			moneySpinner;
	RadioGroup			radioGroup;
	TextView			textView2;
	TextView textView3;
	ProgressDialog		buying;
	


	public UserSzfDC(Context context) {
		super(context);
		this.addView(layout);
		layout1	=	(LinearLayout) this.findViewById(R.id.szfTop);
		layout2	=	(LinearLayout) this.findViewById(R.id.szfLinearLayout00);
		layout3	=	(LinearLayout) this.findViewById(R.id.szfLinearLayout01);
		layout4	=	(LinearLayout) this.findViewById(R.id.szfLinearLayout02);
		layout5	=	(LinearLayout) this.findViewById(R.id.szfLinearLayout03);
		backButton	=	(Button) this.findViewById(R.id.szfBack);
		backButton.setOnClickListener(this);
		buyButton	=	(Button) this.findViewById(R.id.szfBuy);
		buyButton.setOnClickListener(this);
		cardEditText	=	(EditText) this.findViewById(R.id.szfCardNumEditText);
		pinEditText		=	(EditText) this.findViewById(R.id.szfCardPinEditText);
		moneySpinner	=	(TlcySpinner) this.findViewById(R.id.szfCardMoneySpinner);
		radioGroup		=	(RadioGroup) this.findViewById(R.id.szfCardTypeSele);
		radioGroup.setOnCheckedChangeListener(this);
		textView2		=	(TextView) this.findViewById(R.id.szfSeleCardTypeTipTextView);
		textView3		=	(TextView) this.findViewById(R.id.szfdeclare);
	}
	
	public void init(Handler handler, int  SWidth, int SHeight) {
		super.init(handler, SWidth, SHeight);
		layout1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,ScreenHeight*4/30));
		// Heights are sixtieths of ScreenHeight: on 800 pixels the spacer row gets 13 and each
		// input row 800*9/60 = 120. Widths of 9/10 and 7/10 give 432 and 336 on a 480-pixel width.
		layout2.getLayoutParams().height=ScreenHeight*1/60;
		layout3.getLayoutParams().height=ScreenHeight*9/60;
		layout4.getLayoutParams().height=ScreenHeight*9/60;
		layout5.getLayoutParams().height=ScreenHeight*9/60;
		layout3.getLayoutParams().width=ScreenWidth*9/10;
		layout4.getLayoutParams().width=ScreenWidth*9/10;
		layout5.getLayoutParams().width=ScreenWidth*9/10;
		cardEditText.getLayoutParams().width=ScreenWidth*7/10;
		pinEditText.getLayoutParams().width=ScreenWidth*7/10;
		moneySpinner.init(context.getResources().getStringArray(R.array.szfMoney), context.getResources().getStringArray(R.array.szfMoneyValue),0);
		moneySpinner.setButton(context.getString(R.string.userBack));
		moneySpinner.getLayoutParams().width=ScreenWidth*7/10;
		radioGroup.getLayoutParams().width=ScreenWidth*9/10;
		textView2.getLayoutParams().width=ScreenWidth*9/10;
		textView3.getLayoutParams().width=ScreenWidth*9/10;
	}


	public void cleanInput()
	{
		cardEditText.getText().clear();
		pinEditText.getText().clear();
		// Refilling the spinner with the same arrays and arguments as init returns it to the state
		// init left it in.
		moneySpinner.init(context.getResources().getStringArray(R.array.szfMoney), context.getResources().getStringArray(R.array.szfMoneyValue),0);
		moneySpinner.setButton(context.getString(R.string.userBack));
		// clearCheck reports an id of -1 to onCheckedChanged, which matches no case, so cardType
		// is reset here.
		radioGroup.clearCheck();
		cardType = -1;
	}

	void showCardTip()
	{
		showTip(R.string.userTip1);
	}
	
	void showPinTip()
	{
		showTip(R.string.userTip2);
	}
	
	void showMoneyTip()
	{
		showTip(R.string.userTip3);
	}
	
	void showTypeTip()
	{
		showTip(R.string.userTip4);
	}
	
	void showTip(int id)
	{
		new AlertDialog.Builder(context).setTitle(context.getString(R.string.userTip))
		.setMessage(context.getString(id))
		.setNegativeButton(context.getString(R.string.userTipOk), null)
		.create()
		.show();
	}
	
	public void showTip(String title,String msg)
	{
		new AlertDialog.Builder(context).setTitle(title)
		.setMessage(msg)
		.setNegativeButton(context.getString(R.string.userTipOk), null)
		.create()
		.show();
	}
	
	/**
	 * The dialog is created once and then reused. It is non-cancelable and onKey consumes every
	 * key, so it stays up until disBuying closes it.
	 */
	public void showBuying()
	{
		if(buying==null)
		{
			buying=new	ProgressDialog(context);
			buying.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			buying.setCancelable(false);
			buying.setOnKeyListener(this);
			buying.setMessage(context.getString(R.string.userBuyingTip));
		}
		buying.show();
	}
	
	/**
	 * Does nothing if showBuying never ran or the dialog is already hidden.
	 */
	public void disBuying()
	{
		if(buying!=null)
		{
			if(buying.isShowing())
			{
				buying.dismiss();
			}
		}
	}
	
	@Override
	public void onClicked(View v) {
		if(v.getId()==R.id.szfBuy)
		{
			// The length test runs on the trimmed text, as it is stored.
			if(cardEditText.getText()==null ||cardEditText.getText().toString().trim().length()<1 )
			{
				showCardTip();
				return;
			}
			// Each field is set as soon as its check passes, so a later failed check leaves
			// cardNum and password holding the new input.
			cardNum = cardEditText.getText().toString().trim();
			if(pinEditText.getText()==null ||pinEditText.getText().toString().trim().length()<1)
			{
				showPinTip();
				return;
			}
			password = pinEditText.getText().toString().trim();
			// The selected value must parse as an int, or parseInt throws; a value of -1 counts as
			// no amount chosen.
			cardMoney = Integer.parseInt(moneySpinner.getSelectedValue());
			if(cardMoney==-1)
			{
				showMoneyTip();
				return;
			}
			if(cardType==-1)
			{
				showTypeTip();
				return;
			}
		}
		// Back skips the checks above and always reaches this switch; buy arrives here only when
		// all four checks passed.
		switch(v.getId())
		{
		case R.id.szfBack:
			this.handler.sendEmptyMessage(11);
			break;
		case R.id.szfBuy:
			this.xzfBuy();
			break;
		}
	}
	private void xzfBuy() {
		AlertDialog.Builder dialog=new AlertDialog.Builder(context);
	    dialog.setTitle(context.getText(R.string.surebuy));
	    dialog.setCancelable(true);
	    dialog.create();
	    // Only confirming sends message 12, and by then cardNum, password, cardMoney and cardType
	    // are all filled in; cancelling just closes the dialog.
	    dialog.setPositiveButton(context.getText(R.string.userOK), new DialogInterface.OnClickListener() {
            
            public void onClick(DialogInterface dialog, int which) {
                handler.sendEmptyMessage(12);
            }
        });
	    dialog.setNegativeButton(context.getText(R.string.userCancel), new DialogInterface.OnClickListener() {
	        
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.dismiss();
	        }
	    });
	    dialog.show();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any other id, such as the -1 that clearCheck reports, leaves cardType unchanged.
		switch(checkedId)
		{
		case R.id.szfChinamobile:
			cardType = 0;
			break;
		case R.id.szfChinaUnicom:
			cardType = 1;
			break;
		case R.id.szfChinaTelecom:
			cardType = 2;
			break;
		}
	}
	  /**
	   * Returning true marks every key as handled, so keys such as back cannot dismiss the
	   * progress dialog.
	   */
	  public boolean onKey(DialogInterface dialog,
			  int keyCode, KeyEvent event) {
			  return true;
			  }

}
