/*
 * Runs the Weibo share screen through its handler. SHARE_SEND makes the engine post the content,
 * TEXT_REFSH refreshes the controller's text, and either send result code ends in
 * sinaweiboshareend. That method closes the wait dialog opened by startsendSinaweiboData and
 * clears the engine's image path. It then compares the edited text with the static copy of the
 * last successful share to choose which toast to show and whether to leave the screen.
 */
package com.ralnenix.manager;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.ralnenix.Utils.LogInfo;
import com.ralnenix.dc.SinaweiboShareDC;
import com.ralnenix.engine.SinaweiboShareEngine;
import com.ralnenix.main.Application;
import com.mobclick.android.MobclickAgent;

public class SinaweiboShareManager extends BaseManager 
{
	/* 消息定义开始 */
	public static final int SHARE_SEND = 101;
	public static final int TEXT_REFSH = 102;
	//内部调用消息
	public static final int END_SEND_CONTENT =103;
	//连接错误消息
	public static final int NO_NET_WORK=-102;	
	public static final int END_SEND_CONTENT_ERROR = -103;
	
	/* 消息定义结束 */
	
	public SinaweiboShareDC mainDC = null;
	public ProgressDialog pd = null;
	public SinaweiboShareEngine sinaweiboShareEngine = null;
	
	/* 各个管理器实例代码 */
	public void initDC(Context context)
	{
		mainDC = new SinaweiboShareDC(context, handler,Application.sinaweiboShareManager);
		this.context = context;
		sinaweiboShareEngine = new SinaweiboShareEngine(handler, context,Application.sinaweiboShareManager);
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
						back();
						break;
					case -1001:
						quit();
						removeMessages(-100);
						removeMessages(-101);
						sendMessageDelayed(obtainMessage(-101), 800);
						break;
					case SHARE_SEND:
						sinaweiboShareEngine.Sinaweibocontentshare();
						break;	
					case TEXT_REFSH:
		                mainDC.refsh_text_disp();
		                break;	
					// 103 and -103 share one path, and sinaweiboshareend tells success from
					// failure by the sign of msg.what.
					case END_SEND_CONTENT_ERROR:
					case END_SEND_CONTENT:
						LogInfo.LogOut("--------------------END_SEND_CONTENT");
						sinaweiboshareend(msg.what);	
						break;
					case NO_NET_WORK:
						Toast.makeText(context,  "网络连接失败，请检查网络设置！", Toast.LENGTH_LONG).show();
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
	 * 结束发送消息
	 */

	private void sinaweiboshareend(int msgresult){
		//关闭等待窗口
		dismissWaitDialog();
		// The engine's imagePath is cleared after every send, whatever the result.
		sinaweiboShareEngine.imagePath = null;
		String dispmsg = get_edit_text();
		mainDC.set_text_disp(dispmsg);
		// Example: after "hi" is shared successfully, the copy is "hi". If a later result arrives
		// while "hi" is still in the editor, the duplicate warning is shown, no analytics event is
		// logged and the screen stays open, whatever the result code.
		if(SinaweiboShareDC.sharemessgcopy!=null && SinaweiboShareDC.sharemessgcopy.equals(dispmsg))
		{
			Toast.makeText(context, "微博发布消息与上次发布消息相同，本次发布无效,请勿重复发布！", Toast.LENGTH_LONG).show();
			mainDC.refsh_text_disp();
		}else
		{
			MobclickAgent.onEvent(context, "doShare");
			if(msgresult>0)
			{
				SinaweiboShareDC.sharemessgcopy = dispmsg;//记住上次发布的消息
				Toast.makeText(context, "微博分享成功", Toast.LENGTH_SHORT).show();
				mainDC.refsh_text_disp();
				back();
			}else
			{
				// Clearing the copy after a failure means that sending the same text again is not
				// treated as a duplicate.
				SinaweiboShareDC.sharemessgcopy = null;
				Toast.makeText(context, "微博分享失败", Toast.LENGTH_SHORT).show();
				mainDC.refsh_text_disp();
			}
		}
	}
	
	public String get_edit_text()
	{
		return mainDC.sina_get_edit_text();
	}
	
	private void showWaitDialog()
	{
		// The dialog is built once with the first call's context and reused; dismissWaitDialog
		// only hides it.
		if (pd == null)
		{
			pd = new ProgressDialog(context);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setIndeterminate(false);
			pd.setMessage("正在分享中.....");
			pd.setMax(1000);
			pd.setProgress(1);
		}
		pd.show();
	}
	
	/**
	 * Only shows the dialog; sinaweiboshareend dismisses it when either result code arrives.
	 */
	public void startsendSinaweiboData(){
		showWaitDialog();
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
	
	public void showDC()
	{
		enterDC(mainDC);
		Log.v("TAG", "onNewIntent---------------------3");
		mainDC.refsh_text_disp1();
	}

}
