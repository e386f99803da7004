package cn.jiguang.verifysdk.login;

import android.widget.CompoundButton;

/**
 * Passes the privacy checkbox's state to the page owner, who lets login go on only while it is
 * ticked.
 */
class LoginButtonClick implements CompoundButton.OnCheckedChangeListener {
    private final LoginUIHelper helper;

    LoginButtonClick(LoginUIHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // With no listener set, the checkbox still changes, but no one hears of it.
        if (helper.checkedChangeListener != null) {
            helper.checkedChangeListener.onCheckedChanged(buttonView, isChecked);
        }
    }
}
