/*
 * Builds the bookmark screen: a header, a bookmark list fed by BookmarksAdapter, and a bottom bar
 * with back, delete, invert and select-all buttons. Button presses, row taps and the dialog's
 * confirm are not acted on here; each becomes a numbered message on the inherited handler, whose
 * owner does the work. The list height comes either from a table of known resolutions or from the
 * space left after the header and bottom bar. buildList must run before any method that uses the
 * adapter.
 */
package com.ralnenix.dc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnenix.main.Application;
import com.ralnenix.main.R;
import com.ralnenix.model.BookmarkModel;

import java.util.ArrayList;

public class BookmarksDC extends BaseDC implements AdapterView.OnItemClickListener,DialogInterface.OnClickListener{

	Button backButton;
	ListView mainListView;
	Button delButton;
	Button reverseButton;
	Button allSelButton;
	private LinearLayout headlayout = null;
	BookmarksAdapter adapter;
	AlertDialog dialog;
	int HeadHeight2;
	public BookmarksDC(Context context) {
		super(context);
	 
	}
	private Context context = null;
	LinearLayout layout;
	TextView textView;
	LinearLayout bottomLayout;
	/**
	 * Sizes the view through the base init, inflates the layout and wires every button and the
	 * list to this object.
	 */
	public BookmarksDC(Context context,Handler h) {
		super(context);
		super.init(h, Application.ScreenWidth, Application.ScreenHeight);
		this.context = context;
		layout = (LinearLayout)inflater.inflate(R.layout.bookmark, null);
		headlayout = (LinearLayout) layout.findViewById(R.id.head);
		textView = (TextView)layout.findViewById(R.id.bookmarkTitle);
		bottomLayout = (LinearLayout)layout.findViewById(R.id.bookmarkBottom);
		backButton = (Button)layout.findViewById(R.id.bookmarkBack);
		backButton.setOnClickListener(this);
		delButton = (Button)layout.findViewById(R.id.bookmarkDelSel);
		delButton.setOnClickListener(this);
		reverseButton = (Button)layout.findViewById(R.id.bookmarkRevsSel);
		reverseButton.setOnClickListener(this);
		allSelButton = (Button)layout.findViewById(R.id.bookmarkAllSel);
		allSelButton.setOnClickListener(this);
		mainListView = (ListView)layout.findViewById(R.id.bookmarkListview);
		mainListView.setOnItemClickListener(this);
		// These must be set before setlistViewHeight, because its fallback branch subtracts them.
		// For example, a height of 1280 gives a header of 170, a bottom bar of 128 and a list of
		// 982.
		HeadHeight =  ScreenHeight*4/30;
	    BottomHeight = ScreenHeight*3 /30;
	    setlistViewHeight();
		mainListView.setFocusable(false);
		addView(layout);
	}
	int BottomHeight ;
	int HeadHeight ;
	@Override
	public void init(Handler h, int width, int height) {
		super.init(h, width, height);
		HeadHeight =  ScreenHeight*4/30;
		BottomHeight = ScreenHeight*4 /30;
	    mainListView.setLayoutParams(new LinearLayout.LayoutParams( android.view.WindowManager.LayoutParams.FILL_PARENT,ScreenHeight-HeadHeight-BottomHeight));
	    setlistViewHeight();
	}
	public void setlistViewHeight() {
		Log.i("screen", ScreenWidth+"="+ScreenHeight);
		// Known resolutions get fixed pixel heights; for 480x800 the list is 595 and the header is
		// 4*800/30 = 106. Any other size goes to the last branch.
		if(ScreenWidth==320 && ScreenHeight==427){
		 	mainListView.getLayoutParams().height = 310;
		 	headlayout.getLayoutParams().height = 60;
		}else if(ScreenWidth==320 && ScreenHeight==533){
		 	mainListView.getLayoutParams().height = 405;
		 	headlayout.getLayoutParams().height = 80;
		}else if(ScreenWidth==320 && ScreenHeight==480){
			mainListView.getLayoutParams().height = 360; 
			headlayout.getLayoutParams().height = 4*ScreenHeight/30;
		}else if(ScreenWidth==240 && ScreenHeight==320){
			mainListView.getLayoutParams().height = 235;
			headlayout.getLayoutParams().height = 4*ScreenHeight/30;
		}else if(ScreenWidth==320 && ScreenHeight==569){
			mainListView.getLayoutParams().height = 435;
			headlayout.getLayoutParams().height = 80;
		}else if(ScreenWidth==480 && ScreenHeight==854){
			headlayout.getLayoutParams().height = 4*ScreenHeight/30;
			mainListView.getLayoutParams().height = 645;
		}else if(ScreenWidth==480 && ScreenHeight==800){
			mainListView.getLayoutParams().height = 595;
			headlayout.getLayoutParams().height = 4*ScreenHeight/30;
		}else{
			mainListView.getLayoutParams().height = ScreenHeight-HeadHeight-BottomHeight;
		}
	}
	public void buildList(ArrayList<BookmarkModel> list)
	{
		adapter = new BookmarksAdapter(context, list);
		mainListView.setAdapter(adapter);
	}
	public void refreshList()
	{
		// Sends message 6 instead of touching the adapter, so the redraw can be done on the
		// handler's thread by calling refreshListInhandler.
		handler.sendEmptyMessage(6);
	}
	public void refreshListInhandler()
	{
		adapter.notifyDataSetChanged();
	}
	public void setPlaying(int pos)
	{
		// Throws if buildList has not yet created the adapter.
		adapter.setPlaying(pos);
	}
	@Override
	public void onClicked(View v) {
		// Each button maps to one message code; ids not listed send nothing.
		switch(v.getId())
		{
			case R.id.bookmarkBack:
				handler.sendEmptyMessage(1);
				break;
			case R.id.bookmarkDelSel:
				handler.sendEmptyMessage(2);
				break;
			case R.id.bookmarkAllSel:
				handler.sendEmptyMessage(8);
				break;
			case R.id.bookmarkRevsSel:
				handler.sendEmptyMessage(3);
				break;
		}
	}
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(notAnimition())
		{
			// Sends the row position as arg1 and the bookmark id, cut to an int, as arg2. Taps are
			// dropped while notAnimition() returns false.
			handler.sendMessage(handler.obtainMessage(4,position,(int)id));
		}
	}
	public void showContinueAlert()
	{
		// The dialog is built once and reused. Only the positive button has a listener, so Cancel
		// just closes it.
		if(dialog == null)
		{
			dialog = new AlertDialog.Builder(context).setMessage(context.getString(R.string.userTipHasPlaying))
			.setPositiveButton(context.getString(R.string.userOK), this)
			.setNegativeButton(context.getString(R.string.userCancel), null)
			.create();
		}
		dialog.show();
	}
	public void onClick(DialogInterface dialog, int which) {
		// The pressed button is not checked because only OK reports here. Message 5 is sent unless
		// notAnimition() returns false.
		if(notAnimition())
		{
			handler.sendEmptyMessage(5);
		}
		
	}
}
