/*
 * Sets, changes or clears the six-digit pay password on the shared PwdModifyFragment form. The
 * cached UserInfo's isPayPwd flag chooses the title, commit label, old-password visibility and
 * whether the forget and clear buttons are shown. Requests go through
 * AccountManager.changePayPassword with an operation code: 0 sets a first password from the third
 * field, 1 changes it using old and new hashes, and 3 clears it using the current password hash.
 * Success callbacks update isPayPwd in the cached UserInfo, save it and dismiss; the forget flow
 * calls back onForgetSuccess, which dismisses shortly afterwards.
 */
package cn.sy233;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.sy233.sdk.callback.CallbackMethad;
import cn.sy233.sdk.usercenter.model.UserInfo;

/**
 * 修改支付密码界面
 */

public class UpdatePayPwdDialog extends PwdModifyFragment {

    private static final String ARG_KEY = "data1";

    private UserInfo userInfo;

    /**
     * Confirmation dialog for clearing the password; kept so a repeat tap replaces it and so
     * onCleanSuccess can close it.
     */
    private Dialog clearDialog;

    public static UpdatePayPwdDialog newInstance(String arg1) {
        UpdatePayPwdDialog fragment = new UpdatePayPwdDialog();
        Bundle args = new Bundle();
        args.putString(ARG_KEY, arg1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userInfo = this.getUserInfo();
    }

    @Override
    protected void initViews() {
        super.initViews();

        setTitle(userInfo.isPayPwd ? "修改支付密码" : "设置支付密码");
        oldPwdEdit.setHint("请输入6位数字旧密码");
        newPwdEdit.setHint("请输入6位数字新密码");
        againPwdEdit.setHint("再次输入6位数字新密码");
        setPwdLayoutVisible(userInfo.isPayPwd);
        // Forget and clear only make sense once a pay password exists.
        if (userInfo.isPayPwd) {
            forgetPwdButton.setVisibility(View.VISIBLE);
            cleanPwdButton.setVisibility(View.VISIBLE);
        }
        setPwdLengthLimit(true);
    }

    @Override
    protected String getCommitLabel() {
        return userInfo.isPayPwd ? "修改" : "设置";
    }

    @Override
    protected void onForgetPwd() {
        ForgetPayPwdDialog.newInstance("onForgetSuccess").show(getFragmentManager(), "ForgetPayPwdDialog");
    }

    @Override
    protected void onCleanPwd() {
        // Any earlier clear dialog is closed first, so at most one is kept.
        if (clearDialog != null) {
            clearDialog.dismiss();
        }
        clearDialog = DialogUtils.createPasswordDialog(activity, "清除支付密码", "取消", "确认", new DialogUtils.PasswordInputListener() {
            @Override
            public void onPasswordInput(EditText editText, int which) {
                if (which == DialogUtils.BUTTON_OK) {
                    String passWordText = editText.getText().toString().trim();
                    if (TextUtils.isEmpty(passWordText)) {
                        editText.requestFocus();
                        showToast(ResourceUtils.getStringValue(activity, "sy233input_newpwd"));
                    } else {

                        // Only a length below 6 is rejected here; the cleanSuccess id routes
                        // success to onCleanSuccess, while errors share updateError.
                        if (passWordText.length() < 6) {
                            editText.requestFocus();
                            showToast("密码长度不够");
                        } else {
                            String pwdMd5 = Md5Utils.md5Text(passWordText);
                            AccountManager.getInstance(activity).changePayPassword(getDialogName(), 3, "", pwdMd5, "", "", "cleanSuccess", "updateError");
                            UpdatePayPwdDialog.this.showLoading("");
                        }
                    }
                } else {
                    // The cancel button closes the dialog without any request.
                    clearDialog.dismiss();
                }
            }
        });
        clearDialog.show();
    }

    @Override
    protected void onCommit() {
        if (userInfo.isPayPwd) {
            submitNewPassword();
        } else {
            // Setting a first password reads only the third field and has no match check, unlike
            // submitNewPassword.
            String passWordText = againPwdEdit.getText().toString().trim();

            if (!isNotAllSameChar(passWordText)) {
                againPwdEdit.requestFocus();
                this.showToast("密码不能设置重复数字");
                return;
            }
            String pwdMd5 = Md5Utils.md5Text(passWordText);
            AccountManager.getInstance(activity).changePayPassword(getDialogName(), 0, "", "", pwdMd5, "", "updateSuccess", "updateError");
            this.showLoading("");
        }
    }

    private void submitNewPassword() {
        String passWordText = oldPwdEdit.getText().toString().trim();
        String newPwdText = newPwdEdit.getText().toString().trim();
        String againPwdText = againPwdEdit.getText().toString().trim();
        // Order matters: a mismatch is reported before the repeated-character check, and only
        // values passing both are hashed and sent with code 1.
        if (!newPwdText.equals(againPwdText)) {
            this.showToast("两次密码不一致");
            againPwdEdit.requestFocus();
            return;
        }
        if (!isNotAllSameChar(againPwdText)) {
            againPwdEdit.requestFocus();
            this.showToast("密码不能设置重复数字");
            return;
        }

        String pwdMd5 = Md5Utils.md5Text(passWordText);
        String againPwdMd5 = Md5Utils.md5Text(againPwdText);

        AccountManager.getInstance(activity).changePayPassword(getDialogName(), 1, "", pwdMd5, againPwdMd5, "", "updateSuccess", "updateError");
        this.showLoading("");
    }

    /**
     * Same check as in the login-password dialog: 222222 returns false and is rejected, 222223
     * returns true; the string must be non-empty.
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
        // The field still holds the state from before this request, so the toast says 设置成功 when no
        // password existed and 修改成功 otherwise.
        Toast.makeText(activity, userInfo.isPayPwd ? "修改成功" : "设置成功", Toast.LENGTH_SHORT).show();

        UserInfo userInfo = getUserInfo();
        if (userInfo != null) {
            userInfo.isPayPwd = true;
            userInfo.isReflash = true;
        }
        saveUserInfo(userInfo);
        dismiss();
    }

    @CallbackMethad(id = "cleanSuccess")
    private void onCleanSuccess(Object... arg) {
        this.hideLoading();
        clearDialog.dismiss();
        Toast.makeText(activity, "清除成功", Toast.LENGTH_SHORT).show();

        UserInfo userInfo = getUserInfo();
        if (userInfo != null) {
            userInfo.isReflash = true;
            // Clearing sets isPayPwd back to false, so the next opening shows the set-password
            // form.
            userInfo.isPayPwd = false;
            saveUserInfo(userInfo);
        }
        dismiss();

    }

    @CallbackMethad(id = "updateError")
    private void onUpdateError(Object... arg) {
        this.hideLoading();
        Toast.makeText(activity, (String) arg[1], Toast.LENGTH_SHORT).show();
    }

    @CallbackMethad(id = "onForgetSuccess")
    private void onForgetSuccess() {
        // Dismissal runs 150 ms later through a Handler created on the calling thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 150);


    }

    @Override
    public String getDialogName() {
        return "UpdatePayPwd";
    }


}
