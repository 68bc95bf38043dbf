package com.ralnenix.model;

import java.io.Serializable;

public class ProgramModel extends OnlineModel implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * checked is static, so one value is shared by every ProgramModel.
	 */
	public static boolean checked;
}
