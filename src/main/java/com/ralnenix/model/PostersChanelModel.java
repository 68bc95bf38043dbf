/*
 * Plain holder for a channel's id, name and description, all strings that stay null until set; the
 * id is text, while PostersModel holds channel_id as an int.
 */
package com.ralnenix.model;

/**
 * A poster channel. desc may stay null.
 */
public class PostersChanelModel {
	private String id;
	private String name;
	private String desc;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
