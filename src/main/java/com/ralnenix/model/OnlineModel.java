/*
 * Shared fields for online items, including the parent category and an in-memory image bitmap
 * alongside the image string.
 */
package com.ralnenix.model;

import android.graphics.Bitmap;

public class OnlineModel {
	public int id;
	public String name;
	public String album;
	public String image;
	public CategoryModel parent;
	public Bitmap imageBitmap;
}
