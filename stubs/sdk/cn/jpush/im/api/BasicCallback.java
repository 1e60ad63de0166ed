// Stand-in for the JMessage SDK's BasicCallback (cn.jpush.im.api.BasicCallback): status 0 is success.
package cn.jpush.im.api;

public abstract class BasicCallback {

	public abstract void gotResult(int responseCode, String responseMessage);
}
