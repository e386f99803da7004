// Stand-in for the carrier one-key-login service's (JVerification) UidTimeoutCallback: when the uid
// wait ends, tells the app and stops listening for the uid broadcast.
package cn.jiguang.verifysdk.api;

import android.content.Context;

public class UidTimeoutCallback implements RequestCallback<String> {
    private final UidWatcher watcher;
    private final RequestCallback<String> user;
    private final Context context;

    public UidTimeoutCallback(UidWatcher watcher, RequestCallback<String> user, Context context) {
        this.watcher = watcher;
        this.user = user;
        this.context = context;
    }

    @Override
    public void onResult(int code, String content) {
        user.onResult(code, content);
        if (watcher.receiver != null) {
            watcher.receiver.unRegisterUidCallback(context);
        }
    }
}
