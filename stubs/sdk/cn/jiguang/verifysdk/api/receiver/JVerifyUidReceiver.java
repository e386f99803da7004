// Stand-in for the carrier one-key-login service's (JVerification) uid receiver: hands the uid that
// JCore broadcasts to the waiting UidWatcher.
package cn.jiguang.verifysdk.api.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jiguang.api.JCoreInterface;
import cn.jiguang.verifysdk.api.UidWatcher;

public class JVerifyUidReceiver extends BroadcastReceiver {
    private final UidWatcher watcher;
    private boolean registered = true;

    public JVerifyUidReceiver(UidWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        watcher.onResult(0, JCoreInterface.getUid());
    }

    public void unRegisterUidCallback(Context context) {
        if (registered) {
            registered = false;
            context.unregisterReceiver(this);
        }
    }
}
