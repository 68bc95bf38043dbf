/*
 * Renders LocalModel rows from the localitem1 layout, each with the item's name and a toggle that
 * reflects its checked flag. Each toggle carries its row position as a tag and reports clicks to
 * the LocalSecondDC passed to the constructor. The adapter reads directly from the list reference
 * it was given.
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

public class LocalSecondAdapter extends BaseAdapter
{

	private LayoutInflater layoutInflater = null;
	private List<LocalModel> data = null;
	private LocalSecondDC localDc = null;
	private static ViewHolder viewHolder = null;
	public boolean addAll = false;
	private Context context = null;

	public LocalSecondAdapter(Context context, List<LocalModel> data, LocalSecondDC localSecondDc)
	{
		this.layoutInflater = LayoutInflater.from(context);
		this.data = data;
		this.context = context;
		this.localDc = localSecondDc;
	}

	@Override
	public int getCount()
	{
		return this.data.size();
	}

	@Override
	public Object getItem(int position)
	{
		return this.data.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Always 0, so rows are told apart by position or by the model set as the row's tag.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Each call inflates a new row, and convertView is overwritten rather than recycled.
		viewHolder = new ViewHolder();
		convertView = layoutInflater.inflate(R.layout.localitem1, null);
		viewHolder.title = (TextView) convertView.findViewById(R.id.title);
		viewHolder.checkBox = (ToggleButton) convertView.findViewById(R.id.checkbox);
		viewHolder.state = (TextView) convertView.findViewById(R.id.state);
		convertView.setTag(this.data.get(position));
		viewHolder.title.setText(this.data.get(position).name);
		viewHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		viewHolder.checkBox.setFocusable(false);
		// The position tag lets the click listener find which model to toggle.
		viewHolder.checkBox.setTag(position);
		viewHolder.checkBox.setOnClickListener(this.localDc);

		if (this.data.get(position).checked)
			viewHolder.checkBox.setChecked(true);
		else
			viewHolder.checkBox.setChecked(false);
		// Height is the display height divided by 8, for example 854 / 8 = 106 px. The cast
		// requires the context to be an Activity.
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
