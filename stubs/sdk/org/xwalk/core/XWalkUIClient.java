/*
 * Stand-in for Crosswalk's XWalkUIClient: what XWalkView.setUIClient hands the page's dialogs and
 * window.close() to.
 */
package org.xwalk.core;

public class XWalkUIClient {

    public enum JavascriptMessageType {
        JAVASCRIPT_ALERT,
        JAVASCRIPT_CONFIRM,
        JAVASCRIPT_PROMPT
    }

    public XWalkUIClient(XWalkView view) {
    }

    public void onJavascriptCloseWindow(XWalkView view) {
    }

    /** False leaves the dialog to the web view's own handling. */
    public boolean onJavascriptModalDialog(XWalkView view, JavascriptMessageType type, String url, String message,
                                           String defaultValue, XWalkJavascriptResult result) {
        return false;
    }
}
