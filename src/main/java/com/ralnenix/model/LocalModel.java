package com.ralnenix.model;

/**
 * A downloaded track, or a local column (folder) row. A null parent marks a column row; columns
 * carry negative ids.
 */
public class LocalModel {
	public int id;
	public String name;
	public String path;
	public String lrcPath;
	public boolean checked;
	public CategoryModel parent;

	public LocalModel() {
	}

	public LocalModel(int id, String name) {
		this.id = id;
		this.name = name;
	}
}
