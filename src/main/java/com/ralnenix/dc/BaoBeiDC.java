/*
 * Displays a scrolling list of BaoBeiDescModel items with lazily loaded thumbnails and reports
 * user actions to the owner's Handler as numbered messages. The inner adapter reads the public
 * data list. A scroll listener records the visible window and, when scrolling stops, starts one
 * background thread per visible row that lacks a bitmap. Each thread resolves the picture through
 * the manager's url-to-path cache, downloading and writing a file when it is absent, then decodes
 * it into the model. clearSelf undoes the listener wiring, recycles bitmaps and resets the saved
 * channel choice.
 */
package com.ralnenix.dc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnenix.main.Application;
import com.ralnenix.main.R;
import com.ralnenix.manager.BaoBeiManager;
import com.ralnenix.model.BaoBeiDescModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BaoBeiDC extends BaseDC implements AdapterView.OnItemClickListener{
	
	LinearLayout headlayout ;
	public List<BaoBeiDescModel> data = null;
	public View layout;
	/**
	 * Hides the inherited handler field; the messages sent from this class go to this one, set in
	 * the constructor.
	 */
	Handler handler = null;
	BaoBeiManager manager = null;
	public	BaseAdapter mAdapter;
	public ListView            mList ;
	/**
	 * First visible row and visible row count from the last onScroll; they pick which rows get
	 * download threads.
	 */
	int firItem = 0;
	int visCont = 0;
	public Button back , home ;
	public TextView type , search ;
	Bitmap bitmap = null;

	/**
	 * handler and manager are assigned before init runs, and the layout that init inflates can
	 * only be added after it.
	 */
	public BaoBeiDC(Context context ,BaoBeiManager manager,Handler handler)
	{
		super(context);
		this.handler = handler;
		this.manager=manager;
		init(this.handler,0,0);
		
		addView(layout);
	}

	/**
	 * Detaches adapter and listeners and recycles every loaded bitmap so its memory is freed at
	 * once. It then drops the list and stores cid "0" with the same default name that setTypeText
	 * falls back to.
	 */
	public void clearSelf() {
		
		mList.setAdapter(null);
		mList.setOnItemClickListener(null);
		mList.setOnScrollListener(null);
		back.setOnClickListener(null);
		home.setOnClickListener(null);
		type.setOnClickListener(null);
		
		if(data != null){
			for(int i = 0 ;i<data.size();i++){
				if(data.get(i).getPic_bitmap() != null){
					data.get(i).getPic_bitmap().recycle();
					data.get(i).setPic_bitmap(null);
				}
			}
			data.clear();
			data = null;
		}
		

		context.getSharedPreferences(BaoBeiManager.USER_BAOBEI_CHANEL, Context.MODE_APPEND).edit().putString("cid","0").putString("name", "全部").commit();
	}
	/**
	 * Ignores SWidth and SHeight and passes Application's screen size, which setheadHeight then
	 * matches against.
	 */
	@Override
	public void init(Handler handler, int SWidth, int SHeight) {
		super.init(handler, Application.ScreenWidth, Application.ScreenHeight);
		data = new ArrayList<BaoBeiDescModel>();
		bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.small_formal_baobei);
		// 创建视图
		layout = inflater.inflate(R.layout.baobei_list,null);
		headlayout = (LinearLayout) layout.findViewById(R.id.head);
		// 得到按钮实例
		back   = (Button) layout.findViewById(R.id.bb_back);
		home   = (Button) layout.findViewById(R.id.bb_home);
		type   = (TextView)layout.findViewById(R.id.bb_type);
		search = (TextView)layout.findViewById(R.id.bb_search);
		mAdapter = new MyAdapter(context);
		
		mList = (ListView) layout.findViewById(R.id.bb_listview);
		mList.setAdapter(mAdapter);
		mList.setOnScrollListener(new ScrollListener());
		mList.setOnItemClickListener(this);
		
		back.setOnClickListener(this);
		home.setOnClickListener(this);
		type.setOnClickListener(this);
		search.setOnClickListener(this);
		
		setheadHeight();
		layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		
		type.setText("全部");
	}
	
	/**
	 * Same formula for each listed resolution, e.g. 240x320 gives 320*4/30 = 42 pixels.
	 */
	public void setheadHeight(){
		if(ScreenWidth == 240 &&ScreenHeight == 320){
			headlayout.getLayoutParams().height  =   ScreenHeight*4/30;
		}else if(ScreenWidth == 480 && ScreenHeight == 800){
			headlayout.getLayoutParams().height  =   ScreenHeight*4/30;
		}else if(ScreenWidth == 320 && ScreenHeight == 480){
			headlayout.getLayoutParams().height  =   ScreenHeight*4/30;
		}else if(ScreenWidth == 480 && ScreenHeight == 854){
			headlayout.getLayoutParams().height  =   ScreenHeight*4/30;
		}
	}
	
	private final static class ViewHolder 
	{
		public TextView title;
		public TextView price;
		public ImageView image;
	}
	// 为List提供视图
	private class MyAdapter extends BaseAdapter
	{
		private LayoutInflater inflater = null;
		public MyAdapter (Context context)
		{
			inflater = LayoutInflater.from(context);
		}
		public int getCount()
		{
			return data.size();
		}
		public Object getItem(int position)
		{
			return data.get(position);
		}
		
		public long getItemId(int position)
		{
			return position;
		}
		/**
		 * Recycled rows are reused through the ViewHolder tag, so findViewById runs only on
		 * inflation. The index guard skips binding if data has shrunk. An OutOfMemoryError while
		 * binding is swallowed, and the row is returned partly bound.
		 */
		public View getView(final int index, View view, ViewGroup arg2)
		{
			ViewHolder holder;
			if(view == null)
			{
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.baobei_item, null);
				holder.title = (TextView)view.findViewById(R.id.bb_title);
				holder.price = (TextView)view.findViewById(R.id.bb_price);
				holder.image = (ImageView)view.findViewById(R.id.bb_pic);
				view.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)view.getTag();
			}
			
            
			try {
				if(index < data.size()) {
					if(data.get(index).getPic_bitmap() == null){
						holder.image.setImageBitmap(bitmap);
					} else if(data.get(index).getPic_bitmap() != null){
						holder.image.setImageBitmap(data.get(index).getPic_bitmap());
					} 
					holder.title.setText(Html.fromHtml(data.get(index).getTitle()));
					holder.price.setText(data.get(index).getPrice());
					// setFlags replaces the paint's whole flag set with underline only, rather
					// than adding to it.
					holder.price.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
				}
			} catch (OutOfMemoryError oe) {
				oe.printStackTrace();
				System.gc();
				System.gc();
			}
			return view;
		}
	}
	
	/**
	 * A copy-on-write list, because download threads remove themselves from it while the UI thread
	 * iterates over it to interrupt them.
	 */
	private class ScrollListener implements AbsListView.OnScrollListener{
		List<Thread> threads = new CopyOnWriteArrayList<Thread>();
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
			firItem = firstVisibleItem ;
			visCont = visibleItemCount ;
			
			// At the top of the list an idle check runs at once, so the first screen of thumbnails
			// loads without waiting for a scroll to end.
			if (firItem == 0) {
				onScrollStateChanged(view, SCROLL_STATE_IDLE);
			}
		}

		@Override
		public void onScrollStateChanged(final AbsListView view, int scrollState) {
			// Reaching the last row posts message 100 with arg1 3 whatever the scroll state; a
			// last position of -1, before any rows exist, is excluded.
			if(view.getLastVisiblePosition() == (view.getCount() - 1) && view.getLastVisiblePosition() >= 0 ){	
				handler.sendMessage(handler.obtainMessage(100, 3, 0));
			}
			// When idle, one download thread starts per visible row that has no bitmap.
			if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() >= 0){
				for (int i = 0; i < visCont; i++) {
					// p covers the rows recorded by the last onScroll, e.g. firItem 5 and visCont
					// 4 give rows 5 to 8.
					final int p = firItem + i;
					if(data.get(p).getPic_bitmap() == null){
						Thread t = new Thread(){
							boolean stopped = false;
							@Override
							public void run() {
								android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
								
								InputStream is = null;
								FileOutputStream fos = null ;
								
								File dir = new File("/sdcard/NewBook/cache/");
								if(!dir.exists()){
									dir.mkdir();
								}
								
								try {
									String url = data.get(p).getPic_url();
									// The cache is keyed by the bare url. stopped is read only
									// here, so an interrupt after this check does not halt a
									// download already under way.
									if(manager.imgs.get(url) == null && !stopped){
							        	 // The request adds the _100x100.jpg suffix to the stored
							        	 // url; only connecting has a 5 second timeout, and no
							        	 // read timeout is set.
							        	 URL uri = new URL(url +"_100x100.jpg");
							        	 URLConnection conn = uri.openConnection();
								         conn.setConnectTimeout(5000);
								         conn.connect();
								         is = conn.getInputStream();
								         // 缓存图片文件
								         File img = new File(dir, System.currentTimeMillis()+".jpg");
								         if(img.exists()){
								        	 img.delete();
								         }
								         String path = img.getAbsolutePath();
								         fos = new FileOutputStream(img);
								         fos.write(getData(is));
								         fos.flush();
								         // The path enters the cache only after the file's bytes
								         // have been written and flushed.
								         manager.imgs.put(url, path);
								      }
									
									BaoBeiDescModel baobei = data.get(p);
									// Decoding runs even when the file came from the cache, so a
									// row without a bitmap gets one either way; message 100 with
									// arg1 1 follows.
									baobei.setPic_bitmap(BitmapFactory.decodeFile(manager.imgs.get(url)));
									handler.sendMessage(handler.obtainMessage(100, 1, 0));
								
								} catch (Exception e) {
									e.printStackTrace();
								} finally{
									try {
										if(is != null)is.close();
										if(fos != null)fos.close();
										threads.remove(this);
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
							
							public void interrupt() {
								stopped = true;
								super.interrupt();
							};
						};
						threads.add(t);
						t.start();
					};
				}
			} else if(threads != null){
				for (Thread t : threads) {
					if(threads != null && t != null){
						if(t.isAlive()){
							t.interrupt();
						}
					}
				}
				if(threads != null){
					threads.clear();
				}
			}
		}
	}
	/**
	 * Reads in 1024-byte chunks until end of stream and returns every byte. An empty stream gives
	 * an empty array and a failed read gives null. The local data array hides the list field.
	 */
	public byte[] getData(InputStream in) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] data = new byte[1024];
		int len = 0;
		
		try {
			while ((len = in.read(data, 0, data.length)) != -1) {
				buffer.write(data, 0, len);
			}
			data = buffer.toByteArray();
			return data;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Posts message 101 with arg1 9 and the clicked row position as arg2.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		handler.sendMessage(handler.obtainMessage(101,9,position));
	}
	
	@Override
	public void onClicked(View v) {
		// Back posts -1000, home -1001, type 102 with arg1 4, and search 100 with arg1 19.
		switch (v.getId()) {
		case R.id.bb_back:
			handler.sendEmptyMessage(-1000);
			break;
		case R.id.bb_home:
			handler.sendEmptyMessage(-1001);
			break;
		case R.id.bb_type:
			// With no items loaded, the type button only shows a toast and returns before
			// super.onClick is reached.
			if(data == null || data.size() == 0){
				Toast.makeText(context, context.getString(R.string.baobei_tip_01), Toast.LENGTH_SHORT).show();
				return;
			}
			handler.sendMessage(handler.obtainMessage(102,4,0,null));
			break;
		case R.id.bb_search:
			handler.sendMessage(handler.obtainMessage(100, 19,0));
			break;
		default:
			break;
		}
		super.onClick(v);
	}

	/**
	 * Shows at most two characters of the saved name, e.g. a five-character name becomes its first
	 * two followed by ".."; the default name is used when none is stored.
	 */
	public void setTypeText(){
		String s = context.getSharedPreferences(BaoBeiManager.USER_BAOBEI_CHANEL, Context.MODE_APPEND).getString("name", "全部").trim();
		
		if(s != null && s.length() >2){
			s = s.substring(0,2);
			type.setText(s+"..");
		}else{
			type.setText(s);
		}
	}
	
}
