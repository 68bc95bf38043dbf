/*
 * Online item extended with its play entries, a selection flag and an index.
 */
package com.ralnenix.model;

import java.util.ArrayList;

public class FavoriteModel extends OnlineModel {
	public ArrayList<PlayModel> list;
	public boolean checked;
	public int index;
}
