/*
 * Stand-in for Crosswalk's XWalkView (no registry serves Crosswalk, a renderer): a layout view that
 * hands on to android.webkit.WebView, with only the members that the app calls.
 */
package org.xwalk.core;

import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class XWalkView extends WebView {

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Runs a javascript: URL's script in the page, so that the page's URL stays; loads any other URL. */
    public void load(String url, String content) {
        if (url.startsWith("javascript:")) {
            evaluateJavascript(url.substring("javascript:".length()), null);
        } else {
            loadUrl(url);
        }
    }

    public void onHide() {
        onPause();
    }

    public void onShow() {
        onResume();
    }

    public void onDestroy() {
        destroy();
    }

    /** A WebView takes no activity result. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** A WebView takes no new intent. */
    public void onNewIntent(Intent intent) {
    }

    /** Hands the page's alert, confirm and prompt, and window.close(), to the client. */
    public void setUIClient(final XWalkUIClient client) {
        setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return client.onJavascriptModalDialog(XWalkView.this, XWalkUIClient.JavascriptMessageType.JAVASCRIPT_ALERT,
                        url, message, null, wrap(result));
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                return client.onJavascriptModalDialog(XWalkView.this, XWalkUIClient.JavascriptMessageType.JAVASCRIPT_CONFIRM,
                        url, message, null, wrap(result));
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                return client.onJavascriptModalDialog(XWalkView.this, XWalkUIClient.JavascriptMessageType.JAVASCRIPT_PROMPT,
                        url, message, defaultValue, wrap(result));
            }

            @Override
            public void onCloseWindow(WebView window) {
                client.onJavascriptCloseWindow(XWalkView.this);
            }
        });
    }

    /** Hands the page's SSL errors to the client, whose answer proceeds or cancels. */
    public void setResourceClient(final XWalkResourceClient client) {
        setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                client.onReceivedSslError(XWalkView.this, new ValueCallback<Boolean>() {

                    @Override
                    public void onReceiveValue(Boolean proceed) {
                        if (proceed) {
                            handler.proceed();
                        } else {
                            handler.cancel();
                        }
                    }
                }, error);
            }
        });
    }

    private static XWalkJavascriptResult wrap(final JsResult result) {
        return new XWalkJavascriptResult() {

            @Override
            public void confirm() {
                result.confirm();
            }

            @Override
            public void confirmWithResult(String promptResult) {
                ((JsPromptResult) result).confirm(promptResult);
            }

            @Override
            public void cancel() {
                result.cancel();
            }
        };
    }
}
