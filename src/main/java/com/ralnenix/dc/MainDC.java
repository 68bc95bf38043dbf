/*
 * Main menu. It lays out a three-column grid with one cell per entry of Configs.mainNames, plus an
 * ad banner below when Configs.adsw is 1. A tap on a cell sends its position as the message code
 * to the handler, which must be set through init before any tap arrives.
 */
package com.ralnenix.dc;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adwo.adsdk.AdwoAdView;
import com.ralnenix.main.Configs;
import com.ralnenix.main.R;

/**
 * 主菜单：九个图标，点第i个给Application的handler发消息i
 */
public class MainDC extends BaseDC implements AdapterView.OnItemClickListener {
	public BaseAdapter mainAdpter;
	GridView gridView;

	public MainDC(Context context) {
		super(context);
		setOrientation(VERTICAL);
		gridView = new GridView(context);
		gridView.setId(R.id.CategoryGrid);
		gridView.setNumColumns(3);
		mainAdpter = new MainAdapter();
		gridView.setAdapter(mainAdpter);
		gridView.setOnItemClickListener(this);
		// Height 0 with weight 1 lets the grid take all space the optional banner leaves.
		addView(gridView, new LayoutParams(LayoutParams.FILL_PARENT, 0, 1));
		// 推送的广告开关打开时在九宫格下面显示广告条
		if (Configs.adsw == 1) {
			AdwoAdView adView = new AdwoAdView(context);
			adView.setListener(new AwAdListener());
			addView(adView, new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * The message's what is the cell position, 0 to count-1.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 界面切换时不响应
		if (notAnimition())
			handler.sendEmptyMessage(position);
	}

	class MainAdapter extends BaseAdapter {
		public int getCount() {
			return Configs.mainNames.length;
		}

		public Object getItem(int position) {
			return Configs.mainNames[position];
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds a fresh cell on every call and never reuses convertView. Configs.icon must be at
		 * least as long as Configs.mainNames, since both are read at the same position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(VERTICAL);
			layout.setGravity(Gravity.CENTER);
			ImageView imageView = new ImageView(context);
			imageView.setId(R.id.image);
			imageView.setImageResource(Configs.icon[position]);
			TextView textView = new TextView(context);
			textView.setId(R.id.title);
			textView.setGravity(Gravity.CENTER);
			textView.setText(Configs.mainNames[position]);
			layout.addView(imageView);
			layout.addView(textView);
			// Each cell is a quarter of the screen height, e.g. 800 / 4 = 200 pixels.
			layout.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.FILL_PARENT, ScreenHeight / 4));
			return layout;
		}
	}
}
