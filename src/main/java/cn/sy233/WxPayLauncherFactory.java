/*
 * Builds a ServiceBinder that binds to the pay service by action inside the cashier package and
 * relays its events to a MessengerCallback. On connect, the service's binder is wrapped in a
 * Messenger and handed to onMessengerReady; on disconnect, onMessengerReleased gets null.
 * getMessenger returns a local Messenger on the main looper. Its handler forwards a MSG_RESULT
 * reply's arg1 to handleResultCode and ignores all other messages.
 */
package cn.sy233;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

/**
 * Binds to the cashier app's pay service. The connected service's Messenger goes to
 * MessengerCallback.onMessengerReady; the cashier's replies come back as result codes.
 */
public class WxPayLauncherFactory {
    public static final String CASHIER_PACKAGE = "cn.sy233.pay";
    public static final String PAY_SERVICE_ACTION = "cn.sy233.pay.action.WXPAY";

    public static ServiceBinder create(final MessengerCallback callback) {
        return new ServiceBinder() {
            private boolean bound;
            // Passing this Messenger as replyTo, for example through WxPayServiceProxy's
            // onMessengerReady, makes the service's replies arrive here on the main thread.
            private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == WxPayServiceProxy.MSG_RESULT) {
                        callback.handleResultCode(msg.arg1);
                    }
                }
            });
            private final ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    callback.onMessengerReady(new Messenger(service));
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    callback.onMessengerReleased(null);
                }
            };

            @Override
            public void bindService(Context context) {
                Intent intent = new Intent(PAY_SERVICE_ACTION).setPackage(CASHIER_PACKAGE);
                // bindService returns false when no matching service can be bound. The flag
                // records that, so unbindService only unbinds a connection that was made;
                // unbinding an unregistered connection throws.
                bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            }

            @Override
            public void unbindService(Context context) {
                if (bound) {
                    context.unbindService(connection);
                    // Resetting the flag makes a second unbind call do nothing.
                    bound = false;
                }
            }

            @Override
            public Messenger getMessenger() {
                return messenger;
            }
        };
    }
}
