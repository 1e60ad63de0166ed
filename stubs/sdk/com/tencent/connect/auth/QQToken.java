// Stand-in for the QQ open SDK's QQToken (com.tencent.connect.auth.QQToken): the signed-in QQ session.
package com.tencent.connect.auth;

public class QQToken {

	private final String appId;
	private String openId;
	private String accessToken;
	private long expireTimeMillis;

	public QQToken(String appId) {
		this.appId = appId;
	}

	public String getAppId() {
		return appId;
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	/** expiresIn in seconds from now. */
	public void setAccessToken(String accessToken, String expiresIn) {
		this.accessToken = accessToken;
		long seconds = 0;
		try {
			seconds = Long.parseLong(expiresIn);
		} catch (NumberFormatException e) {
			seconds = 0;
		}
		this.expireTimeMillis = System.currentTimeMillis() + seconds * 1000L;
	}

	public boolean isSessionValid() {
		return accessToken != null && accessToken.length() > 0 && openId != null && System.currentTimeMillis() < expireTimeMillis;
	}
}
