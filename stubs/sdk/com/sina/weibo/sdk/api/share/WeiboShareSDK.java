/*
 * Stand-in for the Weibo SDK (a share and sign-in service). sendRequest starts the Weibo app
 * (package com.sina.weibo) with the extras appkey, transaction, text and access_token.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public final class WeiboShareSDK {

    public static final String WEIBO_PACKAGE = "com.sina.weibo";
    public static final String EXTRA_APP_KEY = "appkey";
    public static final String EXTRA_TRANSACTION = "transaction";
    public static final String EXTRA_TEXT = "text";
    public static final String EXTRA_TOKEN = "access_token";

    private WeiboShareSDK() {
    }

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new IWeiboShareAPI() {

            @Override
            public boolean registerApp() {
                return true;
            }

            @Override
            public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request, AuthInfo authInfo,
                                       String token, WeiboAuthListener listener) {
                activity.startActivity(new Intent().setPackage(WEIBO_PACKAGE).putExtra(EXTRA_APP_KEY, authInfo.getAppKey())
                        .putExtra(EXTRA_TRANSACTION, request.transaction)
                        .putExtra(EXTRA_TEXT, request.multiMessage.textObject.text).putExtra(EXTRA_TOKEN, token));
                return true;
            }
        };
    }
}
