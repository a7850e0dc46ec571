/*
 * Stand-in for the Weibo SDK (a share and sign-in service): a shared message.
 */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {

    public TextObject textObject;
}
