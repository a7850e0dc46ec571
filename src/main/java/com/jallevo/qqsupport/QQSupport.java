/*
 * Wraps the QQ SDK in one shared instance that shares links to QQ and logs users in, reporting
 * login outcomes through its own OnLoginListener as COMPLETE, CANCEL or ERROR. initialize must run
 * before getInstance returns anything but null. Each login call replaces the stored listener, so
 * only the latest caller hears the result. The host activity must forward onActivityResult so the
 * SDK can hand results to the share or login IUiListener, and should call onDestroy to release SDK
 * resources.
 */
package com.jallevo.qqsupport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * 将QQ的接口再次封装，以便统一在应用中使用 
 */
public class QQSupport {
	
	/**
	 * Result codes passed as the first argument of OnLoginListener.onLogin.
	 */
	public static final int COMPLETE = 0;
	public static final int CANCEL = 1;
	public static final int ERROR = 2;
	
	private static final String SCOPE = "all";  //与QQ登录有关的权限
	/**
	 * Set by initialize; a second call replaces the earlier instance.
	 */
	private static QQSupport qq = null;             //唯一
	
	/**
	 * Created once in the constructor from the app id; every share, login and token update goes
	 * through it.
	 */
	private Tencent api;
	
	
    // |-----Share------|---------
	
	/** 分享回调监听*/
	private IUiListener qqShareListener = new IUiListener() {

		@Override
		public void onCancel() {
			
		}

		@Override
		public void onComplete(Object response) {
			// Share outcomes are only printed; callers of sendToQQ receive no result.
			System.out.println(response.toString());
		}

		@Override
		public void onError(UiError error) {
			// Error details are printed, not passed on.
			System.out.println(error.errorCode);
			System.out.println(error.errorMessage);
		}
	};

	
    // |-----Login------|---------
	
	/** 登录回调接口*/
	public interface OnLoginListener {
		
		/**
		 * result is COMPLETE, CANCEL or ERROR; account is the openid on COMPLETE and null
		 * otherwise.
		 */
		void onLogin(int result, String account);
		
	} 
	
	/** 登录回调监听*/
	private IUiListener qqLoginListener = new IUiListener() {

		@Override
		public void onCancel() {
			System.out.println("QQ login cancel.");
			// If login was given a null listener, the outcome is dropped.
			if (listener != null) listener.onLogin(CANCEL, null);
		}

		@Override
		public void onComplete(Object response) {
			System.out.println("QQ login complete.");
			if (response == null) {
				if (listener != null) listener.onLogin(ERROR, null);
				return;
			}
			
			// The SDK delivers the result as an Object; the cast assumes a JSONObject and throws
			// ClassCastException for any other type.
			JSONObject jsonResponse = (JSONObject)response;

			// An empty object has none of the token fields, so it is reported as ERROR before the
			// getString calls.
			if (jsonResponse.length() < 1) {
				if (listener != null) listener.onLogin(ERROR, null);
				return;
			}
			
			try {
				// getString throws JSONException for a missing key, which the catch turns into
				// ERROR; for example, a response with access_token and openid but no expires_in
				// reports ERROR.
				String accessToken = jsonResponse.getString("access_token");
				String expires = jsonResponse.getString("expires_in");
				String openId = jsonResponse.getString("openid");
				
				//判断accessToken、expires、openId是否有效
				if (!accessToken.isEmpty() && !expires.isEmpty() && !openId.isEmpty()) {
					// Stores the session on the shared api so later SDK calls act as the logged-in
					// user.
					api.setAccessToken(accessToken, expires);
					api.setOpenId(openId);
				}
				
				// Reached once all three keys parse, whether or not the token was stored above.
				if (listener != null) listener.onLogin(COMPLETE, openId);
			} catch (JSONException e) {
				e.printStackTrace();
				if (listener != null) listener.onLogin(ERROR, null);
			}
		}

		@Override
		public void onError(UiError error) {
			System.out.println("QQ login error.");
			System.out.println(error.errorCode);
			System.out.println(error.errorMessage);
			if (listener != null) listener.onLogin(ERROR, null);
		}
	};
	/**
	 * Written by both login overloads and read by every qqLoginListener callback.
	 */
	private OnLoginListener listener = null;

    // |-----Initialize------|---------
	
	/**
	 * 请在Application中初始化
	 * @param context Application
	 * @param key     APPID
	 */
	public static void initialize(@NonNull Context context, @NonNull String key) {
		qq = new QQSupport(context, key);
	}
	
	public static QQSupport getInstance() {
		
		// Returns null until initialize has run.
		return qq;
	}
	
	
    // |--------------------------------------------------------|
    // |-----------------------Public Method--------------------|
    // |--------------------------------------------------------|
	
	
	/**
	 * Share to QQ
	 * @param activity
	 * @param title            not null
	 * @param targetUrl        not null
	 * @param summary          maybe null
	 */
	public void sendToQQ(Activity activity, String title, String targetUrl, String summary) {
		// summary is put only when non-null, so the key is absent rather than null when it is
		// missing.
		final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);
        if (summary != null) {
        	params.putString("summary", summary);
        }
        params.putString("targetUrl", targetUrl);
        // The outcome reaches qqShareListener, including when it comes back through
        // onActivityResult.
        api.shareToQQ(activity, params, qqShareListener);
	}
	
	/**
	 * QQ登录
	 * @param activity
	 * @param l
	 */
	public void login(Activity activity, OnLoginListener l) {
		// Replaces any earlier listener, so a login started earlier but finishing after this call
		// reports to l.
		listener = l;
		api.login(activity, SCOPE, qqLoginListener);
	}
	
	public void login(Fragment fragment, OnLoginListener l) {
		listener = l;
		api.login(fragment, SCOPE, qqLoginListener);
	}
	
	
    // |--------------------------------------------------------|
    // |-----------------------Private Method-------------------|
    // |--------------------------------------------------------|
	
	private QQSupport(Context context, String key) {
		
		api = Tencent.createInstance(key, context);
	}
	
	
    // |--------------------------------------------------------|
    // |-----------------------Activity Callback----------------|
    // |--------------------------------------------------------|
	
	public void onDestroy() {
		if (api != null) api.releaseResource();
	}
	
	/**
	 * Must be called from the host activity's onActivityResult; any requestCode other than the two
	 * below is ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each result goes once, to the listener of the request it answers.
		// 分享请求的返回
		if (requestCode == 10103) {
			Tencent.onActivityResultData(requestCode, resultCode, data, qqShareListener);
		}
		
		// 登录请求的返回
		if (requestCode == 10100) {
			Tencent.onActivityResultData(requestCode, resultCode, data, qqLoginListener);
		}   
	}
}
