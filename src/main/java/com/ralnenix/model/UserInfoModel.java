/*
 * Holds the login user id, token and token secret in public fields, so direct field access and the
 * getters and setters read and change the same values.
 */
package com.ralnenix.model;

/**
 * 用来封装登陆数据
 * 
 */
public class UserInfoModel {
	public String UserId;
	public String Token;
	public String TokenSecret;

	public void setUserId(String userid) {
		UserId = userid;
	}

	public void setToken(String token) {
		Token = token;
	}

	public void setTokenSecret(String tokenSecret) {
		TokenSecret = tokenSecret;
	}

	public String getUserId() {
		return UserId;
	}

	public String getToken() {
		return Token;
	}

	public String getTokenSecret() {
		return TokenSecret;
	}
}
