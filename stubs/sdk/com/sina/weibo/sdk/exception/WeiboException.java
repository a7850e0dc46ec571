/*
 * Stand-in for the Weibo SDK (a share and sign-in service): a failed login.
 */
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {

    public WeiboException(String message) {
        super(message);
    }
}
