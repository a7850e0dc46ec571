/*
 * Stand-in for the QQ SDK (a share and sign-in service). It starts the QQ app (package
 * com.tencent.mobileqq) for result, with these extras:
 *   a share (request code 10103): appid and the app's share bundle (req_type, title, summary, targetUrl);
 *   a login (request code 10100): appid, scope.
 * The QQ app answers with the JSON of its answer in the result's extra "key_response"
 * (a login's with result code 10101: access_token, expires_in, openid).
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static final String EXTRA_APP_ID = "appid";
    public static final String EXTRA_SCOPE = "scope";
    public static final String EXTRA_RESPONSE = "key_response";
    public static final int REQUEST_LOGIN = 10100;
    public static final int REQUEST_QQ_SHARE = 10103;

    private final String appId;
    private String accessToken;
    private String openId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        activity.startActivityForResult(qqIntent().putExtras(params), REQUEST_QQ_SHARE);
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        activity.startActivityForResult(qqIntent().putExtra(EXTRA_SCOPE, scope), REQUEST_LOGIN);
    }

    public void login(Fragment fragment, String scope, IUiListener listener) {
        fragment.startActivityForResult(qqIntent().putExtra(EXTRA_SCOPE, scope), REQUEST_LOGIN);
    }

    /** Keeps the token; its expiry is the QQ app's to track. */
    public void setAccessToken(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    /** The stand-in keeps no activity between requests, so there is nothing to let go of. */
    public void releaseResource() {
    }

    /** Hands the answer to a request of Tencent's to the listener, and says whether the result was one. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN && requestCode != REQUEST_QQ_SHARE) {
            return false;
        }
        handleResultData(data, listener);
        return true;
    }

    private static void handleResultData(Intent data, IUiListener listener) {
        String response = data == null ? null : data.getStringExtra(EXTRA_RESPONSE);
        if (response == null) {
            listener.onCancel();
            return;
        }
        try {
            listener.onComplete(new JSONObject(response));
        } catch (JSONException e) {
            listener.onError(new UiError(-1, e.getMessage()));
        }
    }

    private Intent qqIntent() {
        return new Intent().setPackage(QQ_PACKAGE).putExtra(EXTRA_APP_ID, appId);
    }
}
