// Stand-in for the QQ open SDK's UserInfo (com.tencent.connect.UserInfo): the signed-in QQ user's
// profile. getUserInfo completes on the main thread with the fields of a QQ get_user_info answer:
// nickname (system property qq.nickname, default "QQ用户") and the figure URLs (qq.figureurl).
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

	private final QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	public void getUserInfo(final IUiListener listener) {
		if (!token.isSessionValid()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onError(new UiError(100030, "未登录", "no valid QQ session"));
				}
			});
			return;
		}
		final JSONObject answer = new JSONObject();
		String figure = System.getProperty("qq.figureurl", "http://app.example/statics/images/qq_figure.png");
		try {
			answer.put("ret", 0);
			answer.put("msg", "");
			answer.put("is_lost", 0);
			answer.put("nickname", System.getProperty("qq.nickname", "QQ用户"));
			// Gender, province and city are fixed in this stub, while QQ answers with the
			// signed-in user's own profile.
			answer.put("gender", "男");
			answer.put("province", "北京");
			answer.put("city", "东城");
			answer.put("figureurl", figure);
			answer.put("figureurl_1", figure);
			answer.put("figureurl_2", figure);
			answer.put("figureurl_qq_1", figure);
			answer.put("figureurl_qq_2", figure);
			answer.put("is_yellow_vip", "0");
			answer.put("vip", "0");
			answer.put("yellow_vip_level", "0");
			answer.put("level", "0");
			answer.put("is_yellow_year_vip", "0");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(answer);
			}
		});
	}
}
