/*
 * Runs the member invite screen: it fetches the member's invite statistics from the server on a
 * background thread and passes the JSON to a main-thread Handler. That Handler fills in the
 * counts, appends the member's unionid to the share text and swaps the loading view for the
 * content. Buttons share the invite text or link through WeChat chat, WeChat Moments, QQ, Weibo or
 * SMS, or show a QR code in a popup. Weibo share results come back through onNewIntent or a
 * recreated onCreate into onResponse. Until the Handler has run, unionid is still null and content
 * has no id appended.
 */
package com.dorneren.member;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorneren.app.BaseActivity;
import com.dorneren.app.R;
import com.dorneren.auth.AccessTokenKeeper;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.LogUtils;
import com.dorneren.utils.QRCodeUtils;
import com.dorneren.utils.Utils;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.constant.WBConstants;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

/**
 * Suppresses the lint warning for the anonymous non-static Handler assigned to the handler field
 * below.
 */
@SuppressLint("HandlerLeak")
public class MemberInviteActivity extends BaseActivity implements IWeiboHandler.Response  {

	private TextView head_title;

	private Tencent mTencent;
	private LinearLayout btn_qrcode,btn_wechat,btn_qq,btn_weibo,btn_friendsend,btn_sms;
	private IWeiboShareAPI mWeiboShareAPI = null;
    /**
     * These defaults are shown when the member request fails or its type is not "success".
     */
    private String invite_count = "0";
    private String invite_redpacket = "0";
	/**
	 * Base invite text; the Handler appends unionid to it after a successful load, and the WeChat,
	 * Weibo and SMS shares send it as it stands at click time.
	 */
	private String content = "朋友邀请您来【安法通】解决生活中遇到的法律问题，每日有数万名律师等待为您排忧解难，轻松解决您的法律烦恼哦~https://www.legal-helper.example/recommend/";

	private LinearLayout layout_loading;
	private ScrollView view_userinfo;
	private TextView text_tips,text_friendtips;
	private TextView text_usercount;
	private IWXAPI wechat_api;

	/**
	 * Set only by the Handler on a successful response; it is read by the QQ target URL and the QR
	 * code URL.
	 */
	private String unionid;

	/**
	 * Built once in initialize and reused by every QR button click.
	 */
	private PopupWindow invitepopup;
	private LinearLayout layout_invite;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_invite);

		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
		// The app is registered before any Weibo response is handled below.
		mWeiboShareAPI.registerApp();

		// When the activity is recreated, the launching intent may carry a Weibo share result;
		// results that arrive while it is alive come through onNewIntent instead.
		if (savedInstanceState != null) {
			mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
		}

		initialize();

		// report the page view
		new Thread(){
			@Override
			public void run() {
				try {
					Map<String, String> querydic = Utils.getBaseParams(userentity);

					querydic.put("android_id", userentity.getDeviceId());
					querydic.put("android_manufacturer", userentity.getManufacturer());
					querydic.put("android_model", userentity.getModel());

					querydic.put("viewpage", "MemberInviteActivity");
					querydic.put("querystring", "");
					HttpUtils.post("https://app.legal-helper.example/index.php?c=stat&a=page", querydic);

				}catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		}.start();
	}
	@Override
	public void initialize() {
		super.initialize();

		checklogin();

		head_title = (TextView) findViewById(R.id.head_title);
		head_title.setText(R.string.member_invite_title);

		layout_loading = (LinearLayout) findViewById(R.id.layout_loading);
		view_userinfo = (ScrollView) findViewById(R.id.view_userinfo);

		text_tips = (TextView) findViewById(R.id.text_tips);
		text_tips.setText(Html.fromHtml("邀请您的好友来安法通，好友通过您的邀请并注册了安法通将获得最高<font color=\"#ff010b\">5元现金红包</font>"));

		text_friendtips = (TextView) findViewById(R.id.text_friendtips);
		text_friendtips.setText(Html.fromHtml("您邀请的好友再邀请好友注册还送您最高<font color=\"#ff010b\">2元现金红包</font>"));

		text_usercount = (TextView) findViewById(R.id.text_usercount);

		btn_wechat = (LinearLayout) findViewById(R.id.btn_wechat);
		btn_wechat.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Toast.makeText(MemberInviteActivity.this, "分享中", Toast.LENGTH_SHORT).show();

				// Created lazily on the first WeChat click and then shared by both WeChat buttons.
				if (wechat_api == null)
				{
					wechat_api = WXAPIFactory.createWXAPI(MemberInviteActivity.this, "YOUR_WECHAT_APP_ID", true);
					wechat_api.registerApp("YOUR_WECHAT_APP_ID");
				}

				if (!wechat_api.isWXAppInstalled())
				{
					Toast.makeText(MemberInviteActivity.this, "请先安装微信", Toast.LENGTH_SHORT).show();
				}else{
					WXTextObject textObj = new WXTextObject();
					textObj.text = content;
					
					WXMediaMessage msg = new WXMediaMessage();
					msg.mediaObject = textObj;
					msg.description = getResources().getString(R.string.member_invite_title);

					SendMessageToWX.Req req = new SendMessageToWX.Req();
					// The current time gives each request its own transaction id.
					req.transaction = String.valueOf(System.currentTimeMillis());
					req.message = msg;
					// WXSceneSession sends the text to a chat, while the Moments button below uses
					// WXSceneTimeline.
					req.scene = SendMessageToWX.Req.WXSceneSession;
					
					wechat_api.sendReq(req);
				}
			}
		});
		
		btn_friendsend = (LinearLayout) findViewById(R.id.btn_friendsend);
		btn_friendsend.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Toast.makeText(MemberInviteActivity.this, "分享中", Toast.LENGTH_SHORT).show();

				if (wechat_api == null)
				{
					wechat_api = WXAPIFactory.createWXAPI(MemberInviteActivity.this, "YOUR_WECHAT_APP_ID", true);
					wechat_api.registerApp("YOUR_WECHAT_APP_ID");
				}

				if (!wechat_api.isWXAppInstalled())
				{
					Toast.makeText(MemberInviteActivity.this, "请先安装微信", Toast.LENGTH_SHORT).show();
				}else{
					WXTextObject textObj = new WXTextObject();
					textObj.text = content;
					
					WXMediaMessage msg = new WXMediaMessage();
					msg.mediaObject = textObj;
					msg.description = getResources().getString(R.string.member_invite_title);

					SendMessageToWX.Req req = new SendMessageToWX.Req();
					req.transaction = String.valueOf(System.currentTimeMillis());
					req.message = msg;
					req.scene = SendMessageToWX.Req.WXSceneTimeline;
					
					wechat_api.sendReq(req);
				}
			}
		});

		btn_qq = (LinearLayout) findViewById(R.id.btn_qq);
		btn_qq.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Bundle params = new Bundle();
				params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
				params.putString(QQShare.SHARE_TO_QQ_TITLE, getResources().getString(R.string.member_invite_title));
				params.putString(QQShare.SHARE_TO_QQ_SUMMARY,  "您的好友邀请你来注册安法通，解决法律问题还能获得现金红包");
				// Uses unionid as it stands at click time, so a click before the member data loads
				// builds the URL without a real id.
				params.putString(QQShare.SHARE_TO_QQ_TARGET_URL,  "https://www.legal-helper.example/recommend/"+unionid);
				params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, "https://www.legal-helper.example/statics/images/logo.png");
				params.putString(QQShare.SHARE_TO_QQ_APP_NAME,  getResources().getString(R.string.app_name));

				mTencent.shareToQQ(MemberInviteActivity.this, params, new QQUiListener());
			}
		});
		
		btn_weibo = (LinearLayout) findViewById(R.id.btn_weibo);
		btn_weibo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

				TextObject textObject = new TextObject();
				textObject.text = content;
				weiboMessage.textObject = textObject;

				SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
				request.transaction = String.valueOf(System.currentTimeMillis());
				request.multiMessage = weiboMessage;

				// Authorization details the Weibo SDK uses when it must sign the user in before
				// sharing.
				AuthInfo authInfo = new AuthInfo(MemberInviteActivity.this, "YOUR_WEIBO_APP_KEY", "https://www.legal-helper.example/wap/user/weibo.html", "email,"+
						"direct_messages_read,direct_messages_write,"+
						"friendships_groups_read,friendships_groups_write,"+
						"statuses_to_me_read,follow_app_official_microblog,invitation_write");

				// Reuses a saved token when one exists; otherwise an empty token is passed and the
				// SDK authorizes.
				Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(getApplicationContext());
				String token = "";
				if (accessToken != null) {
					token = accessToken.getToken();
				}
				mWeiboShareAPI.sendRequest(MemberInviteActivity.this, request, authInfo, token, new WeiboAuthListener() {

					@Override
					public void onWeiboException(com.sina.weibo.sdk.exception.WeiboException arg0) {
					}

					@Override
					public void onComplete(Bundle bundle) {
						// Saves the newly issued token so later shares can reuse it through
						// readAccessToken.
						Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(bundle);
						AccessTokenKeeper.writeAccessToken(getApplicationContext(), newToken);
					}

					@Override
					public void onCancel() {                    
					}
				});
			}
		});
		
		btn_sms = (LinearLayout) findViewById(R.id.btn_sms);
		btn_sms.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A VIEW intent with the mms-sms type opens the SMS composer with sms_body
				// prefilled.
				Intent sendIntent = new Intent(Intent.ACTION_VIEW);
				sendIntent.putExtra("sms_body", content); 
				sendIntent.setType("vnd.android-dir/mms-sms");
				startActivity(sendIntent);
			}
		});
		
		LayoutInflater inviteinflater = getLayoutInflater();
		final View popupinviteview = inviteinflater.inflate(R.layout.popup_invite, null);

		invitepopup = new PopupWindow(this);
		layout_invite = (LinearLayout) popupinviteview.findViewById(R.id.layout_invitepopup);
		invitepopup.setWidth(LayoutParams.MATCH_PARENT);
		invitepopup.setHeight(LayoutParams.WRAP_CONTENT);
		// A background drawable is set so that outside touches and the back key can dismiss the
		// focusable popup.
		invitepopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		invitepopup.setFocusable(true);
		invitepopup.setOutsideTouchable(true);
		invitepopup.setContentView(popupinviteview);
		invitepopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		final ImageView img_myqrcode = (ImageView) popupinviteview.findViewById(R.id.img_myqrcode);
		ImageView btn_cancel = (ImageView) popupinviteview.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				invitepopup.dismiss();
				// Clears the slide-in animation so the next click can start it again.
				layout_invite.clearAnimation();
			}
		});
		
		btn_qrcode = (LinearLayout) findViewById(R.id.btn_qrcode);
		btn_qrcode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				try
				{
					String thumbpath = userentity.getThumb();

					// use the cached avatar as the QR code logo when present
					Bitmap logbitmap = null;
					// With an empty thumb path, or one without a dot, logbitmap stays null and the
					// QR code is drawn without a logo.
					if (!Utils.isEmpty(thumbpath) && thumbpath.contains("."))
					{
						// Cache name is the MD5 of the thumb path plus the path's own extension,
						// e.g. "a/b.jpg" becomes md5 + ".jpg". A path with no "." has no cached
						// copy, so the QR code is drawn without a logo.
						File thumbfile = new File(appfilecache, Utils.getMD5(thumbpath) + thumbpath.substring(thumbpath.lastIndexOf(".")));
						if (thumbfile.exists()) {
							logbitmap = BitmapFactory.decodeFile(thumbfile.getPath());
						}
					}

					// Encodes the invite link as a 200 by 200 bitmap; when null comes back, the
					// image view keeps its previous content.
					Bitmap qrimg = QRCodeUtils.createQRImage("https://www.legal-helper.example/recommend/" + unionid, 200, 200, logbitmap);
					if(qrimg !=null)
					{
						img_myqrcode.setImageBitmap(qrimg);
					}
					
					layout_invite.startAnimation(AnimationUtils.loadAnimation(MemberInviteActivity.this, R.anim.activity_translate_in));
					invitepopup.showAtLocation(popupinviteview, Gravity.CENTER_HORIZONTAL, 0, 0);
				}catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		});

		// Loads the member data off the main thread and posts the result to handler, which updates
		// the views on the main thread.
		new Thread()
		{
			public void run()
			{
				Message msg = new Message();

				// getUserInfo returns null when the request throws, and the Handler still runs in
				// that case.
				msg.obj = getUserInfo();

				handler.sendMessage(msg);  
			}
		}.start();
	}

	@Override  
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Passes the new intent to the Weibo SDK, which calls onResponse with the share result.
		mWeiboShareAPI.handleWeiboResponse(intent, this);
	}

	@Override
	public void onResponse(BaseResponse baseResp) {
		// Only OK, cancel and fail codes show a toast; any other code is only logged.
		if (baseResp != null) {
			LogUtils.d("weibo","code:"+baseResp.errCode);

			switch (baseResp.errCode) {
			case WBConstants.ErrorCode.ERR_OK:
				Toast.makeText(this, R.string.weibosdk_demo_toast_share_success, Toast.LENGTH_LONG).show(); 
				break;
			case WBConstants.ErrorCode.ERR_CANCEL:
				Toast.makeText(this, R.string.weibosdk_demo_toast_share_canceled, Toast.LENGTH_LONG).show();
				break;
			case WBConstants.ErrorCode.ERR_FAIL:
				Toast.makeText(this, 
						getString(R.string.weibosdk_demo_toast_share_failed) + "Error Message: " + baseResp.errMsg, 
						Toast.LENGTH_LONG).show(); 
				break;
			}
		}
	}

	/**
	 * Created in a field initializer during construction on the main thread, so messages are
	 * handled on the main looper.
	 */
	final Handler handler = new Handler() { 

		@Override  
		public void handleMessage(Message msg) {  
			try 
			{
				// A null obj throws when getString is called; the exception is caught, and the
				// defaults are still shown below.
				JSONObject respon = (JSONObject)msg.obj;
				if (respon.getString("type").equals("success"))
				{
					JSONObject user = respon.getJSONObject("user");
					unionid = user.getString("unionid");
					// Appends the id to the share text; only one load is started per initialize,
					// so this normally happens once.
					content += unionid;

					invite_count = user.getString("invite_count");
					invite_redpacket = user.getString("invite_redpacket");
				}
			}catch (Exception ex) {
				ex.printStackTrace();
			}

			// Runs whether or not parsing succeeded, so the loading view is always replaced by the
			// content.
			text_usercount.setText(Html.fromHtml("已邀请<font color=\"#ff010b\">"+invite_count+"</font>位好友&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;获得<font color=\"#ff010b\">"+invite_redpacket+"</font>红包"));

			layout_loading.setVisibility(View.GONE);
			view_userinfo.setVisibility(View.VISIBLE);
		} 
	};

	/**
	 * Posts the base parameters to the member detail endpoint and returns the parsed JSON, or null
	 * if anything throws.
	 */
	public JSONObject getUserInfo()
	{
		JSONObject json = null;

		try
		{
			Map<String, String> querydic = Utils.getBaseParams(userentity);
			json = HttpUtils.post("https://app.legal-helper.example/index.php?c=member&a=detail", querydic);
		}catch (Exception ex) {
			ex.printStackTrace();
		}

		return json;
	}

	/**
	 * Turns QQ share callbacks into toasts: cancel, success, or the SDK's error message.
	 */
	private class QQUiListener implements IUiListener {

		@Override
		public void onCancel() {                
			Toast.makeText(MemberInviteActivity.this, "取消分享", Toast.LENGTH_SHORT).show();                    
		}

		@Override
		public void onComplete(Object response) {                    
			Toast.makeText(MemberInviteActivity.this, "分享成功", Toast.LENGTH_SHORT).show();     
		}

		@Override
		public void onError(UiError e) {
			Toast.makeText(MemberInviteActivity.this, e.errorMessage, Toast.LENGTH_SHORT).show();
		}
	}

}
