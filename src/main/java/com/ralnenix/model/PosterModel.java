/*
 * Plain holder filled by setters; every field is null until it is set.
 */
package com.ralnenix.model;

import android.graphics.Bitmap;
import java.util.List;

/**
 * One picture of a poster album, with the goods shown on it.
 */
public class PosterModel {
	private String id;
	private String desc;
	private String imgUrl;
	private String short_title;
	/**
	 * The list is kept by reference, so changes the caller makes after setBbs show up through
	 * getBbs.
	 */
	private List<BaoBeiDescModel> bbs;
	/**
	 * Null until the picture is decoded and set; getImg returns null before that.
	 */
	private Bitmap img;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getShort_title() {
		return short_title;
	}

	public void setShort_title(String short_title) {
		this.short_title = short_title;
	}

	public List<BaoBeiDescModel> getBbs() {
		return bbs;
	}

	public void setBbs(List<BaoBeiDescModel> bbs) {
		this.bbs = bbs;
	}

	public Bitmap getImg() {
		return img;
	}

	public void setImg(Bitmap img) {
		this.img = img;
	}
}
