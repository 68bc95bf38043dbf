/*
 * Shows a single-choice list of BaoBeiSearchTypeModel categories, each row with a radio button, a
 * title and an item count. The data list is filled from outside and read by the adapter. Tapping a
 * row moves the check mark to it, saves its id and title in the same shared preferences BaoBeiDC
 * reads, and posts message 102 with arg1 7 and the id as obj. Back and home post -1000 and -1001.
 */
package com.ralnenix.dc;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralnenix.main.Application;
import com.ralnenix.main.R;
import com.ralnenix.manager.BaoBeiManager;
import com.ralnenix.model.BaoBeiSearchTypeModel;

import java.util.ArrayList;
import java.util.List;

public class BaoBeiSearchTypeDC extends BaseDC implements AdapterView.OnItemClickListener {

	public View layout;
	public List<BaoBeiSearchTypeModel> data = null;
	Handler handler = null;
	public BaseAdapter mAdapter;
	public ListView mList;
	private Button back, home;
	BaoBeiManager manager = null;
	LinearLayout headlayout;
	
	public BaoBeiSearchTypeDC(Context context, Handler handler, BaoBeiManager manager) {
		super(context);
		this.handler = handler;
		this.manager=manager;
		init(handler, 0, 0);
		addView(layout);
	}
	
	/**
	 * Leaves data null, so getCount and onItemClick can no longer be used on this instance.
	 */
	public void clearSelf() {
		back.setOnClickListener(null);
		home.setOnClickListener(null);
		
		mList.setAdapter(null);
		data.clear();
		data = null;
	}
	
	@Override
	public void init(Handler handler, int SWidth, int SHeight) {
		// Like BaoBeiDC, passes Application's screen size instead of SWidth and SHeight, so
		// setheadHeight compares the real display size.
		super.init(handler, Application.ScreenWidth, Application.ScreenHeight);
		data = new ArrayList<BaoBeiSearchTypeModel>();
		// 创建视图
		layout = inflater.inflate(R.layout.baobei_search_type, null);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
		// 得到按钮实例
		back = (Button) layout.findViewById(R.id.bbst_back);
		home = (Button) layout.findViewById(R.id.bbst_home);
		mList = (ListView) layout.findViewById(R.id.bbst_list);
		mAdapter = new MyAdapter(context);
		mList.setVisibility(ListView.VISIBLE);
		headlayout = (LinearLayout)layout.findViewById(R.id.head);
		
		back.setOnClickListener(this);
		home.setOnClickListener(this);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);
		
		setheadHeight();
	}
	
	/**
	 * Uses fixed pixel heights, 30 for 240x320 and 45 for 320x480; other screens keep the layout's
	 * own height.
	 */
	public void setheadHeight(){
		if(ScreenWidth == 240 &&ScreenHeight == 320){
			headlayout.getLayoutParams().height  =   30;
		}else if(ScreenWidth == 320 && ScreenHeight == 480){
			headlayout.getLayoutParams().height  =   45;
		}
	}
	
	private final static class ViewHolder {
		TextView title;
		TextView count;
		RadioButton radio;
	}
	// 为List提供视图
	private class MyAdapter extends BaseAdapter {
		
		LayoutInflater inflater = null;

		public MyAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
		public int getCount() {
			return data.size();
		}
		
		public Object getItem(int position) {
			return data.get(position);
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int index, View view, ViewGroup arg2) {
			ViewHolder holder;
			if (view == null) {
				holder = new ViewHolder();
				view   = inflater.inflate(R.layout.baobei_search_type_item, null);
				holder.radio = (RadioButton)view.findViewById(R.id.bbsti_radio);
				holder.title = (TextView)  view.findViewById(R.id.bbsti_desc);
				holder.count = (TextView)  view.findViewById(R.id.bbsti_count);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			// Radio state and count visibility are set on every bind, because a recycled row still
			// carries the previous row's state.
			holder.radio.setChecked(data.get(index).isChecked());
			holder.title.setText(data.get(index).getTitle());
			// The first row never shows a count; every other row shows the label followed by its
			// count.
			if(index == 0){
				holder.count.setVisibility(TextView.GONE);
			}else if(index != 0){
				holder.count.setVisibility(TextView.VISIBLE);
				holder.count.setText("宝贝数量:"+data.get(index).getCount());
			}
			
			return view;
		}
	}
	
	@Override
	public void onClicked(View v) {
		switch (v.getId()) {
		case R.id.bbst_back:
			handler.sendEmptyMessage(-1000);
			break;
		case R.id.bbst_home:
			handler.sendEmptyMessage(-1001);
			break;
		
		default:
			break;
		}
	}
	
	/**
	 * All rows are unchecked first so exactly one stays checked. The chosen cid and name are
	 * committed before the message is sent, so the receiver can read the new choice from
	 * preferences.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
		for (int i = 0; i < data.size(); i++) {
			data.get(i).setChecked(false);
		}
		data.get(position).setChecked(true);
		context.getSharedPreferences(BaoBeiManager.USER_BAOBEI_CHANEL, Context.MODE_APPEND).edit().putString("cid",data.get(position).getId()).putString("name", data.get(position).getTitle()).commit();
		handler.sendMessage(handler.obtainMessage(102,7,0,data.get(position).getId()));
	}
	
	/**
	 * Hands the same list object to the manager, not a copy. Calling clearSelf afterwards empties
	 * the manager's list too, and calling this after clearSelf hands over null.
	 */
	public void freeSelf(){
		manager.data = data;
	}
	
	
}
