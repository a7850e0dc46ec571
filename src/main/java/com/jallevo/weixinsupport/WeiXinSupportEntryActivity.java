/*
 * Base for the WeChat callback activity. Each resume passes the launching intent through
 * WeiXinSupport.handleIntent and then clears it, so a response is handled once. Responses are
 * mapped to RESP_* codes through onWeiXinResp. A successful login instead starts a Network request
 * that exchanges the returned code for an access token, and the openid from that reply goes to
 * onWeiXinLoginResp. Subclasses implement both abstract callbacks.
 */
package com.jallevo.weixinsupport;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开发者如何要用WeiXinSupport的登录功能，必须继承该Activity，重写onWeiXinLoginResp
 */
public abstract class WeiXinSupportEntryActivity extends AppCompatActivity {
	
	/**
	 * Codes passed to onWeiXinResp.
	 */
	protected static final int RESP_OK = 0;
	
	protected static final int RESP_USER_CANCEL = 1;
	protected static final int RESP_AUTH_DENIED = 2;
	protected static final int RESP_UNKNOWN_ERROR = 3;
	
	/**
	 * openid is null when the token reply parsed but had no openid key.
	 */
	protected abstract void onWeiXinLoginResp(String openid);

	protected abstract void onWeiXinResp(int respType);
	
	
    // |-----Login------|---------
		
	@Override
	protected void onResume() {
		super.onResume();
		
		// The intent that started this activity is handled on the first resume only; WeiXinSupport
		// must already be initialized, or getInstance returns null here.
		WeiXinSupport.getInstance().handleIntent(this, eventHandler);
		// An empty Intent carries no response, so later resumes find nothing to handle.
		setIntent(new Intent());
	}
	
	/*如果发送成功或者拒绝时，回调到该方法，
	 *可以在此更新UI，或者回调到第三方App进行后续处理*/
	private IWXAPIEventHandler eventHandler = new IWXAPIEventHandler(){

		@Override
		public void onReq(BaseReq req) {
	
		}

		@Override
		public void onResp(BaseResp resp) {
			// Auth responses skip the switch so that a successful login can go on to the token
			// exchange.
			if (resp instanceof SendAuth.Resp) { //登录返回
				onAuthResp((SendAuth.Resp)resp);
				return;
			}
			
			switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_USER_CANCEL: //发送取消
				onWeiXinResp(RESP_USER_CANCEL);
				break;
			case BaseResp.ErrCode.ERR_AUTH_DENIED: //发送被拒绝
				onWeiXinResp(RESP_AUTH_DENIED);
				break;
			case BaseResp.ErrCode.ERR_OK: //发送成功
				onWeiXinResp(RESP_OK);
				break;
			// Any other error code, including ones introduced by the SDK, is reported as
			// RESP_UNKNOWN_ERROR.
			default:
				onWeiXinResp(RESP_UNKNOWN_ERROR);
				break;
			}
		}
		
	};

	private void onAuthResp(SendAuth.Resp resp) {
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_USER_CANCEL: //授权取消
			onWeiXinResp(RESP_USER_CANCEL);
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED: //授权被拒绝
			onWeiXinResp(RESP_AUTH_DENIED);
			break;
		case BaseResp.ErrCode.ERR_OK: //授权成功，用code换取access token
			// Builds the token-exchange GET URL from the app id, the secret and the returned code,
			// with the code URI-encoded.
			String getTokenURL = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + WeiXinSupport.getInstance().getId()
					+ "&secret=" + WeiXinSupport.getInstance().getKey()
					+ "&code=" + Uri.encode(resp.code) + "&grant_type=authorization_code";
			Network.getInstance().get(getTokenURL, new Network.OnNetworkCallbackListener() {
				@Override
				public void onNetworkCallback(JSONObject response) {
					String openid = null;
					// A non-null reply still reaches onWeiXinLoginResp when openid is missing,
					// with null; only a null reply maps to RESP_UNKNOWN_ERROR.
					if (response != null) {
						try {
							openid = response.getString("openid");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						onWeiXinLoginResp(openid);
					} else {
						onWeiXinResp(RESP_UNKNOWN_ERROR);
					}
				}
			});
			break;
		default:
			// Auth codes other than cancel, denied and OK are reported as RESP_UNKNOWN_ERROR.
			onWeiXinResp(RESP_UNKNOWN_ERROR);
			break;
		}
	}
}
