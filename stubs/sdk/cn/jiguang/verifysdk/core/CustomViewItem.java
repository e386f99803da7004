// Stand-in for the carrier one-key-login service's (JVerification) core: CustomViewItem, a view the
// app adds to the auth page with its click callback and whether a click closes the page.
package cn.jiguang.verifysdk.core;

import android.view.View;

import cn.jiguang.verifysdk.api.JVerifyUIClickCallback;

public class CustomViewItem {
    public View view;
    public boolean inNavBar;
    public boolean finishOnClick;
    public JVerifyUIClickCallback callback;

    public CustomViewItem(View view, boolean inNavBar, boolean finishOnClick, JVerifyUIClickCallback callback) {
        this.view = view;
        this.inNavBar = inNavBar;
        this.finishOnClick = finishOnClick;
        this.callback = callback;
    }
}
