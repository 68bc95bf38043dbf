/*
 * Download entry whose identity is its id alone, because equals and hashCode both use only id.
 */
package com.ralnenix.model;

public class DownModel {
	public String name;
	public int id;
	public boolean checked;
	public String url;
	public String lrcUrl;
	public int duration;
	public CategoryModel parent;
	public int position;
	public int state;
	/**
	 * Copies every field except parent, which stays null in the copy; the copy still equals the
	 * original because the ids match.
	 */
	public DownModel clone()
	{
		DownModel DLmodel = new DownModel();					
		DLmodel.name=name;
		DLmodel.id=id;
		DLmodel.checked=checked;
		DLmodel.url=url;
		DLmodel.lrcUrl=lrcUrl;
		DLmodel.duration=duration;
		DLmodel.position=position;
		DLmodel.state=state;
		return DLmodel;
	}
	@Override
	public int hashCode() {
		// Example: id 5 gives 31 * 1 + 5 = 36.
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DownModel other = (DownModel) obj;
		if (id != other.id)
			return false;
		return true;
	}
}
