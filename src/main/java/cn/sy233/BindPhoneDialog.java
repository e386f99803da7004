/*
 * Phone-binding form on top of PhoneInputFragment that either binds a phone to the current account
 * or, in change mode, replaces the bound phone. Options travel in the arguments Bundle built by
 * newInstance and are read back in onCreate. onCommit checks the phone and code, then sends a
 * request through AccountManager whose result returns to bindSuccess or bindError. On success the
 * local UserInfo and LoginModel are updated and saved. When a non-empty tip was given, the outcome
 * is sent to all registered dialogs under that id: 1 after a successful bind, -1 when closing is
 * requested.
 */
package cn.sy233;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import cn.sy233.sdk.callback.CallbackMethad;
import cn.sy233.sdk.usercenter.model.LoginModel;
import cn.sy233.sdk.usercenter.model.UserInfo;

@SuppressLint("ValidFragment")
public class BindPhoneDialog extends PhoneInputFragment {
    /**
     * The tip argument; used as the broadcast id and passed on to BindUserNameDialog.
     */
    private String userName;
    private static final String ARG_USER_NAME = "data1";
    private static final String ARG_IS_CHANGE_PHONE = "data2";
    private static final String ARG_SHOW_AGREEMENT = "data3";
    private static final String ARG_SESSION_TOKEN = "data4";
    private boolean isChangePhone;
    private boolean showAgreement;
    private String sessionToken;

    public static BindPhoneDialog newInstance(String tip, boolean isChangePhone, boolean showAgreement) {
        // Delegates with an empty session token.
        return newInstance(tip, isChangePhone, showAgreement, "");
    }

    public static BindPhoneDialog newInstance(String tip, boolean isChangePhone, boolean showAgreement, String sessionToken) {
        BindPhoneDialog dialog = new BindPhoneDialog();
        Bundle args = new Bundle();
        args.putString(ARG_USER_NAME, tip);
        args.putBoolean(ARG_IS_CHANGE_PHONE, isChangePhone);
        args.putBoolean(ARG_SHOW_AGREEMENT, showAgreement);
        args.putString(ARG_SESSION_TOKEN, sessionToken);
        dialog.setArguments(args);
        return dialog;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments fall back to "" or false.
        userName = getArguments().getString(ARG_USER_NAME, "");
        isChangePhone = getArguments().getBoolean(ARG_IS_CHANGE_PHONE, false);
        showAgreement = getArguments().getBoolean(ARG_SHOW_AGREEMENT, false);
        sessionToken = getArguments().getString(ARG_SESSION_TOKEN, "");
    }

    protected void initViews() {
        // super.initViews runs first, before the inherited views used below are changed.
        super.initViews();
        UserInfo userInfo = getUserInfo();
        // Change mode hides the password row; bind mode shows the agreement links only when
        // showAgreement is set, and shows the password row only when the account has no login
        // password.
        if (isChangePhone) {
            setPwdLayoutVisible(false);
            setTitle("更换手机号绑定");
        } else {
            setTitle("");
            if (showAgreement) {
                registerLink.setText("");
                bindAlertView.setText("");
                registerLink.setVisibility(View.VISIBLE);
                clauseView.setVisibility(View.VISIBLE);
                clauseView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WebViewDialog.newInstance("", "http://docs.example/doc/agreement.html").show(getFragmentManager(), "WebViewDialog");
                    }
                });
                registerLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BindUserNameDialog.newInstance(userName).show(getFragmentManager(), "BindUserNameDialog");
                    }
                });
            }
            setPwdLayoutVisible(!userInfo.isLoginPwd);
        }
    }


    @Override
    protected String getVeriCodeType() {
        // Verification-code type handed to PhoneInputFragment.
        return "5";
    }

    @Override
    protected String getCommitLabel() {
        return isChangePhone ? "" : "";
    }

    @Override
    protected void onCommit() {
        // Nothing is sent unless checkPhone passes; an empty code moves focus back to the code
        // field and shows a toast.
        if (checkPhone()) {
            String code = msgCodeEdit.getText().toString().trim();
            if (TextUtils.isEmpty(code)) {
                msgCodeEdit.requestFocus();
                showToast(ResourceUtils.getStringValue(activity, "sy233alert_input_verify_code"));
            } else {
                if (isChangePhone) {
                    // Change mode sends type 22 through bindAccountRequest together with the
                    // session token and the code.
                    AccountManager.getInstance(activity).bindAccountRequest(getDialogName(), phone, 22, phone, null, getUserInfo().isGuest(), "", sessionToken, code, "bindSuccess", "bindError");
                } else {
                    showLoading(ResourceUtils.getStringValue(activity, "sy233binding"));
                    // The password is MD5-hashed only when its row is visible; otherwise an empty
                    // string is sent.
                    String pwd = pwdLayoutVisible ? Md5Utils.md5Text(pwdEdit.getText().toString().trim()) : "";
                    // In this branch isChangePhone is false, so the type is always 21.
                    AccountManager.getInstance(activity).bindAccount(getDialogName(), phone, isChangePhone ? 22 : 21, phone, null, getUserInfo().isGuest(), pwd, code, "bindSuccess", "bindError");
                }
            }
        }
    }

    @Override
    public String getDialogName() {
        return "BindOrUnbindPhoneDialog";
    }

    @CallbackMethad(id = "bindSuccess")
    private void onBindSuccess(String account, String code) {
        hideLoading();
        if (isChangePhone) {
            showToast("");
        } else {
            showToast("");
        }
        UserInfo userInfo = getUserInfo();
        LoginModel loginModel = userInfo.loginModel;
        // A guest account becomes a phone login with the new number as its name and the code as
        // its stored password, with auto-login turned off; a phone login only updates its name.
        if (userInfo.getLoginType() == LoginModel.GUEST_TYPE) {
            loginModel.isAutoLogin = false;
            loginModel.loginType = LoginModel.PHONE_TYPE;
            loginModel.uName = account;
            loginModel.setPwd(code, false);
        } else if (userInfo.getLoginType() == LoginModel.PHONE_TYPE) {
            loginModel.uName = account;
        }
        userInfo.phone = account;
        // After either bind path the account is marked as having a login password and saved
        // through AccountManager.
        userInfo.isLoginPwd = true;
        saveUserInfo(userInfo);
        if (!TextUtils.isEmpty(userName)) {
            // Reports success (1) to every dialog that handles the id held in userName.
            CallbackDispatcher.getInstance().dispatchToAll(userName, true, 1);
        }
        dismiss();
    }

    @CallbackMethad(id = "bindError")
    private void onBindError(Object... os) {
        hideLoading();
        Toast.makeText(activity, (String) os[1], Toast.LENGTH_SHORT).show();
    }

    @CallbackMethad(id = "onBind")
    private void onBind(int parentDialog) {
        dismiss();
    }

    @Override
    public void onDismissRequested(boolean byBackKey) {
        if (!TextUtils.isEmpty(userName)) {
            CallbackDispatcher.getInstance().dispatchToAll(userName, true, -1);
        }
    }
}
