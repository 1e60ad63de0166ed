// Stand-in for the JSMS SDK's code-check listener (cn.jpush.sms.listener.SmscheckListener).
package cn.jpush.sms.listener;

public interface SmscheckListener {

	void checkCodeSuccess(String code);

	void checkCodeFail(int errCode, String errmsg);
}
