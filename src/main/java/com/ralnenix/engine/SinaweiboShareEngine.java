/*
 * Posts a share message to Sina Weibo through weibo4andriod on a worker thread and reports the
 * outcome as Handler messages. Sinaweibocontentshare checks for an active network, installs the
 * consumer key and secret, copies the user's access token and secret into fields, and starts
 * UpdateStatusThread. That thread builds the text, posts it, and sends 103 on success or -103 on
 * failure. With no network it closes the manager's wait dialog and sends -102 instead.
 */
package com.ralnenix.engine;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.util.Log;

import com.ralnenix.Utils.OAuth;
import com.ralnenix.main.Application;
import com.ralnenix.manager.SinaweiboShareManager;
import com.liucd.share.common.StringUtils;

import java.io.File;
import java.net.URLEncoder;

import weibo4andriod.Status;
import weibo4andriod.Weibo;
import weibo4andriod.androidexamples.OAuthConstant;

/** 新浪微博分享调用整个类的回调接口 */
public class SinaweiboShareEngine {
	
	static Context context = null;
	
	/** 回调句柄 */
	Handler handler = null;
	
	SinaweiboShareManager manager = null;
	
	private AlertDialog.Builder builder = null;
	
	public static ProgressDialog progressDialog = null;
	
	public String accessToken = null;
	
	public String accessSecret = null;
	
	public String imagePath = null;
	
	
	public SinaweiboShareEngine(Handler handler,Context context,SinaweiboShareManager manager)
	{
		this.handler = handler;
		this.manager = manager;
		SinaSmsRegisterEngine.context = context;
	}
	
	/**
	 * 刷新分享文本的回调 
	 */
	public void SinaweiboTextRefsh() {
		handler.sendEmptyMessage(102);
	}
	
	/**
	 * 分享微博内容 
	 */
	public void Sinaweibocontentshare() {
		if (!checkNetworkInfo()) {
			manager.dismissWaitDialog();
			handler.sendEmptyMessage(-102);
		} 
		else {
			// The consumer key and secret are set on Weibo's static fields and as system
			// properties before the thread starts, so the worker sees them.
			Weibo.CONSUMER_KEY = com.ralnenix.Utils.OAuth.consumerKey;
	        Weibo.CONSUMER_SECRET = com.ralnenix.Utils.OAuth.consumerSecret;
			System.setProperty("weibo4j.oauth.consumerKey", Weibo.CONSUMER_KEY);
			System.setProperty("weibo4j.oauth.consumerSecret", Weibo.CONSUMER_SECRET);
			
			// Copied into fields because UpdateStatusThread reads these fields, not
			// Application.user.
			accessToken = Application.user.getAccessToken();
			accessSecret = Application.user.getAccessSecret();
			imagePath = " ";
			Thread thread = new Thread(new UpdateStatusThread());
			thread.start();
		}
	}
	
	private boolean checkNetworkInfo() {
        boolean ok = false;
        ConnectivityManager conMan = (ConnectivityManager) Application
                .application.getApplicationContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        if (conMan.getActiveNetworkInfo() != null) {
        	ok = true;
        }
        return ok;
    }
	

	
	/** 执行状态更新工作 */
	class UpdateStatusThread implements Runnable {

		/**
		 * 执行状态更新
		 */
		public void run() {
			// Starts as failure, so an exception or a null status both report -103.
			int msgwhat = -103;
		  	Weibo weibo = OAuthConstant.getInstance().getWeibo();
		  	// Mutates the instance returned by OAuthConstant.getInstance().getWeibo() by giving it
		  	// this user's token pair.
		  	weibo.setToken(accessToken, accessSecret);
		  	try {
			  	String msgshare= manager.get_edit_text();
			  	String msg = "";
			  	msg = "通过#天籁听书#手机客户端软件"+msgshare+"软件下载地址  "+"http://www.storyapp.example";
			    // Text whose default-charset byte count equals its char count is sent unchanged,
			    // for example "abc" with 3 bytes and 3 chars. Otherwise the whole message is
			    // URL-encoded as UTF-8.
			    if(msg.getBytes().length==msg.length()){
			    }else{
				    msg =  URLEncoder.encode(msg, "UTF-8");
			    }
			    Status status = null;		  	
		  	    // imagePath was set to a single space in Sinaweibocontentshare.
		  	    // StringUtils.isBlank on it chooses between a text-only update and an upload with
		  	    // the file.
		  	    if(StringUtils.isBlank(imagePath)){
		  		    status = weibo.updateStatus(msg);
		  	    }else{
		  		    File file = new File(imagePath);
			  	    status = weibo.uploadStatus(msg,file);
			    }
			    if (status != null) {
				    msgwhat = 103;
			    }
			  } 
			  catch (Exception e) {
				e.printStackTrace();
				Log.e("WeiboPub", "" + e.getMessage());
			  }
		      handler.sendEmptyMessage(msgwhat);					
		}
	}
}
