/*
 * Stand-in for the WeChat SDK (a share and sign-in service). sendReq starts the WeChat app
 * (package com.tencent.mm) with the request in these extras:
 *   appid, command ("auth" or "message"), transaction;
 *   a login: scope, state; a message: scene (int), text.
 * The WeChat app answers by starting the app's .wxapi.WXEntryActivity with:
 *   command (as sent), errCode (int); a login's answer also code, state.
 * handleIntent reads that answer and hands it to the handler's onResp.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public final class WXAPIFactory {

    public static final String WECHAT_PACKAGE = "com.tencent.mm";
    public static final String EXTRA_APP_ID = "appid";
    public static final String EXTRA_COMMAND = "command";
    public static final String EXTRA_TRANSACTION = "transaction";
    public static final String EXTRA_SCOPE = "scope";
    public static final String EXTRA_STATE = "state";
    public static final String EXTRA_SCENE = "scene";
    public static final String EXTRA_TEXT = "text";
    public static final String EXTRA_ERR_CODE = "errCode";
    public static final String EXTRA_CODE = "code";
    public static final String COMMAND_AUTH = "auth";
    public static final String COMMAND_MESSAGE = "message";

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(final Context context, final String appId) {
        return new IWXAPI() {
            private String registeredId = appId;

            @Override
            public boolean registerApp(String id) {
                registeredId = id;
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                Intent intent = new Intent().setPackage(WECHAT_PACKAGE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(EXTRA_APP_ID, registeredId).putExtra(EXTRA_TRANSACTION, req.transaction);
                if (req instanceof SendAuth.Req) {
                    SendAuth.Req auth = (SendAuth.Req) req;
                    intent.putExtra(EXTRA_COMMAND, COMMAND_AUTH).putExtra(EXTRA_SCOPE, auth.scope).putExtra(EXTRA_STATE, auth.state);
                } else {
                    SendMessageToWX.Req message = (SendMessageToWX.Req) req;
                    intent.putExtra(EXTRA_COMMAND, COMMAND_MESSAGE).putExtra(EXTRA_SCENE, message.scene)
                            .putExtra(EXTRA_TEXT, message.message.mediaObject.text);
                }
                context.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                    return false;
                }
                BaseResp resp;
                if (COMMAND_AUTH.equals(intent.getStringExtra(EXTRA_COMMAND))) {
                    SendAuth.Resp auth = new SendAuth.Resp();
                    auth.code = intent.getStringExtra(EXTRA_CODE);
                    auth.state = intent.getStringExtra(EXTRA_STATE);
                    resp = auth;
                } else {
                    resp = new BaseResp();
                }
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
