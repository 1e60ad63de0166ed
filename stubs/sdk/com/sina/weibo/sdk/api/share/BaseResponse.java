// Stand-in for the Weibo SDK's BaseResponse (com.sina.weibo.sdk.api.share.BaseResponse): a share result.
package com.sina.weibo.sdk.api.share;

public class BaseResponse {

	/** A WBConstants.ErrorCode value. */
	public int errCode;
	public String errMsg;
	public String transaction;
}
