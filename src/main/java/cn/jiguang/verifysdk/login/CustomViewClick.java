package cn.jiguang.verifysdk.login;

import android.view.View;

import cn.jiguang.verifysdk.core.AuthCallback;
import cn.jiguang.verifysdk.core.CustomViewItem;

/**
 * A tap on an app's custom view: its callback runs, then the page closes if the view asks so.
 */
class CustomViewClick implements View.OnClickListener {
    private final AuthCallback authCallback;
    private final CustomViewItem item;

    CustomViewClick(AuthCallback authCallback, CustomViewItem item) {
        this.authCallback = authCallback;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        // The app's callback runs before any close, while the page is still up. Without an
        // AuthCallback, finishOnClick does nothing.
        if (item.callback != null) {
            item.callback.onClicked(v.getContext(), v);
        }
        if (item.finishOnClick && authCallback != null) {
            authCallback.finishAuthPage();
        }
    }
}
