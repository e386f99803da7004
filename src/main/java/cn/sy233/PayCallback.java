/*
 * Callback given a ready Messenger, WxPayModel payment data to handle, and integer result codes.
 */
package cn.sy233;

import android.os.Messenger;

import cn.sy233.sdk.usercenter.model.WxPayModel;

public interface PayCallback {

    void onMessengerReady(Messenger messenger);

    void handleWxPay(WxPayModel wxPayModel);

    void handleResultCode(int message);

}
