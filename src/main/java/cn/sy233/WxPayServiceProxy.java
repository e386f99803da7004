/*
 * Wraps the pay service's Messenger in a PayCallback that turns each call into one Message.
 * MSG_REPLY_TO carries the Messenger for replies, MSG_WXPAY carries the WxPayModel as a
 * serializable extra, and MSG_RESULT carries a result code in arg1. A RemoteException is printed
 * and not rethrown.
 */
package cn.sy233;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import cn.sy233.sdk.usercenter.model.WxPayModel;

/**
 * Sends the SDK's side of a WeChat payment to the cashier app's pay service.
 */
public class WxPayServiceProxy {
    /**
     * The pay service must use the same codes, and WxPayLauncherFactory's reply handler matches
     * incoming messages against MSG_RESULT.
     */
    public static final int MSG_REPLY_TO = 700;
    public static final int MSG_WXPAY = 701;
    public static final int MSG_RESULT = 702;
    public static final String EXTRA_PAY_MODEL = "wxPayModel";

    public static PayCallback asPayCallback(final Messenger service) {
        return new PayCallback() {
            private void send(Message msg) {
                try {
                    service.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onMessengerReady(Messenger replyTo) {
                Message msg = Message.obtain(null, MSG_REPLY_TO);
                msg.replyTo = replyTo;
                send(msg);
            }

            @Override
            public void handleWxPay(WxPayModel wxPayModel) {
                Message msg = Message.obtain(null, MSG_WXPAY);
                Bundle data = new Bundle();
                data.putSerializable(EXTRA_PAY_MODEL, wxPayModel);
                msg.setData(data);
                send(msg);
            }

            @Override
            public void handleResultCode(int code) {
                Message msg = Message.obtain(null, MSG_RESULT);
                msg.arg1 = code;
                send(msg);
            }
        };
    }
}
