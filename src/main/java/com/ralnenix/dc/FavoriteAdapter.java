package com.ralnenix.dc;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralnenix.main.R;
import com.ralnenix.model.CategoryModel;
import com.ralnenix.model.OnlineModel;

import java.util.List;

/**
 * 分类适配器
 */
public class FavoriteAdapter extends BaseAdapter {
	/**
	 * Static and overwritten on each getView call, so it refers to the current row only while
	 * getView runs.
	 */
	private static ViewHolder viewHolder = null;
	private LayoutInflater layoutInflater = null;
	private List<OnlineModel> data = null;// category的list数组
	private FavoriteDC favoriteDC = null;
	private Context context;

	public FavoriteAdapter(Context context, List<OnlineModel> data, FavoriteDC favoriteDC) {
		this.context=context;
		layoutInflater = LayoutInflater.from(context);
		this.data = data;
		this.favoriteDC = favoriteDC;

	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	/**
	 * Returns 0 for every row, so the list has no distinct item ids.
	 */
	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// 如果没有视图，则进入if
		if (convertView == null) {
			// 添加控件
			viewHolder  = new ViewHolder();
			view = layoutInflater.inflate(R.layout.programitem, null);
			viewHolder.title = (TextView) view.findViewById(R.id.title);
			viewHolder.checkBox = (ToggleButton) view
					.findViewById(R.id.checkbox);
			viewHolder.title.setSingleLine(true);
			viewHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			// Rows take one eighth of the display height; an 800 px display gives 100 px rows. The
			// context must be an Activity for this cast.
			AbsListView.LayoutParams param = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.FILL_PARENT,
					((Activity)context).getWindowManager().getDefaultDisplay().getHeight() / 8);
			view.setLayoutParams(param);
		} else {
			view = convertView;
			viewHolder = (ViewHolder) view.getTag(R.layout.about);
		}

		// This model tag is replaced by the position a few lines below, and FavoriteDC casts the
		// final tag to Integer.
		viewHolder.checkBox.setTag(data.get(position));
		viewHolder.title.setText(data.get(position).name);
		viewHolder.checkBox.setFocusable(false);
		viewHolder.checkBox.setOnClickListener(favoriteDC);
		viewHolder.checkBox.setTag(position);
		// Each OnlineModel is cast to CategoryModel, so the list must hold CategoryModel
		// instances.
		if (((CategoryModel) data.get(position)).checked)
			viewHolder.checkBox.setChecked(true);
		else
			viewHolder.checkBox.setChecked(false);
		view.setTag(data.get(position));
		view.setTag(R.layout.about, viewHolder);
		return view;
	}

	public final class ViewHolder {
		public TextView title;// 分类名称

		public ToggleButton checkBox;// 复选框

	}
}
