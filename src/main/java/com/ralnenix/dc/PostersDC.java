/*
 * Shows posters as pages of a gallery, with each page a list of up to four PostersModel items laid
 * out two by two; the caller supplies the public data list. When the adapter binds a page, it
 * decodes that page's images from the file paths in PostersManager.imgs_posters, decodes the pages
 * on either side ahead of time, and recycles the images two pages away, which limits how many
 * bitmaps are held. onTouch splits gestures into swipes, which only scroll, and taps, whose
 * quadrant picks an item that is reported to the handler as message 101. The handler also gets
 * messages when the last page is bound and when images are still missing.
 */
package com.ralnenix.dc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnenix.main.Application;
import com.ralnenix.main.R;
import com.ralnenix.manager.PostersManager;
import com.ralnenix.model.PostersModel;
import com.ralnenix.widget.PostersGallery;

import java.util.ArrayList;
import java.util.List;

public class PostersDC extends BaseDC implements View.OnTouchListener {

	Handler handler = null;

	PostersManager manager = null;

	Context context = null;

	View layout = null;

	Button back, home;
	
	LinearLayout headlayout;

	/**
	 * Placeholder decoded once in init and shown in any slot whose image is not decoded yet;
	 * clearSelf recycles it.
	 */
	Bitmap bitmap = null;

	public PostersGallery mGallery = null;

	public BaseAdapter mAdapter = null;

	/**
	 * Each inner list is one page, in slot order top-left 0, top-right 1, bottom-left 2,
	 * bottom-right 3, matching both the tap mapping in onTouch and image1 to image4 in getView.
	 */
	public List<List<PostersModel>> data = null;

	/**
	 * X of the first ACTION_MOVE and of the latest later one; ACTION_UP compares them to tell a
	 * swipe from a tap.
	 */
	float start = 0;
	float end = 0;

	int firCom = -1;

	/**
	 * Index of the page most recently bound in getView, which may be a neighbour of the page shown;
	 * onTouch uses the gallery's selected page instead. It stays -1 until the first bind.
	 */
	public int sign = -1;

	public TextView chanel;

	/**
	 * Where the last ACTION_DOWN landed, and half the gallery's width and height, used to find the
	 * tapped quadrant.
	 */
	float downX = -1, downY = -1;
	float gWidth = 0, gHight = 0;

	/**
	 * Count of ACTION_MOVE events since the last reset; the first sets start and each later one
	 * overwrites end.
	 */
	int moveCount = 0;

	public PostersDC(Context context, Handler handler, PostersManager manager) {
		super(context);

		this.context = context;
		this.handler = handler;
		this.manager = manager;

		// init inflates layout, so it has to run before addView.
		init(handler, 0, 0);

		addView(layout);
	}

	/**
	 * Recycles every decoded poster bitmap, empties each page, then recycles the placeholder; data
	 * is null afterwards, so the adapter has nothing to read until data is set again.
	 */
	public void clearSelf() {
		if (data != null) {
			for (int i = 0; i < data.size(); i++) {
				if (data.get(i) != null) {
					for (int j = 0; j < data.get(i).size(); j++) {
						if (data.get(i).get(j) != null && data.get(i).get(j).getItemImage() != null) {
							data.get(i).get(j).getItemImage().recycle();
							data.get(i).get(j).setItemImage(null);
						}
					}
					data.get(i).clear();
				}

			}
			data.clear();
			data = null;
		}

		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}

	}
	
	/**
	 * Same rule as the channel list: for the four listed sizes the header becomes
	 * ScreenHeight*4/30, e.g. 480x854 gives 3416/30 = 113 px, and other sizes keep the layout's
	 * height.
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
	public void init(Handler handler, int SWidth, int SHeight) {
		// SWidth and SHeight are ignored; the application's screen size goes to the base class
		// instead.
		super.init(handler, Application.ScreenWidth, Application.ScreenHeight);

		data = new ArrayList<List<PostersModel>>();

		bitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.big_formal_taobao);

		layout = inflater.inflate(R.layout.posters_list, null);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));

		back = (Button) layout.findViewById(R.id.p_back);
		home = (Button) layout.findViewById(R.id.p_home);

		chanel = (TextView) layout.findViewById(R.id.pChanel);
		headlayout = (LinearLayout)layout.findViewById(R.id.head);

		chanel.setText(context.getSharedPreferences(
				PostersManager.USER_POSTERS_CHANEL, Context.MODE_APPEND)
				.getString("chanel_name", "明星"));
		setheadHeight();

		mAdapter = new MyAdapter(context);
		mGallery = (PostersGallery) layout.findViewById(R.id.p_gallery);

		mGallery.setAdapter(mAdapter);
		// A gallery item is a whole page of four posters, so onTouch, not an item click listener,
		// works out which poster was hit.
		mGallery.setOnTouchListener(this);

		home.setOnClickListener(this);
		back.setOnClickListener(this);
		chanel.setOnClickListener(this);
	}

	@Override
	public void onClicked(View view) {
		// A view tagged with a PostersModel sends message 5 with the model's id as arg1; other
		// views are told apart by id, and an id not listed is sent as the message code itself.
		if (view.getTag() != null && view.getTag() instanceof PostersModel) {
			handler.sendMessage(handler.obtainMessage(5,
					((PostersModel) view.getTag()).getId(), 0));
		} else {
			switch (view.getId()) {
			case R.id.p_back:
				handler.sendEmptyMessage(-1000);
				break;

			case R.id.p_home:
				handler.sendEmptyMessage(-1001);
				break;

			case R.id.pChanel:
				handler.sendMessage(handler.obtainMessage(102, 5, 0));
				break;

			default:
				handler.sendEmptyMessage(view.getId());
				break;

			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The page shown, not the one bound last.
		int sign = mGallery.getSelectedItemPosition();

		// Returning true consumes the touch, so nothing happens before a page is shown or when
		// sign is out of range.
		if (data == null || data.size() <= sign || sign < 0)
			return true;

		// The event goes to the gallery first so it still scrolls and flings, even though this
		// listener returns true and so consumes every event.
		mGallery.onTouchEvent(event);
		// Worked out on each event with integer division, e.g. a 481 px wide gallery gives gWidth
		// 240.
		gWidth = mGallery.getWidth() / 2;
		gHight = mGallery.getHeight() / 2;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			break;

		case MotionEvent.ACTION_MOVE:
			if (moveCount == 0) {
				start = event.getX();
			} else {
				end = event.getX();
			}
			moveCount++;
			break;

		case MotionEvent.ACTION_UP:

			// A swipe needs at least two moves and a gap of 5 px or more between the first and
			// latest x, e.g. start 100 and end 140; then no poster opens and the gesture state is
			// reset. After a reset, a single move leaves end at 0, so that gesture still counts as
			// a tap.
			if (start != 0 && end != 0
					&& Math.abs(Math.abs(start) - Math.abs(end)) >= 5) {

				start = 0;
				end = 0;
				moveCount = 0;

				return true;
			}

			// a tap on an empty slot leaves the gesture state as it is
			if (gHight > 280) {
				// On a gallery taller than 560 px, a 60 px band at the top and bottom edges opens
				// nothing, e.g. height 700 gives gHight 350, so top slots take y between 60 and
				// 350 and bottom slots y between 350 and 640; the left half picks slot 0 or, when
				// the page has more than two items, slot 2.
				if (downX < gWidth) {
					if (downY < gHight && downY > 60) {
						// Message 101 carries 8 as arg1, the poster id as arg2 and the model
						// itself as obj.
						handler.sendMessage(
							handler.obtainMessage(
									101, 8, data
											.get(sign).get(0).getId(),
									data.get(sign).get(0)));
					} else if (downY > gHight
							&& downY < gHight * 2 - 60) {
						if (data.get(sign) != null && data.get(sign).size() > 2) {
							handler.sendMessage(
								handler.obtainMessage(
										101,
										8, data.get(sign)
												.get(2).getId(),
										data.get(sign).get(2)));
						} else {
							break;
						}
					}

				} else {
					// The right half picks slot 1 or 3, each only when the page has enough items
					// to hold it.
					if (downY < gHight && downY > 60) {
						if (data.get(sign) != null && data.get(sign).size() > 1) {
							handler.sendMessage(
								handler.obtainMessage(
										101,
										8,
										data.get(sign).get(1).getId(),
										data.get(sign).get(1)));
						} else {
							break;
						}
					} else if (downY > gHight
							&& downY < gHight * 2 - 60) {
						if (data.get(sign) != null && data.get(sign).size() > 3) {
							handler.sendMessage(handler
									.obtainMessage(101,
											8,
											data.get(sign).get(3).getId(),
											data.get(sign).get(3)));
						} else {
							break;
						}
					}
				}
			} else {
				// On a shorter gallery there is no edge band: the quadrants split exactly at the
				// middle, and a y equal to gHight falls in the bottom row.
				if (downX < gWidth) {
					if (downY < gHight) {
						handler.sendMessage(
							handler.obtainMessage(
									101, 8, data
											.get(sign).get(0).getId(),
									data.get(sign).get(0)));
					} else {
						if (data.get(sign) != null && data.get(sign).size() > 2) {
							handler.sendMessage(
								handler.obtainMessage(
										101,
										8, data.get(sign)
												.get(2).getId(),
										data.get(sign).get(2)));
						} else {
							break;
						}
					}

				} else {
					if (downY < gHight) {
						if (data.get(sign) != null && data.get(sign).size() > 1) {
							handler.sendMessage(
								handler.obtainMessage(
										101,
										8, data
												.get(sign).get(1).getId(),
										data.get(sign).get(1)));
						} else {
							break;
						}
					} else {
						if (data.get(sign) != null && data.get(sign).size() > 3) {
							handler.sendMessage(handler
									.obtainMessage(101,
											8,
											data.get(sign).get(3).getId(),
											data.get(sign).get(3)));
						} else {
							break;
						}
					}
				}
			}

			// Reset happens only after a tap that reached a filled slot, so the next gesture
			// starts with moveCount 0.
			start = 0;
			end = 0;
			moveCount = 0;
			break;
		}
		return true;
	}

	private static final class ViewHolder {
		public ImageView image1, image2, image3, image4;
	}

	private class MyAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater = null;

		public MyAdapter(Context context) {
			layoutInflater = LayoutInflater.from(context);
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
			return 0;
		}

		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			// Set to false when any slot on this page still has no image, which triggers the
			// delayed message further down.
			boolean isOk = true;
			
				Gallery.LayoutParams param = new Gallery.LayoutParams(
						Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT);

				ViewHolder holder;
				View layout;

				if (convertView == null) {
					holder = new ViewHolder();
					layout = layoutInflater.inflate(R.layout.posters_item, null);
					holder.image1 = (ImageView) layout.findViewById(R.id.p_img01);
					holder.image2 = (ImageView) layout.findViewById(R.id.p_img02);
					holder.image3 = (ImageView) layout.findViewById(R.id.p_img03);
					holder.image4 = (ImageView) layout.findViewById(R.id.p_img04);
					layout.setTag(holder);
				} else {
					layout = convertView;
					holder = (ViewHolder) layout.getTag();
				}
			try {
				if (position < data.size()) {
					sign = position;

					// Binding the last page sends message 100 with arg1 10, and this repeats each
					// time that page is bound again.
					if (position == data.size() - 1) {

						handler.sendMessage(handler
							.obtainMessage(100,
									10, 0));
					}

					List<PostersModel> postersModel = data.get(position);
					
					// Decodes the current page's images from file; a slot whose path is not listed
					// yet gets null.
					for (int j = 0; j < 4; j++) {
						if (position < data.size() && position >= 0) {
							if (data.get(position).get(j) != null) {
								data.get(position)
										.get(j)
										.setItemImage(
												fitSizePic(
														position, j));
							}
						}
					}

					// Fills image views 1 to 4 in slot order, using the placeholder wherever
					// decoding gave null.
					for (int i = 0; i < postersModel.size(); i++) {

						if (i == 0) {
							if (data.get(position).get(i).getItemImage() == null) {
								holder.image1.setImageBitmap(bitmap);
								isOk = false;
							} else {
								holder.image1.setImageBitmap(postersModel
										.get(i).getItemImage());
							}
						} else if (i == 1) {
							if (data.get(position).get(i).getItemImage() == null) {
								holder.image2.setImageBitmap(bitmap);
								isOk = false;
							} else {
								holder.image2.setImageBitmap(postersModel
										.get(i).getItemImage());
							}
						} else if (i == 2) {
							if (data.get(position).get(i).getItemImage() == null) {
								holder.image3.setImageBitmap(bitmap);
								isOk = false;
							} else {
								holder.image3.setImageBitmap(postersModel
										.get(i).getItemImage());
							}
						} else if (i == 3) {
							if (data.get(position).get(i).getItemImage() == null) {
								holder.image4.setImageBitmap(bitmap);
								isOk = false;
							} else {
								holder.image4.setImageBitmap(postersModel
										.get(i).getItemImage());
							}
						}
					}
					
					// While a slot is still missing, message 100 with arg1 9 and the page position
					// reaches the handler 500 ms later.
					if (!isOk) {
						handler.removeMessages(12);
						handler.sendMessageDelayed(
							handler.obtainMessage(
									100,
									9, position),
									500L);
					}
					

					// Images exactly two pages away are recycled and cleared, e.g. binding page 5
					// frees pages 3 and 7, so as the gallery moves a page at a time the decoded
					// bitmaps stay near the bound page.
					for (int j = 0; j < 4; j++) {
						if ((position - 2 >= 0)
								&& (data.get(position - 2).get(j) != null)) {
							if (data.get(position - 2).get(j).getItemImage() != null) {
								data.get(position - 2).get(j).getItemImage()
										.recycle();
								data.get(position - 2).get(j)
										.setItemImage(null);
							}
						}

						if ((position + 2 < data.size())
								&& (data.get(position + 2).get(j) != null)) {
							if (data.get(position + 2).get(j).getItemImage() != null) {
								data.get(position + 2).get(j).getItemImage()
										.recycle();
								data.get(position + 2).get(j)
										.setItemImage(null);
							}
						}

					}

					// Pages one away are decoded ahead only for slots without an image, so a swipe
					// to them can show posters at once.
					for (int j = 0; j < 4; j++) {
						if (((position + 1) < data.size())
								&& (data.get(position + 1).get(j) != null)) {
							if (data.get(position + 1).get(j).getItemImage() == null) {
								data.get(position + 1)
										.get(j)
										.setItemImage(
												fitSizePic(
														position + 1, j));
							}
						}

						if ((position - 1 >= 0)
								&& (data.get(position - 1).get(j) != null)) {
							if (data.get(position - 1).get(j).getItemImage() == null) {
								data.get(position - 1)
										.get(j)
										.setItemImage(
												fitSizePic(position - 1, j));
							}
						}

					}

				}
				
				layout.setLayoutParams(param);
				// Two gc requests follow each bind; an OutOfMemoryError while decoding is caught
				// below, and the page is returned with whatever was set before it.
				System.gc();
				System.gc();
			} catch (java.lang.OutOfMemoryError e) {
				e.printStackTrace();
				System.gc();
			}

			return layout;
		}
	}

	/**
	 * Decodes the big image of slot i on page position from the file path that
	 * PostersManager.imgs_posters holds for it. It returns null when the page is past the end,
	 * when no path is listed yet, when the file cannot be decoded, or on OutOfMemoryError. The
	 * local bitmap hides the placeholder field, which is left untouched.
	 */
	public Bitmap fitSizePic(int position, int i) {
		Bitmap bitmap = null;

		if (position >= data.size()) {
			return null;
		}

		try {

			if (PostersManager.imgs_posters.get(data.get(position).get(i)
					.getBigImage()) == null) {
				bitmap = null;
			} else {
				bitmap = BitmapFactory.decodeFile(PostersManager.imgs_posters
						.get(data.get(position).get(i).getBigImage()));
			}

		} catch (java.lang.OutOfMemoryError e) {
			e.printStackTrace();
			System.gc();
			bitmap = null;

		}

		return bitmap;
	}

}
