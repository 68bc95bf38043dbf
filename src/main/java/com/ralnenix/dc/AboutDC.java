/*
 * Shows a static about page. The constructor inflates the layout, attaches it and looks up its
 * views. init then gives the scroll area 26/30 of the screen height and fills the text view with
 * the lines of the Tlplayerabout.txt asset, with web addresses made clickable. It also sizes the
 * header to the remaining 4/30 on four known resolutions. The back button only posts an empty
 * message 0.
 */
package com.ralnenix.dc;

import android.content.Context;
import android.os.Handler;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralnenix.Utils.Utils;
import com.ralnenix.main.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class AboutDC extends BaseDC{
	/**
	 * Inflated in a field initializer, which runs after the BaseDC constructor returns, so the
	 * inherited inflater must already be set by then.
	 */
	LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.about,null);
	TextView textView;
	Button backButton;
	ScrollView scrollView;
	TextView mainTextView;
	private LinearLayout headlayout = null;
	public AboutDC(Context context){
		super(context);
		super.addView(layout);
		headlayout = (LinearLayout) this.findViewById(R.id.head);
		textView = (TextView) findViewById(R.id.aboutTitle);
		backButton = (Button) findViewById(R.id.aboutBack);
		backButton.setOnClickListener(this);
		backButton.setFocusable(false);
		scrollView = (ScrollView) findViewById(R.id.aboutScroll);
		mainTextView = (TextView) findViewById(R.id.aboutText);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
	}
	
	/**
	 * All four branches use the same formula, e.g. 480x800 gives 800*4/30 = 106 pixels after
	 * integer division; any other resolution keeps the layout's own header height.
	 */
	public void setheadHeight(){
		if(ScreenWidth == 240 &&ScreenHeight == 320){
			headlayout.getLayoutParams().height  =   ScreenHeight*4/30;
		}else if(ScreenWidth == 480 && ScreenHeight == 800){
			headlayout.getLayoutParams().height  =   ScreenHeight*4/30;
		}else if(ScreenWidth == 320 && ScreenHeight == 480){
			headlayout.getLayoutParams().height  =   ScreenHeight*4/30;
		}else if(ScreenWidth == 480 && ScreenHeight == 854){
			headlayout.getLayoutParams().height  =   ScreenHeight*4/30;
		}
	}
	
	@Override
	public void init(Handler handler, int SWidth, int SHeight) {
		super.init(handler, SWidth, SHeight);
		scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,ScreenHeight*26/30));
		StringBuffer sBuffer = new StringBuffer ();
		try {
			//在assets读取txt文件，	
			Utils.getLocalLanguage();
			BufferedReader bReader = new BufferedReader(new InputStreamReader(context.getAssets().open("Tlplayerabout.txt")));
			String tline; 
			while((tline = bReader.readLine()) != null){ 
				// Each line gets its newline back, since readLine strips it; on an IOException the
				// view shows whatever was read before the failure, possibly nothing.
				sBuffer.append(tline+"\n"); 
			} 
			bReader.close();	
		} catch (IOException e) {
			e.printStackTrace();
		} 
		mainTextView.setAutoLinkMask(Linkify.WEB_URLS);
		mainTextView.setText(sBuffer.toString());//设置内容
		setheadHeight();
	}
	
	@Override
	public void onClicked(View v) {
		handler.sendEmptyMessage(0);
	}
}
