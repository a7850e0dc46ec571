/*
 * Stand-in for the Weibo SDK (a share and sign-in service). authorize starts the Weibo app
 * (package com.sina.weibo) for result, request code 32973, with the extras appkey, redirect_uri and
 * scope. The Weibo app answers RESULT_OK with uid, access_token and expires_in (seconds) in the
 * extras, or with an extra "error"; RESULT_CANCELED when the user cancels.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {

    public static final int REQUEST_AUTHORIZE = 32973;
    public static final String EXTRA_REDIRECT_URI = "redirect_uri";
    public static final String EXTRA_SCOPE = "scope";
    public static final String EXTRA_ERROR = "error";

    private final Activity activity;
    private final AuthInfo authInfo;
    private WeiboAuthListener listener;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.activity = activity;
        this.authInfo = authInfo;
    }

    public void authorize(WeiboAuthListener listener) {
        this.listener = listener;
        activity.startActivityForResult(new Intent().setPackage(WeiboShareSDK.WEIBO_PACKAGE)
                .putExtra(WeiboShareSDK.EXTRA_APP_KEY, authInfo.getAppKey())
                .putExtra(EXTRA_REDIRECT_URI, authInfo.getRedirectUrl()).putExtra(EXTRA_SCOPE, authInfo.getScope()),
                REQUEST_AUTHORIZE);
    }

    /** Gives the Weibo app's answer to the listener; results of other requests are not its. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_AUTHORIZE || listener == null) {
            return;
        }
        Bundle values = data == null ? null : data.getExtras();
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
        } else if (resultCode == Activity.RESULT_OK && values != null && !values.containsKey(EXTRA_ERROR)) {
            listener.onComplete(values);
        } else {
            listener.onWeiboException(new WeiboException(values == null ? "no answer" : values.getString(EXTRA_ERROR)));
        }
    }
}
