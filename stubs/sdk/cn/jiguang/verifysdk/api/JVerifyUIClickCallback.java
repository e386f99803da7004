// Stand-in for the carrier one-key-login service's (JVerification) public API: JVerifyUIClickCallback.
package cn.jiguang.verifysdk.api;

import android.content.Context;
import android.view.View;

public interface JVerifyUIClickCallback {
    void onClicked(Context context, View view);
}
