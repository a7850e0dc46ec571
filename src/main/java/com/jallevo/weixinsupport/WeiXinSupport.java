/*
 * Wraps the WeChat SDK in one shared instance that sends text to a chat or to Moments and starts
 * login, holding the app id and secret that the entry activity needs for its token request. login
 * sends a SendAuth request tagged with a fresh random state. handleIntent, called from the
 * callback activity, checks a successful auth response against that state once, then passes every
 * request and response on to the caller's handler. A mismatched or reused state turns the response
 * into ERR_AUTH_DENIED.
 */
package com.jallevo.weixinsupport;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.math.BigInteger;
import java.security.SecureRandom;

/** 
 * 将微信的接口再次封装，以便统一在应用中使用
 */
public final class WeiXinSupport {
	
    // |--------------------------------------------------------|
    // |-----------------------Initialize-----------------------|
    // |--------------------------------------------------------|
	
	private static WeiXinSupport weiXin = null;

	private String id;
	private String key;
	private IWXAPI api;
	/**
	 * Source of the random login state.
	 */
	private final SecureRandom random = new SecureRandom();
	/**
	 * State of the login awaiting its response; null when none is pending or once a response has
	 * been checked.
	 */
	private String loginState = null;
	
	public String getId() {
		return id;
	}

	/**
	 * Read by WeiXinSupportEntryActivity to build the token-exchange URL.
	 */
	public String getKey() {
		return key;
	}

	/**
	 * 请在Application中初始化
	 * 
	 * @param context   Application
	 * @param id        在微信开放平台申请的AppID
	 * @param key       在微信开放平台申请的AppSecret
	 */
	public static void initialize(Context context, String id, String key) {
		// Replaces any earlier instance; getInstance returns null before the first call.
		weiXin = new WeiXinSupport(context, id, key);
	}
	
	public static WeiXinSupport getInstance() {
		
		return weiXin;
	}
	
	private WeiXinSupport(Context context, String api_id, String api_key) {
		id = api_id;
		key = api_key;
		api = WXAPIFactory.createWXAPI(context, api_id);
		// Registered before any sendReq call.
		api.registerApp(api_id);
	}
	
	
    // |--------------------------------------------------------|
    // |-----------------------Public Method--------------------|
    // |--------------------------------------------------------|
	
	/**发送文本到微信好友*/
	public void sendToFriends(String text) {
		
		sendText(text, SendMessageToWX.Req.WXSceneSession);
	}
	
	/**发送文本到微信朋友圈*/
	public void sendToMoments(String text) {

		sendText(text, SendMessageToWX.Req.WXSceneTimeline);
	}
	
	/**在微信回调页面中调用*/
	protected void handleIntent(Activity activity, final IWXAPIEventHandler handler) {

		// Reads the activity's current intent; the wrapper lets this class check the login state
		// before the caller sees the response.
		api.handleIntent(activity.getIntent(), new IWXAPIEventHandler() {

			@Override
			public void onReq(BaseReq req) {
				handler.onReq(req);
			}

			@Override
			public void onResp(BaseResp resp) {
				// Only successful auth responses are checked; cancelled or denied ones pass
				// through unchanged and leave loginState as it is.
				if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
					checkLoginState((SendAuth.Resp) resp);
				}
				// Called after the check, so the handler sees ERR_AUTH_DENIED when the state did
				// not match.
				handler.onResp(resp);
			}
		});
	}
	
	/**登录获取access token，包含openid*/
	public void login() {
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		// 130 random bits in base 32 give up to 26 digits. Each login replaces the earlier state,
		// so if login runs twice, a late response to the first request is denied.
		loginState = "LSC_" + new BigInteger(130, random).toString(32);
		req.state = loginState;
		api.sendReq(req);
	}
	

    // |--------------------------------------------------------|
    // |-----------------------Private Method-------------------|
    // |--------------------------------------------------------|

	/**登录返回的state必须与本次登录请求的state一致，且只能使用一次*/
	private void checkLoginState(SendAuth.Resp resp) {
		String expected = loginState;
		// Cleared before the comparison, so a second response carrying the same state finds null
		// and is denied.
		loginState = null;
		// A null expected value means no login is pending.
		if (expected == null || !expected.equals(resp.state)) {
			resp.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
		}
	}

	private void sendText(String text, int scene) {

		// Null or empty text returns without sending, so no response follows.
		if (text == null || text.length() == 0) return;
		
		//init send object and text
		WXTextObject textObj = new WXTextObject();
		textObj.text = text;
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		// The text also serves as the message description.
		msg.description = text;
		
		//init Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = getTransaction();
		req.message = msg;
		req.scene = scene; //SendMessageToWX.Req.WXSceneSession 微信好友，SendMessageToWX.Req.WXSceneTimeline 微信朋友圈
		
		//send
		api.sendReq(req);
	}

	/**唯一标识一个请求。*/
	@NonNull
	private String getTransaction() {
		
        // Same scheme as in WeiBoSupport: "LSC" + class-name hash + current millis, so two calls
        // in one millisecond collide.
        return "LSC" + getClass().getName().hashCode() + System.currentTimeMillis();
    }
}
