/*
 * Plain holder for one poster album: text fields stay null and int fields stay 0 until their
 * setters run. Only id, title, short title, big image URL and the decoded item image can be read
 * back.
 */
package com.ralnenix.model;

import android.graphics.Bitmap;

/**
 * One poster album.
 */
public class PostersModel {
	/**
	 * An int here, unlike the string ids of PosterModel and PostersChanelModel.
	 */
	private int id;
	private String create;
	private String modified;
	private String title;
	private String short_title;
	private String tags;
	private String weight;
	private String smallImage;
	private String bigImage;
	private int hits;
	private int channel_id;
	/**
	 * Null until a decoded image is set; the setter keeps the caller's Bitmap reference.
	 */
	private Bitmap itemImage;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setCreate(String create) {
		this.create = create;
	}

	public void setModified(String modified) {
		this.modified = modified;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getShort_title() {
		return short_title;
	}

	public void setShort_title(String short_title) {
		this.short_title = short_title;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}

	public void setSmallImage(String smallImage) {
		this.smallImage = smallImage;
	}

	public String getBigImage() {
		return bigImage;
	}

	public void setBigImage(String bigImage) {
		this.bigImage = bigImage;
	}

	public void setHits(int hits) {
		this.hits = hits;
	}

	public void setChannel_id(int channel_id) {
		this.channel_id = channel_id;
	}

	public Bitmap getItemImage() {
		return itemImage;
	}

	public void setItemImage(Bitmap itemImage) {
		this.itemImage = itemImage;
	}
}
