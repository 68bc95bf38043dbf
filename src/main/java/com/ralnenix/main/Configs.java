/*
 * Holds process-wide state as static fields: storage paths, category paging counters, SMS billing
 * and update flags, ad switches and the query suffixes added to requests. The fields have no
 * locking, so any class reads and writes them directly. Each preference getter and setter pair
 * opens the private "TlPrefsFile" store and works on one key; the setter commits before it
 * returns, and the getter gives a fixed default for a key that was never written. getAdsw reads a
 * separate "adsw" store through Application.application, so that object must be set before it is
 * called.
 */
package com.ralnenix.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;

import com.ralnenix.Utils.Utils;

public class Configs {
	/** 数据库名称 */
	public final static String DATABASE_NAME = "tldb.db";
	/**
	 * Each path ends with a slash, so callers can append a file name directly; the music and lrc
	 * folders sit under this root.
	 */
	public final static String tlcyPath="/sdcard/NewBook/";
	
	public final static String tlcyMusicPath="/sdcard/NewBook/music/";
	public final static String tlcyLrcPath="/sdcard/NewBook/lrc/";
	/**
	 * Only the play, download, id, rms, volume and text settings below use this store; getAdsw
	 * uses its own.
	 */
	private static final String PREFS_NAME = "TlPrefsFile";
	public static String[] categoryNames;
	//分类数
	public static int total=0,result=0;
	public static String categoryjson="";
	public static int categoryflag=0;//分类目录是否取完
	public static int start=0;//分类分页
	/**
	 * The S-prefixed and tcl-prefixed groups repeat the total, result, json, start and image set
	 * for two more separate listings.
	 */
	public static int image=0,Stotal=0,Sresult=0,Sstart=0,Simage=0;
	public static String Scategoryjson="";
	public static int tcltotal=0,tclresult=0;
	public static String tclcategoryjson="";
	public static int tclcategoryflag=0;//分类目录是否取完
	public static int tclstart=0;//分类分页
	public static int tclimage=0;
	//SMS信息
	public static String[] SMSinfo;
	public static int SMSBillFirst;//首次收费
	public static int SMSBillNumber;//分条次收费
	public static String[] ADS;//要显示的广告
	
	public static String u_ShowPopStr;
	/**推送展示广告控制*/
	public static int adsw=0;
	public static String SETTING_SWITCHOFF_INTENT_ACTION="seting_switch_intent_ACTION";//系统设置更改绑定的服务

	
	/**
	 * categoryId has six entries while categoryIcon repeats the same six drawables three times,
	 * giving 18; an index above 5 works on categoryIcon but not on categoryId.
	 */
	public final static int[] categoryId = {3470,3170,1662,1660,1661,1663};
final public static int[] categoryIcon = { R.drawable.mianfei, R.drawable.remenbangdan,
		R.drawable.xiaoshuo, R.drawable.quyi, R.drawable.renwen,
		R.drawable.qita,R.drawable.mianfei,R.drawable.remenbangdan,
		R.drawable.xiaoshuo,R.drawable.quyi,R.drawable.renwen,
		R.drawable.qita,R.drawable.mianfei,R.drawable.remenbangdan,
		R.drawable.xiaoshuo,R.drawable.quyi,R.drawable.renwen,
		R.drawable.qita};
	public static String[] mainNames;
	/**
	 * Nine drawables; mainNames stays null until it is assigned.
	 */
	public final static int[] icon = { R.drawable.iconcategorys, R.drawable.iconfavorites,
			R.drawable.iconbookmarks, R.drawable.iconplayer, R.drawable.icondownloads,
			R.drawable.iconlocal, R.drawable.login1,R.drawable.iconexit,
			R.drawable.iconpay};
	public static boolean isLogin=false;
	public static String customerId="";//会员id
	public static int poster=1;//海报广告是否显示
	public static int baobei=1;//宝贝广告是否显示
	public static int jiepang=1;//街跑广告是否显示
	public static int poster_p=1;//海报统计
	public static int baobei_p=1;//宝贝统计
	public static int jiepang_p=1;//街跑统计
	public static boolean isCheckin=false;//街跑是否签到图标
	public static boolean isAd=false;//广告是否已经请求到了
	//新浪微博注册网址
	public static String SinaweiboregisterUrl="http://server8.readerco.example/tlcy/chinabank/sms/sinablogsms.jsp?userid=&version=1.0&clienttype=&product=BOOK";
	//服务器地址集合
	public final static String[] HostName={"http://server0.soundco.example:1433","http://server1.soundco.example:1433","http://server2.soundco.example:1433"
		,"http://server3.soundco.example:1433","http://server4.soundco.example:1433","http://server5.soundco.example:1433","http://server6.soundco.example:1433","http://server7.soundco.example:1433","http://server8.soundco.example:1433"};
	/**
	 * Built once, when Configs is first loaded, by calling Utils for the device model and SDK
	 * level; later changes on the device are not picked up. It starts with "&", so it must follow
	 * a query string that already has a parameter.
	 */
	public static String typeAndVsersion="&product=BOOK"+
	"&clientType=Android_480X800_AZA_V23.2.047_"+Utils.getMobileModel()+"_sdk"+Utils.getSDKVersion()+
	"&clientVer=23.2.047"+"&packType=90"+"&songext=111"
	;
	/**
	 * Eight entries, version 1.0 to 1.7, each followed by the same suffix; the array is public, so
	 * entries can be replaced at runtime.
	 */
	public static String[] clientTypeANDversion={
		"&version=1.0"+typeAndVsersion,
		"&version=1.1"+typeAndVsersion,
		"&version=1.2"+typeAndVsersion,
		"&version=1.3"+typeAndVsersion,
		"&version=1.4"+typeAndVsersion,
		"&version=1.5"+typeAndVsersion,
		"&version=1.6"+typeAndVsersion,	
		"&version=1.7"+typeAndVsersion,};
	/** 备份初始镜像链接；里面的参数是clientTypeANDversion初始值**/
	private static String[] clientTypeANDversion_old={
		"&version=1.0"+typeAndVsersion,
		"&version=1.1"+typeAndVsersion,
		"&version=1.2"+typeAndVsersion,
		"&version=1.3"+typeAndVsersion,
		"&version=1.4"+typeAndVsersion,
		"&version=1.5"+typeAndVsersion,
		"&version=1.6"+typeAndVsersion,	
		"&version=1.7"+typeAndVsersion};
	public static boolean isBill=false;//是否收费
	public static boolean isSMS=false;//是否需要发送SMS
	public static String SMSnumber="";//发送SMS的目的地址
	public static String SMSString="";//发送短信的内容
	public static boolean isUpdate=false;
	public static boolean isForceUpdate=false;
	public static String u_Version="";
	public static String u_Discribe="";
	public static String u_Url="";
	public static int simType;//SIM类型
	/**
	 * 98304 bytes is 96 KiB; 15000 ms is 15 seconds.
	 */
	public static int testListenByte=98304;//用于测试试听的字节数
	public static int testListenTime=15000;//用于测试试听的时间：毫秒
	public static int SinaSmsResult=0;
	public static String SinaSmsError="";
	public static String SinaSmsSpNum="";
	public static String SinaSmsSpText="";
	public static String SinaSmsAppName="";
	public static String TAOBAO_SID_DEFAULT = "";
	/**
	 * Copies each entry back from the private backup by index, so both arrays must keep the same
	 * length of eight. The array object itself is kept, so any reference already held to
	 * clientTypeANDversion sees the restored strings.
	 */
	public static final void clientTypeANDversionRestore(){
		for (int i = 0; i < Configs.clientTypeANDversion.length; i++) {
			Configs.clientTypeANDversion[i]=Configs.clientTypeANDversion_old[i];
		}
	}
	/**
	 * commit writes synchronously, so a following getPlayMode sees the new value; 0 is returned
	 * when unset.
	 */
	public static void setPlayMode(Context c,int value ){
		SharedPreferences settings=c.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		settings.edit().putInt("playMode", value).commit();
	}
	public static int getPlayMode(Context c) {
		SharedPreferences settings=c.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		return settings.getInt("playMode", 0);
	}
	/**
	 * Read back with a default of 2 when never set.
	 */
	public static void setMaxDownNum(Context c,int value ){
		SharedPreferences settings=c.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		settings.edit().putInt("maxDownNum", value).commit();
	}
	public static int getMaxDownNum(Context c) {
		SharedPreferences settings=c.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		return settings.getInt("maxDownNum", 2);
	}
	/**
	 * Returns an empty string when the key was never written.
	 */
	public static String getCustomId(Context c) {
		SharedPreferences settings=c.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		return settings.getString("customid", "");
	}
	public static void setCustomId(Context c,String value ){
		SharedPreferences settings=c.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		settings.edit().putString("customid", value).commit();
	}
	public static void setRMS(Context c,String value ){
		SharedPreferences settings=c.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		settings.edit().putString("rms", value).commit();
	}
	public static String getRMS(Context c) {
		SharedPreferences settings=c.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		return settings.getString("rms", "");
	}
	
	/**
	 * Stored as a float; getVolume returns 1.0 when unset.
	 */
	public static void setVolume(Context c,float value ){
		SharedPreferences settings=c.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		settings.edit().putFloat("volume", value).commit();
	}
	public static float getVolume(Context c) {
		SharedPreferences settings=c.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		return settings.getFloat("volume", 1);
	}
	public static void setTxtGravity(Context c,int value ){
		SharedPreferences settings=c.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		settings.edit().putInt("gravity", value).commit();
	}
	/**
	 * Defaults to Gravity.LEFT when no gravity was saved.
	 */
	public static int getTxtGravity(Context c) {
		SharedPreferences settings=c.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		return settings.getInt("gravity", Gravity.LEFT);
	}
	public static void setTxtSize(Context c,int value ){
		SharedPreferences settings=c.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		settings.edit().putInt("txtsize", value).commit();
	}
	/**
	 * Defaults to 16 when no size was saved.
	 */
	public static int getTxtSize(Context c) {
		SharedPreferences settings=c.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		return settings.getInt("txtsize", 16);
	}
	/**
	 * 从本地配置读取广告状态，使得广告状态在从服务器更新前就有一个值。
	 **/
	public static void getAdsw(){
		// The defaults 1, 1 and 0 match the field initializers, so a store that was never written
		// leaves these fields as they started; jiepang and the _p counters are not touched here.
		SharedPreferences prefs = Application.application.getSharedPreferences("adsw", Context.MODE_PRIVATE);
		poster=prefs.getInt("poster", 1);
		baobei=prefs.getInt("baobei", 1);
		adsw=prefs.getInt("aw", 0);//推送实现的广告控制方法
	} 
}
