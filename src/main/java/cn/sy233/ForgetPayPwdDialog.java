/*
 * Resets the payment password of the logged-in account using an SMS code sent to its bound phone.
 * initViews fills the phone field from the stored user info and locks it. onCommit checks the code
 * and the new password, MD5-hashes the password and asks AccountManager to change it, naming this
 * dialog as the callback target. The result comes back to the methods tagged updateSuccess and
 * updateError, which end the loading state started at commit.
 */
package cn.sy233;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.sy233.sdk.callback.CallbackMethad;
import cn.sy233.sdk.usercenter.model.UserInfo;

public class ForgetPayPwdDialog extends PhoneInputFragment {

    /**
     * Callback key read from the arguments. After a successful reset, every listener under this
     * key is notified with true; an empty key skips that step.
     */
    private String cacheKey;
    private UserInfo userInfo;
    private static final String ARG_KEY = "data1";

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ForgetPayPwdDialog.
     */
    public static ForgetPayPwdDialog newInstance(String cacheKey) {
        ForgetPayPwdDialog fragment = new ForgetPayPwdDialog();
        Bundle args = new Bundle();
        args.putString(ARG_KEY, cacheKey);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    protected void initViews() {
        super.initViews();
        setTitle("忘记支付密码");
        cacheKey = getArguments().getString(ARG_KEY);
        userInfo = getUserInfo();
        phoneEdit.setHint("请输入已邦定手机号");
        pwdEdit.setHint("请输入6位数字新密码");
        cleanButton.setEnabled(false);

        // The number comes from the stored account, and the field is disabled so the reset always
        // targets the bound phone.
        phoneEdit.setText(userInfo.phone);
        phoneEdit.setEnabled(false);

        cleanButton.setVisibility(View.GONE);
        setPwdLengthLimit(true);
    }

    @Override
    protected String getVeriCodeType() {
        return "4";
    }

    @Override
    protected String getCommitLabel() {
        return "重置";
    }

    @Override
    protected void onCommit() {
        String newPwd;
        if (checkPhone()) {
            String vericode = msgCodeEdit.getText().toString().trim();
            if (TextUtils.isEmpty(vericode)) {
                msgCodeEdit.requestFocus();
                showToast(ResourceUtils.getStringValue(activity, "sy233alert_input_verify_code"));
                return;
            }
            newPwd = pwdEdit.getText().toString().trim();
            // isAllSameChar returns false when every digit equals the first one, so 111111 is
            // rejected here and 123456 passes.
            if (!isAllSameChar(newPwd)) {
                pwdEdit.requestFocus();
                showToast("密码不能设置重复数字");
                return;
            }
            // Only the MD5 hash of the new password is sent, together with the trimmed code and
            // the bound phone.
            newPwd = Md5Utils.md5Text(newPwd);
            AccountManager.getInstance(activity).changePayPassword(getDialogName(), 2, phone, null, newPwd, vericode,
                    "updateSuccess", "updateError");
            showLoading("");
        }
    }

    /**
     * Counts the characters that equal the first one and returns false only when that count equals
     * the length. A one-character string therefore gives false, and an empty string throws at
     * charAt(0).
     */
    private boolean isAllSameChar(String word) {
        char c = word.charAt(0);
        char[] chars = word.toCharArray();
        int sameCount = 0;
        for (char next : chars) {
            if (c == next) {
                sameCount++;
            }
        }
        if (sameCount == word.length()) {
            return false;
        }
        return true;
    }

    @CallbackMethad(id = "updateSuccess")
    private void onTimeTick(Object... args) {
        hideLoading();
        showToast("重置成功");
        // Listeners waiting on cacheKey learn that the reset succeeded before the dialog closes.
        if (!TextUtils.isEmpty(cacheKey))
            CallbackDispatcher.getInstance().dispatchAll(cacheKey, true);
        dismiss();
    }

    @CallbackMethad(id = "updateError")
    private void onUpdateError(Object... args) {
        hideLoading();
        // args[1] is cast to String and shown as the error text; the dialog stays open so the user
        // can retry.
        showToast((String) args[1]);
    }

    @Override
    public String getDialogName() {
        return "ForgetPayPwdDialog";
    }
}
