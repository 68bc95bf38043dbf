/*
 * Supplies the rows for the local-management list. Each row shows a LocalModel's name and a toggle
 * that mirrors its checked flag. Toggle clicks go to the owning LocalDC, which flips the flag and
 * asks this adapter to redraw. The adapter keeps the list reference it is given, so setData swaps
 * in a new list by reference.
 */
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
import com.ralnenix.model.LocalModel;

import java.util.List;

//本地管理模块ListView Adapter
public class LocalAdapter extends BaseAdapter
{

	private LayoutInflater layoutInflater = null;
	private List<LocalModel> data = null;
	private LocalDC localDc = null;
	private static ViewHolder viewHolder = null;
	public boolean addAll = false;
	private Context context = null;

	public void setData(List<LocalModel> data)
	{
		this.data = data;
	}

	public LocalAdapter(Context context, List<LocalModel> data, LocalDC localDc)
	{
		this.layoutInflater = LayoutInflater.from(context);
		this.data = data;
		this.context = context;
		this.localDc = localDc;
	}

	@Override
	public int getCount()
	{
		return data.size();
	}

	@Override
	public Object getItem(int position)
	{
		return data.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Every row reports id 0, so callers tell rows apart by position or by the LocalModel set
		// as the row's tag.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A fresh row is inflated on every call, and the passed-in convertView is replaced rather
		// than reused.
		viewHolder = new ViewHolder();
		convertView = layoutInflater.inflate(R.layout.localitem, null);
		viewHolder.title = (TextView) convertView.findViewById(R.id.title);
		viewHolder.checkBox = (ToggleButton) convertView.findViewById(R.id.checkbox);
		viewHolder.state = (TextView) convertView.findViewById(R.id.state);
		convertView.setTag(data.get(position));
		viewHolder.title.setText(data.get(position).name);
		viewHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		viewHolder.checkBox.setFocusable(false);
		// LocalDC's checkbox case reads this position tag to know which model to toggle.
		viewHolder.checkBox.setTag(position);
		viewHolder.checkBox.setOnClickListener(this.localDc);

		if (data.get(position).checked)
			viewHolder.checkBox.setChecked(true);
		else
			viewHolder.checkBox.setChecked(false);
		// Row height is one eighth of the display height, for example 100 px on an 800 px screen.
		// The cast requires context to be an Activity.
		convertView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.FILL_PARENT,
				((Activity) context).getWindowManager().getDefaultDisplay()
						.getHeight() / 8));

		return convertView;
	}

	public final class ViewHolder
	{
		public TextView title = null;
		public ToggleButton checkBox = null;
		public TextView state = null;
	}


}
