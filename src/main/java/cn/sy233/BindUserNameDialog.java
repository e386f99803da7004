/*
 * Dialog for binding a username to the current account. It shows the username input and also the
 * password field when the account has no login password. It asks for confirmation and then sends
 * the bind request through AccountManager, passing this dialog's name and the ids "bindSuccess"
 * and "bindError". Those ids match the CallbackMethad annotations on the two result handlers
 * below. On success it updates the saved user info and, for a guest login, turns the login model
 * into a username login. It then dismisses and later dispatches the username it was created with.
 */
package cn.sy233;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import cn.sy233.sdk.callback.CallbackMethad;
import cn.sy233.sdk.usercenter.model.LoginModel;
import cn.sy233.sdk.usercenter.model.UserInfo;

public class BindUserNameDialog extends UsernameInputFragment {

    /**
     * Argument key under which newInstance stores the username passed in by the caller.
     */
    private static final String ARG_USERNAME = "data1";

    /**
     * Username from the arguments, not the one typed into usernameEdit; only the delayed dispatch
     * in onBindSuccess reads it.
     */
    private String username;


    public static BindUserNameDialog newInstance(String username) {
        BindUserNameDialog fragment = new BindUserNameDialog();
        Bundle args = new Bundle();
        args.putString(ARG_USERNAME, username);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Falls back to "" when the argument is absent; an empty value makes onBindSuccess skip
        // the dispatch.
        this.username = getArguments().getString(ARG_USERNAME, "");
        usernameEdit.setHint(ResourceUtils.getStringValue(activity, "sy233input_username"));
        setTitle("绑定用户名");
        // The password field is shown only while the account has no login password, matching the
        // branch in doBind.
        setPwdLayoutVisible(!getUserInfo().isLoginPwd);
    }

    @Override
    protected String getCommitLabel() {
        return "绑定";
    }

    @Override
    protected void onCommit() {
        DialogUtils.createCustomDialog(
                activity, "用户名绑定成功后不能修改， 确定要绑定吗？", "取消", "确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the OK button starts the bind; the cancel button just closes the
                        // confirmation.
                        if (which == DialogUtils.BUTTON_OK) {
                            doBind();
                        }
                    }
                }).show();
    }

    private void doBind() {
        showLoading(ResourceUtils.getStringValue(activity, "sy233binding"));
        String username = usernameEdit.getText().toString().trim();
        String pwd;
        // Without a login password the typed password is trimmed and MD5-hashed before sending;
        // otherwise an empty string is sent.
        if (!getUserInfo().isLoginPwd) {
            pwd = pwdEdit.getText().toString().trim();
            pwd = Md5Utils.md5Text(pwd);
        } else {
            pwd = "";
        }

        // The dialog name routes the "bindSuccess" or "bindError" result back to the annotated
        // methods of this dialog.
        AccountManager.getInstance(activity)
                .bindAccount(getDialogName(), username,11, username, null, getUserInfo().isGuest(), pwd, null, "bindSuccess", "bindError");
    }

    @CallbackMethad(id = "bindSuccess")
    private void onBindSuccess(String username, String pwd) {
        UserInfo userInfo = getUserInfo();

        LoginModel loginModel = userInfo.loginModel;
        // 4: guest login, 2: username login
        if (userInfo.getLoginType() == LoginModel.GUEST_TYPE) {
            // A guest login becomes login type 2 (username login) with the new name and password,
            // and auto login is turned off.
            loginModel.isAutoLogin = false;
            loginModel.loginType = 2;
            loginModel.uName = username;
            loginModel.setPwd(pwd, false);
        }
        userInfo.uName = username;
        userInfo.isLoginPwd = true;

        saveUserInfo(userInfo);
        hideLoading();
        Toast.makeText(activity, "绑定成功", Toast.LENGTH_SHORT).show();
        // The dispatch is posted 100 ms ahead on the edit view, so dismiss() below has already run
        // when it fires; it sends the constructor username, not the bound one.
        usernameEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(BindUserNameDialog.this.username)) {
                    CallbackDispatcher.getInstance()
                            .dispatchToAll(BindUserNameDialog.this.username, true, 1);
                }
            }
        }, 100);
        dismiss();
    }

    @CallbackMethad(id = "bindError")
    private void onCloseAll(Object... params) {
        hideLoading();
        // Reads params[1] as the error message string.
        Toast.makeText(activity, (String) params[1], Toast.LENGTH_SHORT).show();
    }

    @Override
    public String getDialogName() {
        return "BindUserNameDialog";
    }


}
