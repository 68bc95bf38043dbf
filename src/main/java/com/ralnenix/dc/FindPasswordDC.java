/*
 * Builds the recover-password screen from the findpassword layout, sizes its header for a few
 * fixed screen resolutions, and turns button clicks into actions. Back returns through
 * Application.appEngine. Send checks the typed address and either shows an error dialog or hands
 * the trimmed address to the constructor's handler as a message with what 10.
 */
package com.ralnenix.dc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralnenix.main.Application;
import com.ralnenix.main.R;

//找回密码 界面
public class FindPasswordDC extends BaseDC
{
	private Button sendButton = null;
	private LinearLayout layout = null;
	private EditText emailText = null;
	private Button backButton = null;
	private LinearLayout headlayout = null;
	private AlertDialog.Builder builder = null;

	public FindPasswordDC(Context context, Handler handler)
	{
		super(context);
		// handler and context are inherited fields. onClicked later posts the email through this
		// handler, so it must be the handler the caller listens on.
		this.handler = handler;
		this.context = context;

		this.layout = (LinearLayout) inflater.inflate(R.layout.findpassword,
				null);
		headlayout = (LinearLayout) this.layout.findViewById(R.id.head);
		this.backButton = (Button) this.layout.findViewById(R.id.back);
		this.emailText = (EditText) this.layout.findViewById(R.id.email);
		this.emailText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		this.sendButton = (Button) this.layout.findViewById(R.id.send);

		this.backButton.setOnClickListener(this);
		this.backButton.setFocusable(true);
		this.sendButton.setOnClickListener(this);
		// Runs only after headlayout has been found, since setheadHeight writes its layout params.
		setheadHeight();
		this.layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		this.addView(this.layout);

	}

	/**
	 * Sets the header height by exact screen size, using integer division: 240x320 gives 320*4/30
	 * = 42 px, 480x800 gives 106, 320x480 gives 64 and 480x854 gives 113. 320x427 and 320x569 use
	 * fixed heights of 60 and 90. 320x533 and any unlisted size keep the layout's own height.
	 */
	public void setheadHeight()
	{
		if (this.ScreenWidth == 240 && this.ScreenHeight == 320)
		{

			headlayout.getLayoutParams().height = (this.ScreenHeight * 4) / 30;
		}
		else if (this.ScreenWidth == 320 && this.ScreenHeight == 427)
		{
			headlayout.getLayoutParams().height = 60;
		}
		else if (this.ScreenWidth == 480 && this.ScreenHeight == 800)
		{
			headlayout.getLayoutParams().height = (this.ScreenHeight * 4) / 30;
		}
		else if (this.ScreenWidth == 320 && this.ScreenHeight == 533)
		{
		}
		else if (this.ScreenWidth == 320 && this.ScreenHeight == 480)
		{
			headlayout.getLayoutParams().height = (this.ScreenHeight * 4) / 30;

		}
		else if (this.ScreenWidth == 480 && this.ScreenHeight == 854)
		{
			headlayout.getLayoutParams().height = (this.ScreenHeight * 4) / 30;

		}
		else if (this.ScreenWidth == 320 && this.ScreenHeight == 569)
		{
			headlayout.getLayoutParams().height = 90;

		}
	}

	@Override
	public void onClicked(View v)
	{

		switch (v.getId())
		{
		case R.id.back:
		{
			Application.appEngine.back();
		}
			break;

		case R.id.send:
		{
			String email = emailText.getText().toString();
			// An address without '@' gets a non-cancelable error dialog whose OK button only
			// dismisses it, and nothing is sent.
			if (email.length() < 0 || !email.contains("@"))
			{
				builder = new AlertDialog.Builder(context);
				builder.setMessage(context.getText(R.string.emailerror))
						.setCancelable(false).setPositiveButton(
								context.getString(R.string.userOK),
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog,
											int id)
									{
										return;

									}
								});
				builder.show();
			}
			else
			{
				Message msg = new Message();
				msg.what = 10;
				// The text is trimmed only here, so surrounding spaces pass the check above but
				// are not part of what is sent.
				msg.obj = emailText.getText().toString().trim();
				this.handler.sendMessage(msg);
			}
		}
			break;

		default:
			break;
		}

	}

}
