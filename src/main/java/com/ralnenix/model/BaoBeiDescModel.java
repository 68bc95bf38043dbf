/*
 * Holds one goods item with every field as text except the decoded picture. Only id, picture URL,
 * price, title, volume, type, click URL and the picture can be read back; the rest can only be
 * set.
 */
package com.ralnenix.model;

import android.graphics.Bitmap;

/**
 * One Taobao goods item. The title may hold HTML markup.
 */
public class BaoBeiDescModel {
	/**
	 * Each field stays null until its setter runs, so on a half-filled item the unset getters
	 * return null.
	 */
	private String id;
	private String cid;
	private String delist_time;
	private String pic_url;
	/**
	 * The price is kept as text, so any arithmetic needs the caller to parse it first.
	 */
	private String price;
	private String title;
	private String volume;
	private String nick;
	private String post_fee;
	private String score;
	private String type;
	private String click_url;
	private String location;
	private String seller_credit_score;
	private String shop_click_url;
	private String commission;
	private String commission_num;
	private String commission_rate;
	private String commission_volume;
	/**
	 * Null until a caller sets a decoded image; the setter keeps the reference, so recycling that
	 * Bitmap elsewhere also affects this item.
	 */
	private Bitmap pic_bitmap;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public void setDelist_time(String delist_time) {
		this.delist_time = delist_time;
	}

	public String getPic_url() {
		return pic_url;
	}

	public void setPic_url(String pic_url) {
		this.pic_url = pic_url;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * No tags are stripped here; the text is stored unchanged.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	public String getVolume() {
		return volume;
	}

	public void setVolume(String volume) {
		this.volume = volume;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public void setPost_fee(String post_fee) {
		this.post_fee = post_fee;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getClick_url() {
		return click_url;
	}

	public void setClick_url(String click_url) {
		this.click_url = click_url;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setSeller_credit_score(String seller_credit_score) {
		this.seller_credit_score = seller_credit_score;
	}

	public void setShop_click_url(String shop_click_url) {
		this.shop_click_url = shop_click_url;
	}

	public void setCommission(String commission) {
		this.commission = commission;
	}

	public void setCommission_num(String commission_num) {
		this.commission_num = commission_num;
	}

	public void setCommission_rate(String commission_rate) {
		this.commission_rate = commission_rate;
	}

	public void setCommission_volume(String commission_volume) {
		this.commission_volume = commission_volume;
	}

	public Bitmap getPic_bitmap() {
		return pic_bitmap;
	}

	/**
	 * Passing null clears the image, and getPic_bitmap returns null again.
	 */
	public void setPic_bitmap(Bitmap pic_bitmap) {
		this.pic_bitmap = pic_bitmap;
	}
}
