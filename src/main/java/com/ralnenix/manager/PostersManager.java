/*
 * Drives a poster-browsing flow from one Android Handler. The message's what field (a VIEW_ code)
 * picks the screen: posters list, single poster list, channel picker or buy page. Its arg1 (a
 * FLAG_ code) picks the step, and the matching doXxx method handles it. Entering a screen posts a
 * delayed ENTER_END step. That step shows a spinner and asks the PostersEngine to fill that
 * screen's data; the engine holds this handler. The END steps read a result flag from arg2, where
 * anything but 1 shows a "no data" toast, and then refresh the screen's adapter. The floor field
 * records the screen on top, so a back message (-1000) releases only that screen's controller,
 * while a quit (-1001) releases all of them. initDC must run before showDC or any screen message,
 * because it creates psdc and engine.
 */
package com.ralnenix.manager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.ralnenix.dc.PosterBuyDC;
import com.ralnenix.dc.PosterDC;
import com.ralnenix.dc.PostersChanelDC;
import com.ralnenix.dc.PostersDC;
import com.ralnenix.engine.PostersEngine;
import com.ralnenix.main.Application;
import com.ralnenix.main.Configs;
import com.ralnenix.model.BaoBeiSearchTypeModel;
import com.ralnenix.model.PostersModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PostersManager extends BaseManager{
	/**
	 * 路由
	 * */
	public final static int FLAG_POSTERS_LIST_ENTER = 0;//LIST 进入
	/**
	 * Each FLAG value travels in Message.arg1 and is read by the single doXxx method that the
	 * VIEW_ code in what selects.
	 */
	public final static int FLAG_POSTERS_LIST_ENTER_END = 1;
	public final static int FLAG_POSTERS_LIST_GETDATA = 2;
	public final static int FLAG_POSTERS_LIST_GETDATA_END = 3;
	public final static int FLAG_POSTERS_LIST_REFRESH = 4;
	
	public final static int FLAG_POSTERS_CHANEL_ENTER = 5;//频道 进入
	public final static int FLAG_POSTERS_CHANEL_ENTER_END = 6;
	
	public final static int FLAG_POSTER_BUY_ENTER = 7;//购买 进入
	
	public final static int FLAG_POSTER_LIST_ENTER = 8;//POSTER LISt 进入
	public final static int FLAG_POSTERS_LOAD_SPECIL_POSITION_IMG=9;//加载指定行 大图、logo、同步

	public final static int FLAG_POSTERS_GETMORE_DATA = 10;//加载更多数据
	public final static int FLAG_POSTERS_CHANEL_GETDATA_END = 11;
	public final static int FLAG_POSTERS_CHANE_REFRESH = 12;
	public final static int FLAG_POSTERS_CHANE_TO_POSTERS = 13;
	public final static int FLAG_POSTERS_FROM_CHANEL = 14;
	
	public final static int FLAG_POSTER_LIST_ENTER_END = 15;
	public final static int FLAG_POSTER_LIST_GETDATA_END = 16;
	public final static int FLAG_POSTER_LIST_REFRESH = 17;
	public final static int FLAG_POSTER_LOAD_SPECIL_POSITION_IMG = 18;
	public final static int FLAG_POSTER_LIST_REFRESH_LIST = 19;

	public final static int FLAG_POSTER_BUY_ENTER_END = 20;
	public final static int FLAG_POSTER_BUY_GET_COMMODITY_URL_END = 21;

	
	
	
	/**
	 * 分区
	 * */
	public final static int FLOOR_POSTERS_LIST = 1001;	
	/**
	 * FLOOR values are kept in floor. clearTheSpecilDC uses them to choose which controller to
	 * release and which floor becomes current: buy goes to poster list, poster list and channel go
	 * to posters list, and posters list goes to 0.
	 */
	public final static int FLOOR_POSTER_LIST = 10012;	
	public final static int FLOOR_POSTERS_CHANEL = 1004;	
	public final static int FLOOR_POSTER_BUY = 1003;	
	

	/**
	 * 界面控制器
	 * */
	public final static int VIEW_POSTERS_LIST = 0x64;
	/**
	 * VIEW codes 0x64 to 0x67 (100 to 103) share the handler switch with the negative control
	 * codes -1000, -1001, -100 and -101, and do not overlap them.
	 */
	public final static int VIEW_POSTER_LIST = 0x65;
	public final static int VIEW_POSTERS_CHANEL = 0x66;
	public final static int VIEW_POSTER_BUY = 0x67;
	/**
	 * Name of the preferences file whose "chanel_name" entry holds the chosen channel.
	 */
	public static String USER_POSTERS_CHANEL = "user_posters_chanel"; 

	
	/**
	 * 能被释放掉的handler信号延时
	 * */
	private long delayMillis = 800;
	
	
	/**
	 * Static, yet each constructor call replaces it with a new map, so a second PostersManager
	 * drops the map the first one filled.
	 */
	public static Map<String,String> imgs_posters = null;//所有画报大图IMG

	/*全局IMG*/
	public static Map<String,String> imgs = null;//所有画报大图IMG
	/**
	 * 当前使用分区，清除全部界面控制器时会初始化为 零。
	 * */
	private int floor= 0;
	/**
	 * Index into pdc.bbs of the item being bought; it is set from arg2 on FLAG_POSTER_BUY_ENTER
	 * and read again by the later buy steps.
	 */
	private int position = 0;
	/**
	 * Id of the poster group that was opened; it is passed as a string to getPosterList.
	 */
	private int itemId  = 0; 
	

	/**
	 * Each screen controller stays null until its screen is entered, and is set back to null after
	 * clearSelf.
	 */
	PostersDC psdc = null;
	PostersChanelDC pcdc = null;
	PosterDC pdc = null;
	PosterBuyDC pBuydc = null;
	/*********MODLE*********/
	PostersEngine engine = null;

	/**
	 * 全局Context
	 * */
	Context context = null;
	/**
	 * Created on first use and reused, so it keeps the context it was built with.
	 */
	ProgressDialog pd = null;
	
	/**
	 * 标题 
	 * */
	public String name =""; 
	
	public List<BaoBeiSearchTypeModel> data = null; 
	/**
	 * Paging for the posters list. page is incremented before every request, so the first request
	 * after a reset asks for page 1. isMore becomes false once an ENTER_END reports arg2 other
	 * than 1, and that stops GETMORE requests.
	 */
	public boolean isMore = true;
	public int page =0;

	public PostersManager(Context c){
		context = c;
		data = new ArrayList<BaoBeiSearchTypeModel>();
		imgs_posters = new HashMap<String,String>();
	}
	@Override
	protected void initHandler(){
		 handler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					// Back: the screen's controller is released 800 ms after back() through -100,
					// not at once.
					case -1000:
						back();
						sendMessageDelayed(obtainMessage(-100), delayMillis);
						break;
					case -1001:
						quit();
						// Pending clears are cancelled first, so only the single -101 posted next
						// runs.
						removeMessages(-100);
						removeMessages(-101);
						sendMessageDelayed(obtainMessage(-101), delayMillis);
						break;
					case -100:clearTheSpecilDC();
						break;
					case -101:clearAllDC();
						break;
					case VIEW_POSTERS_LIST:{
						// Posters-list messages are dropped once psdc has been cleared; the other
						// screens test their controller inside their handlers.
						if(psdc!=null)doPostersList(msg);
					}
					break;	
					case VIEW_POSTER_LIST:{
						doPosterList(msg);
					}
					break;		
					case VIEW_POSTERS_CHANEL:{
						doPostersChanel(msg);
					}
					break;		
					case VIEW_POSTER_BUY:{
						doPosterBuy(msg);
					}
					break;		
					}
					super.handleMessage(msg);
				}
			};
	}
	
	
	protected void doPostersList(Message msg){
		switch (msg.arg1) {
		case FLAG_POSTERS_LIST_ENTER:{
			floor = FLOOR_POSTERS_LIST;
		    showWaitDialog();
			// Pre-increment: with page reset to 0, this asks for page 1.
			engine.getPostersData(psdc.data,++page);
		}
		break;	
		case FLAG_POSTERS_LIST_ENTER_END:{
			dismissWaitDialog();
			if(msg.arg2!=1) { isMore = false; Toast.makeText(context, "暂无画报信息..", Toast.LENGTH_LONG).show(); }
			psdc.mAdapter.notifyDataSetChanged();
			// A second refresh follows 800 ms later.
			handler.sendMessageDelayed(handler.obtainMessage(VIEW_POSTERS_LIST,FLAG_POSTERS_LIST_REFRESH,0), delayMillis);
		}
		 
		break;	
		case FLAG_POSTERS_LIST_REFRESH:{
			
			psdc.mAdapter.notifyDataSetChanged();
		}
		break;	
		case FLAG_POSTERS_LOAD_SPECIL_POSITION_IMG:{
			
			// Images are requested only when arg2 still equals the controller's sign, so a request
			// for a row that has been replaced is ignored.
			if(msg.arg2==psdc.sign){
				 engine.getTheSpecilPositonImg(msg.arg2,psdc.data);
			}
		}
		break;	
		case FLAG_POSTERS_GETMORE_DATA:{
			// Once isMore is false, scrolling for more data sends no request and shows no spinner.
			if(isMore){showWaitDialog();
			    engine.getPostersData(psdc.data,++page);}
		}
		break;	
		// Sent by the channel switch after page was reset, so this fetches page 1 of the new
		// channel.
		case FLAG_POSTERS_FROM_CHANEL:{
			showWaitDialog();
		    engine.getPostersData(psdc.data,++page);
		}
		break;	
		default:
			break;
		}
	}
	
	protected void doPostersChanel(Message msg){
		switch (msg.arg1) {
		case FLAG_POSTERS_CHANEL_ENTER:{
			floor = FLOOR_POSTERS_CHANEL;
			
			pcdc = new  PostersChanelDC(context, handler, this);
			enterDC(pcdc);
			handler.sendMessageDelayed(
					handler.obtainMessage(VIEW_POSTERS_CHANEL,FLAG_POSTERS_CHANEL_ENTER_END,0), delayMillis);
		}
		break;	
		
		case FLAG_POSTERS_CHANEL_ENTER_END:{
			// pcdc may have been released by a back message during the 800 ms delay.
			if(pcdc!=null){
				showWaitDialog();
			    engine.getPosterChanels(pcdc.data);
			}
		}
		 
		break;	
		case FLAG_POSTERS_CHANEL_GETDATA_END:{
			dismissWaitDialog();
			if(msg.arg2==1){
				
			}else{
				 Toast.makeText(context, "暂无频道信息..", Toast.LENGTH_LONG).show();
			}
			
			if(pcdc!=null)pcdc.mAdapter.notifyDataSetChanged();
			
		}
		break;	
		case FLAG_POSTERS_CHANE_REFRESH:{
			if(pcdc!=null)pcdc.mAdapter.notifyDataSetChanged();
		}
		break;	
		case FLAG_POSTERS_CHANE_TO_POSTERS:{
			
			try {
				
				// A reload happens only when the label differs from the stored channel, which
				// defaults to "明星". For example, a label of "明星" with nothing stored matches and
				// triggers no reload.
				if(psdc.chanel.getText().toString()==null||!psdc.chanel.getText().toString().trim().equals(context.getSharedPreferences(USER_POSTERS_CHANEL, 
					    Context.MODE_APPEND).getString("chanel_name", "明星"))){
						
					// Paging and the old rows are reset before the delayed FROM_CHANEL fetch
					// starts again at page 1.
					page = 0;
		isMore = true;
					psdc.data.clear();
					psdc.mAdapter.notifyDataSetChanged();
					
			        handler.sendMessageDelayed(handler.obtainMessage(VIEW_POSTERS_LIST,FLAG_POSTERS_FROM_CHANEL, 0), delayMillis);
				}
				
				psdc.chanel.setText(context.getSharedPreferences(USER_POSTERS_CHANEL, 
					    Context.MODE_APPEND).getString("chanel_name", "明星"));
				
				// Leaves the channel screen through the normal back path, so pcdc is released 800
				// ms later.
				handler.sendEmptyMessage(-1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		break;	
		default:
			break;
		}
	}
	protected void doPosterBuy(Message msg){
		switch (msg.arg1) {
		case FLAG_POSTER_BUY_ENTER:{
			
			// Three gates apply in order: the feature flag, then login, then account sync. Only
			// when all pass is the buy screen opened.
			if(Configs.baobei==1){
				position = msg.arg2;
				if(Configs.isLogin){
					if(engine.isSynchronizeTaoBao()){
						floor = FLOOR_POSTER_BUY;
						
						name =pdc.bbs.get(position).getTitle();
						pBuydc = new PosterBuyDC(context, handler, this);
						enterDC(pBuydc);
						handler.sendMessageDelayed(
								handler.obtainMessage(VIEW_POSTER_BUY,FLAG_POSTER_BUY_ENTER_END,0), delayMillis);
					}else{
						// The buy screen is not opened here; synToTaoBaoEnd opens it with obj "1".
						Application.baoBeiManager.synToTaoBao(BaoBeiManager.VIEWS_FROM.FROM_POSTER, context);
					}
					
				}else{
					showLoginDialogBaobei(this);
				}
			}else{
				Toast.makeText(context, "该功能不可用", Toast.LENGTH_LONG).show();
			}
		}
		break;	
		
		case FLAG_POSTER_BUY_ENTER_END:{
			// obj "1" marks entry from synToTaoBaoEnd, which resets baoBeiManager's sync state
			// first.
			if(msg.obj!=null&&((String)msg.obj).trim().equals("1")){
				  Application.baoBeiManager.clearBaoBeiSyn();
			  }
				showWaitDialog();
				// The commodity URL is expected back as FLAG_POSTER_BUY_GET_COMMODITY_URL_END,
				// with the URL in obj.
				engine.toCommodityPage(pdc.bbs.get(position));
		}
		break;	
		
		case FLAG_POSTER_BUY_GET_COMMODITY_URL_END:{
			// A null or blank URL closes the spinner and shows a toast; otherwise the spinner is
			// left open while pBuydc loads the page.
			if(msg.obj==null||((String)msg.obj).trim().equals("")){
				dismissWaitDialog();
				Toast.makeText(context, "网址错误..", Toast.LENGTH_LONG).show();
			}else{
				pBuydc.loadURL((String)msg.obj);
			}
		}
		break;			
		default:
			break;
		}
	}
	protected void doPosterList(Message msg){
		   switch (msg.arg1) {
		case FLAG_POSTER_LIST_ENTER:{
			floor = FLOOR_POSTER_LIST;
			
			// arg2 carries the group id and obj must be a PostersModel, because it is cast without
			// a check.
			itemId =  msg.arg2;
			pdc = new PosterDC(context, handler, this);
			
			pdc.setTitle(((PostersModel)msg.obj).getShort_title());		
			
			enterDC(pdc);
			handler.sendMessageDelayed(
					handler.obtainMessage(VIEW_POSTER_LIST,FLAG_POSTER_LIST_ENTER_END,0), delayMillis);
		}
		break;	
		case FLAG_POSTER_LIST_ENTER_END:{
			showWaitDialog();
			// The spinner is shown even when pdc was cleared, in which case no request is made.
			if(pdc!=null){
			 engine.getPosterList(String.valueOf(itemId),pdc.data);
			}
		}
		 
		break;	
		case FLAG_POSTER_LIST_GETDATA_END:{
			dismissWaitDialog();
			if(msg.arg2==1){
				
			}else{
				 Toast.makeText(context, "暂无画报信息..", Toast.LENGTH_LONG).show();
			}
			if(pdc!=null){
				pdc.pAdapter.notifyDataSetChanged();
				handler.sendMessageDelayed(
						handler.obtainMessage(VIEW_POSTER_LIST,FLAG_POSTER_LIST_REFRESH,0), delayMillis);
			}
		}
		break;	
		case FLAG_POSTER_LIST_REFRESH:{
			if(pdc!=null)pdc.pAdapter.notifyDataSetChanged();
		}
		break;	
		case FLAG_POSTER_LOAD_SPECIL_POSITION_IMG:{
			if(pdc!=null){
				if(msg.arg2==pdc.sign){
					engine.getThePositionPoster(msg.arg2,pdc.data);
				 }
			}
		}
		break;	
		case FLAG_POSTER_LIST_REFRESH_LIST:{
			// This refreshes pdc's mAdapter, whereas the other poster-list steps refresh pAdapter.
			if(pdc!=null)pdc.mAdapter.notifyDataSetChanged();
		}
		break;	
		default:
			break;
		}
	}
	
	protected void clearAllDC(){
		// floor is reset first so that a later back message finds no floor to clear.
		floor = 0;
		if(psdc!=null){
			psdc.clearSelf();
			psdc = null;
		}
		if(pdc!=null){
			pdc.clearSelf();
			pdc=null;
		}
		if(pcdc!=null){
			pcdc.clearSelf();
			pcdc=null;
		}
		if(pBuydc!=null){
			pBuydc.clearSelf();
			pBuydc=null;
		}
		
		dismissWaitDialog();
	}
	private void clearTheSpecilDC(){
		// An unknown floor, including 0, falls through and releases nothing.
		switch (floor) {
		case FLOOR_POSTERS_LIST:{
			if(psdc!=null){
				psdc.clearSelf();
				psdc = null;
			}
			dismissWaitDialog();
			floor = 0;
		}
		break;	
		case FLOOR_POSTER_LIST:{
			if(pdc!=null){
				pdc.clearSelf();
				pdc=null;
			}
			floor = FLOOR_POSTERS_LIST;
		}
		break;		
		case FLOOR_POSTERS_CHANEL:{
			if(pcdc!=null){
				pcdc.clearSelf();
				pcdc=null;
			}
			floor = FLOOR_POSTERS_LIST;
		}
		break;	
		case FLOOR_POSTER_BUY:{
			if(pBuydc!=null){
				pBuydc.clearSelf();
				pBuydc=null;
			}
			floor = FLOOR_POSTER_LIST;
		}
		break;	
		
		}
	}
	/**
	 * 界面控制器初始化数据控制对象
	 * */
	@Override
	public void initDC(Context c){
		// Resets the shared image map, the posters-list controller, paging and the engine for a
		// new session.
		context = c;
		imgs = new HashMap<String,String>();
		
		psdc = new  PostersDC(context, handler, this);
		page = 0; isMore = true;
		engine =new  PostersEngine(handler,context,this);
		
	
	}

	@Override
	public void showDC() {
		// The first data request follows 800 ms after the screen is entered.
		enterDC(psdc);		
		handler.sendMessageDelayed(
				handler.obtainMessage(VIEW_POSTERS_LIST,FLAG_POSTERS_LIST_ENTER,0), delayMillis);
	}
	private void showWaitDialog(){
		if(pd==null){
			  pd = new ProgressDialog(context);
		      pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置风格为圆形进度条  
			  pd.setIndeterminate(false);  
			  pd.setMessage("正在请求数据.....");  
			  pd.setMax(1000);  
			  pd.setProgress(1);  
		}
		pd.show();
	}
	public void dismissWaitDialog(){
		if(pd!=null)if(pd.isShowing())pd.dismiss();
	}
	
	public void synToTaoBaoEnd(){
		// Opens the buy screen directly, with obj "1" so the ENTER_END step clears the sync state.
		floor = FLOOR_POSTER_BUY;
		pBuydc = new PosterBuyDC(context, handler, this);
		enterDC(pBuydc);
		handler.sendMessageDelayed(handler.obtainMessage(VIEW_POSTER_BUY,FLAG_POSTER_BUY_ENTER_END,0, "1"), delayMillis);
	}
	@Override
	public void gotoTheLastManagerSpecilDC(Context context,BaseManager manager){
		if(engine.isSynchronizeTaoBao()){
			floor = FLOOR_POSTER_BUY;
			name =pdc.bbs.get(position).getTitle();
			pBuydc = new PosterBuyDC(context, handler, this);
			enterDC(pBuydc);
			handler.sendMessageDelayed(
					handler.obtainMessage(VIEW_POSTER_BUY,FLAG_POSTER_BUY_ENTER_END,0), delayMillis);
		}else{
			Application.baoBeiManager.synToTaoBao(BaoBeiManager.VIEWS_FROM.FROM_POSTER, context);
		}
		manager.getHandler().sendEmptyMessageDelayed(-102, 800);
	}
	public void toConnTest(){
		// Replaces engine and requests page 1 into a temporary list, which is cleared as soon as
		// getPostersData returns.
		engine =new  PostersEngine(handler,context,this);
		 List<List<PostersModel>> lst = new ArrayList<List<PostersModel>>();
		 engine.getPostersData(lst ,1);
		 lst.clear();
	}
	
protected void showLoginDialogBaobei(final BaseManager manager) {
	 
	 AlertDialog dialog;
	 AlertDialog.Builder builder = new AlertDialog.Builder(context);
	 dialog = builder.setTitle("提示").setPositiveButton("登录",  new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// Login sets this manager as the last manager before opening the login screen;
				// Cancel only closes the dialog.
				Application.loginManager.mainDC.loginFormSetting();
    			Application.downloadManager.stopAll();
    			Application.loginManager.updatePassword();
    			Application.loginManager.setLastManager(manager);
    			enterDC(Application.loginManager.mainDC);
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
			}
		}).create();
		dialog.setMessage("需登录后才能继续操作，是否登录？");

		dialog.show();
	
}
}
