// Stand-in for the carrier one-key-login service's (JVerification) state: the page configuration the
// app set, and the open authorization page with the listener waiting for its result.
package cn.jiguang.verifysdk.api;

import android.app.Activity;

public class VerifySDK {
    private static final VerifySDK instance = new VerifySDK();
    private JVerifyUIConfig customUIConfig = new JVerifyUIConfig.Builder().build();
    VerifyListener listener;
    boolean autoFinish;
    Activity authActivity;

    public static VerifySDK getInstance() {
        return instance;
    }

    public JVerifyUIConfig getCustomUIConfig() {
        return customUIConfig;
    }

    void setCustomUIConfig(JVerifyUIConfig config) {
        customUIConfig = config;
    }
}
