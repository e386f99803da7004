/*
 * Builds a screen holding a single TextView, then registers the QuickSDK listeners and initialises
 * SdkMain before asking the shouyou233 UserAdapter to log in. Because of that order, a result from
 * init or login always finds a listener already in place. One Notifier class serves both login and
 * account switch, so those two log lines differ only in their prefix. An anonymous listener
 * handles logout.
 */
package cn.sy233.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.quicksdk.QuickSDK;
import com.quicksdk.apiadapter.shouyou233.UserAdapter;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.LogoutNotifier;
import com.quicksdk.notifier.SwitchAccountNotifier;

import cn.sy233.SdkMain;

/**
 * An example game: it starts the SDK, asks for login through the QuickSDK adapter and hands its
 * lifecycle to the SDK. What the QuickSDK notifiers hear is logged under "ExampleGame".
 */
public class GameActivity extends Activity {
    public static final String TAG = "ExampleGame";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView screen = new TextView(this);
        screen.setText("Example game");
        setContentView(screen);
        // The setters are chained on the one QuickSDK instance. Login and account switch each get
        // their own Notifier, named so that their log lines can be told apart.
        QuickSDK.getInstance()
                .setLoginNotifier(new Notifier("login"))
                .setSwitchAccountNotifier(new Notifier("switch account"))
                .setLogoutNotifier(new LogoutNotifier() {
                    @Override
                    public void onSuccess() {
                        Log.i(TAG, "logout: success");
                    }

                    @Override
                    public void onFailed(String message, String trace) {
                        Log.i(TAG, "logout: failed " + message);
                    }
                });
        SdkMain.getInstance().init(this, "example-app-key", "example-channel");
        UserAdapter.getInstance().login(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SdkMain.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        // On pause, SdkMain is told before the activity's own onPause runs. On resume the order is
        // reversed and super runs first. Destroy follows the pause order.
        SdkMain.getInstance().onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        SdkMain.getInstance().onDestroy(this);
        super.onDestroy();
    }

    /**
     * Each callback logs under TAG with the name given to the constructor in front, e.g. "login:
     * cancelled" or "switch account: failed <message>".
     */
    static class Notifier implements SwitchAccountNotifier {
        private final String name;

        Notifier(String name) {
            this.name = name;
        }

        @Override
        public void onSuccess(UserInfo userInfo) {
            Log.i(TAG, name + ": success uid=" + userInfo.getUID() + " name=" + userInfo.getUserName()
                    + " token=" + userInfo.getToken());
        }

        @Override
        public void onCancel() {
            Log.i(TAG, name + ": cancelled");
        }

        @Override
        public void onFailed(String message, String trace) {
            Log.i(TAG, name + ": failed " + message);
        }
    }
}
