package cn.jiguang.verifysdk.login;

import android.view.View;
import android.widget.CheckBox;

/**
 * A tap beside the small privacy checkbox toggles it too.
 */
class PrivacyCheckToggle implements View.OnClickListener {
    private final LoginUIHelper helper;
    private final CheckBox checkBox;

    PrivacyCheckToggle(LoginUIHelper helper, CheckBox checkBox) {
        this.helper = helper;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(View v) {
        // toggle() fires the box's checked-change listener, just as a tap on the box itself would.
        checkBox.toggle();
    }
}
