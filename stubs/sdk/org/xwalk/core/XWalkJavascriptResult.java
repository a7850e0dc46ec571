/*
 * Stand-in for Crosswalk's XWalkJavascriptResult: the page's answer to an alert, confirm or prompt.
 */
package org.xwalk.core;

public interface XWalkJavascriptResult {

    void confirm();

    void confirmWithResult(String promptResult);

    void cancel();
}
