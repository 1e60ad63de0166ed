/*
 * Turns an IM status code into a short toast, grouping several codes under one message and showing
 * the raw code for any code it does not know.
 */
package com.dorneren.message;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Tells the user what an IM (JMessage) error code means.
 */
public class HandleResponseCode {

	/** Toasts the meaning of status; with center the toast is shown in the middle of the screen. */
	public static void onHandle(Context context, int status, boolean center) {
		// Status 0 means success and shows nothing; a null context is ignored as well.
		if (context == null || status == 0) {
			return;
		}
		Toast toast = Toast.makeText(context, describe(status), Toast.LENGTH_SHORT);
		if (center) {
			toast.setGravity(Gravity.CENTER, 0, 0);
		}
		toast.show();
	}

	private static String describe(int status) {
		switch (status) {
		case 801003:
		case 898002:
		case 871105:
			return "用户不存在";
		case 801004:
		case 898004:
			return "密码错误";
		case 898001:
			return "用户已存在";
		case 871102:
		case 871310:
			return "网络连接失败，请检查网络";
		case 871104:
		case 898000:
			return "服务器内部错误";
		case 871201:
		case 898030:
			return "响应超时，请稍后再试";
		case 871300:
			return "尚未登录，请先登录";
		case 871302:
			return "消息内容过长";
		case 871303:
			return "用户名不合法";
		case 871304:
			return "参数不合法";
		case 871305:
			return "名称不合法";
		case 871306:
			return "输入内容不合法";
		case 871309:
			return "文件不存在";
		case 871311:
			return "用户未设置头像";
		default:
			// For example, 123 shows the generic failure text with "123" in it.
			return "操作失败（错误码：" + status + "）";
		}
	}
}
