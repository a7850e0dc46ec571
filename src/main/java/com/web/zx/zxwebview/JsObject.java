/*
 * Each method sends one MainWebActivity message code to the handler it was given, so the work runs
 * on that handler's thread and in call order, and the page's call returns at once. Only
 * uploadImage carries data: an ImageModel holding the page's uid and tag. The constructor does not
 * keep the context it is passed.
 */
package com.web.zx.zxwebview;

import android.content.Context;
import android.os.Handler;

import org.xwalk.core.JavascriptInterface;

/**
 * The page's way into the app, registered as NativeApp: each method hands its request to
 * MainWebActivity's handler.
 */
public class JsObject {

    /**
     * All requests go through this handler, and MainWebActivity's message codes decide what each
     * one does.
     */
    private final Handler handler;

    public JsObject(Context context, Handler handler) {
        this.handler = handler;
    }

    @JavascriptInterface
    public void showShareMenu() {
        handler.sendEmptyMessage(MainWebActivity.WEIXIN_SHARE_POPUP);
    }

    @JavascriptInterface
    public void shareToWeiXinFriends() {
        handler.sendEmptyMessage(MainWebActivity.WEIXIN_SHARE_FRIENDS);
    }

    @JavascriptInterface
    public void shareToWeiXinMoments() {
        handler.sendEmptyMessage(MainWebActivity.WEIXIN_SHARE_MOMENTS);
    }

    @JavascriptInterface
    public void shareToQQ() {
        handler.sendEmptyMessage(MainWebActivity.QQ_SHARE);
    }

    @JavascriptInterface
    public void shareToQZone() {
        handler.sendEmptyMessage(MainWebActivity.QZONE_SHARE);
    }

    @JavascriptInterface
    public void shareToWeiBo() {
        handler.sendEmptyMessage(MainWebActivity.WEIBO_SHARE);
    }

    @JavascriptInterface
    public void shareBySMS() {
        handler.sendEmptyMessage(MainWebActivity.SMS_SHARE);
    }

    @JavascriptInterface
    public void loginWithQQ() {
        handler.sendEmptyMessage(MainWebActivity.QQ_LOGIN);
    }

    @JavascriptInterface
    public void loginWithWeiXin() {
        handler.sendEmptyMessage(MainWebActivity.WEIXIN_LOGIN);
    }

    @JavascriptInterface
    public void loginWithWeiBo() {
        handler.sendEmptyMessage(MainWebActivity.WEIBO_LOGIN);
    }

    @JavascriptInterface
    public void uploadImage(String uid, String tag) {
        // obtainMessage puts the ImageModel in the message's obj field, so the UPLOAD_IMAGE case
        // has to read it from there.
        handler.sendMessage(handler.obtainMessage(MainWebActivity.UPLOAD_IMAGE, new ImageModel(uid, tag)));
    }
}
