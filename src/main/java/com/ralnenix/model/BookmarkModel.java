/*
 * Plain field holder for a bookmark and its list of play entries.
 */
package com.ralnenix.model;

import java.util.ArrayList;

public class BookmarkModel {
	public String name;
	public int index;
	public int pos;
	public int dur;
	public ArrayList<PlayModel> list;
	public boolean checked;
	public int id;
}
