/*
 * Collects a prepaid card purchase in which both the amount and the card type come from spinners,
 * and the type is kept as the spinner's string value. When buy is pressed, onClicked checks card
 * number, PIN, amount and type in that order, storing each accepted value in a public field and
 * stopping with a tip at the first gap. If all pass, a confirm dialog sends message 47 on
 * confirmation, while back sends 46. cleanInput resets the text fields and both spinners, but
 * clearInput resets only the text fields. showBuying and disBuying manage one reused progress
 * dialog that keys cannot close.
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
import android.widget.TextView;

import com.ralnenix.main.R;
import com.ralnenix.widget.TlcySpinner;

public class UserYeeDC extends BaseDC implements DialogInterface.OnKeyListener , View.OnClickListener {

	public String		cardNum						=	null;
	public String		password					=	null;
	public int			cardMoney					=	-1;
	/**
	 * An empty string means no card type chosen, in the same way that -1 means no amount for
	 * cardMoney.
	 */
	public String		cardSeleType						=	"";
	LinearLayout		layout						=	(LinearLayout) this.inflater.inflate(R.layout.buyyeepay, null);
	LinearLayout		layout1;
	LinearLayout		layout2;
	LinearLayout		layout3;
	LinearLayout		layout4;
	LinearLayout		layout5;
	LinearLayout		layout6;
	LinearLayout		layout7;
	TextView			textView;
	Button				backButton;
	Button				buyButton;
	EditText			cardEditText;
	EditText			pinEditText;
	TlcySpinner			moneySpinner;
	TlcySpinner			cardtypeSpinner;
	TextView			textView2;
	TextView textView3;
	ProgressDialog		buying;
	
	/**
	 * The children can only be found once addView has attached the inflated layout, so the lookups
	 * follow it.
	 */
	public UserYeeDC(Context context) {
		super(context);
		this.addView(layout);
		layout1	=	(LinearLayout) this.findViewById(R.id.yeeTop);
		layout2	=	(LinearLayout) this.findViewById(R.id.yeeLinearLayout00);
		layout3	=	(LinearLayout) this.findViewById(R.id.yeeLinearLayout01);
		layout4	=	(LinearLayout) this.findViewById(R.id.yeeLinearLayout02);
		layout5	=	(LinearLayout) this.findViewById(R.id.yeeLinearLayout03);
		layout7	=	(LinearLayout) this.findViewById(R.id.yeeLinearLayout05);
		backButton	=	(Button) this.findViewById(R.id.yeeBack);
		backButton.setOnClickListener(this);
		buyButton	=	(Button) this.findViewById(R.id.yeeBuy);
		buyButton.setOnClickListener(this);
		cardEditText	=	(EditText) this.findViewById(R.id.yeeCardNumEditText);
		pinEditText		=	(EditText) this.findViewById(R.id.yeeCardPinEditText);
		moneySpinner	=	(TlcySpinner) this.findViewById(R.id.yeeCardMoneySpinner);
		cardtypeSpinner	=	(TlcySpinner) this.findViewById(R.id.yeeCardTypeSpinner);
		textView2		=	(TextView) this.findViewById(R.id.yeeSeleCardTypeTipTextView);
		textView3		=	(TextView) this.findViewById(R.id.yeedeclare);
	}
	@Override
	public void init(Handler handler, int  SWidth, int SHeight) {
		super.init(handler, SWidth, SHeight);
		layout1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,ScreenHeight*4/30));
		// Rows are sixtieths of ScreenHeight, with a fourth row for the card type: on 800 pixels
		// each is 800*9/60 = 120 high. Inputs and spinners take 6/10 of the width, which is 288 on
		// 480 pixels.
		layout2.getLayoutParams().height=ScreenHeight*1/60;
		layout3.getLayoutParams().height=ScreenHeight*9/60;
		layout4.getLayoutParams().height=ScreenHeight*9/60;
		layout5.getLayoutParams().height=ScreenHeight*9/60;
		layout7.getLayoutParams().height=ScreenHeight*9/60;
		layout3.getLayoutParams().width=ScreenWidth*9/10;
		layout4.getLayoutParams().width=ScreenWidth*9/10;
		layout5.getLayoutParams().width=ScreenWidth*9/10;
		layout7.getLayoutParams().width=ScreenWidth*9/10;
		cardEditText.getLayoutParams().width=ScreenWidth*6/10;
		pinEditText.getLayoutParams().width=ScreenWidth*6/10;
		moneySpinner.init(context.getResources().getStringArray(R.array.yeeMoney), context.getResources().getStringArray(R.array.yeeMoneyValue),0);
		moneySpinner.setButton(context.getString(R.string.userBack));
		moneySpinner.getLayoutParams().width=ScreenWidth*6/10;
		// cleanInput repeats both spinner calls to bring the spinners back to this state.
		cardtypeSpinner.init(context.getResources().getStringArray(R.array.yeeCardtype), context.getResources().getStringArray(R.array.yeeCardtypeValue),0);
		cardtypeSpinner.setButton(context.getString(R.string.userBack));
		cardtypeSpinner.getLayoutParams().width=ScreenWidth*6/10;
		textView3.getLayoutParams().width=ScreenWidth*9/10;
	}
	/**
	 * Only the widgets are reset; cardMoney and cardSeleType keep their last values until the next
	 * buy press reads the spinners again.
	 */
	public void cleanInput()
	{
		cardEditText.getText().clear();
		pinEditText.getText().clear();
		moneySpinner.init(context.getResources().getStringArray(R.array.yeeMoney), context.getResources().getStringArray(R.array.yeeMoneyValue),0);
		moneySpinner.setButton(context.getString(R.string.userBack));
		cardtypeSpinner.init(context.getResources().getStringArray(R.array.yeeCardtype), context.getResources().getStringArray(R.array.yeeCardtypeValue),0);
		cardtypeSpinner.setButton(context.getString(R.string.userBack));
		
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
	 * Built once and reused; it is non-cancelable and onKey swallows every key, so only disBuying
	 * hides it.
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
		if(v.getId()==R.id.yeeBuy)
		{
		  if(cardEditText.getText()==null ||cardEditText.getText().toString().trim().length()<1 )
			  {
					showCardTip();
					return;
			  }
			 // Each value is stored as soon as its check passes, so a later failed check leaves
			 // the earlier fields updated.
			 cardNum =cardEditText.getText().toString().trim();			 
			 if(pinEditText.getText()==null ||pinEditText.getText().toString().trim().length()<1)
			 {
				showPinTip();
				return;
			 }
			 password = pinEditText.getText().toString().trim();
			 // The amount value must parse as an int, or parseInt throws; a value of -1 counts as
			 // no amount chosen.
			 cardMoney = Integer.parseInt(moneySpinner.getSelectedValue());
		  if(cardMoney==-1)
		      {
			    showMoneyTip();
			     return;
		      }
		  // The type is kept as the raw string value, and only an empty value fails the check.
		  cardSeleType=cardtypeSpinner.getSelectedValue();
		  if(cardSeleType.equals(""))
		      {
			   showTypeTip();
			   return;
			  }
		}
		// Back skips the checks; buy arrives here only once all four checks passed.
		switch(v.getId())
		{
		case R.id.yeeBack:
			this.handler.sendEmptyMessage(46);
			break;
		case R.id.yeeBuy:
			this.yeeBuy();
			break;
		}
	}
	private void yeeBuy() {
		AlertDialog.Builder dialog=new AlertDialog.Builder(context);
	    dialog.setTitle(context.getText(R.string.surebuy));
	    dialog.setCancelable(true);
	    dialog.create();
	    // Only confirming sends 47, with all four public fields already filled; cancel just closes
	    // the dialog.
	    dialog.setPositiveButton(context.getText(R.string.userOK), new DialogInterface.OnClickListener() {
            
            public void onClick(DialogInterface dialog, int which) {
                handler.sendEmptyMessage(47);
            }
        });
	    dialog.setNegativeButton(context.getText(R.string.userCancel), new DialogInterface.OnClickListener() {
	        
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.dismiss();
	        }
	    });
	    dialog.show();
	}
	  /**
	   * Returning true marks every key as handled, so back cannot close the progress dialog.
	   */
	  public boolean onKey(DialogInterface dialog,
			  int keyCode, KeyEvent event) {
			  return true;
	  }
	/**
	 * Unlike cleanInput, this leaves both spinners and every public field as they are.
	 */
	public void clearInput() {
		this.cardEditText.setText("");
		this.pinEditText.setText("");
		
	}
}
