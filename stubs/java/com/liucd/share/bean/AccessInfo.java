// Stand-in for the share library's AccessInfo: one bound Sina Weibo account.
package com.liucd.share.bean;

/** One bound Sina account: user id, OAuth token and secret, nickname. */
public class AccessInfo {
	private String userID;
	private String accessToken;
	private String accessSecret;
	private String userNAME;

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAccessSecret() {
		return accessSecret;
	}

	public void setAccessSecret(String accessSecret) {
		this.accessSecret = accessSecret;
	}

	public String getuserNAME() {
		return userNAME;
	}

	public void setuserNAME(String userNAME) {
		this.userNAME = userNAME;
	}
}
