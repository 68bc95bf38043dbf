/*
 * Asks the server for a program's play and lyric addresses, returns them as {id, play address,
 * lyric address}, and downloads the lyric file once into a local cache path.
 */
package com.ralnenix.engine;

import com.ralnenix.Utils.HttpUtils;
import com.ralnenix.Utils.LogInfo;
import com.ralnenix.Utils.Utils;
import com.ralnenix.main.Application;
import com.ralnenix.main.Configs;

import java.io.File;

public class GetUrlEngine {
	/**
	 * Sp_Pro and Sp_Attr are escaped because String.split takes a regular expression.
	 */
	public static final String Sp_Pro = "\\*";
	public static final String Sp_Attr = "\\^";
	public static final String Sp_Item = "~";
	public static final String Sp_StEd = "$";
	/**
	 * 从服务器获取节目播放地址和歌词地址
	 * @param id 节目id
	 * @return {节目id, 播放地址, 歌词地址}，失败时返回null
	 */
	public static String[] getUrl(int id) {
		try {
			String[] rsString;
			// When not checked in, a check is tried first; if it fails the result is null, and a
			// billed account then gets {id, "0", "0"} without asking the server.
			if (!Configs.isCheckin) {
				Application.userManager.checkUser();
				if (!Configs.isCheckin)
					return null;
				if(Configs.isBill)
					return new String[]{String.valueOf(id), "0", "0"};
			}
			rsString = new String[3];
			String rs = HttpUtils.getServerString(Configs.HostName[8] + "/tlcy/getprogramurl.do?programid=" + id + Configs.clientTypeANDversion[3] + "&login=" + (Configs.isLogin ? 1: 0), "",false, -1);
			// Appending the end marker keeps a trailing empty field, since split drops trailing
			// empty strings.
			rs += Sp_StEd;
			String[] rs_Arr = rs.split(Sp_Attr);
			if (rs.equals("-1" + Sp_StEd)) {
				rsString = null;
			} 
			else if(rs_Arr.length >= 5 && rs_Arr[1].equals("1") && rs_Arr[2].equals("1")){
				rsString[0] = String.valueOf(id);
				rsString[1] = rs_Arr[3];
				rsString[2] = rs_Arr[4];
				
				if(!rsString[1].toLowerCase().startsWith("http://"))
				{
					rsString[1] = "http://" + rsString[1];
				}
				// 如果存在歌词
				if(rsString[2].length() > 5){
					// 如果不满足歌词的格式 http://
					if(!rsString[2].toLowerCase().startsWith("http://")){
						rsString[2] = "http://" + rsString[2];
					}
					String lrcPath = "/sdcard/NewBook/lrc/" + id + "." + Utils.buildFileType(rsString[2]); 
					if(!new File(lrcPath).exists()){
						HttpUtils.getServerString(rsString[2], lrcPath);
					}
				}else{
					rsString[2] = null;
				}
			} else
			{
				rsString[0] = String.valueOf(id);
				rsString[1] = rs_Arr[1];
				rsString[2] = rs_Arr[2];
			}
			return rsString;
		} catch (Exception e) {
			e.printStackTrace();
			LogInfo.LogOut("dataException:" + e.getMessage());
			return null;
		}
	}
}
