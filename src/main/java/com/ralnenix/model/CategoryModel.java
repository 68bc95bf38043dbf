/*
 * Serializable category entry that adds type, icon, selection fields and child items to an online
 * item; info starts as an empty string rather than null.
 */
package com.ralnenix.model;

import java.io.Serializable;
import java.util.ArrayList;

public class CategoryModel extends OnlineModel implements Serializable
{
	private static final long serialVersionUID = 1L;

	public int type;
	public int icon;
	public String des;
	public int check;
	
	public String info="";
	public boolean checked;
	
	public int childType;
	public ArrayList<OnlineModel> child;
}
