/*
 * Shows a list of poster channels from the public data list, which the caller fills and then
 * refreshes through mAdapter. The header title comes from the channel preferences and falls back
 * to a default name until a channel is saved. Picking a row writes that row's id, name and
 * description to the same preferences, then sends the handler message 102 with arg1 13 and arg2
 * set to the row position. The back and home buttons only post the fixed messages -1000 and -1001
 * to the handler.
 */
package com.ralnenix.dc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnenix.main.Application;
import com.ralnenix.main.R;
import com.ralnenix.manager.PostersManager;
import com.ralnenix.model.PostersChanelModel;

import java.util.ArrayList;
import java.util.List;

public class PostersChanelDC extends BaseDC implements AdapterView.OnItemClickListener {

	/**
	 * Rows of the list; the adapter reads this on every call, so it has to be non-null while the
	 * list is shown, and clearSelf empties it and sets it to null.
	 */
	public List<PostersChanelModel> data = null;

	Handler handler = null;

	PostersManager manager = null;

	Context context = null;

	View layout = null;

	public ListView mList = null;

	public BaseAdapter mAdapter = null;

	Button back, home;
	TextView title;

	LinearLayout headlayout;

	public PostersChanelDC(Context context, Handler handler,
			PostersManager manager) {
		super(context);

		this.context = context;
		this.handler = handler;
		this.manager = manager;
		// init creates layout, so it has to run before addView.
		init(handler, 0, 0);

		addView(layout);
	}

	public void clearSelf() {
		if (data != null) {
			data.clear();
			data = null;
		}
	}

	@Override
	public void init(Handler handler, int SWidth, int SHeight) {
		// SWidth and SHeight are ignored; the application-wide screen size is passed to the base
		// class instead.
		super.init(handler, Application.ScreenWidth, Application.ScreenHeight);

		data = new ArrayList<PostersChanelModel>();

		layout = inflater.inflate(R.layout.posters_chanels, null);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));

		back = (Button) layout.findViewById(R.id.pc_back);
		home = (Button) layout.findViewById(R.id.pc_home);
		title = (TextView) layout.findViewById(R.id.pc_chanel);
		headlayout = (LinearLayout)layout.findViewById(R.id.head);
		// Shows the channel last saved by onItemClick under chanel_name, and PostersDC reads its
		// header from the same key.
		title.setText(context.getSharedPreferences(
				PostersManager.USER_POSTERS_CHANEL, Context.MODE_APPEND)
				.getString("chanel_name", "明星"));
		mAdapter = new MyAdapter(context);
		mList = (ListView) layout.findViewById(R.id.pc_list);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);

		home.setOnClickListener(this);
		back.setOnClickListener(this);
		 setheadHeight();
	}
	
	/**
	 * The header becomes ScreenHeight*4/30 only for the four listed screen sizes, e.g. 800 px high
	 * gives 3200/30 = 106 px after integer division; any other size keeps the height from the
	 * layout file.
	 */
	public void setheadHeight(){
		if(ScreenWidth == 240 && ScreenHeight == 320){
			headlayout.getLayoutParams().height = ScreenHeight*4/30;
		}
		else if(ScreenWidth == 480 && ScreenHeight == 800){
			headlayout.getLayoutParams().height = ScreenHeight*4/30;
		}
		else if(ScreenWidth == 320 && ScreenHeight == 480){
			headlayout.getLayoutParams().height = ScreenHeight*4/30;
		}
		else if(ScreenWidth == 480 && ScreenHeight == 854){
			headlayout.getLayoutParams().height = ScreenHeight*4/30;
		}
	}

	@Override
	public void onClicked(View view) {
		switch (view.getId()) {
		case R.id.pc_back:
			handler.sendEmptyMessage(-1000);
			break;

		case R.id.pc_home:
			handler.sendEmptyMessage(-1001);
			break;

		}
	}

	private class MyAdapter extends BaseAdapter {

		private LayoutInflater inflater = null;

		public MyAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			View layout;

			// A row is inflated, and its two text views cached in a ViewHolder tag, only when the
			// list has no old row to reuse.
			if (convertView == null) {
				holder = new ViewHolder();
				layout = inflater.inflate(R.layout.posters_chanels_list_item,
						null);
				holder.title = (TextView) layout.findViewById(R.id.pcli_title);
				holder.desc = (TextView) layout.findViewById(R.id.pcli_desc);
				layout.setTag(holder);
			} else {
				layout = convertView;
				holder = (ViewHolder) layout.getTag();
			}

			String title = data.get(position).getName();
			String desc = data.get(position).getDesc();
			holder.title.setText(title);
			// A missing or blank description falls back to the channel name, so the second line
			// never shows empty.
			if (desc == null || desc.trim().equals("")) {
				desc = title;
			} else {
				desc = data.get(position).getDesc();
			}
			holder.desc.setText(desc);

			return layout;
		}

	}

	private static final class ViewHolder {
		public TextView title, desc;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		SharedPreferences sp = context.getSharedPreferences(
				PostersManager.USER_POSTERS_CHANEL, Context.MODE_APPEND);
		// commit writes synchronously, so the choice is already stored when the handler gets the
		// message below.
		SharedPreferences.Editor e = sp.edit();
		e.putString("chanel_id", data.get(position).getId());
		e.putString("chanel_name", data.get(position).getName());
		e.putString("chanel_desc", data.get(position).getDesc());
		e.commit();

		// Message 102 carries 13 as arg1 and the picked row's position as arg2.
		handler.sendMessage(handler.obtainMessage(102, 13, position));

	}
}
