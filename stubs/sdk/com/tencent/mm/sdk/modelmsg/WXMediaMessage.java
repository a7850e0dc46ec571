/*
 * Stand-in for the WeChat SDK (a share and sign-in service): a shared message.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

    public WXTextObject mediaObject;
    public String description;
}
