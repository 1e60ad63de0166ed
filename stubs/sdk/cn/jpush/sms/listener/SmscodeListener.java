// Stand-in for the JSMS SDK's code-request listener (cn.jpush.sms.listener.SmscodeListener).
package cn.jpush.sms.listener;

public interface SmscodeListener {

	/** The code was sent; uuid names the request. */
	void getCodeSuccess(String uuid);

	void getCodeFail(int errCode, String errmsg);
}
