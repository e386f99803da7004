// Stand-in for the carrier one-key-login service (JVerification): a plain sign-in stand-in. init asks
// JCore for a uid through the SDK's UidWatcher; loginAuth opens AuthActivity, whose page the SDK's
// LoginUIHelper builds, and hands back a token when the user logs in there.
package cn.jiguang.verifysdk.api;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class JVerificationInterface {
    private static boolean ready;

    /**
     * The service is ready for one-key login once JCore has given this device a uid (8000).
     */
    public static void init(Context context, final RequestCallback<String> callback) {
        new UidWatcher().watch(context, new RequestCallback<String>() {
            @Override
            public void onResult(int code, String message) {
                ready = code == 8000;
                callback.onResult(code, message);
            }
        });
    }

    /**
     * One-key login needs a data network.
     */
    public static boolean checkVerifyEnable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * timeout is ignored here; JVerification's preLogin asks the carrier and gives up after
     * timeout.
     */
    public static void preLogin(Context context, int timeout, final PreLoginListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ready) {
                    listener.onResult(7000, "preLogin success");
                } else {
                    listener.onResult(7002, "免密登录服务未初始化");
                }
            }
        });
    }

    public static void setCustomUIWithConfig(JVerifyUIConfig config) {
        VerifySDK.getInstance().setCustomUIConfig(config);
    }

    public static void loginAuth(Context context, boolean autoFinish, VerifyListener listener) {
        VerifySDK sdk = VerifySDK.getInstance();
        sdk.listener = listener;
        sdk.autoFinish = autoFinish;
        Intent intent = new Intent(context, AuthActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void dismissLoginAuthActivity() {
        VerifySDK sdk = VerifySDK.getInstance();
        if (sdk.authActivity != null) {
            sdk.authActivity.finish();
            sdk.authActivity = null;
        }
    }
}
