/*
 * Binds download entries to rows, each with a name, a status text, a progress bar, a start/pause
 * button and a check toggle. Each entry's status code picks the text, the button image and whether
 * progress is shown. The bar is scaled from the entry's duration and position. Clicks on the
 * button and the toggle go to the DownloadDC passed in, and each view's tag holds its row
 * position.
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
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralnenix.main.R;
import com.ralnenix.model.DownModel;

import java.util.List;

public class DownLoadAdapter extends BaseAdapter{
	public final class ViewHolder {		
		public ImageButton downloadbutton;
		public TextView name;
		public ProgressBar progressBar;
		public TextView state;
		public View rowView; 
		public ToggleButton checkBox;
	}
	private List<DownModel> data = null;
	private static ViewHolder viewHolder = null;
	private LayoutInflater layoutInflater = null;
	private DownloadDC downloadDC = null;
	private Context context = null;

	public DownLoadAdapter(Context context, List<DownModel> models, DownloadDC downloaddc) {
		this.context = context;
		this.data = models;
		this.downloadDC=downloaddc;
		layoutInflater = LayoutInflater.from(context);
		
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		// Every row reports id 0, so row ids cannot tell entries apart.
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View numview ;			
		if (convertView==null) {	
			viewHolder = new ViewHolder();
			 numview = layoutInflater.inflate(R.layout.ditem,null);
			 viewHolder.downloadbutton=(ImageButton)numview.findViewById(R.id.download);
			 viewHolder.name = (TextView)numview.findViewById(R.id.downname);
			 viewHolder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			 viewHolder.state=(TextView) numview.findViewById(R.id.state);
			 viewHolder.checkBox = (ToggleButton) numview.findViewById(R.id.checkbox);
			 viewHolder.progressBar = (ProgressBar)numview.findViewById(R.id.downloadbar);
			 numview.setTag(viewHolder);	
			 // Rows are one eighth of the display height; for example, 854 px gives 106 px rows.
			 numview.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,(((Activity)context).getWindowManager().getDefaultDisplay().getHeight()) / 8));
		}else{
			numview = convertView;
			viewHolder = (ViewHolder)numview.getTag();
		}
		
		viewHolder.name.setText(data.get(position).name);
		
		// Codes 0 (stopped) and 4 (error) show the restart image with progress hidden. Codes 1
		// (downloading) and 3 (connecting) show the pause image with progress. Codes 2 (waiting)
		// and 5 (stopping) show pause without progress. A code outside 0 to 5 leaves a recycled
		// row's previous text and image in place.
		switch(data.get(position).state){
			case 1:
				viewHolder.state.setText(R.string.downStateDowning);	
				viewHolder.downloadbutton.setBackgroundResource(R.drawable.d_pause1);	
				viewHolder.progressBar.setVisibility(View.VISIBLE);
				break;
				case 0:
					viewHolder.state.setText(R.string.downStateStoped);	
					viewHolder.downloadbutton.setBackgroundResource(R.drawable.d_restart1);	
					viewHolder.progressBar.setVisibility(View.INVISIBLE);
					break;
				case 2:
					viewHolder.state.setText(R.string.downStateWaiting);
					viewHolder.downloadbutton.setBackgroundResource(R.drawable.d_pause1);	
					viewHolder.progressBar.setVisibility(View.INVISIBLE);
					break;
				case 3:
					viewHolder.state.setText(R.string.downStateConneting);
					viewHolder.progressBar.setVisibility(View.VISIBLE);
					viewHolder.downloadbutton.setBackgroundResource(R.drawable.d_pause1);	
					break;
				case 4:
					viewHolder.state.setText(R.string.downStateError);	
					viewHolder.downloadbutton.setBackgroundResource(R.drawable.d_restart1);	
					viewHolder.progressBar.setVisibility(View.INVISIBLE);
					break;
					
				case 5:
					viewHolder.state.setText(R.string.downStateStoping);
					viewHolder.downloadbutton.setBackgroundResource(R.drawable.d_pause1);	
					viewHolder.progressBar.setVisibility(View.INVISIBLE);
					break;
		}
		
		 // Tags are reset on every bind because recycled views change position, so a click handed
		 // to DownloadDC carries the current row position in its view's tag.
		 viewHolder.downloadbutton.setTag(position);	
		 viewHolder.checkBox.setTag(position);	
		 // Progress is position over duration; for example, duration 200 and position 50 fill a
		 // quarter of the bar.
		 viewHolder.progressBar.setMax(data.get(position).duration);
		 viewHolder.progressBar.setProgress(data.get(position).position);
		 viewHolder.progressBar.setClickable(false);
		 viewHolder.progressBar.setBackgroundResource(R.drawable.d_progressbarbg);
		 // Listeners are attached on every bind, so every row points to the same DownloadDC.
		 viewHolder.downloadbutton.setOnClickListener(downloadDC);
		 viewHolder.checkBox.setOnClickListener(downloadDC);
		 // The toggle is set both ways because a recycled view keeps the checked state of the row
		 // it showed before.
		 if(data.get(position).checked)
		 {
			 viewHolder.checkBox.setChecked(true);
		 }
		 else
		 {
			 viewHolder.checkBox.setChecked(false);
		 }
		 // Clears any pressed look left on a recycled view.
		 numview.setPressed(false);
		return numview;
	}
}
