package com.ralnenix.model;

import java.io.Serializable;

public class ProgramModel extends OnlineModel implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Whether this program is checked; each ProgramModel has its own.
	 */
	public boolean checked;
}
