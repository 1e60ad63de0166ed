/*
 * Starts a credit authorization through CreditAuthHelper on behalf of an Activity and reports the
 * outcome as short messages through ZmxyView.toastMessage. The appId, params and sign are fixed
 * strings in this class rather than values taken from a server reply. Returned data is only logged
 * under TAG, never stored or uploaded. doCreditRequest is the single entry point, and the listener
 * callbacks carry the outcome.
 */
package com.dorneren.zmxy;

import android.app.Activity;
import android.os.Bundle;

import com.android.moblie.zmxy.antgroup.creditsdk.app.ICreditListener;
import com.dorneren.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ZmxyPresenterImpl implements ZmxyPresenter{
	    private static final String TAG ="ZHIMA_DemoPresenterImpl";
	    private Activity activity;
	    private ZmxyView demoView;

	    public ZmxyPresenterImpl(Activity activity, ZmxyView demoview) {
	        this.activity = activity;
	        this.demoView = demoview;
	    }

	    @Override
	    public void doCreditRequest() {

	        String params     = "YOUR_ZMXY_PARAMS";
	        String appId    = "YOUR_ZMXY_APP_ID";
	        String sign = "YOUR_ZMXY_SIGN";

	        // Passed empty; no extra parameters are added.
	        Map<String, String> extParams = new HashMap<String, String>();

	        try {
	            //创建授权请求
	            CreditAuthHelper.creditAuth(activity, appId, params, sign, extParams,
	                    new ICreditListener() {
	                        @Override
	                        public void onComplete(Bundle result) {
	                            // 处理返回信息
	                            demoView.toastMessage("授权成功");
	                            if (result != null) {
	                                Set<String> keys = result.keySet();
	                                for (String key : keys) {
	                                    LogUtils.d(TAG, key + " = " + result.getString(key));
	                                }
	                            }

	                        }

	                        @Override
	                        public void onError(Bundle result) {
	                            // 处理错误
	                        	demoView.toastMessage("授权错误");
	                            LogUtils.d(TAG, "DemoPresenterImpl.doCreditAuthRequest.onError.");
	                        }

	                        @Override
	                        public void onCancel() {
	                            // 处理用户取消
	                        	demoView.toastMessage("授权失败");
	                            LogUtils.d(TAG,"DemoPresenterImpl.doCreditAuthRequest.onCancel."); 
	                        }
	                    });
	        } catch (Exception e) {
	            // Exceptions thrown while starting the request are only logged, and the view
	            // receives no message.
	            LogUtils.e(TAG, "DemoPresenterImpl.doCreditAuthRequest.exception=" + e.toString());
	        }
	   }
	}
