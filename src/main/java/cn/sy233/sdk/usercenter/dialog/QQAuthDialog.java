/*
 * Creating the view starts the QQ login with this dialog as listener. onComplete reads the openid
 * and nickname from the JSON answer. In bind mode it calls AccountManager.bindAccount with the ids
 * of the two annotated handlers below; otherwise it logs in through AccountManager with a QQ
 * LoginModel. openId and nickname are kept in fields because the bind success handler stores them
 * after the answer has arrived. Every path ends by dismissing the dialog.
 */
package cn.sy233.sdk.usercenter.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

import cn.sy233.AccountManager;
import cn.sy233.BaseDialog;
import cn.sy233.sdk.callback.CallbackMethad;
import cn.sy233.sdk.usercenter.model.LoginModel;
import cn.sy233.sdk.usercenter.model.UserInfo;

/**
 * Signs the player in with QQ, then either logs in with that QQ account (login type 3) or binds it
 * to the logged-in account.
 */
public class QQAuthDialog extends BaseDialog implements IUiListener {
    /**
     * The app id the game registered with QQ; this SDK has none configured.
     */
    private static final String QQ_APP_ID = "";
    /**
     * Account type passed to bindAccount for a QQ binding.
     */
    private static final int BIND_QQ = 31;
    private AccountManager.LoginCallback loginCallback;
    private boolean bind;
    private String openId;
    private String nickname;

    /**
     * Sets the callback and the bind mode on a new dialog.
     */
    public static QQAuthDialog newInstance(AccountManager.LoginCallback loginCallback, boolean fullscreen, boolean bind) {
        QQAuthDialog dialog = new QQAuthDialog();
        dialog.loginCallback = loginCallback;
        dialog.bind = bind;
        return dialog;
    }

    @Override
    public String getDialogName() {
        return "QQAuthDialog";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(activity);
        view.setGravity(Gravity.CENTER);
        view.setText(bind ? "绑定QQ" : "QQ登录");
        setupView(view);
        // Login runs as soon as the view exists; its answer comes to onComplete, onError or
        // onCancel.
        Tencent.createInstance(QQ_APP_ID, activity).login(activity, "all", this);
        return view;
    }

    @Override
    public void onComplete(Object response) {
        // optString gives an empty string for a missing key rather than null.
        JSONObject json = (JSONObject) response;
        openId = json.optString("openid");
        nickname = json.optString("nickname");
        showLoading("");
        if (bind) {
            // The openId is passed twice, and the last two arguments match the ids of
            // onBindSuccess and onBindError.
            AccountManager.getInstance(activity).bindAccount(getDialogName(), openId, BIND_QQ, openId, nickname,
                    getUserInfo().isGuest(), null, null, "bindSuccess", "bindError");
            return;
        }
        LoginModel model = new LoginModel();
        model.loginType = LoginModel.QQ_type;
        model.openId = openId;
        model.nickname = nickname;
        model.usericon = json.optString("figureurl_qq");
        AccountManager.getInstance(activity).login(getDialogName(), model, null, null, new AccountManager.LoginCallback() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                hideLoading();
                dismiss();
                if (loginCallback != null) {
                    loginCallback.onSuccess(userInfo);
                }
            }

            // A login error shows its message and closes the dialog without telling loginCallback.
            @Override
            public void onError(int code, String message) {
                hideLoading();
                showToast(message);
                dismiss();
            }
        });
    }

    @CallbackMethad(id = "bindSuccess")
    private void onBindSuccess(Object... args) {
        hideLoading();
        UserInfo userInfo = getUserInfo();
        // Records the QQ id and name on the stored user info.
        userInfo.openIdQQ = openId;
        userInfo.nicknameQQ = nickname;
        saveUserInfo(userInfo);
        dismiss();
    }

    @CallbackMethad(id = "bindError")
    private void onBindError(Object... args) {
        hideLoading();
        // The message is taken from the second argument.
        showToast(String.valueOf(args[1]));
        dismiss();
    }

    @Override
    public void onError(UiError error) {
        showToast(error.errorMessage);
        dismiss();
    }

    @Override
    public void onCancel() {
        // Cancelling only closes the dialog; no callback hears of it.
        dismiss();
    }
}
