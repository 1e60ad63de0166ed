// Stand-in for the QQ open SDK's IUiListener (com.tencent.tauth.IUiListener).
package com.tencent.tauth;

public interface IUiListener {

	/** response is a org.json.JSONObject. */
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
