/*
 * Login dialog that takes an account name and password, checks them locally and sends a login
 * request to AccountManager. The outcome comes back through CallbackDispatcher to the methods
 * tagged loginSuccess and loginError, found under the name getDialogName returns. An account from
 * the login history can be filled in: its stored password is kept in a field, and the password box
 * shows a placeholder marked by a view tag that any later edit clears. Each field has two text
 * watchers: the dialog itself handles the saved-password reset and the history list, while the
 * inner watcher enables the login button. Other buttons hand off to the QQ, registration,
 * password-reset or guest login dialogs.
 */
package cn.sy233;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sy233.sdk.callback.CallbackMethad;
import cn.sy233.sdk.usercenter.dialog.QQAuthDialog;
import cn.sy233.sdk.usercenter.model.LoginModel;
import cn.sy233.sdk.usercenter.model.UserInfo;

public class LoginDialog extends BaseDialog implements TextWatcher,
        View.OnClickListener, CompoundButton.OnCheckedChangeListener, AccountListController.OnAccountSelectedListener {

    private EditText phoneField;
    private EditText passwordField;
    private CheckBox passwordVisibleCheck, historyCheck;
    private Button loginButton;

    private TextView registerButton, forgetPasswordView;

    private View oneKeyLoginButton;
    private ImageButton clearPhoneButton;

    private AccountListController accountHistory;

    /**
     * Password taken from a saved LoginModel, sent unchanged in place of the typed text while the
     * password field carries maskedPasswordTag.
     */
    private String savedPassword;
    // Tag set on the password field while it shows a saved, masked password
    private int maskedPasswordTag = 11111;
    public final static String TAG = "LoginDialog";
    private boolean showOnStart = true;

    /**
     * Receives the final outcome: onSuccess after a password login, or onError(-2, "") when a
     * dismissal is requested. It is also passed on to the QQ and guest login dialogs.
     */
    private AccountManager.LoginCallback loginCallback;
    private boolean fromOneKey;

    public LoginDialog(AccountManager.LoginCallback loginCallback, boolean fromOneKey) {
        this.loginCallback = loginCallback;
        this.fromOneKey = fromOneKey;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Registering lets the dispatcher route the loginSuccess and loginError results to this
        // instance; onResume and setCallback register again under the same name.
        CallbackDispatcher.getInstance().register(getDialogName(), this);
        View view = inflater.inflate(ResourceUtils.getLayoutId(activity, "sy233activity_login"), null);
        setupView(view);
        initViews();
        fromOneKey=false;
        findViewByName("ll_other_login").setVisibility(fromOneKey?View.GONE:View.VISIBLE);
        findViewByName("tv_onekey_back").setVisibility(fromOneKey?View.VISIBLE:View.GONE);
        findViewByName("close").setVisibility(fromOneKey?View.VISIBLE:View.GONE);
        return view;
    }

    @Override
    public String getDialogName() {
        return "LoginDialog";
    }

    public void initViews() {
        phoneField = (EditText) findView(ResourceUtils.getId(activity, "ed_phone"));
        // Each field gets two watchers: this dialog's afterTextChanged resets a saved password and
        // the history list, and LoginInputWatcher keeps the login button's enabled state in step
        // with both lengths.
        phoneField.addTextChangedListener(this);

        passwordField = (EditText) findView(ResourceUtils.getId(activity, "ed_pwd"));
        passwordField.addTextChangedListener(this);

        phoneField.addTextChangedListener(new LoginInputWatcher());
        passwordField.addTextChangedListener(new LoginInputWatcher());

        loginButton = (Button) findView(ResourceUtils.getId(activity, "bt_login"));
        passwordVisibleCheck = (CheckBox) findView(ResourceUtils.getId(activity, "ib_pwd_show"));
        passwordVisibleCheck.setOnCheckedChangeListener(this);
        // Toggling on then off makes onCheckedChanged fire with false, since the listener only
        // runs on a real state change, so the field starts with the hidden-password input type.
        passwordVisibleCheck.setChecked(true);
        passwordVisibleCheck.setChecked(false);

        historyCheck = (CheckBox) findView(ResourceUtils.getId(activity, "ib_acco_history"));
        historyCheck.setOnCheckedChangeListener(this);
        historyCheck.setChecked(false);

        clearPhoneButton = (ImageButton) findView(ResourceUtils.getId(activity, "ib_phone_clean"));

        registerButton = (TextView) findView(ResourceUtils.getId(activity, "bt_regster"));

        registerButton.setOnClickListener(this);

        oneKeyLoginButton = findView(ResourceUtils.getId(activity, "bt_one_key_login"));
        oneKeyLoginButton.setOnClickListener(this);

        forgetPasswordView = (TextView) findView(ResourceUtils.getId(activity, "bt_forget_pwd"));
        forgetPasswordView.setOnClickListener(this);

        loginButton.setOnClickListener(this);
        clearPhoneButton.setOnClickListener(this);
        findView(ResourceUtils.getId(activity, "bt_qq_login")).setOnClickListener(this);

        super.setInputFilter(phoneField, false);
        super.setInputFilter(passwordField, false);

        // Runs the resume logic once here, after the views exist, so the last login from history
        // is filled in as soon as the view is built.
        onResume();

    }

    @Override
    public void onResume() {
        super.onResume();
        // The history toggle only appears when at least one login is saved; the most recent one,
        // when present, is filled in with its saved password.
        if (AccountManager.getInstance(activity).isLoginHistoryEmpty())
            historyCheck.setVisibility(View.GONE);
        else {
            historyCheck.setVisibility(View.VISIBLE);
            LoginModel model = AccountManager.getInstance(activity).getLastLoginModel();
            if (model != null) fillAccount(model);
        }
        CallbackDispatcher.getInstance().register(getDialogName(), this);
    }

    public void setCallback(AccountManager.LoginCallback loginCallback) {
        this.loginCallback = loginCallback;
        CallbackDispatcher.getInstance().register(getDialogName(), this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // One listener serves both check boxes, so it branches on the view id.
        if (buttonView.getId() == ResourceUtils.getId(activity, "ib_pwd_show")) {
            int tag = passwordField.getTag() == null ? 0 : (int) passwordField.getTag();
            // A filled-in saved password can't be revealed: the box is forced back to unchecked
            // and a toast is shown instead.
            if (tag == maskedPasswordTag) {
                buttonView.setChecked(false);
                showToast("不可查看密码");

            } else if (isChecked) {
                passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                // Changing the input type moves the cursor, so it is put back at the end of the
                // text.
                passwordField.setSelection(passwordField.getEditableText().length());
            } else {
                passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passwordField.setSelection(passwordField.getEditableText().length());
            }
        } else if (buttonView.getId() == ResourceUtils.getId(activity, "ib_acco_history")) {
            // The history list controller is created on the first toggle only and reused after
            // that.
            if (accountHistory == null) {
                ListView view = (ListView) findView(ResourceUtils.getId(activity, "lv_acco_history"));
                accountHistory = new AccountListController(activity, view);
                accountHistory.setOnAccountSelectedListener(this);
            }
            if (isChecked) {
                accountHistory.refresh();
            } else accountHistory.hide();
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceUtils.getId(activity, "bt_login"))
            attemptLogin();
        else if (v.getId() == ResourceUtils.getId(activity, "bt_qq_login")) {
            // QQAuthDialog takes over with the same callback, and this dialog closes.
            QQAuthDialog.newInstance(loginCallback, false ,false)
                    .show(activity.getFragmentManager(), "QQAuthDialog");
            dismiss();
        } else if (v.getId() == ResourceUtils.getId(activity, "ib_phone_clean"))
            phoneField.setText("");
        else if (v.getId() == ResourceUtils.getId(activity, "bt_regster"))
            RegisterByPhoneDialog.newInstance("onRegisterByPhone").show(activity.getFragmentManager(), "RegisterByPhone");
        else if (v.getId() == ResourceUtils.getId(activity, "bt_forget_pwd"))
            ForgetLoginPwdDialog.newInstance("").show(getFragmentManager(), "ForgetPayPwdDialog");
        else if (v.getId() == ResourceUtils.getId(activity, "bt_one_key_login")) {
            // Guest login: a UserInfo carrying only a LoginModel of GUEST_TYPE is handed to
            // PrepareLoginDialog together with the callback, and this dialog then closes.
            UserInfo info = new UserInfo();
            LoginModel model = new LoginModel();
            model.loginType = LoginModel.GUEST_TYPE;
            info.loginModel = model;

            new PrepareLoginDialog(loginCallback, info).show(activity.getFragmentManager(), "PrepareLoginDialog");
            dismiss();
        }
    }

    private void attemptLogin() {
        // The tag tells whether the field holds the saved-password placeholder or typed text.
        int tag = passwordField.getTag() == null ? 0 : (int) passwordField.getTag();
        String name = phoneField.getText().toString().trim();
        final String pwd = passwordField.getText().toString().trim();
        // An empty password stops here with a prompt. The name is not checked in this method, only
        // through the login button's enabled state.
        if (TextUtils.isEmpty(pwd)) {
            passwordField.requestFocus();
            showToast(ResourceUtils.getStringValue(activity, "sy233alert_input_pwd"));
            return;
        } else {
            LoginModel model = new LoginModel();
            model.uName = name;
            // The six-character minimum applies only to typed passwords. The placeholder stands
            // for savedPassword, which is sent unchanged, while typed text is sent as its MD5
            // digest.
            if (tag != maskedPasswordTag && pwd.length() < 6) {
                passwordField.requestFocus();
                showToast("密码长度不够");
                return;
            } else {
                if (tag == maskedPasswordTag)
                    model.setPwd(savedPassword, false);
                else
                    model.setPwd(Md5Utils.md5Text(pwd), false);

                // The result comes back later through CallbackDispatcher to onCloseAll or
                // onLoginError, looked up by this dialog's name and the two ids.
                AccountManager.getInstance(activity)
                        .login(getDialogName(), model, "loginSuccess", "loginError");

            }

        }
        // Reached only when a request was sent; the loading indicator shown here is hidden again
        // by onCloseAll or onLoginError.
        hideKeyboard(passwordField);
        showLoading(ResourceUtils.getStringValue(activity, "sy233logining"));

    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any edit to either field while the placeholder is shown drops the tag and empties the
        // password, so a saved password can't be partly edited. Clearing the tag first keeps the
        // nested setText call from running this branch again.
        int tag = passwordField.getTag() == null ? 0 : (int) passwordField.getTag();
        if (tag == maskedPasswordTag) {
            passwordField.setTag(0);
            passwordField.setText("");
        }
        // Comparing by reference tells which field changed; editing the name hides an open history
        // list and unchecks its toggle.
        if (s == phoneField.getText()) {
            boolean result = TextUtils.isEmpty(phoneField.getText().toString());
            clearPhoneButton.setVisibility(result ? View.INVISIBLE : View.VISIBLE);
            if (accountHistory != null) {
                accountHistory.hide();
                historyCheck.setChecked(false);
            }
        } else if (s == passwordField.getText()) {

        }
    }


    /**
     * Clears both fields, reports success with getUserInfo() and closes the dialog.
     */
    @CallbackMethad(id = "loginSuccess")
    private void onCloseAll(Object... bundle) {
        hideLoading();
        phoneField.setText("");
        passwordField.setText("");
        if (loginCallback != null)
            loginCallback.onSuccess(getUserInfo());
        dismiss();
    }

    @CallbackMethad(id = "loginError")
    private void onLoginError(Object... bundle) {
        hideLoading();
        // The error message is read from the second argument passed by the dispatcher.
        Toast.makeText(activity, bundle[1].toString(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDismissRequested(boolean byUser) {
        // A requested dismissal is reported to the caller as error -2 with an empty message, the
        // same code OneKeyLoginHelper uses when one-key login is cancelled.
        super.onDismissRequested(byUser);
        if (loginCallback != null)
            loginCallback.onError(-2, "");
    }

    class LoginInputWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The button is enabled only when both trimmed fields have six or more characters. For
            // example, a 5-digit name keeps it disabled even with a valid password, while the
            // 10-character placeholder counts as a long enough password.
            String name = phoneField.getText().toString().trim();
            String pwd = passwordField.getText().toString().trim();
            if (name.length() >= 6 && pwd.length() >= 6)
                loginButton.setEnabled(true);
            else loginButton.setEnabled(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAccountSelected(LoginModel model) {
        fillAccount(model);
    }

    /**
     * The name is set first, which through afterTextChanged clears any earlier placeholder and
     * closes the history list. The tag is set only after the placeholder text, because setting it
     * before would make that setText wipe the field again.
     */
    private void fillAccount(LoginModel model) {
        phoneField.setText(model.uName);
        historyCheck.setChecked(false);
        savedPassword = model.getPwd();
        passwordField.setText("**********");
        passwordField.setTag(maskedPasswordTag);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
