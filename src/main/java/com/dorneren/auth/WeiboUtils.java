/*
 * Weibo SDK authorization settings: the app key, the redirect page and a comma-separated scope
 * list. WeiboLoginActivity passes them to AuthInfo to start SSO.
 */
package com.dorneren.auth;

public class WeiboUtils {

	/**
	 * 登录授权的回调页
	 */
	public static final String REDIRECT_URL = "https://www.shop.example/wap/user/weibo.html";

	/**
	 * 授权申请的 Scope 权限，多个权限用逗号分隔
	 */
	public static final String SCOPE =
			"email,"
					+ "direct_messages_read,"
					+ "direct_messages_write,"
					+ "friendships_groups_read,"
					+ "friendships_groups_write,"
					+ "statuses_to_me_read,"
					+ "follow_app_official_microblog,"
					+ "invitation_write";
	
	public static final String APP_KEY="YOUR_WEIBO_APP_KEY";//微博 app key
	
}
