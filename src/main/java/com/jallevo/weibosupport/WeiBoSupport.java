/*
 * Wraps the Weibo SDK in one shared instance for SSO login and text sharing, keeping the app key
 * and redirect URL from initialize to build a fresh AuthInfo for each call. login creates a new
 * SsoHandler and stores the listener; the host activity must forward onActivityResult so the
 * handler can finish authorization. A valid token from login is saved through AccessTokenKeeper.
 * sendText reads that token back for the share request and saves any new token the request
 * returns.
 */
package com.jallevo.weibosupport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

/** 
 * 将微博的接口再次封装，以便统一在应用中使用
 */
public class WeiBoSupport {
	
	/**
	 * Result codes passed as the first argument of OnLoginListener.onLogin.
	 */
	public static final int COMPLETE = 0;
	public static final int CANCEL = 1;
	public static final int ERROR = 2;
	
	/**
	 * Scope given to every AuthInfo built here.
	 */
	private static final String SCOPE = "";
	/**
	 * Set by either initialize overload; the latest call wins.
	 */
	private static WeiBoSupport weiBo = null;
	
	/**
	 * Share API, registered in the constructor and used only by sendText.
	 */
	private IWeiboShareAPI api;
	/**
	 * Kept so onActivityResult can pass it the authorization result; null until the first login.
	 */
	private SsoHandler ssoHandler;
	/**
	 * Set once at construction; both login and sendText build their AuthInfo from it and
	 * redirectUrl.
	 */
	private final String key;
	private final String redirectUrl;
	
	
    // |-----Login------|---------
	
	/** 登录回调接口*/
	public interface OnLoginListener {
		
		void onLogin(int result, String account);
		
	} 
	
	/**
	 * Overwritten by each login and read by that login's auth callbacks.
	 */
	private OnLoginListener listener = null;

    // |-----Initialize------|---------
	
	/**
	 * 请在Application中初始化，使用默认的授权回调页https://api.weibo.com/oauth2/default.html
	 *           
	 * @param context   Application
	 * @param key       在新浪微博后台设置
	 */
	public static void initialize(@NonNull Context context, @NonNull String key) {
		// Delegates with a fixed default redirect URL; use the three-argument form when the app is
		// set up with a different one.
		weiBo = new WeiBoSupport(context, key, "https://api.weibo.com/oauth2/default.html");
	}
	
	/**
	 * 请在Application中初始化
	 * @param context      Application
	 * @param key          在新浪微博后台设置
	 * @param redirectUrl  在新浪微博后台设置
	 */
	public static void initialize(@NonNull Context context, @NonNull String key, @NonNull String redirectUrl) {
		weiBo = new WeiBoSupport(context, key, redirectUrl);
	}
	
	public static WeiBoSupport getInstance() {
		
		// Returns null until initialize has run.
		return weiBo;
	}
	
	
    // |--------------------------------------------------------|
    // |-----------------------Public Method--------------------|
    // |--------------------------------------------------------|
	
	
	/**
	 * 登录
	 * @param activity
	 * @param l
	 */
	public void login(final Activity activity, OnLoginListener l) {
		// Replaces any previous listener, so a pending earlier login reports to l.
		listener = l;
        
        AuthInfo authInfo = new AuthInfo(activity, key, redirectUrl, SCOPE);
        // The previous handler is dropped, so only this login's result can be completed through
        // onActivityResult.
        ssoHandler = new SsoHandler(activity, authInfo);
        ssoHandler.authorize(new WeiboAuthListener() {

			@Override
			public void onCancel() {
				System.out.println("Wei bo auth canceled.");
				if (listener != null) listener.onLogin(CANCEL, null);
			}

			@Override
			public void onComplete(Bundle values) {
	            Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(values);
	            // Only a token that passes isSessionValid is saved and reported as COMPLETE;
	            // anything else is ERROR.
	            if (accessToken.isSessionValid()) {
	                //保存Token
	            	AccessTokenKeeper.writeAccessToken(activity.getApplicationContext(), accessToken);
	            	
					// account is the uid carried by the token.
					if (listener != null) listener.onLogin(COMPLETE, accessToken.getUid());
	            } else {
	                // The code is only logged; the listener just receives ERROR.
	                String code = values.getString("code");
	                System.out.println("Wei bo auth error with obtained the code : " + code);
					if (listener != null) listener.onLogin(ERROR, null);
	            }
			}

			@Override
			public void onWeiboException(WeiboException e) {
				System.out.println("Wei bo auth error : " + e.getMessage());
				if (listener != null) listener.onLogin(ERROR, null);
			}
        });
		
	}
	
	/**分享文本*/ 
	public void sendText(final Activity activity, String text) { 

		TextObject textObject = new TextObject();
		// The text is passed as given, with no null or empty check.
		textObject.text = text;
		
	    // 1. 初始化微博的分享消息
	    WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
	    weiboMessage.textObject = textObject;
	    
	    // 2. 初始化从第三方到微博的消息请求
	    SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
	    // 用transaction唯一标识一个请求
	    request.transaction = getTransaction();
	    request.multiMessage = weiboMessage;
	    
	    // 3. 发送请求消息到微博，唤起微博分享界面
        AuthInfo authInfo = new AuthInfo(activity, key, redirectUrl, SCOPE);
        // Reuses the token saved by an earlier login, if any.
        Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(activity.getApplicationContext());
        String token = "";
        if (accessToken != null) {
            token = accessToken.getToken();
        }
    	// Only a returned token is acted on; cancel and errors are ignored, so the caller receives
    	// no share outcome.
    	api.sendRequest(activity, request, authInfo, token, new WeiboAuthListener(){

			@Override
			public void onComplete(Bundle bundle) {
				Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(bundle);
	            // Overwrites the token that login stored.
	            AccessTokenKeeper.writeAccessToken(activity.getApplicationContext(), newToken);
			}

			@Override
			public void onCancel() {
				
			}

			@Override
			public void onWeiboException(WeiboException e) {
				
			}
    		
    	});
	}

	/**SSO授权返回处理*/
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // SSO 授权回调
        if (ssoHandler != null) {
            // ssoHandler is null until login runs, so results arriving before then are dropped.
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
	}
	

    // |--------------------------------------------------------|
    // |-----------------------Private Method-------------------|
    // |--------------------------------------------------------|
	
	private WeiBoSupport(Context context, String api_key, String redirectUrl) {
		key = api_key;
		this.redirectUrl = redirectUrl;
		api = WeiboShareSDK.createWeiboAPI(context, api_key);
		// Registered right after creation, before any sendRequest call.
		api.registerApp();
	}
    
    //唯一标识一个请求。
	private String getTransaction() {
        // Concatenates "LSC", the class-name hash and the current millis; a hash of -123 at time
        // 1000 gives "LSC-1231000". Two calls in the same millisecond produce the same value.
        return "LSC" + getClass().getName().hashCode() + System.currentTimeMillis();
    }
}
