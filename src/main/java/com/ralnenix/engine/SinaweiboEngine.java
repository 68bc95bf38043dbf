/*
 * Runs the Sina Weibo OAuth steps off the UI thread and hands results back through Android
 * Handlers. synSinaweiboGetLoginURL builds a fresh OAuth and asks it for an authorization URL
 * using the fixed callback URI. It stores that URL in the static authUrl and posts it as message
 * 103. SinaweiboGetUserInfo, when an active network exists, signs a users/show request with the
 * token and secret held in Application.user. It reads the JSON reply, stores the name on that user
 * and saves the user through AccessInfoHelper, then sends message 10 to the settings manager's
 * handler.
 */
package com.ralnenix.engine;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.util.Log;

import com.ralnenix.Utils.Json;
import com.ralnenix.Utils.LogInfo;
import com.ralnenix.Utils.OAuth;
import com.ralnenix.main.Application;
import com.ralnenix.manager.SinaweiboManager;
import com.liucd.share.db.AccessInfoHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 新浪微博调用整个类的回调接口
 */
public class SinaweiboEngine {
	/** OAuth实例 */
	public static OAuth SinaOauth = new OAuth();
	
	/**
	 * Callback URI handed to RequestSinaweiboAccessToken when the authorization URL is requested.
	 */
	private static String CallBackUrl = "myapp://Application.application";
	
	/** 返回的需要认证的url */
	public static String authUrl = "";
	
	static Context context = null;
	public HttpParams httpParameters = new BasicHttpParams();	
	
	/** 回调句柄 */
	public Handler handler = null;
	
	public SinaweiboManager manager =null;	
	
	public SinaweiboEngine(Handler handler,Context context,SinaweiboManager manager)
	{
		this.handler = handler;
		this.manager = manager;
		//请求超时
	    int timeoutConnection = 10000; 
	    // Both the connect and read timeouts on httpParameters are 10000 ms, that is 10 seconds.
	    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection); 
	    //读取超时
	    int timeoutSocket = 10000; 
	    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	    BaoBeiEngine.context = context;
	}
	
	/** 获取新浪微博授权网址
	 * 
	 * 将要推送到客户端的是authUrl该字符
	 */
	public void synSinaweiboGetLoginURL()
	{
		//整块运行在子线程中，通过handler把结果送回
		Thread getSinaweiboLoginURLThread = new Thread()
		{
			public void run()
			{
				// Each call replaces the static SinaOauth, so later steps work with the instance
				// that produced the latest authUrl.
				SinaOauth = new OAuth();
				authUrl = SinaOauth.RequestSinaweiboAccessToken(Application.application,CallBackUrl);	
				LogInfo.LogOut("authUrl="+authUrl);
				//将要推送的AuthUrl信息发送到客户端，具体的推送到自行查阅Android的Handler和Message
				handler.sendMessage(handler.obtainMessage(103,16,0,authUrl));
				super.run();
			}	
		};
		getSinaweiboLoginURLThread.start();
	}
	
	
	private boolean checkNetworkInfo() {
        boolean ok = false;
        ConnectivityManager conMan = (ConnectivityManager) Application
                .application.getApplicationContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        // Only checks that an active network exists; a null result means no network, and the
        // user-info request is then skipped without sending any message.
        if (conMan.getActiveNetworkInfo() != null) {
        	ok = true;
        }
        return ok;
    }
	

	
    /**
     * 获取用户信息接口
     */
    public void SinaweiboGetUserInfo() {
		if (checkNetworkInfo()) {
			Thread thread = new Thread(new GetUserInfoThread());
			thread.start();
		}
	}

    /** 执行用户信息获取工作 */
    class GetUserInfoThread implements Runnable {

        /**
         * 执行用户信息读取工作
         */
        public void run() {
        	OAuth UserInfoOauth = new OAuth();
        	String url = "http://api.t.sina.com.cn/users/show.json?source=appkey&user_id="+Application.user.getUserID();
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            Log.v("GetUserInfoThread", "///////////////////url ="+url);
            params.add(new BasicNameValuePair("uesr_id", Application.user.getUserID()));
            //这个方法返回的是json格式的数据，具体的请查阅文档
    		HttpResponse userInfoResponse = UserInfoOauth.SignRequest(Application.user.getAccessToken(),Application.user.getAccessSecret(),url,params);
    		
    		/** 如果访问正常 */
            if (HttpStatus.SC_OK == userInfoResponse.getStatusLine().getStatusCode()) {
            	try {
					InputStream input = userInfoResponse.getEntity().getContent();
					//读取转换成字符串 
					BufferedReader reader = new BufferedReader(new InputStreamReader(input), 4000); 
			        // getContentLength returns -1 when the length is unknown, so Math.max clamps
			        // the initial capacity to 0.
			        StringBuilder buffer = new StringBuilder(Math.max((int)userInfoResponse.getEntity().getContentLength(), 0)); 
			        try { 
			            char[] tmp = new char[1024]; 
			            int l; 
			            // Reads 1024 chars at a time until read returns -1 at end of stream.
			            while ((l = reader.read(tmp)) != -1) { 
			                buffer.append(tmp, 0, l); 
			            } 
			        } finally { 
			            reader.close(); 
			        } 
			        String rs = buffer.toString();
			        Log.e("json", "rs:" + rs); 
			        userInfoResponse.getEntity().consumeContent();
					Json json = new Json(rs);
					String name = json.getString("name");
					String screen_name = json.getString("screen_name");
					LogInfo.LogOut("name = " + name);
					LogInfo.LogOut("screen_name = " + screen_name);
					Application.user.setuserNAME(name);//写用户的昵称
				 	AccessInfoHelper accessDBHelper = new AccessInfoHelper(Application.application);
			        accessDBHelper.open();
			        // Persists Application.user, now carrying the new name, through the helper's
			        // open, create and close sequence.
			        accessDBHelper.create(Application.user);
				    accessDBHelper.close();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			    // Sent after any 200 response, even when parsing or saving threw and was only
			    // logged.
			    Application.settingManager.handler.sendEmptyMessage(10);
            }
        }
    }
}
