/*
 * Turns a list of PlayModel entries into one-line text rows of fixed height for a list view. The
 * row at focusPos gets a highlight background, and setFocus moves that highlight and redraws.
 */
package com.ralnenix.dc;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnenix.main.R;
import com.ralnenix.model.PlayModel;

import java.util.ArrayList;

public class PlayAdapterList extends BaseAdapter {

 Context context;
 ArrayList<PlayModel> list;
//需要高亮显示的position
 int focusPos = -1;
//列表项高度
 int rowHeight;
 /**
  * The context must be an Activity, because the row height is read from its window's default
  * display. An 800-pixel-high screen gives 800*8/100 = 64 pixels per row.
  */
 public PlayAdapterList(Context c,ArrayList<PlayModel> l)
 {
	 context = c;
	 list = l;
	 //列表项高度为屏幕高度的8%
	 rowHeight = ((Activity)context).getWindowManager().getDefaultDisplay().getHeight()*8/100;
 }
 @Override
 public int getCount() 
 {
	 return list.size();
 }

 @Override
 public Object getItem(int position) 
 {
	 return list.get(position);
 }
 
 @Override
 public long getItemId(int position) 
 {
	 // Item ids come from each model's id, not from the position.
	 return list.get(position).id;
 }

 @Override
 public View getView(int position, View convertView, ViewGroup parent) 
 {
	 // A new TextView is built on every call and convertView is ignored, so each row reflects the
	 // current list and focusPos.
	 TextView tView = new TextView(context);
	 //设置带一定空隙的列表项（里面的字一般靠左写）
	 tView.setText("    "+list.get(position).name);
	 tView.setTextColor(Color.WHITE);
	 tView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
	 tView.setBackgroundResource(R.drawable.playerlistitem);
	 tView.setGravity(Gravity.CENTER_VERTICAL);
	 //高亮显示所在item的position
	 if(focusPos==position){
		 tView.setBackgroundResource(R.drawable.list_bg_1);
	 }
	 tView.setLayoutParams(new AbsListView.LayoutParams
			 (AbsListView.LayoutParams.MATCH_PARENT, rowHeight));
	 return tView;
 }
 
 //----------------------刷新显示
 public void setFocus(int postion)
 {
	 // Passing -1, or any position outside the list, leaves no row highlighted.
	 focusPos = postion;
	 notifyDataSetChanged();
 } 
}
