/*
 * Resets the login password through phone verification. It reuses PhoneInputFragment's phone, code
 * and password fields and asks for verification codes of type "2". Commit checks the phone,
 * requires a code and rejects a password made of one repeated character. It then MD5-hashes the
 * password and calls changePassword with an empty old password. The result returns through the
 * "updateSuccess" and "updateError" handlers.
 */
package cn.sy233;

import android.os.Bundle;
import android.text.TextUtils;

import cn.sy233.sdk.callback.CallbackMethad;
import cn.sy233.sdk.usercenter.model.UserInfo;

public class ForgetLoginPwdDialog extends PhoneInputFragment {

    private static final String ARG_ACCOUNT = "data1";
    private UserInfo userInfo;


    public static ForgetLoginPwdDialog newInstance(String account) {
        ForgetLoginPwdDialog fragment = new ForgetLoginPwdDialog();
        Bundle args = new Bundle();
        args.putString(ARG_ACCOUNT, account);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initViews() {
        super.initViews();
        setTitle("忘记密码");
        phoneEdit.setHint("请输入已邦定手机号");
        setPwdLengthLimit(false);
    }

    @Override
    protected String getVeriCodeType() {
        return "2";
    }

    @Override
    protected String getCommitLabel() {
        return "重置";
    }

    @Override
    protected void onCommit() {
        // Stops here when checkPhone returns false.
        if (!checkPhone()) {
            return;
        }
        String code = msgCodeEdit.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            msgCodeEdit.requestFocus();
            showToast(ResourceUtils.getStringValue(activity, "sy233alert_input_verify_code"));
            return;
        }
        String pwd = pwdEdit.getText().toString().trim();
        // Rejects passwords whose characters are all the same.
        if (!isMixedChars(pwd)) {
            pwdEdit.requestFocus();
            showToast("密码不能设置重复数字");
            return;
        }
        // Only the MD5 hash is sent.
        pwd = Md5Utils.md5Text(pwd);
        AccountManager.getInstance(activity)
                .changePassword(getDialogName(), phone, "", pwd, code, "updateSuccess", "updateError");

        // The loading view appears after the request call.
        showLoading("");
    }

    /**
     * Expects non-empty text, since charAt(0) is read first. It counts characters equal to the
     * first one: "111111" gives 6, equal to the length, so false; "111112" gives 5, so true.
     */
    private boolean isMixedChars(String text) {
        char first = text.charAt(0);
        char[] chars = text.toCharArray();
        int count = 0;
        for (char ch : chars) {
            if (first == ch) {
                count++;
            }
        }

        if (count == text.length()) {
            return false;
        }
        return true;
    }

    @CallbackMethad(id = "updateSuccess")
    private void onTimeTick(Object... params) {
        hideLoading();
        showToast("重置成功");
        dismiss();
    }

    @CallbackMethad(id = "updateError")
    private void onUpdateError(Object... params) {
        hideLoading();
        // params[1] is read as the error message string.
        showToast((String) params[1]);
    }

    @Override
    public String getDialogName() {
        return "ForgetLoginPwdDialog";
    }


}
