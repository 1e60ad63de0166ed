// Stand-in for the WeChat open SDK's BaseReq (com.tencent.mm.sdk.modelbase.BaseReq).
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

	public String transaction;
	public String openId;

	/** A ConstantsAPI.COMMAND_* value. */
	public abstract int getType();
}
