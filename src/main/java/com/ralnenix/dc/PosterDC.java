/*
 * Shows a swipeable gallery of posters with a header overlay that a tap toggles, plus a panel that
 * slides in over the gallery and lists the items of the poster shown. Poster images are decoded
 * from local files that PostersManager.imgs maps by image URL. PosterAdapter keeps decoded bitmaps
 * only near the poster shown and recycles those two steps away. Selecting a poster sets position
 * and bbs and starts a background thread that downloads each item's thumbnail and posts a message
 * to the handler given to the constructor. Open and close animate the panel and keep both buttons
 * unclickable until the animation ends, and clearSelf recycles every bitmap held and nulls data
 * and bbs.
 */
package com.ralnenix.dc;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnenix.main.Application;
import com.ralnenix.main.R;
import com.ralnenix.manager.PostersManager;
import com.ralnenix.model.BaoBeiDescModel;
import com.ralnenix.model.PosterModel;
import com.ralnenix.widget.AutoScrollTextView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * 海报DC
 */
public class PosterDC extends BaseDC implements View.OnTouchListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener
{
    /**
     * Static flags shared by every instance. Within this class they are only read in
     * PosterAdapter.getView.
     */
    public static boolean isNotify = true;
    public static boolean isFirst = false;
    /**
     * Receives the messages this view sends: -1000 from the back button, 101 from the thumbnail
     * loader and the gallery adapter, and 103 from item clicks.
     */
    Handler handler = null;
    PostersManager manager = null;
    Context context = null;
    View layout = null;
    Button back;
    Button close;
    Animation aClose_01; // 下降-出

    Animation aClose_02;
    AutoScrollTextView title;
    Button open;
    View itemPanel;
    // down 事件的坐标
    float x = 0;
    float y = 0;
    Button save;

    /**
     * Holds the open button. It is shown only while the header is visible and the current poster's
     * first item has a non-blank click URL.
     */
    RelativeLayout poster_open_layout;
    public Gallery mGallery;
    // 海报列表
    public List<PosterModel> data = null;

    // 当前展示海报包含的宝贝ListView 列表
    public List<BaoBeiDescModel> bbs = new ArrayList<BaoBeiDescModel>();
    /**
     * mAdapter is the MyAdapter over bbs, shown in mList. pAdapter is the PosterAdapter over data,
     * shown in mGallery.
     */
    public BaseAdapter mAdapter;
    public BaseAdapter pAdapter;

    public ListView mList;

    Animation aOpen;

    /**
     * Index of the poster on screen, which open and save act on. It is set by onItemSelected and
     * by PosterAdapter.getView for the selected row.
     */
    public int position;
    /**
     * Copy of the selected index, kept in step with position; it is -1 until something is
     * selected.
     */
    public int sign = -1;
    /**
     * Placeholder shown for posters whose image isn't decoded yet. bitmap_small plays the same
     * role for item thumbnails that haven't downloaded.
     */
    Bitmap bitmap = null;
    Bitmap bitmap_small = null;

    /**
     * Only the most recently started thumbnail loader is kept here.
     */
    Thread picThread;

    TextView desc_title;
    LinearLayout headlayout;
    AlphaAnimation aGetin;

    AlphaAnimation aGetout;

    /**
     * init builds layout, so addView has to come after it. The 0, 0 passed are ignored because
     * init uses the Application screen size.
     */
    public PosterDC(Context context, Handler h, PostersManager manager)
    {

        super(context);

        this.context = context;
        this.handler = h;
        this.manager = manager;

        init(h, 0, 0);

        addView(layout);
    }

    /**
     * 释放资源
     */
    public void clearSelf()
    {
        // Goes through every poster and recycles its image and each of its items' thumbnails. It
        // then does the same for the current bbs list and the two placeholders, nulling each
        // reference so recycled bitmaps are no longer referenced here.
        if (data != null)
        {
            for (int i = 0; i < data.size(); i++)
            {
                if (data.get(i).getImg() != null)
                {
                    data.get(i).getImg().recycle();
                    data.get(i).setImg(null);
                }
                if (data.get(i).getBbs() != null)
                {
                    for (int j = 0; j < data.get(i).getBbs().size(); j++)
                    {
                        if (data.get(i).getBbs().get(j).getPic_bitmap() != null)
                        {
                            data.get(i).getBbs().get(j).getPic_bitmap()
                                    .recycle();
                            data.get(i).getBbs().get(j).setPic_bitmap(null);
                        }
                    }
                    data.get(i).getBbs().clear();
                }
            }
            data.clear();
            data = null;
        }

        if (bbs != null)
        {
            for (int i = 0; i < bbs.size(); i++)
            {
                if (bbs.get(i).getPic_bitmap() != null)
                {
                    bbs.get(i).getPic_bitmap().recycle();
                    bbs.get(i).setPic_bitmap(null);
                }
            }
            bbs.clear();
            bbs = null;
        }

        if (bitmap != null)
        {
            bitmap.recycle();
            bitmap = null;
        }

        if (bitmap_small != null)
        {
            bitmap_small.recycle();
            bitmap_small = null;
        }
    }

    @Override
    public void init(Handler h, int SWidth, int SHeight)
    {
        // The SWidth and SHeight arguments are not used; the Application screen size is passed to
        // BaseDC instead.
        super.init(h, Application.ScreenWidth, Application.ScreenHeight);
        // Starts empty, so the gallery has no items until data is filled and pAdapter is notified.
        data = new ArrayList<PosterModel>();

        bitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.big_formal_taobao);

        bitmap_small = BitmapFactory.decodeResource(context
                .getApplicationContext().getResources(),
                R.drawable.small_formal_baobei);

        layout = inflater.inflate(R.layout.poster_list, null);

        // The layout is inflated without a parent, so it gets no layout params from one; they are
        // set here to fill the parent in both directions.
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));

        back = (Button) layout.findViewById(R.id.poster_back);
        poster_open_layout = (RelativeLayout) layout
                .findViewById(R.id.poster_open_layout);
        title = (AutoScrollTextView) layout.findViewById(R.id.poster_title);
        title.requestFocus();
        back.setOnClickListener(this);

        mGallery = (Gallery) layout.findViewById(R.id.poster_gallery);
        pAdapter = new PosterAdapter(context);
        mGallery.setAdapter(pAdapter);

        mGallery.setOnItemSelectedListener(this);

        // Treats a short touch on the gallery as a tap that toggles the header controls. The
        // listener returns false, so the gallery still gets every event and can scroll and fling
        // as usual.
        mGallery.setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {

                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        x = event.getX();
                        y = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:

                        // A tap is a down/up pair that moves at most 10 px on each axis. For
                        // example, down at (100,200) and up at (108,195) toggles the header, while
                        // up at (130,200) is a swipe and changes nothing. If back is GONE, neither
                        // branch runs.
                        if (Math.abs(event.getX() - x) <= 10
                                && Math.abs(event.getY() - y) <= 10)
                        {

                            if (back.getVisibility() == View.VISIBLE)
                            {
                                invisibliteBtn();
                            }
                            else if (back.getVisibility() == View.INVISIBLE)
                            {
                                visibliteBtn();
                            }
                        }

                        break;
                }

                return false;
            }
        });
        headlayout = (LinearLayout) layout.findViewById(R.id.head);

        aOpen = AnimationUtils.loadAnimation(context, R.anim.scale_animation);

        aClose_01 = AnimationUtils.loadAnimation(context,
                R.anim.scale_animation_03);

        aClose_02 = AnimationUtils.loadAnimation(context,
                R.anim.scale_animation_02);

        // A 700 ms fade in and a 700 ms fade out.
        aGetin = new AlphaAnimation(0, 1);
        aGetin.setDuration(700);

        aGetout = new AlphaAnimation(1, 0);
        aGetout.setDuration(700);

        itemPanel = layout.findViewById(R.id.poster_layout);

        open = (Button) layout.findViewById(R.id.poster_open);

        close = (Button) layout.findViewById(R.id.poster_close);
        save = (Button) layout.findViewById(R.id.poster_savePic);

        desc_title = (TextView) layout.findViewById(R.id.pl_title);
        // Close stays hidden until the panel is opened; open and close swap visibility on each
        // open and close.
        close.setVisibility(View.GONE);

        mAdapter = new MyAdapter(context);
        mList = (ListView) layout.findViewById(R.id.poster_list);
        mList.setAdapter(mAdapter);

        // onTouch returns true for poster_layout, so touches on the open panel are consumed there.
        itemPanel.setOnTouchListener(this);

        mList.setOnItemClickListener(this);

        // Hands every touch on the item list to the gallery too, so a horizontal swipe over the
        // list still pages the posters. Returning false lets the list keep its own scrolling and
        // item clicks.
        mList.setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {

                PosterDC.this.mGallery.onTouchEvent(event);
                return false;
            }
        });
        open.setOnClickListener(this);
        close.setOnClickListener(this);
        save.setOnClickListener(this);

        setheadHeight();
    }

    public void setheadHeight()
    {
        // Each recognised size gets the same 4/30 of the screen height, using integer division:
        // 800 gives 106, 854 gives 113, 480 gives 64 and 320 gives 42. Any other size keeps the
        // height from the layout file.
        if (ScreenWidth == 240 && ScreenHeight == 320)
        {
            headlayout.getLayoutParams().height = ((ScreenHeight * 4) / 30);
        }
        else if (ScreenWidth == 480 && ScreenHeight == 800)
        {
            headlayout.getLayoutParams().height = ((ScreenHeight * 4) / 30);
        }
        else if (ScreenWidth == 320 && ScreenHeight == 480)
        {
            headlayout.getLayoutParams().height = ((ScreenHeight * 4) / 30);
        }
        else if (ScreenWidth == 480 && ScreenHeight == 854)
        {
            headlayout.getLayoutParams().height = ((ScreenHeight * 4) / 30);
        }
    }

    @Override
    public void onClicked(View v)
    {
        switch (v.getId())
        {
            case R.id.poster_open:
                openWithAnimation();
                break;
            case R.id.poster_close:
                closeWithAnimation();

                break;
            case R.id.poster_back:
                // Only posts -1000 to the constructor's handler; what follows depends on that
                // handler.
                handler.sendEmptyMessage(-1000);
                break;
            case R.id.poster_savePic:
                // position must index a poster that still exists; if data is null or too short,
                // nothing is saved.
                if (data != null && data.size() > position)
                    savePic(data.get(position).getImgUrl(), data.get(position)
                            .getShort_title());
                break;
            default:
                break;
        }
    }

    private void openWithAnimation()
    {
        // Points bbs at the selected poster's items, so MyAdapter and the loader read them. getPic
        // then restarts the loader for that list.
        bbs = data.get(position).getBbs();
        getPic();
        // Both buttons stay unclickable until aOpen ends, so a second tap cannot start the close
        // animation halfway through an open.
        close.setClickable(false);
        open.setClickable(false);
        open.setVisibility(View.GONE);
        close.setVisibility(View.VISIBLE);
        itemPanel.setVisibility(View.VISIBLE);
        itemPanel.startAnimation(aOpen);
        // Setting the listener replaces the previous one, so each run of aOpen re-enables the
        // buttons only once.
        aOpen.setAnimationListener(new Animation.AnimationListener()
        {

            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {

                close.setClickable(true);
                open.setClickable(true);
            }
        });

    }

    /**
     * The buttons swap at once, but hiding the panel and freeing thumbnails wait for the end of
     * aClose_01, so the list stays drawn while it animates out.
     */
    private void closeWithAnimation()
    {
        open.setVisibility(View.VISIBLE);
        close.setVisibility(View.GONE);
        itemPanel.startAnimation(aClose_01);
        close.setClickable(false);
        open.setClickable(false);
        aClose_01.setAnimationListener(new Animation.AnimationListener()
        {

            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // interrupt sets the loader's stopped flag, so it stops before its next item
                // instead of filling thumbnails that are about to be recycled.
                if (picThread != null && picThread.isAlive())
                {

                    picThread.interrupt();

                }

                itemPanel.setVisibility(View.GONE);
                if (mList != null)
                {
                    mList.removeAllViewsInLayout();
                }

                Log.e("bbs", "bbs : "
                        + (bbs == null ? "null" : bbs.size() + ""));
                // Only the thumbnails are recycled; bbs keeps its items. Reopening the same poster
                // calls getPic again, which downloads them anew.
                if (bbs != null && bbs.size() > 0)
                {
                    for (int i = 0; i < bbs.size(); i++)
                    {
                        if (bbs.get(i).getPic_bitmap() != null)
                        {
                            bbs.get(i).getPic_bitmap().recycle();
                            bbs.get(i).setPic_bitmap(null);
                        }
                    }
                }

                // Hints to the collector after freeing the thumbnails, then makes both buttons
                // clickable again.
                System.gc();
                System.gc();
                System.gc();
                close.setClickable(true);
                open.setClickable(true);
            }
        });

    }

    /**
     * Synchronized because it is called both from the UI thread (openWithAnimation) and from the
     * worker started in onItemSelected. Without it, two calls could both see the old thread and
     * start two loaders.
     */
    public synchronized void getPic()
    {
        // picThread is overwritten on each call, so the previous download thread is stopped first.
        // Only the most recently started one can be interrupted from closeWithAnimation.
        if (picThread != null && picThread.isAlive())
        {
            picThread.interrupt();
        }
        picThread = new Thread()
        {
            // Set by the overridden interrupt and checked before each item, so an in-flight
            // download still completes but no further one begins.
            boolean stopped = false;

            @Override
            public void run()
            {

                try
                {
                    // Interrupting during this 700 ms wait throws InterruptedException, which the
                    // outer catch takes, so the loader ends without downloading anything.
                    Thread.sleep(700);

                    // bbs is read from the field on every pass, so if another selection reassigns
                    // it during the loop, the remaining indexes are taken from the new list.
                    if (bbs != null)
                    {
                        for (int i = 0; i < bbs.size(); i++)
                        {
                            if (stopped)
                            {
                                break;
                            }
                            InputStream in = null;
                            try
                            {

                                String url = bbs.get(i).getPic_url();
                                if (url != null && !url.trim().equals(""))
                                {

                                    // Appends a size suffix to the stored URL as it is; for
                                    // example, img/a.jpg becomes img/a.jpg_100x100.jpg. Null or
                                    // blank URLs are skipped, with no message.
                                    url = url + "_100x100.jpg";

                                    URL Url = new URL(url);
                                    URLConnection conn = Url.openConnection();
                                    // Only the connection wait is limited, to 5000 ms.
                                    conn.setConnectTimeout(5000);

                                    conn.connect();
                                    in = conn.getInputStream();

                                    // decodeStream gives null for data it cannot decode. That null
                                    // is stored, and MyAdapter then shows bitmap_small for the
                                    // row.
                                    Bitmap pic_bitmap = BitmapFactory
                                            .decodeStream(in);

                                    bbs.get(i).setPic_bitmap(pic_bitmap);

                                    // One message (what 101, arg1 19) is posted for each thumbnail
                                    // stored.
                                    handler.sendMessage(handler.obtainMessage(101, 19, 0));

                                }

                            }
                            catch (Exception e)
                            {
                                // A failure on one item is logged, and the loop moves on to the
                                // next item.
                                e.printStackTrace();
                            }
                            finally
                            {
                                try
                                {
                                    if (in != null)
                                    {
                                        in.close();
                                    }
                                }
                                catch (IOException e)
                                {
                                    e.printStackTrace();
                                }
                            }

                        }

                        // The thread was built without a Runnable, so Thread.run does nothing
                        // here.
                        super.run();
                    }
                }
                catch (Exception e1)
                {
                    e1.printStackTrace();
                }
            }

            // Setting the flag as well as interrupting stops the loader both while it sleeps and
            // between items.
            @Override
            public void interrupt()
            {

                stopped = true;
                super.interrupt();
            }
        };

        picThread.start();
    }

    /**
     * Decodes the poster at the given index from the file that PostersManager.imgs maps to its
     * image URL. It returns null when the index is past the end, when no file is known, or when
     * decoding runs out of memory. Only OutOfMemoryError is caught, so callers keep the index
     * non-negative.
     */
    public Bitmap fitSizePic(int position)
    {
        if (position >= data.size())
        {
            return null;
        }

        Bitmap bitmap = null;
        try
        {
            if (PostersManager.imgs
                    .get(data.get(position).getImgUrl()) == null)
            {
                return null;
            }
            bitmap = BitmapFactory.decodeFile(PostersManager.imgs.get(data
                    .get(position).getImgUrl()));
        }
        catch (OutOfMemoryError e)
        {
            e.printStackTrace();
            System.gc();
            System.gc();
        }
        return bitmap;
    }

    /**
     * Copies the cached poster file into the device gallery through MediaStore. It does nothing if
     * src is blank or no cached path exists for it, and a blank name is replaced by the current
     * time in milliseconds. The title is the name plus the time in brackets, so "Spring" saved at
     * 12345 ms becomes "Spring(12345).jpg".
     */
    public void savePic(String src, String name)
    {

        if (src == null || src.trim().equals(""))
        {
            return;
        }

        if (name == null || name.trim().equals(""))
        {
            name = System.currentTimeMillis() + "";
        }
        boolean fisFlag = false;
        FileInputStream fis = null;
        boolean fosFlag = false;
        FileOutputStream fos = null;
        String path = PostersManager.imgs.get(src);

        if (path == null || path.trim().equals(""))
        {
            return;
        }

        try
        {
            ContentResolver cr = context.getContentResolver();

            Bitmap bitmap = BitmapFactory.decodeFile(path);

            // A file that won't decode gives a null bitmap and the failure toast, the same as an
            // exception does.
            if (bitmap != null)
            {
                MediaStore.Images.Media
                        .insertImage(cr, bitmap, name + "("
                                + System.currentTimeMillis() + ")" + ".jpg",
                                "天籁传音-美图");

                Toast.makeText(context, "已成功保存到相册..", Toast.LENGTH_SHORT)
                        .show();
            }
            else
            {
                Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show();
        }
        finally
        {
            try
            {
                if (fosFlag)
                {
                    fos.close();
                }
                if (fisFlag)
                {
                    fis.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Consumes touches only on the item panel; every other view gets false, so normal handling
     * continues.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        boolean res = false;

        switch (v.getId())
        {
            case R.id.poster_layout:
                res = true;
                break;
            default:
                break;
        }

        return res;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id)
    {

        // position here is the row in the item list, not the poster index. The handler gets what
        // 103, arg1 7 and the row as arg2.
        if (bbs != null && bbs.get(position) != null)
        {

            handler.sendMessage(handler.obtainMessage(103, 7, position));

        }
        else
        {
            Toast.makeText(context, "请求失败,请重试..", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * A null or blank title falls back to "逛逛". init and startScroll are called again so the
     * scroll restarts with the new text.
     */
    public void setTitle(String title)
    {

        this.title.requestFocus();
        if (title != null && !"".equals(title.trim()))
        {
            this.title.setText(title);
        }
        else
        {
            this.title.setText("逛逛");
        }
        this.title.init();

        this.title.startScroll();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view,
            final int position, long id)
    {
        // Open, save, the picture loader and the description follow the poster shown.
        PosterDC.this.position = position;
        sign = position;
        // Shows the description of the newly selected poster at once, before its items load.
        desc_title.setText(data.get(position).getDesc());

        // An open panel is hidden straight away without animation, together with the open area and
        // the close button, so items of the previous poster are not left showing.
        if (itemPanel.getVisibility() == View.VISIBLE)
        {
            itemPanel.setVisibility(View.INVISIBLE);
            poster_open_layout.setVisibility(View.INVISIBLE);
            close.setVisibility(View.INVISIBLE);
        }

        // Runs getPic on a separate thread. getPic is synchronized, so this wait does not block
        // the UI thread.
        Thread t = new Thread()
        {
            @Override
            public void run()
            {

                try
                {
                    // Uses the final parameter, not the field, so this worker loads the poster
                    // selected by this call even if a later selection has moved position.
                    bbs = data.get(position).getBbs();

                    getPic();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

        };

        t.start();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {

    }

    /**
     * Hides the header controls and the description. The close button's visibility is left as it
     * is and only redrawn.
     */
    public void invisibliteBtn()
    {
        poster_open_layout.setVisibility(View.INVISIBLE);

        save.setVisibility(View.INVISIBLE);
        desc_title.setVisibility(View.INVISIBLE);

        back.setVisibility(View.INVISIBLE);

        poster_open_layout.invalidate();
        back.invalidate();

        close.invalidate();
        save.invalidate();
    }

    /**
     * Shows the open area whatever the current poster has; PosterAdapter.getView is where it gets
     * hidden for posters with no usable click URL.
     */
    public void visibliteBtn()
    {
        poster_open_layout.setVisibility(View.VISIBLE);
        save.setVisibility(View.VISIBLE);
        desc_title.setVisibility(View.VISIBLE);

        back.setVisibility(View.VISIBLE);

        back.invalidate();
        close.invalidate();

        desc_title.invalidate();

        save.invalidate();
    }

    private class PosterAdapter extends BaseAdapter
    {

        LayoutInflater inflater = null;

        public PosterAdapter(Context context)
        {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount()
        {
            // Returns 0 when data is null, so the gallery can still ask for its count after
            // clearSelf.
            return (data != null && data.size() > 0) ? data.size() : 0;
        }

        @Override
        public Object getItem(int position)
        {
            return data.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // position records the poster shown, which open and save act on; the Gallery also
            // binds its neighbours.
            boolean shown = position == mGallery.getSelectedItemPosition();
            if (shown)
                PosterDC.this.position = position;

            View v = null;
            ViewHolder holder = null;
            if (convertView == null)
            {
                holder = new ViewHolder();
                v = inflater.inflate(R.layout.poster_list_item, null);

                holder.img = (ImageView) v.findViewById(R.id.pli_img);

                v.setTag(holder);
            }
            else
            {
                v = convertView;
                holder = (ViewHolder) v.getTag();
            }

            // Every poster bind refreshes the item list and sets its adapter again, so the list
            // rebuilds from whatever bbs holds now.
            if (mList != null && mAdapter != null)
            {
                mAdapter.notifyDataSetChanged();
                mList.setAdapter(mAdapter);

            }

            try
            {
                if (position < data.size())
                {
                    if (shown)
                        sign = position;

                    if (position < data.size())
                    {

                        // Each bind decodes the poster from its file again and stores the result
                        // on the model.
                        data.get(position).setImg(fitSizePic(position));

                        if (shown)
                            desc_title.setText(data.get(position).getDesc());
                        System.gc();
                        System.gc();
                    }

                    // If there is no file yet, the placeholder is shown and, after any pending
                    // message 13 is removed, a message (what 101, arg1 18, arg2 the poster index)
                    // is posted 500 ms later.
                    if (data.get(position).getImg() == null)
                    {
                        holder.img.setImageBitmap(bitmap);

                        handler.removeMessages(13);
                        handler.sendMessageDelayed(handler.obtainMessage(
                                101, 18, position), 500);

                    }
                    else
                    {
                        holder.img.setImageBitmap(data.get(position).getImg());
                    }

                    // The open button appears only when the first item has a non-blank click URL
                    // and the header is visible; otherwise the whole open area is hidden.
                    if (data.get(position).getBbs() != null
                            && data.get(position).getBbs().size() > 0
                            && data.get(position).getBbs().get(0)
                                    .getClick_url() != null
                            && !data.get(position).getBbs().get(0)
                                    .getClick_url().trim().equals(""))
                    {

                        if (back.getVisibility() == View.VISIBLE)
                        {
                            poster_open_layout.setVisibility(View.VISIBLE);
                            open.setVisibility(View.VISIBLE);
                        }

                    }
                    else
                    {
                        poster_open_layout.setVisibility(View.INVISIBLE);
                    }

                    open.invalidate();

                    // 释放内存
                    if (position - 2 >= 0
                            && data.get(position - 2).getImg() != null)
                    {
                        data.get(position - 2).getImg().recycle();
                        data.get(position - 2).setImg(null);
                        System.gc();
                    }
                    if (position + 2 < data.size()
                            && data.get(position + 2).getImg() != null)
                    {
                        data.get(position + 2).getImg().recycle();
                        data.get(position + 2).setImg(null);
                        System.gc();
                    }

                    if (position + 1 < data.size()
                            && data.get(position + 1).getImg() == null)
                    {
                        data.get(position + 1).setImg(
                                fitSizePic(position + 1));
                    }

                    if (position - 1 >= 0
                            && data.get(position - 1).getImg() == null)
                    {
                        data.get(position - 1).setImg(
                                fitSizePic(position - 1));
                    }

                }

                if (!isNotify && isFirst)
                {
                    data.size();
                }
            }
            catch (OutOfMemoryError e)
            {
                e.printStackTrace();
                System.gc();
                System.gc();
            }
            catch (Exception e)
            {

            }

            return v;
        }
    }

    /**
     * Caches the poster row's image view in the row's tag so a reused row skips findViewById.
     */
    private static final class ViewHolder
    {
        ImageView img;

    }

    /**
     * Caches the image, title and price views of an item row.
     */
    private static final class Holder
    {
        ImageView img;
        TextView title;
        TextView price;
    }

    /**
     * Reads the bbs field on every call, so after bbs is pointed at another poster's items the
     * list shows them once it is notified or reset.
     */
    private class MyAdapter extends BaseAdapter
    {

        LayoutInflater inflat;

        public MyAdapter(Context context)
        {
            this.inflat = LayoutInflater.from(context);
        }

        @Override
        public int getCount()
        {
            return bbs.size();
        }

        @Override
        public Object getItem(int position)
        {
            return bbs.get(position);
        }

        @Override
        public long getItemId(int position)
        {

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {

            View v = null;
            try
            {
                Holder holder = null;
                if (convertView == null)
                {
                    holder = new Holder();

                    v = inflat.inflate(R.layout.poster_baobei_item, null);

                    holder.img = (ImageView) v.findViewById(R.id.pbb_pic);

                    holder.title = (TextView) v.findViewById(R.id.pbb_title);
                    holder.price = (TextView) v.findViewById(R.id.pbb_price);

                    v.setTag(holder);
                }
                else
                {
                    v = convertView;

                    holder = (Holder) v.getTag();
                }

                // closeWithAnimation recycles thumbnails while rows may still be bound, so
                // recycled ones are replaced by bitmap_small.
                if (bbs.get(position).getPic_bitmap() != null
                        && !bbs.get(position).getPic_bitmap().isRecycled())
                {
                    holder.img.setImageBitmap(bbs.get(position)
                            .getPic_bitmap());
                }
                else
                {
                    holder.img.setImageBitmap(bitmap_small);
                }

                holder.title.setText(bbs.get(position).getTitle());
                holder.price.setText(bbs.get(position).getPrice());

            }
            catch (Exception e)
            {
                // A bind failure is logged and whatever view was set up is returned.
                e.printStackTrace();
            }
            return v;
        }

    }

}
