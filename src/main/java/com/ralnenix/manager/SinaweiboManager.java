/*
 * Runs the Weibo authorization screen as a chain of handler messages. synToSinaweibo builds a
 * fresh view controller, enters it and posts VIEW_SINAWEIBO_SYN with the enter flag in arg1 after
 * 800 ms. doSinaweiboSyn then shows the wait dialog and asks the engine for the login URL. A later
 * VIEW_SINAWEIBO_SYN that carries the login-URL flag and a URL string loads that URL into the
 * controller. The -1000 code, toback and tobacka share one exit sequence: refetch user info when a
 * user is logged in, clear the controller and send message 10 to the settings manager.
 */
package com.ralnenix.manager;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ralnenix.dc.SettingSynDC;
import com.ralnenix.dc.SinaweiboDC;
import com.ralnenix.engine.SinaweiboEngine;
import com.ralnenix.main.Application;

public class SinaweiboManager extends BaseManager 
{
	/* 消息定义开始 */
	//对外接口消息
	public static final int FLAG_SINAWEIBO_SYN_ENTER_END = 13;
	public static final int FLAG_SINAWEIBO_SYN_LOGIN_URL_END = 16;

	//内部调用消息
	public static final int VIEW_SINAWEIBO_SYN =103;
	
	//连接错误消息
	public static final int NO_NET_WORK=-104;
	
	
	/* 消息定义结束 */
	
    //悬浮层
  	public static final int FLOOR_SINAWEIBO_SYN =1004;
  	
	public enum VIEWS_FROM{
		FROM_SINAWEIBO,
		FROM_SINAPOSTER,
		FROM_SETTING
	}
	
	public SinaweiboDC mainDC = null;
	ProgressDialog pd = null;
	private SettingSynDC ssdc=null;
	public SinaweiboEngine sinaweiboEngine = null;
	private int floor=0;
	VIEWS_FROM view_from=null;
	
	/* 各个管理器实例代码 */
	public void initDC(Context context)
	{
		mainDC = new SinaweiboDC(context, handler,Application.sinaweiboManager);
		this.context = context;
		sinaweiboEngine = new SinaweiboEngine(handler, context,Application.sinaweiboManager);
	}
	/* 各个管理器实例代码 */
	
	/* 消息处理代码开始 */
	protected void initHandler()
	{
		handler = new Handler()
		{
			public void handleMessage(android.os.Message msg)
			{
				switch (msg.what)
				{
					
					case VIEW_SINAWEIBO_SYN:
						doSinaweiboSyn(msg);
						break;					
					case -1000:
						if(Application.user!=null){
							sinaweiboEngine.SinaweiboGetUserInfo();
						}
						mainDC.clearSelf();
						back();
						Application.settingManager.handler.sendEmptyMessage(10);
						break;
					case -1001:
						quit();
						removeMessages(-100);
						removeMessages(-101);
						sendMessageDelayed(obtainMessage(-101), 800);
						break;
					default:
						break;
				}
				super.handleMessage(msg);

			}
		};


	}
	/* 消息处理代码结束 */

	/**
	 * 显示等待dialog
	 */
	public void showWaitDialog()
	{
		// The dialog is built on the first call and reused after that, so it keeps the first
		// call's context and later calls only show it again.
		if (pd == null)
		{
			pd = new ProgressDialog(context);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setIndeterminate(false);
			pd.setMessage("正在请求数据.....");
			pd.setMax(1000);
			pd.setProgress(1);
		}
		pd.show();
	}
	
	/**
	 * Does the same steps as the -1000 code but without back(), so the screen is not left. tobacka
	 * adds back() between clearing the controller and notifying the settings manager.
	 */
	public void toback()
	{
		if(Application.user!=null){
			sinaweiboEngine.SinaweiboGetUserInfo();
		}
		mainDC.clearSelf();
		Application.settingManager.handler.sendEmptyMessage(10);
	}
	
	public void tobacka()
	{
		if(Application.user!=null){
			sinaweiboEngine.SinaweiboGetUserInfo();
		}
		mainDC.clearSelf();
		back();
		Application.settingManager.handler.sendEmptyMessage(10);
	}	

	public void dismissWaitDialog()
	{
		if (pd != null)
		{
			if (pd.isShowing())
			{
				pd.dismiss();
			}
		}
	}
	
	private void startGetSinaweiboSynData(){
		showWaitDialog();
		sinaweiboEngine.synSinaweiboGetLoginURL();
	}
	
	/**
	 * 处理授权流程：开始获取授权地址，或加载已获取的授权地址
	 */
	protected void doSinaweiboSyn(Message msg)
	{
		switch (msg.arg1)
		{
			case FLAG_SINAWEIBO_SYN_ENTER_END:
				startGetSinaweiboSynData();
				break;
			case FLAG_SINAWEIBO_SYN_LOGIN_URL_END:
				if (mainDC!=null)
				{
					// obj must hold a String here; any other type throws ClassCastException.
					String suburl=(String)msg.obj;
					mainDC.loadURL(suburl);
				}
				break;
			default:
		}
	}
	
	/**
	 * 切换到授权页面
	 */
	public void synToSinaweibo(VIEWS_FROM view_from,Context context){
		this.context=context;
		this.view_from=view_from;
		floor=SinaweiboManager.FLOOR_SINAWEIBO_SYN;
		mainDC = null;
		mainDC = new SinaweiboDC(this.context, handler,Application.sinaweiboManager);			
		
		enterDC(mainDC);		
		// obtainMessage(what, arg1, arg2) puts the enter flag in arg1, which is the value
		// doSinaweiboSyn switches on.
		handler.sendMessageDelayed(handler.obtainMessage(VIEW_SINAWEIBO_SYN, FLAG_SINAWEIBO_SYN_ENTER_END, 0), 800);
	}
	public void showDC()
	{
		enterDC(mainDC);
	}

}
