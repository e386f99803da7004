// Stand-in for the QQ sign-in SDK: how the sign-in reports back to the app.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
