/*
 * Stand-in for Crosswalk's XWalkResourceClient: what XWalkView.setResourceClient hands SSL errors to.
 */
package org.xwalk.core;

import android.net.http.SslError;
import android.webkit.ValueCallback;

public class XWalkResourceClient {

    public XWalkResourceClient(XWalkView view) {
    }

    /** Cancels the load unless overridden. */
    public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error) {
        callback.onReceiveValue(false);
    }
}
