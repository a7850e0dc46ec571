package com.web.zx.zxwebview;

/**
 * The WeChat login's result, set by WXEntryActivity and read by MainWebActivity when it resumes.
 */
public class AccountConfig {

    private static boolean isWeiXinOk = false;
    private static String weiXinToken = null;

    public static boolean isWeiXinOk() {
        return isWeiXinOk;
    }

    public static void setIsWeiXinOk(boolean ok) {
        isWeiXinOk = ok;
    }

    public static String getWeiXinToken() {
        return weiXinToken;
    }

    public static void setWeiXinToken(String token) {
        weiXinToken = token;
    }
}
