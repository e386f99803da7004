/*
 * Drives phone-number one-key login through JVerificationInterface: startPreLogin checks support
 * and pre-fetches, showAuthPage shows the library's themed authorization page, and a token it
 * returns is sent to AccountManager for login. Results reach this object through
 * CallbackDispatcher under logTag. That registration is made in the constructor and removed by
 * unregister. Each result is passed both to the account LoginCallback and to the local
 * OneKeyLoginCallback. The loadingDialog field is shared between steps: each request shows a new
 * one, and the matching result handler dismisses it.
 */
package cn.sy233;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.jiguang.verifysdk.api.JVerifyUIClickCallback;
import cn.jiguang.verifysdk.api.JVerifyUIConfig;
import cn.jiguang.verifysdk.api.PreLoginListener;
import cn.jiguang.verifysdk.api.VerifyListener;
import cn.sy233.sdk.callback.CallbackMethad;
import cn.sy233.sdk.usercenter.model.LoginModel;
import cn.sy233.sdk.usercenter.model.UserInfo;

public class OneKeyLoginHelper {
    private Activity activity;
    private OneKeyLoginCallback callback;
    private Dialog loadingDialog;
    /**
     * Cleared when the user picks another login method, so a later auth result is used only to
     * restore the window; it stays off until setShouldHandleResult(true).
     */
    private boolean shouldHandleResult = true;
    private String logTag = "OneKeyLoginUtils";
    private AccountManager.LoginCallback loginCallback;

    public OneKeyLoginHelper(Activity activity, AccountManager.LoginCallback loginCallback, OneKeyLoginCallback callback) {
        this.activity = activity;
        this.loginCallback = loginCallback;
        this.callback = callback;
        CallbackDispatcher.getInstance().register(logTag, this);
    }

    public void setShouldHandleResult(boolean shouldHandleResult) {
        this.shouldHandleResult = shouldHandleResult;
    }

    public void startPreLogin() {
        // An unsupported environment fails right away, without showing the loading dialog.
        if (!JVerificationInterface.checkVerifyEnable(activity)) {
            callback.onFailure("当前网络环境不支持免密登录");
            return;
        }
        loadingDialog = DialogUtils.createLoadingDialog(activity, "");
        loadingDialog.show();
        // Only code 7000 leads to the auth page; any other code is passed to the callback as a
        // failure carrying the library's message.
        JVerificationInterface.preLogin(activity, 10000, new PreLoginListener() {
            @Override
            public void onResult(int code, String message) {
                loadingDialog.dismiss();
                if (7000 == code) {
                    showAuthPage();
                } else {
                    callback.onFailure(message);
                    Log.e("", "code" + code);
                }
            }
        });

    }

    private void showAuthPage() {
        // Dims the host window to 70% opacity while the auth page is up; the loginAuth result
        // handler restores it to full opacity.
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = 0.7f;
        activity.getWindow().setAttributes(lp);

        TextView otherLogin = new TextView(activity);
        // The other-login button is 230 by 32 dp, placed 190 dp from the top and centered
        // horizontally.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dp2px(activity, 230), dp2px(activity, 32));
        otherLogin.setGravity(Gravity.CENTER);
        otherLogin.setBackgroundResource(ResourceUtils.getDrawableId(activity, "sy233other_login_bg"));

        otherLogin.setText("其他方式登录");
        otherLogin.setTextColor(0xff20c2cc);
        otherLogin.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        params.topMargin = dp2px(activity, 190);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        otherLogin.setLayoutParams(params);


        // Where a setter is called twice, as for logo size, number size and login button text, the
        // later value is the one that ends up in the built config.
        JVerifyUIConfig.Builder uiConfigBuilder = new JVerifyUIConfig.Builder().setDialogTheme(320, 300, 0, 0, false)
                .setAuthBGImgPath("main_bg")
                .setNavColor(0xff0086d0)
                .setNavText("")
                .setNavTextColor(Color.WHITE)
                .setNavReturnImgPath("")
                .setLogoWidth(70)
                .setLogoHeight(70)
                .setLogoHidden(false)
                .setNumberColor(0xff20c2cc)
                .setNumberSize(25)
                .setLogBtnText("本机号码一键登录")
                .setLogBtnTextColor(Color.WHITE)
                .setLogBtnImgPath("sy233bt_detail_down_bg")
                .setAppPrivacyOne("示例游戏用户服务协议", "http://d.gamesdk.example/doc/agreement.html")
                .setAppPrivacyColor(0xff666666, 0xff20c2cc)
                .setUncheckedImgPath("sy233_un_selected")
                .setCheckedImgPath("sy233_selected")
                .setSloganTextColor(0xff999999)
                .setLogoHeight(32)
                .setLogoWidth(111)
                .setLogoImgPath("sy233_logo")
                .setLogoOffsetY(-30)
                .setNumFieldOffsetY(70)
                .setSloganOffsetY(108)
                .setLogBtnOffsetY(136)
                .setLogBtnHeight(32)
                .setLogBtnWidth(240)
                .setLogBtnText("本机号码登录")
                .setNumberSize(18)
                .setPrivacyOffsetY(8)
                .setPrivacyState(true)
                .setPrivacyTextCenterGravity(false)
                .setNavTransparent(false)
                .addCustomView(otherLogin, true, new JVerifyUIClickCallback() {
                    @Override
                    public void onClicked(Context context, View view) {
                        // Result handling is switched off first, so a later loginAuth result is
                        // not acted on. LoginDialog then opens after a 300 delay through the
                        // dispatcher.
                        shouldHandleResult = false;
                        CallbackDispatcher.getInstance().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new LoginDialog(loginCallback, true).show(activity.getFragmentManager(), "LoginDialog");
                            }
                        }, 300);

                    }
                });
        JVerificationInterface.setCustomUIWithConfig(uiConfigBuilder.build());
        JVerificationInterface.loginAuth(activity, true, new VerifyListener() {
            @Override
            public void onResult(int code, String content, String operator) {
                // With code 6000 the content holds the token, so the log masks it.
                Log.d(logTag, "[" + code + "]message=" + (code == 6000 ? "***" : content) + ", operator=" + operator);

                if (shouldHandleResult) {
                    // A token starts a ONE_KEY_LOGIN request whose result comes back to
                    // onLoginSuccess or onLoginError. Cancellation is reported as error -2, and
                    // any other code shows a toast and fails.
                    if (code == 6000) {
                        // 成功获取token
                        loadingDialog = DialogUtils.createLoadingDialog(activity, "");
                        loadingDialog.show();
                        LoginModel model = new LoginModel();
                        model.loginType = LoginModel.ONE_KEY_LOGIN;
                        model.jgToken = content;
                        AccountManager.getInstance(activity).login(logTag, model, "loginSuccess", "loginError");
                    } else if (code == 6002) {
                        // 一键登录被取消
                        loginCallback.onError(-2, "");
                    } else {
                        Toast.makeText(activity, content, Toast.LENGTH_SHORT).show();
                        callback.onFailure(content);
                    }
                }

                // Runs whatever the flag says, so the dimming from showAuthPage is undone once a
                // result arrives.
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                lp.alpha = 1.0f;
                activity.getWindow().setAttributes(lp);

            }
        });
    }

    @CallbackMethad(id = "loginSuccess")
    private void onLoginSuccess(UserInfo info) {
        loadingDialog.dismiss();
        // Accounts without a login password are asked to set one first, and success is reported
        // only when that dialog is dismissed, whether or not a password was set. Both branches
        // report AccountManager's current user info rather than the info argument.
        if (!info.isLoginPwd) {
            UpdateLoginPwdDialog pwdDialog = UpdateLoginPwdDialog.newInstance("");
            pwdDialog.setShowClose(true);
            pwdDialog.show(activity.getFragmentManager(), "UpdateLoginPwd");
            pwdDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (loginCallback != null)
                        loginCallback.onSuccess(AccountManager.getInstance(activity).getUserInfo());
                    callback.onSuccess();
                }
            });
        } else {
            if (loginCallback != null)
                loginCallback.onSuccess(AccountManager.getInstance(activity).getUserInfo());
            callback.onSuccess();
        }
    }

    @CallbackMethad(id = "loginError")
    private void onLoginError(int code, String msg) {
        // A failure goes to both callbacks and is also shown as a toast.
        loadingDialog.dismiss();
        if (loginCallback != null) {
            loginCallback.onError(code, msg);
        }
        callback.onFailure(msg);
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Rounds to the nearest pixel: 230 dp at density 2.0 gives 460 + 0.5 = 460.5, cast to 460, and
     * 32 dp at density 1.5 gives 48.5, cast to 48. If the metrics can't be read, the dp value is
     * used as pixels.
     */
    private int dp2px(Context context, float dpValue) {
        int result;
        try {
            float scale = context.getResources().getDisplayMetrics().density;
            result = (int) (dpValue * scale + 0.5f);
        } catch (Exception e) {
            result = (int) dpValue;
        }
        return result;
    }

    /**
     * Call this when done, so the dispatcher drops this object; it pairs with the registration in
     * the constructor.
     */
    public void unregister() {
        CallbackDispatcher.getInstance().unregister(logTag);
    }

    public void dismissAuthPage() {
        JVerificationInterface.dismissLoginAuthActivity();
    }

    public interface OneKeyLoginCallback {
        void onSuccess();

        void onFailure(String message);
    }
}
