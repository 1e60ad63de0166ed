// Stand-in for the Weibo SDK's Oauth2AccessToken (com.sina.weibo.sdk.auth.Oauth2AccessToken).
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

/**
 * Only the Bundle form of parseAccessToken is here; the SDK also parses a JSON string and has a
 * (token, expiresIn) constructor.
 */
public class Oauth2AccessToken {

	private String uid = "";
	private String token = "";
	private String refreshToken = "";
	private String phoneNum = "";
	private long expiresTime;

	public Oauth2AccessToken() {
	}

	/** Reads a token Bundle as WeiboAuthListener.onComplete gets it; expires_in is in seconds from now. */
	public static Oauth2AccessToken parseAccessToken(Bundle values) {
		if (values == null) {
			return null;
		}
		Oauth2AccessToken t = new Oauth2AccessToken();
		t.uid = values.getString("uid", "");
		t.token = values.getString("access_token", "");
		t.refreshToken = values.getString("refresh_token", "");
		t.phoneNum = values.getString("phone_num", "");
		long seconds = 0;
		try {
			seconds = Long.parseLong(values.getString("expires_in", "0"));
		} catch (NumberFormatException e) {
			seconds = 0;
		}
		t.expiresTime = seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : 0;
		return t;
	}

	public boolean isSessionValid() {
		return token != null && token.length() > 0 && System.currentTimeMillis() < expiresTime;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	/** When the token expires, in milliseconds since the epoch. */
	public long getExpiresTime() {
		return expiresTime;
	}

	public void setExpiresTime(long expiresTime) {
		this.expiresTime = expiresTime;
	}

	public String getPhoneNum() {
		return phoneNum;
	}
}
