/*
 * Tests what a launch produces: the site URL loaded with NativeApp registered, a cover view that
 * hides 5000 ms later, the WebView following the activity through pause and destroy, and alert,
 * confirm and prompt dialogs whose buttons answer the page's JsResult.
 */
package com.web.zx.zxwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

public class StartTest extends LaunchedApp {

    @Test
    public void launcherLoadsTheSiteWithNativeAppAndCoverAndPassesLifecycle() {
        assertEquals("http://portal-site.example/", page.getLastLoadedUrl());
        assertNotNull(nativeApp);
        View cover = activity.findViewById(R.id.main_cover);
        // Advancing the clock by 4900 ms must leave the cover visible, and 100 ms more must hide
        // it, which pins the hide to 5000 ms.
        ShadowLooper.idleMainLooper(4900, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, cover.getVisibility());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, cover.getVisibility());

        // setup has resumed the activity and therefore the WebView; the WebView must see a pause
        // only when the activity pauses.
        assertTrue(page.wasOnResumeCalled());
        assertFalse(page.wasOnPauseCalled());
        controller.pause();
        assertTrue(page.wasOnPauseCalled());
        controller.stop().destroy();
        assertTrue(page.wasDestroyCalled());
    }

    @Test
    public void pageDialogsAnswerThePage() {
        WebChromeClient chrome = page.getWebChromeClient();
        String url = page.getLastLoadedUrl();

        JsResult alert = new JsResult(result -> { });
        // Returning true means the app shows the dialog itself; the alert's result is confirmed
        // without any click.
        assertTrue(chrome.onJsAlert(webView, url, "hello", alert));
        assertEquals("hello", shadowDialog().getMessage());
        assertTrue(alert.getResult());

        JsResult confirmed = new JsResult(result -> { });
        chrome.onJsConfirm(webView, url, "sure?", confirmed);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(confirmed.getResult());
        JsResult cancelled = new JsResult(result -> { });
        chrome.onJsConfirm(webView, url, "sure?", cancelled);
        // The neutral button cancels the result; it does not confirm it.
        click(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(shadowOf(cancelled).wasCancelled());

        JsPromptResult prompt = new JsPromptResult(result -> { });
        chrome.onJsPrompt(webView, url, "name?", "guest", prompt);
        // The prompt dialog's view is an EditText preset to the page's default value, and the text
        // it holds at the positive click becomes the result.
        EditText field = (EditText) shadowDialog().getView();
        assertEquals("guest", field.getText().toString());
        field.setText("typed");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("typed", prompt.getStringResult());
    }

    private static ShadowAlertDialog shadowDialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static void click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // idle runs what the click posts, so the result is set before the caller reads it.
        idle();
    }
}
