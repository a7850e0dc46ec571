package com.web.zx.zxwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.web.zx.zxwebview.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.List;

public class ShareTest extends LaunchedApp {

    private static final String URL = "http://portal-site.example/";

    @Test
    public void shareMenuSharesThePageToEachTarget() {
        List<String> targets = new ArrayList<>();
        // Each round opens the menu again and clicks the next of its six items, so item i's share
        // is the next intent started.
        for (int item = 0; item < 6; item++) {
            nativeApp.showShareMenu();
            idle();
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(popup.isShowing());
            ListView list = (ListView) popup.getContentView();
            assertEquals(6, list.getAdapter().getCount());
            list.performItemClick(null, item, list.getAdapter().getItemId(item));
            idle();
            Intent sent = nextStartedApp();
            // The URL is in targetUrl if the intent has that extra, in sms_body for an
            // ACTION_SENDTO intent, and in text otherwise; the checks run in that order.
            String text = sent.getStringExtra(sent.hasExtra("targetUrl") ? "targetUrl"
                    : Intent.ACTION_SENDTO.equals(sent.getAction()) ? "sms_body" : "text");
            assertEquals(URL, text);
            // Each target is recorded as its package plus the scene extra if there is one; for
            // example, com.tencent.mm with scene 0 gives com.tencent.mm0.
            targets.add(sent.getPackage() + (sent.hasExtra("scene") ? sent.getIntExtra("scene", -1) : ""));
        }
        // Expected order: WeChat scenes 0 and 1, QQ twice, Weibo, and last the SMS intent, which
        // has no package, so its entry is the string null.
        assertEquals(List.of("com.tencent.mm0", "com.tencent.mm1", "com.tencent.mobileqq", "com.tencent.mobileqq",
                "com.sina.weibo", "null"), targets);
    }

    @Test
    public void weiXinGetsThePageInTheAskedSceneAndItsAnswerClosesTheEntry() {
        nativeApp.shareToWeiXinFriends();
        nativeApp.shareToWeiXinMoments();
        idle();
        // the newest start comes first
        for (int scene : new int[]{SendMessageToWX.Req.WXSceneTimeline, SendMessageToWX.Req.WXSceneSession}) {
            Intent sent = nextStartedApp();
            assertEquals(WXAPIFactory.WECHAT_PACKAGE, sent.getPackage());
            assertEquals(WXAPIFactory.COMMAND_MESSAGE, sent.getStringExtra(WXAPIFactory.EXTRA_COMMAND));
            assertEquals(scene, sent.getIntExtra(WXAPIFactory.EXTRA_SCENE, -1));
            assertEquals(URL, sent.getStringExtra(WXAPIFactory.EXTRA_TEXT));
        }
        Intent answer = new Intent().putExtra(WXAPIFactory.EXTRA_COMMAND, WXAPIFactory.COMMAND_MESSAGE)
                .putExtra(WXAPIFactory.EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
        // A message answer with ERR_OK must make the entry finish during setup itself.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get().isFinishing());
    }

    @Test
    public void qqAndQZoneGetTitleUrlAndSummary() {
        nativeApp.shareToQQ();
        nativeApp.shareToQZone();
        idle();
        // QQ and QZone are both started for a result with REQUEST_QQ_SHARE and QQ_PACKAGE, so both
        // intents go through the same checks.
        for (int i = 0; i < 2; i++) {
            IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Tencent.REQUEST_QQ_SHARE, sent.requestCode);
            assertEquals(Tencent.QQ_PACKAGE, sent.intent.getPackage());
            assertEquals("议库APP", sent.intent.getStringExtra("title"));
            assertEquals(URL, sent.intent.getStringExtra("targetUrl"));
            // Only the beginning of the summary is fixed.
            assertTrue(sent.intent.getStringExtra("summary").startsWith("议库"));
        }
    }

    @Test
    public void weiBoGetsThePageWithAnEmptyTokenBeforeAnyLogin() {
        nativeApp.shareToWeiBo();
        idle();
        Intent sent = nextStartedApp();
        assertEquals(WeiboShareSDK.WEIBO_PACKAGE, sent.getPackage());
        assertEquals(URL, sent.getStringExtra(WeiboShareSDK.EXTRA_TEXT));
        // Before any login, the token extra is present but holds the empty string.
        assertEquals("", sent.getStringExtra(WeiboShareSDK.EXTRA_TOKEN));
    }

    @Test
    public void smsOpensWithThePageAsBody() {
        nativeApp.shareBySMS();
        idle();
        Intent sent = nextStartedApp();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        // smsto: with no number lets the messaging app open without a recipient.
        assertEquals("smsto:", sent.getDataString());
        assertEquals(URL, sent.getStringExtra("sms_body"));
    }
}
