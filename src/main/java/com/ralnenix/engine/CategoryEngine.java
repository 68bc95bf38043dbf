/*
 * Fetches category and program listings from a server and parses their JSON into CategoryModel
 * entries. Results are kept both in instance lists and in static Configs fields. CategoryInfo and
 * BookSearchInfo store paging counters and the raw reply in Configs, while getCategroyDataJson and
 * getBookSearchDataJson parse a reply of that shape into data and datasearch. getList first makes
 * sure the user is checked in, then builds a request URL for a category id, downloads the reply
 * and turns it into child entries of the given parent. getURLBitmap separately downloads and
 * decodes an image.
 */
package com.ralnenix.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralnenix.Utils.HttpUtils;
import com.ralnenix.Utils.Json;
import com.ralnenix.Utils.LogInfo;
import com.ralnenix.main.Application;
import com.ralnenix.main.Configs;
import com.ralnenix.model.CategoryModel;
import com.ralnenix.model.OnlineModel;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CategoryEngine {

	public static HashMap<String, ArrayList<CategoryModel>> yetRootData;

	public Context context;

	/**
	 * The parse methods append to these lists and nothing here clears them, so repeated calls
	 * accumulate entries; getList replaces data outright.
	 */
	public ArrayList<OnlineModel> data;
	public ArrayList<OnlineModel> datasearch;
	/**
	 * Sp_Pro and Sp_Attr are in regex-escaped form, the form String.split needs, while Sp_StEd
	 * holds the plain caret.
	 */
	public static final String Sp_StEd = "^";
	public static final String Sp_Item = "~";
	public static final String Sp_Pro = "\\*";
	public static final String Sp_Attr = "\\^";

	public CategoryEngine(Context context) {
		data = new ArrayList<OnlineModel>();
		this.context = context;
		datasearch = new ArrayList<OnlineModel>();
	}

	public String CategoryInfo(String url) {
		String s = "";
		String reply = HttpUtils.getServerStringgbk(url, "", false, -1);
		// A reply of 20 characters or fewer counts as a failure: Configs is left untouched and the
		// empty string is returned. Otherwise the result is, for example, success-3 when the
		// reply's result field is 3.
		if(reply != null && !reply.equals("")){
			if(reply.length() > 20){
				Json j = new Json(reply);
				Configs.total = j.getInt("total");
				Configs.result = j.getInt("result");
				Configs.categoryjson = reply;
				Configs.categoryflag = j.getInt("categoryflag");
				Configs.start = j.getInt("start");
				Configs.image = j.getInt("image");
				s = "success-" + Configs.result;
			}
		}
		return s;
	}
	
	public String BookSearchInfo(String url) {
		String s = "";
		String reply = HttpUtils.getServerString(url, "", false, -1);
		LogInfo.LogOut("BookSearchInfo" + " result = " + reply);
		if(reply != null && !reply.equals("")){
			if(reply.length() > 20){
				Json j = new Json(reply);
				Configs.Stotal = j.getInt("total");
				LogInfo.LogOut("Configs.Stotal = " + Configs.Stotal);
				Configs.Sresult = j.getInt("result");
				Configs.Scategoryjson = reply;
				Configs.Sstart = j.getInt("start");
				Configs.Simage = j.getInt("image");
				s = "success-" + Configs.Sresult;
			}
		}
		return s;
	}
	

	/**
	 * 根据id获取分类列表或节目列表
	 * @param cid
	 * @return
	 */
	public ArrayList<OnlineModel> getList(long cid,CategoryModel category) {
		ArrayList<OnlineModel> list = null;
		boolean checkin = false;
		
		// If the user is not checked in, one checkUser attempt is made; if Configs.isCheckin is
		// still false, null is returned without any request.
		if(!Configs.isCheckin)
		{
			try
			{
				Application.userManager.checkUser();
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			
			if(!Configs.isCheckin)
				return list;
		}
				
		if(checkin&&Configs.isBill)
		{

			Application.userManager.showProbationDC();
		}else{
            // A null reply parses to an empty list rather than null; only an exception leaves list
            // null.
            try {
					String rss =getReturnStr(cid);
                     data =  getClassicationTree(rss,category);
                     list = data;
	  		} catch (Exception e) {
	  			e.printStackTrace();
	  			LogInfo.LogOut("dataException:"+e.getMessage());
	  		}
		}
		return list;
	}
    
    
	/**
	 * 连接服务地址获取节目、分类信息列表
	 * @param cid
	 * @return
	 */
	private String getReturnStr(long cid ) {
		String rsString= null;
		String url=getURLofClassication(cid);
	
		try {
			// Exceptions are logged and give a null reply, which getClassicationTree turns into an
			// empty list.
			rsString= HttpUtils.getServerString(url, "", false, 5);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return rsString;
	}
	
	/**
	 * 创建树形目录
	 * @param rsString
	 * @return
	 */
	private static ArrayList<OnlineModel> getClassicationTree(String rsString,CategoryModel parent) {
		ArrayList<OnlineModel> datalists = new ArrayList<OnlineModel>();

		CategoryModel classic = null;
		String id, name, info, album;
		
		if (rsString != null && rsString.trim().length() > 0) {
			try {

 				// 判断是否为目录分类还是节目信息 0为节目--1为目录
				if (rsString.contains("category")&&!rsString.contains("program")) {
					parent.childType=1;
					// 获取目录树形结构（根据关键字判断）
					Json jn = new Json(rsString);
					Json[] j = jn.getJsonArray("category");
					for (int i = 0; i < j.length; i++) {
						
						 id = j[i].getString("id");							
							info = j[i].getString("des");
							name=j[i].getString("name");
							
							// A non-numeric id throws NumberFormatException and ends the loop in
							// the catch below; the entries parsed so far are returned, but
							// parent.child is not set.
							int specId = Integer.parseInt(id);
							classic = new CategoryModel();
							classic.id = specId;
							classic.name = name.trim();
							classic.icon = 0;
							classic.parent=parent;
							classic.checked=false;
							classic.info = info;
							datalists.add(classic);
					}											
				} else if (rsString.contains("program")) {
					// 获取节目信息，默认将节目整合进入其分类
					parent.childType=0;
					Json jn = new Json(rsString);
					Json[] j = jn.getJsonArray("program");
					for (int i = 0; i < j.length; i++) {
						   id = j[i].getString("id");
							album = j[i].getString("album");
							name = j[i].getString("name");
							int specId = Integer.parseInt(id);
							classic = new CategoryModel();
							classic.id = specId;
							classic.name = name.trim();
							classic.icon = 0;
							classic.parent=parent;
							classic.checked=false;
							classic.album=album;
							datalists.add(classic);
					}					
				}				

				if (parent != null) {
					// Links the children into the parent; each child already refers back to it
					// through its parent field.
					parent.child = datalists;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				LogInfo.LogOut("getClassicationTreedataException:"+e.getMessage());
			}
		}
		return datalists;
		
	}


	/**
	 * 传入具体分类ID,生成对应URL请求地址
	 * @param ClassicationId
	 * @return 针对分类ID的服务请求地址
	 */
	private String getURLofClassication(long ClassicationId) {
		// For example, id 42 while logged in gives HostName[8] followed by
		// /tlcy/ABSongList.do?categoryid=42, then clientTypeANDversion[3], then &login=1.
		return new StringBuilder(
				String.valueOf(Configs.HostName[8]))
				.append("/tlcy/ABSongList.do?")
				.append("categoryid=").append(ClassicationId)
				.append(Configs.clientTypeANDversion[3])
				.append("&login=").append(Configs.isLogin?1:0).toString();
	}
	
	public Bitmap getURLBitmap(String CategoryUrl)  {
	

		URL imageUrl = null;  
		Bitmap bitmap = null; 
		try {
		    imageUrl = new URL(CategoryUrl);  
		    HttpURLConnection conn = (HttpURLConnection)imageUrl.openConnection();  
		    conn.setDoInput(true);  
		    conn.connect();  
		    InputStream is = conn.getInputStream();  
		    // An IO failure returns null, and decodeStream also returns null for data it cannot
		    // decode.
		    bitmap = BitmapFactory.decodeStream(is);  
		    is.close(); 
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}  
		return bitmap;
	}
	
	public List<OnlineModel> getCategroyData() {
		// Appends six fixed top-level categories taken from indexes 0 to 5 of the Configs arrays;
		// each call adds all six again.
		CategoryModel classic = new CategoryModel();
		classic.icon = Configs.categoryIcon[0];
		classic.id = Configs.categoryId[0];
		classic.name = Configs.categoryNames[0];
		classic.info = "";
		classic.childType=1;		
		data.add(classic);
		
		CategoryModel classic1 = new CategoryModel();
		classic1.icon = Configs.categoryIcon[1];
		classic1.id = Configs.categoryId[1];
		classic1.name = Configs.categoryNames[1];
		classic1.info = "";
		classic1.childType=1;		
		data.add(classic1);

		CategoryModel classic2 = new CategoryModel();
		classic2.icon = Configs.categoryIcon[2];
		classic2.id = Configs.categoryId[2];
		classic2.name = Configs.categoryNames[2];
		classic2.info = "";
		classic2.childType=1;		
		data.add(classic2);
		
		CategoryModel classic3 = new CategoryModel();
		classic3.icon = Configs.categoryIcon[3];
		classic3.id = Configs.categoryId[3];
		classic3.name = Configs.categoryNames[3];
		classic3.info = "";
		classic3.childType=1;		
		data.add(classic3);
		
		CategoryModel classic4 = new CategoryModel();
		classic4.icon = Configs.categoryIcon[4];
		classic4.id = Configs.categoryId[4];
		classic4.name = Configs.categoryNames[4];
		classic4.info = "";
		classic4.childType=1;		
		data.add(classic4);
		
		CategoryModel classic5 = new CategoryModel();
		classic5.icon = Configs.categoryIcon[5];
		classic5.id = Configs.categoryId[5];
		classic5.name = Configs.categoryNames[5];
		classic5.info = "";
		classic5.childType=1;		
		data.add(classic5);
		
		return data;
	}
	
	//对分类数据的解析
	public List<OnlineModel> getCategroyDataJson(String JsonString, int total) {
		Json jn = new Json(JsonString);
		Json[] j = jn.getJsonArray("category");
		CategoryModel classic = new CategoryModel();
		for (int y = 0; y < j.length; y++) {
			// Each element is re-parsed from its string form before its fields are read.
			Json j1 = new Json(j[y].toNormalString());
			classic.id = j1.getInt("id");
			classic.des = j1.getString("des");
			classic.name = j1.getString("name");
			classic.image = j1.getString("image");
			classic.childType = 1;
			classic.info="";
			
			
			data.add(classic);
			// A fresh model after each add keeps the list entries from being one shared object.
			classic = new CategoryModel();
		}
		return data;
		
	}
	
	public List<OnlineModel> getBookSearchDataJson(String JsonString, int total) {
		Json jn = new Json(JsonString);
		Json[] j = jn.getJsonArray("category");
		CategoryModel classic = new CategoryModel();
		for (int y = 0; y < j.length; y++) {
			Json j1 = new Json(j[y].toNormalString());
			classic.id = j1.getInt("id");
			classic.name = j1.getString("name");
			classic.image = j1.getString("image");
			// Search entries carry no description, so des is set empty.
			classic.des = "";
			classic.childType = 1;
			classic.info="";
			
			
			datasearch.add(classic);
			classic = new CategoryModel();
		}
		return datasearch;
		
	}


}
