/*
 * Plain field holder for one playable track with its URL and lyric URL.
 */
package com.ralnenix.model;

public class PlayModel {
	public int id;
	public String name;
	public String url;
	public int playstatus; //主要用来设置当前播放的状态
	public String lrcUrl;
	public int type;
}
