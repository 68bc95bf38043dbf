/*
 * Runs the SMS registration screen: initDC builds its view controller and engine around the
 * current handler, and showDC enters the screen, re-enables sending and starts registration. The
 * handler passes SENDSMS and GET_INFO_SUCCESS to the controller and handles the back and quit
 * codes. initHandler must assign the handler before initDC runs, because the controller and engine
 * receive the field's value when they are constructed.
 */
package com.ralnenix.manager;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import com.ralnenix.dc.SinaSmsRegisterDC;
import com.ralnenix.engine.SinaSmsRegisterEngine;
import com.ralnenix.main.Application;

public class SinaSmsRegisterManager extends BaseManager
{
	/* 消息定义开始 */
	//短信平台消息
	public static final int SENDSMS = 101;	//发送短信
	public static final int GET_INFO_SUCCESS = 102;	//显示短信内容
	/* 消息定义结束 */
	
	public SinaSmsRegisterDC mainDC = null;
	ProgressDialog pd = null;
	public SinaSmsRegisterEngine sinaSmsRegisterEngine = null;
	
	/* 各个管理器实例代码 */
	public void initDC(Context context)
	{
		mainDC = new SinaSmsRegisterDC(context, handler,Application.sinaSmsRegisterManager);
		this.context = context;
		sinaSmsRegisterEngine = new SinaSmsRegisterEngine(handler, context,Application.sinaSmsRegisterManager);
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
				case -1000:
					// Both exit codes set the static send flag back to true first, so sending is
					// enabled again on the next visit.
					SinaSmsRegisterDC.sendEnabled=true;
					back();
					break;
				case -1001:
					SinaSmsRegisterDC.sendEnabled=true;
					quit();
					removeMessages(-100);
					removeMessages(-101);
					sendMessageDelayed(obtainMessage(-101), 800);
					break;
				case SENDSMS:
					mainDC.SmsREgisterSend();
					break;
				case GET_INFO_SUCCESS:
					mainDC.SmsTextDisp();
					break;
				default:
					break;
				}
				super.handleMessage(msg);

			}
		};


	}
	public void showDC()
	{
		enterDC(mainDC);
		SinaSmsRegisterDC.sendEnabled=true;
		sinaSmsRegisterEngine.SinaSmsRegister();
	}
	/* 消息处理代码结束 */
	
}
