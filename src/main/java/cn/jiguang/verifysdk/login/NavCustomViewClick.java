package cn.jiguang.verifysdk.login;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import cn.jiguang.verifysdk.core.CustomViewItem;

/**
 * A tap on an app's custom view in the nav bar: its callback runs, then the page closes if the
 * view asks so.
 */
class NavCustomViewClick implements View.OnClickListener {
    private final LoginUIHelper helper;
    private final CustomViewItem item;
    private final Context context;
    private final View view;

    /**
     * The context and view are fixed here, and the callback always gets them rather than the
     * tapped view.
     */
    NavCustomViewClick(LoginUIHelper helper, CustomViewItem item, Context context, View view) {
        this.helper = helper;
        this.item = item;
        this.context = context;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        if (item.callback != null) {
            item.callback.onClicked(context, view);
        }
        // The page closes only when the stored context is an Activity, and it closes by finishing
        // that activity directly rather than through an AuthCallback.
        if (item.finishOnClick && context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
