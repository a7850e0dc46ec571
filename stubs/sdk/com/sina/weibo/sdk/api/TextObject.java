/*
 * Stand-in for the Weibo SDK (a share and sign-in service): the text of a shared message.
 */
package com.sina.weibo.sdk.api;

public class TextObject {

    public String text;
}
