/*
 * Base class for the Robolectric tests. Before each test it starts MainWebActivity from the
 * package's own launcher intent and keeps the activity, its WebView, that view's shadow and the
 * object the page sees as NativeApp. Subclasses drive NativeApp and then use idle or waitFor to
 * run the work it posts on the main looper. nextStartedApp takes the next intent the app started.
 */
package com.web.zx.zxwebview;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.BooleanSupplier;

/** The app as its launcher starts it, with the page's NativeApp. */
@RunWith(RobolectricTestRunner.class)
public abstract class LaunchedApp {

    protected ActivityController<MainWebActivity> controller;
    protected MainWebActivity activity;
    protected WebView webView;
    protected ShadowWebView page;
    protected JsObject nativeApp;

    @Before
    public void launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.web.zx.zxwebview");
        // setup moves the activity through create, start, postCreate, resume and visible, so the
        // page has loaded and NativeApp is registered before any test body runs.
        controller = Robolectric.buildActivity(MainWebActivity.class, launcher).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.main_view);
        page = shadowOf(webView);
        nativeApp = (JsObject) page.getJavascriptInterface("NativeApp");
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for answers that come from another thread. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        // idle runs once before the first check, so an answer that is already posted counts at
        // once. After that, each round sleeps 20 ms and idles again, and the test fails once 10
        // seconds have passed since the start.
        for (idle(); !condition.getAsBoolean(); idle()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    protected static Intent nextStartedApp() {
        // Each call removes the intent it returns, so a test sees each started activity only once.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
