/*
 * Sets or changes the login password on the shared PwdModifyFragment form. initViews picks the
 * title, hints and old-password visibility from whether the cached UserInfo already has a login
 * password. On commit the entered passwords are checked, MD5-hashed and sent through
 * AccountManager.changePassword; the updateSuccess and updateError callbacks close the loading
 * state, and success marks the cached user as having a login password.
 */
package cn.sy233;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import cn.sy233.sdk.callback.CallbackMethad;
import cn.sy233.sdk.usercenter.model.UserInfo;

/**
 * 修改登录密码界面
 */

public class UpdateLoginPwdDialog extends PwdModifyFragment {

    private static final String ARG_KEY = "data1";
    private UserInfo userInfo;
    /**
     * setShowClose(true) hides the view named close; it only has an effect if set before initViews
     * runs.
     */
    private boolean showClose = false;

    public static UpdateLoginPwdDialog newInstance(String arg1) {
        UpdateLoginPwdDialog fragment = new UpdateLoginPwdDialog();
        Bundle args = new Bundle();
        args.putString(ARG_KEY, arg1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured here because initViews and submitNewPassword both read it.
        userInfo = this.getUserInfo();
    }

    @Override
    protected void initViews() {
        super.initViews();
        if (showClose) {
            findViewByName("close").setVisibility(View.GONE);
        }
        // Without an existing password only the third field carries a new-password hint, and the
        // old-password layout is hidden.
        if (userInfo.isLoginPwd) {
            setTitle("修改登录密码");
            oldPwdEdit.setHint("请输入6-16位旧密码");
            newPwdEdit.setHint("请输入6-16位新密码");
            againPwdEdit.setHint("再次请输入6-16位新密码");
        } else {
            setTitle("设置登录密码");
            againPwdEdit.setHint("请输入6-16位新密码");
        }
        setPwdLayoutVisible(userInfo.isLoginPwd);
        setPwdLengthLimit(false);
    }

    public void setShowClose(boolean show) {
        showClose = show;

    }

    @Override
    protected String getCommitLabel() {
        return "修改";
    }

    @Override
    protected void onForgetPwd() {
        ForgetLoginPwdDialog.newInstance("").show(getFragmentManager(), "ForgetPayPwdDialog");
    }

    @Override
    protected void onCleanPwd() {

    }

    @Override
    protected void onCommit() {
        submitNewPassword();
    }

    private void submitNewPassword() {
        String pwdText = oldPwdEdit.getText().toString().trim();
        String newPwdText = newPwdEdit.getText().toString().trim();
        String againPwdText = againPwdEdit.getText().toString().trim();
        // The match check runs only when changing; when setting, the old password becomes "" and
        // only the third field's value is used.
        if (userInfo.isLoginPwd) {
            if (!newPwdText.equals(againPwdText)) {
                this.showToast("两次密码不一致");
                againPwdEdit.requestFocus();
                return;
            }
        } else {
            pwdText = "";
        }

        // Rejects a password made of one repeated character, e.g. 111111.
        if (!isNotAllSameChar(againPwdText)) {
            againPwdEdit.requestFocus();
            this.showToast("密码不能设置重复数字");
            return;
        }

        String pwdMd5 = Md5Utils.md5Text(pwdText);
        String againPwdMd5 = Md5Utils.md5Text(againPwdText);

        AccountManager.getInstance(activity).changePassword(getDialogName(), userInfo.loginModel.uName, pwdMd5, againPwdMd5, "", "updateSuccess", "updateError");
        this.showLoading("");
    }

    /**
     * Counts characters equal to the first; 111111 gives 6 of 6 and returns false, while 111112
     * gives 5 of 6 and returns true. The string must be non-empty because charAt(0) is read first.
     */
    private boolean isNotAllSameChar(String pwdText) {
        char name = pwdText.charAt(0);
        char[] ch = pwdText.toCharArray();
        int count = 0;
        for (char c : ch) {
            if (name == c) {
                count++;
            }
        }
        return count != pwdText.length();
    }

    @CallbackMethad(id = "updateSuccess")
    private void onCloseAll(Object... arg) {
        this.hideLoading();
        Toast.makeText(activity, "修改成功", Toast.LENGTH_SHORT).show();
        UserInfo userInfo = getUserInfo();
        if (userInfo != null) {
            // isReflash is set along with the password flag before the cached UserInfo is saved.
            userInfo.isLoginPwd = true;
            userInfo.isReflash = true;
            saveUserInfo(userInfo);
        }
        dismiss();
    }

    @CallbackMethad(id = "updateError")
    private void onUpdateError(Object... arg) {
        this.hideLoading();
        Toast.makeText(activity, (String) arg[1], Toast.LENGTH_SHORT).show();
    }

    @Override
    public String getDialogName() {
        return "UpdateLoginPwd";
    }
}
