/*
 * Phone-number registration screen built on PhoneInputFragment. It customises the inherited form,
 * shows the terms links and supplies labels and a verification-code type through overridden hooks.
 * onCommit requires a valid phone number and a code, MD5-hashes the trimmed password and calls
 * registerAccount with the callback ids "registerSuccess" and "registerError". The string given to
 * newInstance is a callback id: after success here, or after registration through the username
 * dialog, it is dispatched through CallbackDispatcher so the opener hears of it.
 */
package cn.sy233;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import cn.sy233.sdk.callback.CallbackMethad;
import cn.sy233.sdk.usercenter.model.LoginModel;
import cn.sy233.sdk.usercenter.model.UserInfo;

/**
 * 手机号注册
 */

public class RegisterByPhoneDialog extends PhoneInputFragment {
    private static final String ARG_DATA = "data1";
    /**
     * Holds the callback id from the arguments; it is empty when none was given, and then nothing
     * is dispatched.
     */
    private String pendingUsername;

    public static RegisterByPhoneDialog newInstance(String data) {
        RegisterByPhoneDialog registerByPhoneDialog = new RegisterByPhoneDialog();
        Bundle bundle = new Bundle();
        // The id is stored in the fragment arguments, which Android restores when the fragment is
        // recreated.
        bundle.putString(ARG_DATA, data);
        registerByPhoneDialog.setArguments(bundle);
        return registerByPhoneDialog;
    }

    @Override
    protected void initViews() {
        super.initViews();
        setPwdLengthLimit(false);
        findViewByName("close").setVisibility(View.GONE);
        setTitle("手机号注册");
        phoneEdit.setHint("请输入手机号");
        pendingUsername = getArguments().getString(ARG_DATA, "");
        // The username dialog is given "onRegisterUserName", so its completion reaches
        // onUsernameRegistered here.
        findViewByName("bt_regster_by_username").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterByUserNameDialog.newInstance("onRegisterUserName").show(getFragmentManager(), "RegisterByUserName");
            }
        });
        clauseTipView.setVisibility(View.VISIBLE);
        clauseView.setVisibility(View.VISIBLE);
        clauseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewDialog.newInstance("服务条款", "http://agreement.example/doc/agreement.html").show(getFragmentManager(), "WebViewDialog");
            }
        });
    }

    protected String getConfirmText() {
        return "确定";
    }

    @Override
    protected String getCommitLabel() {
        return "注册";
    }

    @Override
    protected String getVeriCodeType() {
        return "1";
    }

    protected String getHintText() {
        return "亲，请输入您的手机号";
    }

    protected String requestVeriCode() {
        return "注册";
    }

    @Override
    public String getDialogName() {
        return "RegisterByPhone";
    }


    @Override
    protected void onCommit() {
        if (checkPhone()) {
            String code = msgCodeEdit.getText().toString().trim();
            // An empty code refocuses that field and stops, without calling the server.
            if (TextUtils.isEmpty(code)) {
                msgCodeEdit.requestFocus();
                showToast(ResourceUtils.getStringValue(activity,"sy233alert_input_verify_code"));
                return;
            }
            String pwd = pwdEdit.getText().toString().trim();
            // Only the MD5 digest of the trimmed password is sent, so leading and trailing spaces
            // are dropped before hashing.
            pwd = Md5Utils.md5Text(pwd);
            showLoading(ResourceUtils.getStringValue(activity,"sy233registing"));
            AccountManager.getInstance(activity).registerAccount(getDialogName(), true, phone, pwd, code, "registerSuccess", "registerError");
        }
    }

    @CallbackMethad(id = "onRegisterUserName")
    private void onUsernameRegistered() {
        if (!TextUtils.isEmpty(pendingUsername)) {
            CallbackDispatcher.getInstance().dispatchAll(pendingUsername, true);
        }
        dismiss();
    }

    @CallbackMethad(id = "registerSuccess")
    private void onRegisterSuccess(LoginModel info) {
        this.hideLoading();
        Toast.makeText(activity, "注册成功", Toast.LENGTH_SHORT).show();
        if (!TextUtils.isEmpty(pendingUsername)) {
            CallbackDispatcher.getInstance().dispatchAll(pendingUsername, true);
        }
        dismiss();
    }

    @CallbackMethad(id = "registerError")
    private void onTimeTick(Object... objs) {
        this.hideLoading();
        Toast.makeText(activity, (String) objs[1], Toast.LENGTH_SHORT).show();
    }

    public interface OnRegisterListener {
        void onRegistered(UserInfo userInfo);
    }
}
