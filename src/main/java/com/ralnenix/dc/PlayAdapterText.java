/*
 * Supplies the text shown with a PlayModel: either the model's name alone, or the contents of its
 * subtitle file. Files ending in .lrc are split into one row per time tag, along with a map from
 * each time key to its row, so the focused row can follow playback. Other files become a single
 * row holding the whole text. The rows, the time map and the offset are static, so all instances
 * share them and each parse replaces the previous results.
 */
package com.ralnenix.dc;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnenix.Utils.LogInfo;
import com.ralnenix.Utils.Utils;
import com.ralnenix.main.Configs;
import com.ralnenix.main.R;
import com.ralnenix.model.PlayModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlayAdapterText extends BaseAdapter {

 Context context;
 PlayModel model;
 /**
  * In info mode the adapter shows only model.name and never reads a file.
  */
 boolean isInfo;
 
 //需要高亮显示的position
 int focusPos = -1;
 /**
  * Last text produced: model.name in info mode, the whole file for other file types, the noText
  * string when there is no file, and null after an .lrc parse.
  */
 String txt = null;
 int textSize;
 int gravity;
 ArrayList<String> list;
 /**
  * Shared by all instances; each parseLrc replaces it, and the instance's list points at the new
  * result.
  */
 private static ArrayList<String> Data;
 /**
  * Each constructor overwrites this with the noText string, which becomes the single row when
  * there is no subtitle file.
  */
 private static String defaultValue;
 public PlayAdapterText(Context c,PlayModel m,boolean info)
 {
	 context = c;
	 model = m;
	 isInfo = info;
	 defaultValue = context.getString(R.string.noText);
	 
	 if (isInfo)
	 {
		 list = new ArrayList<String>();
		 list.add(model.name);
		 txt = model.name;
		 LogInfo.LogOut("-=-=-=-=-=-=-=-=-=-=-=-=-=-PlayAdapterText txt="+txt);
	 }else
	 {
		 list = parseLrc();
	 }	 
	 
	 textSize = Configs.getTxtSize(context);
	 gravity = Configs.getTxtGravity(context);
 }
 
 //-----------------------
 private static long offset = 0;
 //时间到歌词行号的映射
 private static HashMap<String, String> TimePostion = new HashMap<String, String>();
 //匹配方括号内的内容
 private static final Pattern pattern = Pattern.compile("(?<=\\[).*?(?=\\])");
 /**
  * Tags that contain these keys anywhere, compared in lowercase, are metadata. The offset value is
  * read, and the other metadata lines are skipped.
  */
 private static final String AUDIO_OFFSET_KEY = "offset";
 private static final String AUDIO_CLIP_KEY = "al";
 private static final String AUDIO_LRC_MADE_BY_KEY = "by";
 private static final String AUDIO_ENCODING_KEY = "encoding";
 private static final String sp=":";
 private static final String AUDIO_NAME_EKEY = "ti";
 private static final String AUDIO_SONGER_KEY = "ar";
 //-----------------------
 @Override
 public int getCount() 
 {
	 return list.size();
 }

 @Override
 public Object getItem(int position) 
 {
	 return list.get(position);
 }
 
 @Override
 public long getItemId(int position) 
 {
	 return position;
 }

 @Override
 public View getView(int position, View convertView, ViewGroup parent) 
 {
	 TextView tView = new TextView(context);
	 tView.setText(list.get(position));
	 //设置高亮显示所在item的position，一般是听到哪个设置哪个
	 if(focusPos==position)
	 {
		 tView.setTextColor(Color.RED);
	 }else
	 {
		 tView.setTextColor(Color.WHITE);
	 }
	 tView.setBackgroundColor(Color.TRANSPARENT);
	 tView.setLayoutParams(new AbsListView.LayoutParams
			 (AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
	 tView.setGravity(gravity);
	 tView.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSize);
	 
	 return tView;
 }
 
 @Override
 public void notifyDataSetChanged()
 {
	// Rebuilds the list first, which re-reads the subtitle file on every call. setFocus,
	// setGravity and setTextSize call super directly, so they redraw without parsing again.
	if (isInfo)
	 {
		 list = new ArrayList<String>();
		 list.add(model.name);
		 txt = model.name;
	 }else
	 {
		 list = parseLrc();
	 }
	 
	super.notifyDataSetChanged();
 }
 
 //------------
 public void setFocus(int postion)
 {
	 focusPos = postion;
	 super.notifyDataSetChanged();
 }
 
 //------------------------字幕设置
 public void setGravity(int g)
 {
	 gravity = g;
	 // Saved to Configs, so the next adapter starts with the same gravity and text size.
	 Configs.setTxtGravity(context, gravity);
	 super.notifyDataSetChanged();	
 }
 
 public void setTextSize(int tSize)
 {
	 textSize = tSize;
	 Configs.setTxtSize(context, textSize);
	 super.notifyDataSetChanged();	 
 }
 
 //---------------------解析Lrc文件
 public ArrayList<String> parseLrc()
	{
		txt = defaultValue;
		TimePostion = new HashMap<String, String>();
		Data = new ArrayList<String>();
		offset = 0;
		
		// A missing, blank or dot-less lrcUrl gives the single noText row. Otherwise lrcUrl is
		// rewritten in place to a path under /sdcard/NewBook/lrc, named from model.id and what
		// Utils.buildFileType returns.
		if (model.lrcUrl==null||model.lrcUrl.trim().length()<1||model.lrcUrl.split("\\.").length<2)
		{
			Data.add(defaultValue);
			return Data;
		}else
		{
			model.lrcUrl = "/sdcard/NewBook/lrc/"+model.id+"."+Utils.buildFileType(model.lrcUrl);
		}
		
		File file = new File(model.lrcUrl);
		if (!file.exists())
		{
			Data.add(defaultValue);
			return Data;
		}
		
		StringBuffer sBuffer = new StringBuffer();
		
		// A file not ending in .lrc is read whole into one row, with a newline after each line. A
		// read error keeps whatever text was read before it.
		if (!model.lrcUrl.toLowerCase().trim().endsWith(".lrc"))
		{
			try 
			{
				//字幕文件按编码读取：有UTF-8 BOM时用UTF8，否则用GBK
				BufferedReader bReader;
				if (isUTF8(model.lrcUrl))
				{
					 bReader = new BufferedReader(
					new InputStreamReader(new FileInputStream(file),"UTF8"));
				}else
				{
					 bReader	= new BufferedReader(
					new InputStreamReader(new FileInputStream(file),"GBK"));
				}
				String tline = "";
				while ((tline = bReader.readLine()) != null)
				{
					sBuffer.append(tline+"\n");
				}
			} catch (Exception e) 
			{
				e.printStackTrace();
			}	
			
			Data.add(sBuffer.toString());
			txt = sBuffer.toString();
			return Data;
		}
		
		txt = null;
		int row = 0;
		try {
			// An empty .lrc file produces no rows at all, not the noText row.
			if (file.length()>0)
			{
				Data = new ArrayList<String>();
			}
			
			//字幕文件按编码读取：有UTF-8 BOM时用UTF8，否则用GBK
			BufferedReader bReader;
			if (isUTF8(model.lrcUrl))
			{
				 bReader = new BufferedReader(
				new InputStreamReader(new FileInputStream(file),"UTF8"));
			}else
			{
				 bReader	= new BufferedReader(
				new InputStreamReader(new FileInputStream(file),"GBK"));
			}
							
			ArrayList<String> timeKeys = new ArrayList<String>();
			String tline = "";
			while ((tline = bReader.readLine()) != null) 
			{
				//为传进来的字符串建立匹配器
				Matcher matcher = pattern.matcher(tline);
				//判断是否包含方括号标签
				if(matcher.find())
				{
					String tag = matcher.group();
					
					//判断是否是哪几个字段，有则不计入
					if (tag.toLowerCase().indexOf(AUDIO_NAME_EKEY)>-1||
							tag.toLowerCase().indexOf(AUDIO_SONGER_KEY)>-1||
								tag.toLowerCase().indexOf(AUDIO_CLIP_KEY)>-1||
							tag.toLowerCase().indexOf(AUDIO_LRC_MADE_BY_KEY)>-1||
							tag.toLowerCase().indexOf(AUDIO_ENCODING_KEY)>-1)
					{
						continue;	
					}
					
					if(tag.toLowerCase().indexOf(AUDIO_OFFSET_KEY)>-1)
					{
						try 
						{
							// Example: offset:2500 becomes 2 and offset:500 becomes 0, because the
							// division is on integers. A non-numeric value leaves offset
							// unchanged.
							offset = Long.parseLong(tag.split(sp)[1].trim());		
							//捕获的值是毫秒级别，但是系统值是秒
							offset/=1000;
							continue;
						} 
						catch (Exception e) 
						{
							e.printStackTrace();
							continue;
						}
					}
					//------
					try 
					{
					   // The key is tag seconds minus offset, as a string. If a tag fails to
					   // parse, the line is skipped without advancing row.
					   String timeKey = String.valueOf(Utils.parseSeconds(tag.trim())-offset);
					   TimePostion.put(timeKey, String.valueOf(row));
					   //分段记录，起始时间
					   timeKeys.add(timeKey);
					  //同时如果一行里连续多个时间标签，也都对应到这一行
					  while (matcher.find()) 
					  {
						   tag = matcher.group();
						   timeKey = String.valueOf(Utils.parseSeconds(tag.trim())-offset);
						   TimePostion.put(timeKey, String.valueOf(row));
						   timeKeys.add(timeKey);
					  }
					  //截取最后一个时间标签之后的文本
					  Data.add(tline.substring(tline.indexOf(tag) + tag.length() + 1));
					  row++;
					} 
					catch (Exception e) 
					{
					}
				}else
				{
					try 
					{
						if (!tline.trim().equals(""))
						{
							// Non-blank lines without a tag are added to the previous row. Before
							// the first timed row the index is -1, so the exception is caught and
							// the line is dropped.
							Data.set(Data.size()-1,Data.get(Data.size()-1)+"\n"+tline);
						}	
					} catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
			}
			//按时间标签的顺序重新排列Data
			ArrayList<String> tmpData = new ArrayList<String>();
			HashMap<String, String> tmpPostion = new HashMap<String, String>();
			// Rows follow tag order as read, not sorted time. A line with two tags appears twice,
			// and for a duplicate timestamp the later line wins. Each time then maps to its row.
			for (String tKey : timeKeys) 
			{
				tmpPostion.put(tKey, String.valueOf(tmpData.size()));
				tmpData.add(Data.get(Integer.parseInt(TimePostion.get(tKey))));
			}
			// After this swap, TimePostion values are indexes into the new Data, stored as
			// strings.
			Data = tmpData;
			TimePostion = tmpPostion;
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		return Data;
	}
	
   /**
    * Checks whether the file starts with the UTF-8 byte order mark EF BB BF. Missing paths, files
    * of four bytes or fewer, and read errors all count as not UTF-8, so parseLrc falls back to
    * GBK.
    */
   public  boolean isUTF8(String filePath) {
       boolean isUtf8 = true;
       FileInputStream stream = null;
       try {
        File f = new File(filePath);
        if (!f.exists() || !f.isFile() || f.length() <= 4) {
            return false;
        }
        stream = new FileInputStream(f);
        byte[] head = new byte[3];
        stream.read(head);
        stream.close();
        // Java bytes are signed, so adding 256 maps the high bytes back: 0xEF is read as -17, and
        // -17 + 256 = 239 = 0xef.
        if (head[0]+256 == 0xef && head[1]+256 == 0xbb && head[2]+256 == 0xbf) // UTF-8
        {
         isUtf8 = true;
        
        } else 
         isUtf8 = false;
     
        } catch (Exception e) {
        e.printStackTrace();
        isUtf8 = false;
        }
       return isUtf8;
    }

	/**
	 * Each parseLrc builds a new map instead of changing this one, so a reference kept from an
	 * earlier call still holds the older times.
	 */
	public HashMap<String, String> getTimePostion() {
		return TimePostion;
	}

	public String getTxt() {
		return txt;
	}
}
