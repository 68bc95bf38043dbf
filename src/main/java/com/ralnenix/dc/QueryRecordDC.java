/*
 * Shows a list of past top-up records on a full-screen layout, under a four-column header whose
 * widths are fractions of the screen width. The constructor inflates the layout, wires the back
 * and home clicks and sizes the header. setData later fills the list through the inner
 * RecordAdapter, which gives each row the same column fractions so cells line up with the header.
 * A progress dialog and a one-button alert are offered for code that loads the records, and onKey
 * lets the back key close the progress dialog.
 */
package com.ralnenix.dc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnenix.main.Application;
import com.ralnenix.main.R;
import com.ralnenix.model.QueryRecordModel;

import java.util.ArrayList;

public class QueryRecordDC extends BaseDC implements DialogInterface.OnKeyListener {
	private LinearLayout layout = null;
	private LinearLayout recordListhead=null;
	private Button backbutton = null;
	public TextView timeView = null;
	public TextView moneyhead = null;
	public TextView timehead = null;
	public TextView channelhead= null;
	public TextView statehead = null;
	private ListView listview;
	private Button confimPasswordButton = null;
	public boolean isSetting = false;
	private LinearLayout headlayout=null;
	/**
	 * Starts empty but is replaced wholesale by setData, which stores whatever list it is given,
	 * null included.
	 */
	private ArrayList<QueryRecordModel> data=new ArrayList<QueryRecordModel>();
	private BaseAdapter baseAdapter;
	private ProgressDialog progressDia = null;

	public QueryRecordDC(Context context) {
		super(context);
	}
	
	/**
	 * Base init runs first with the application's screen size, before the layout is inflated and
	 * setheadHeight compares ScreenWidth and ScreenHeight against fixed sizes.
	 */
	public QueryRecordDC(Context context, Handler handler) {
		super(context);
		super.init(handler, Application.ScreenWidth, Application.ScreenHeight);
		layout = (LinearLayout) inflater.inflate(R.layout.query_record, null);
		headlayout =(LinearLayout)layout.findViewById(R.id.head);
		recordListhead = (LinearLayout)layout.findViewById(R.id.recordListhead);
		backbutton = (Button) layout.findViewById(R.id.back);
		timeView = (TextView) layout.findViewById(R.id.time);
		
		moneyhead=(TextView)layout.findViewById(R.id.moneyhead);
		timehead=(TextView)layout.findViewById(R.id.timehead);
		channelhead=(TextView)layout.findViewById(R.id.channelhead);
		statehead=(TextView)layout.findViewById(R.id.statehead);
		
		backbutton.setOnClickListener(this);
		layout.findViewById(R.id.home).setOnClickListener(this);
		
		listview=(ListView) layout.findViewById(R.id.recordLists);
		
		setheadHeight();
		layout.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		addView(layout);
	}

	/**
	 * Column widths add up to the full width: 4/16 + 5/16 + 4/16 + 3/16 = 16/16, so a
	 * 480-pixel-wide screen gives 120, 150, 120 and 90 pixels. The header height is set to 4/30 of
	 * the screen height only for four exact resolutions, all with the same formula; an
	 * 800-pixel-high screen gives 3200/30 = 106 after integer division. Any other size keeps the
	 * height from the layout file.
	 */
	public void setheadHeight(){	
		moneyhead.getLayoutParams().width=Application.ScreenWidth*4/16;
		timehead.getLayoutParams().width=Application.ScreenWidth*5/16;
		channelhead.getLayoutParams().width=Application.ScreenWidth*1/4;
		statehead.getLayoutParams().width=Application.ScreenWidth*3/16;
		
		
		if (ScreenWidth == 240 && ScreenHeight == 320) {
			headlayout.getLayoutParams().height= ScreenHeight * 4/ 30;
			} else if (ScreenWidth == 480 && ScreenHeight == 800) {
			headlayout.getLayoutParams().height = ScreenHeight * 4 / 30;
			} else if (ScreenWidth == 320 && ScreenHeight == 480) {
			headlayout.getLayoutParams().height= ScreenHeight * 4/ 30;
			}else if(ScreenWidth == 480 && ScreenHeight == 854){
			headlayout.getLayoutParams().height= ScreenHeight * 4 / 30;
			}
		
	}

	public void initSettingDc() {
	}
	

	public void setServiceTip() {
		timeView.setText(Application.userManager.serviceTip);
	}

	/**
	 * Back goes through the app engine's back navigation, home calls quit, and any other id is
	 * ignored.
	 */
	public void onClicked(View view) {
		switch (view.getId()) {
		case R.id.back:
			Application.appEngine.back();
			break;
		case R.id.home:
			Application.appEngine.quit();
			break;
		}
	}
	
	public void dismissButton() {
		// This screen's layout has no such button, so the field stays null.
		if (confimPasswordButton == null)
			return;
		confimPasswordButton.setVisibility(View.GONE);
		confimPasswordButton.invalidate();
	}

	/**
	 * Reads key settingTime from the preferences file of the same name and falls back to "00:00"
	 * when nothing has been stored.
	 */
	public String getSettingTime() {
		SharedPreferences sp = context.getSharedPreferences("settingTime",
				Context.MODE_APPEND);
		return sp.getString("settingTime", "00:00");
	}
	
	/**
	 * Each call builds a new dialog and overwrites progressDia, so dimissProgressDialog and onKey
	 * act only on the most recently shown one.
	 */
	public void showProgressDialog(String tip) {
		progressDia = new ProgressDialog(context);
		progressDia.setMessage(tip);
		progressDia.setCancelable(true);
		progressDia.setOnKeyListener(this);
		progressDia.show();
	}

	public void showProgressDialog(int tipId) {
		showProgressDialog(context.getString(tipId));
	}

	public void dimissProgressDialog() {
		if (progressDia != null && progressDia.isShowing())
			progressDia.dismiss();
	}

	/**
	 * Returning false leaves the key event to the dialog's default handling after this dismiss.
	 */
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_BACKSLASH) && progressDia != null
				&& progressDia.isShowing()) {
			progressDia.dismiss();
		}
		return false;
	}
	
	/**
	 * One-button notice whose button has no listener, so pressing it just closes the dialog.
	 */
	public void showInfoDialog(String message){
		new AlertDialog.Builder(context).setTitle("提示").setMessage(message)
					.setPositiveButton("确定", null).show();
	}
	/**
	 * A non-empty list gets a fresh adapter and makes the validity line and the column header
	 * visible, with end appended to the label text. Null or empty input only shows the no-records
	 * notice and leaves the list with whatever adapter it already had.
	 */
	public void setData(ArrayList<QueryRecordModel> list,String start,String end){
		data=list;
		if(data!=null&&data.size()>0){
			
			baseAdapter= new RecordAdapter(context,data);
			
			listview.setAdapter(baseAdapter);
			baseAdapter.notifyDataSetChanged();
			
			String time="服务有效期到"+end;
			timeView.setText(time);
			timeView.setVisibility(View.VISIBLE);
			timeView.invalidate();
			
			recordListhead.setVisibility(View.VISIBLE);
			recordListhead.invalidate();
		}else{
			showInfoDialog("您目前没有充值记录！");
		}
	}
	/**
	 * Binds QueryRecordModel entries to list rows; the constructor and getView cast the context to
	 * Activity, so this screen must be built with an Activity context.
	 */
	private class RecordAdapter extends BaseAdapter {
		Context context;
		ArrayList<QueryRecordModel> list;
		int scale;
		public RecordAdapter(Context c,ArrayList<QueryRecordModel> l) {
			context=c;
			list=l;
			scale = ((Activity) context).getWindowManager()
					.getDefaultDisplay().getWidth()*80/100;
		}

		/**
		 * The count follows the list handed in, which setData passes only when it is non-empty.
		 */
		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// New rows are inflated once and their four text views cached in a ViewHolder tag;
			// recycled rows reuse that tag and skip the lookups. Each new row is one eighth of the
			// display height, e.g. 100 pixels on an 800-pixel-high display.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				// 通过LayoutInflater(布局填充器)将一个布局获取成一个view(通过填充布局的方式获取view)
				convertView = LayoutInflater.from(context).inflate(
						R.layout.query_recorditem, null);
				// 得到控件
				viewHolder.moneyrecord = (TextView) convertView
						.findViewById(R.id.moneyrecord);
				viewHolder.timerecord = (TextView) convertView
						.findViewById(R.id.timerecord);
				viewHolder.channelrecord = (TextView) convertView
						.findViewById(R.id.channelrecord);
				viewHolder.staterecord = (TextView) convertView.findViewById(R.id.staterecord);

				convertView.setTag(viewHolder);
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						LayoutParams.FILL_PARENT, (((Activity) context)
								.getWindowManager().getDefaultDisplay()
								.getHeight() / 8)));
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Amount and unit are joined with a slash, e.g. amount 30 with unit U shows "30/U".
			// Widths are reset on every bind with the same sixteenths that setheadHeight uses, so
			// each cell sits under its header.
			viewHolder.moneyrecord.setText(list.get(position).getMoneyrecord()+"/"+list.get(position).getUnit());
			viewHolder.moneyrecord.getLayoutParams().width=Application.ScreenWidth*4/16;
			viewHolder.timerecord.setText(list.get(position).getTimerecord());
			viewHolder.timerecord.getLayoutParams().width=Application.ScreenWidth*5/16;
			viewHolder.channelrecord.setText(list.get(position).getChannelrecord());
			viewHolder.channelrecord.getLayoutParams().width=Application.ScreenWidth*1/4;
			viewHolder.staterecord.getLayoutParams().width=Application.ScreenWidth*3/16;
			viewHolder.staterecord.setText(list.get(position).getStaterecord());
			return convertView;
		}
	}

	/**
	 * Caches the four cells of one row so getView can refill a recycled row without searching its
	 * view tree again.
	 */
	public final class ViewHolder {
		public TextView moneyrecord;
		public TextView timerecord;
		public TextView channelrecord;
		public TextView staterecord;
	}
}
