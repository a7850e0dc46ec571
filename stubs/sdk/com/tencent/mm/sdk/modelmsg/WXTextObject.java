/*
 * Stand-in for the WeChat SDK (a share and sign-in service): the text of a shared message.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXTextObject {

    public String text;
}
