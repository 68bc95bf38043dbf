/*
 * Binds a list of bookmarks to list rows. Each row shows the bookmarked entry's name, its saved
 * position and duration, whether it is local or online, and a check image. Tapping the check image
 * flips that bookmark's checked flag in the list passed in and redraws, so any caller holding the
 * same list sees the selection.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnenix.Utils.Utils;
import com.ralnenix.main.R;
import com.ralnenix.model.BookmarkModel;

import java.util.ArrayList;

public class BookmarksAdapter extends BaseAdapter  implements View.OnClickListener{
	
    
    Context context;
    ArrayList<BookmarkModel> list;
    int scale;
    int playing = -1;
	public BookmarksAdapter(Context activity, ArrayList<BookmarkModel> list1)
	{
		context = activity;
		list = list1;
		scale = 80 * ((Activity)activity).getWindowManager().getDefaultDisplay().getWidth() / 100;
	}

	public int getCount() {	
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return  list.get(position).id;
	}
	public final class ViewHolder{  
        public TextView title;  
        public ImageView checkBox;
        public TextView time;
    }
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder =null;  
		if (convertView == null) {
		    viewHolder = new ViewHolder(); 
			convertView = LayoutInflater.from(context).inflate(R.layout.bookmarkitem,null);
			viewHolder.title = (TextView)convertView.findViewById(R.id.title);
			viewHolder.checkBox = (ImageView) convertView.findViewById(R.id.checkbox);
			viewHolder.time = (TextView)convertView.findViewById(R.id.time);
			// Keeps the image from taking focus, so a tap elsewhere on the row still reaches the
			// ListView's item click listener.
			viewHolder.checkBox.setFocusable(false);
			viewHolder.checkBox.setOnClickListener(this);
			convertView.setTag(viewHolder);
			// Fixes each row at one eighth of the display height; for example, 800 px gives 100 px
			// rows.
			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,(((Activity)context).getWindowManager().getDefaultDisplay().getHeight()) / 8));
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		if(list.get(position).checked)
		{
			viewHolder.checkBox.setImageResource(R.drawable.d_checkedsel);
		}
		else
		{
			viewHolder.checkBox.setImageResource(R.drawable.d_checked);
		}
		// The tag is set on every bind because recycled rows move between positions, and onClick
		// reads it to know which bookmark to toggle.
		viewHolder.checkBox.setTag(position);
		// The title comes from the entry at the bookmark's own index in its inner list, not from
		// the first entry.
		viewHolder.title.setText(list.get(position).list.get(list.get(position).index).name);
		viewHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		// Shows text such as [pos/dur][type]. The type comes from the first inner entry: 0 gives
		// the local label and any other value gives the online label.
		viewHolder.time.setText("["+Utils.formatSeconds(list.get(position).pos)+"/"+ Utils.formatSeconds(list.get(position).dur)+"]"+"["+ (list.get(position).list.get(0).type==0?context.getString(R.string.bookmarkTypeLocal):context.getString(R.string.bookmarkTypeOnline))+"]" );	
		viewHolder.time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		return convertView;
	}
	public void setPlaying(int postion)
	{
		playing = postion;
		this.notifyDataSetChanged();
	}
	@Override
	public void onClick(View v) {
		// Parses the position back out of the tag set in getView and negates that bookmark's
		// checked flag.
		list.get(Integer.parseInt(v.getTag().toString())).checked = !list.get(Integer.parseInt(v.getTag().toString())).checked;
		notifyDataSetChanged();		
	}
}
