// Stand-in for the JMessage SDK's GetUserInfoCallback (cn.jpush.im.android.api.callback.GetUserInfoCallback).
package cn.jpush.im.android.api.callback;

import cn.jpush.im.android.api.model.UserInfo;

public abstract class GetUserInfoCallback {

	/** info is null unless responseCode is 0. */
	public abstract void gotResult(int responseCode, String responseMessage, UserInfo info);
}
