/*
 * Tests QQ, Weibo and WeChat login through NativeApp: each app's answer is played back into
 * MainWebActivity, and the test reads the onLoginResult(id, source) call the page is given. Before
 * the class runs, https requests to api.weixin.qq.com are sent to a StandInServer on a local port.
 * A test can point tokenPort at a closed port or at a port that never answers, to make the WeChat
 * token exchange fail or stall. WeChat answers arrive through a WXEntryActivity built while the
 * main activity is paused, and waitFor lets its background exchange finish.
 */
package com.web.zx.zxwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.jallevo.qqsupport.QQSupport;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.web.zx.zxwebview.wxapi.WXEntryActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

public class LoginTest extends LaunchedApp {

    /** Where https://api.weixin.qq.com is sent: the stand-in token service, or a closed port. */
    private static volatile int tokenPort;

    private static final String QQ_LOGIN_ANSWER = "{\"access_token\":\"T\",\"expires_in\":\"7776000\",\"openid\":\"OPENID\"}";

    @BeforeClass
    public static void routeWeiXinToTheStandIn() throws IOException {
        HttpServer tokenService = StandInServer.start(0);
        tokenPort = tokenService.getAddress().getPort();
        // The JVM accepts a URL handler factory only once, which is why this runs in @BeforeClass.
        // Returning null keeps the default handler for every protocol except https, and an https
        // host other than api.weixin.qq.com fails with an IOException, so no test reaches the
        // network.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {

            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!"api.weixin.qq.com".equals(url.getHost())) {
                    throw new IOException("no network here: " + url);
                }
                // tokenPort is read again on each connection, so when a test changes it, the next
                // exchange is redirected. The field is volatile so the background thread that
                // opens the connection sees the change.
                return new URL("http", "127.0.0.1", tokenPort, url.getFile()).openConnection();
            }
        });
    }

    @Test
    public void qqLoginGivesThePageTheOpenIdOrAnEmptyOneWhenTheAnswerLacksAKey() {
        assertEquals("onLoginResult(\"OPENID\",\"qq\")", qqLogin(QQ_LOGIN_ANSWER));
        // Removing only expires_in is enough to make the page get an empty id, even though openid
        // is still in the answer.
        assertEquals("onLoginResult(\"\",\"qq\")", qqLogin("{\"access_token\":\"T\",\"openid\":\"OPENID\"}"));
    }

    @Test
    public void qqAnswerReachesTheLoginListenerOnceAndAShareAnswerNeverDoes() {
        List<String> logins = new ArrayList<>();
        QQSupport.getInstance().login(activity, (result, account) -> logins.add(result + " " + account));
        answerQQ(Tencent.REQUEST_LOGIN, 10101, QQ_LOGIN_ANSWER);
        nativeApp.shareToQQ();
        idle();
        answerQQ(Tencent.REQUEST_QQ_SHARE, Activity.RESULT_OK, "{\"ret\":0}");
        // The share started between the login and its answer gets its own REQUEST_QQ_SHARE answer,
        // and the login listener must still hold just the single COMPLETE result.
        assertEquals(List.of(QQSupport.COMPLETE + " OPENID"), logins);
    }

    @Test
    public void weiBoLoginSavesTheTokenForTheNextShareOnlyWhenTheAnswerHasOne() {
        // An answer that has a uid but no access_token gives the page an empty id, and the next
        // share still sends an empty token, so nothing was saved.
        assertEquals("onLoginResult(\"\",\"wb\")", weiBoLogin(new Intent().putExtra("uid", "U1").putExtra("expires_in", "3600")));
        assertEquals("", sharedWeiBoToken());
        // With an access_token present, the uid reaches the page and T1 is the token the following
        // share sends.
        assertEquals("onLoginResult(\"U1\",\"wb\")",
                weiBoLogin(new Intent().putExtra("uid", "U1").putExtra("access_token", "T1").putExtra("expires_in", "3600")));
        assertEquals("T1", sharedWeiBoToken());
    }

    @Test
    public void weiXinLoginGivesThePageTheOpenIdFromTheTokenService() throws InterruptedException {
        Intent asked = askWeiXin();
        answerWeiXin(asked.getStringExtra(WXAPIFactory.EXTRA_STATE));
        // StandInServer derives the expected openid from the app id the login request carried and
        // from CODE, the code that weiXinAnswer sends back.
        String openId = StandInServer.openId(asked.getStringExtra(WXAPIFactory.EXTRA_APP_ID), "CODE");
        assertEquals("onLoginResult(\"" + openId + "\",\"wx\")", page.getLastEvaluatedJavascript());
    }

    @Test
    public void weiXinLoginGivesThePageNothingForAnotherStateOrWithoutTheTokenService() throws Exception {
        askWeiXin();
        // An answer whose state differs from the one the request carried must leave the page with
        // no call at all.
        answerWeiXin("LSC_forged");
        assertNull(page.getLastEvaluatedJavascript());

        int port = tokenPort;
        // Opening a ServerSocket on port 0 and closing it again yields a free port that now
        // refuses connections, so the token exchange fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            tokenPort = closed.getLocalPort();
        }
        try {
            answerWeiXin(askWeiXin().getStringExtra(WXAPIFactory.EXTRA_STATE));
        } finally {
            // Restored in finally, so a failed assert does not leave later tests pointed at the
            // closed port.
            tokenPort = port;
        }
        assertFalse(AccountConfig.isWeiXinOk());
        assertNull(page.getLastEvaluatedJavascript());
    }

    @Test
    public void weiXinEntryPausedAndResumedBeforeTheTokenArrivesTakesItsAnswerOnce() throws Exception {
        String state = askWeiXin().getStringExtra(WXAPIFactory.EXTRA_STATE);
        int port = tokenPort;
        ActivityController<WXEntryActivity> entry;
        // This socket stays open while the entry is built, so the exchange connects but gets no
        // reply, and the entry must survive a pause and resume unfinished. Once the try block
        // closes the socket, the exchange ends and the entry finishes.
        try (ServerSocket silent = new ServerSocket(0)) {
            tokenPort = silent.getLocalPort();
            entry = Robolectric.buildActivity(WXEntryActivity.class, weiXinAnswer(state)).setup();
            entry.pause().resume();
            assertFalse(entry.get().isFinishing());
        } finally {
            tokenPort = port;
        }
        // The entry must still finish after it has been paused and resumed; waitFor idles the main
        // looper until it does.
        waitFor(entry.get()::isFinishing);
    }

    private String qqLogin(String json) {
        nativeApp.loginWithQQ();
        idle();
        answerQQ(Tencent.REQUEST_LOGIN, 10101, json);
        return page.getLastEvaluatedJavascript();
    }

    /** The QQ app answers the latest request, which must have that request code, with its JSON. */
    private void answerQQ(int requestCode, int resultCode, String json) {
        // Takes the latest intent started for a result; the assert fails if that intent is a
        // different request from the one the caller means to answer.
        IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, asked.requestCode);
        // The JSON goes in Tencent.EXTRA_RESPONSE, with the caller's result code, as the answer to
        // that exact intent.
        shadowOf(activity).receiveResult(asked.intent, resultCode, new Intent().putExtra(Tencent.EXTRA_RESPONSE, json));
    }

    private String weiBoLogin(Intent answer) {
        nativeApp.loginWithWeiBo();
        idle();
        IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SsoHandler.REQUEST_AUTHORIZE, asked.requestCode);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, answer);
        return page.getLastEvaluatedJavascript();
    }

    private String sharedWeiBoToken() {
        nativeApp.shareToWeiBo();
        idle();
        // The saved Weibo token is read back through what the next share puts in EXTRA_TOKEN.
        return nextStartedApp().getStringExtra(WeiboShareSDK.EXTRA_TOKEN);
    }

    private Intent askWeiXin() {
        nativeApp.loginWithWeiXin();
        idle();
        Intent asked = nextStartedApp();
        // The asked intent must be a COMMAND_AUTH request; callers take its EXTRA_STATE and
        // EXTRA_APP_ID to build the answer.
        assertEquals(WXAPIFactory.COMMAND_AUTH, asked.getStringExtra(WXAPIFactory.EXTRA_COMMAND));
        return asked;
    }

    /** WeChat answers with a code and that state while the page is in the background. */
    private void answerWeiXin(String state) throws InterruptedException {
        // The page is paused while WeChat answers, and resuming it afterwards lets MainWebActivity
        // pick up whatever result the entry set in the meantime.
        controller.pause();
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, weiXinAnswer(state)).setup().get();
        // Waiting for the entry to finish keeps the resume from running before its token exchange
        // is over.
        waitFor(entry::isFinishing);
        controller.resume();
    }

    private static Intent weiXinAnswer(String state) {
        // Every WeChat login answer in these tests reports ERR_OK with the code CODE; only the
        // state varies.
        return new Intent().putExtra(WXAPIFactory.EXTRA_COMMAND, WXAPIFactory.COMMAND_AUTH)
                .putExtra(WXAPIFactory.EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK)
                .putExtra(WXAPIFactory.EXTRA_CODE, "CODE").putExtra(WXAPIFactory.EXTRA_STATE, state);
    }
}
