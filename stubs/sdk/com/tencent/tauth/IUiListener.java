/*
 * Stand-in for the QQ SDK (a share and sign-in service): takes the QQ app's answer.
 */
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
