/*
 * Shows a welcome screen for a saved user and, after a two-second delay, logs that user in
 * automatically unless a button press or a dismiss request has already set the cancel flag. A
 * java.util.Timer dispatches "textProgress" every 400 ms through CallbackDispatcher. The dialog
 * registers itself with the dispatcher in onResume, and its handler tagged textProgress cycles
 * dots on whichever animation label is visible. The login result goes to the caller's
 * LoginCallback, and a dismiss request reports error -2. The bind button either logs a guest in
 * and opens phone binding, or switches accounts.
 */
package cn.sy233;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.sy233.sdk.callback.CallbackMethad;
import cn.sy233.sdk.sdkcallback.ILoginCallback;
import cn.sy233.sdk.usercenter.model.UserInfo;
import cn.sy233.sdk.view.CircleImageView;

import java.util.Timer;
import java.util.TimerTask;

public class PrepareLoginDialog extends BaseDialog implements View.OnClickListener {
    public static final String TAG = "PrepareLoginDialog";
    private TextView guestAnimText;
    private TextView accountAnimText;
    private TextView nameText;
    private TextView alertText;
    private Button bindButton;
    private TextView switchButton;
    private UserInfo userInfo;
    private Handler handler;
    /**
     * Set by any click and by a dismiss request, and read by the delayed runnable, so that
     * automatic login does not start once the user has acted.
     */
    private boolean cancelled = false;
    /**
     * The caller's callback, which receives the automatic login's outcome and also receives -2
     * when a dismiss is requested.
     */
    private AccountManager.LoginCallback callback;
    /**
     * Created in onCreateView and cancelled in onDestroy, so the dot animation stops when the
     * dialog is destroyed.
     */
    private Timer refreshTimer;

    public PrepareLoginDialog(AccountManager.LoginCallback callback, UserInfo userInfo) {
        this.callback = callback;
        this.userInfo = userInfo;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Handler is created here because onCreateView posts the delayed login to it, which
        // relies on onCreate running first.
        handler = new Handler();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(ResourceUtils.getLayoutId(activity,"sy233activity_prepare_login"), null);
        setupView(rootView);
        initViews();
        // The 2000 ms delay leaves time to press switch or bind, since either press sets cancelled
        // before this runnable checks it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    showLoading("请稍等...");
                    startLogin();
                }
            }
        }, 2000);
        refreshTimer = new Timer();
        // Fires first after 400 ms and then every 400 ms; each tick advances one frame, so the
        // four frames repeat every 1.6 s.
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                CallbackDispatcher.getInstance().dispatchAll("textProgress",true);
            }
        },400,400);

        return rootView;
    }

    private void startLogin() {
        // Both outcomes hide the spinner and close this dialog before handing the result to the
        // caller's callback.
        AccountManager.getInstance(activity).login(getDialogName(), userInfo.loginModel, null, null, new AccountManager.LoginCallback() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                hideLoading();
                dismiss();
                PrepareLoginDialog.this.callback.onSuccess(userInfo);
            }

            @Override
            public void onError(int errorcode, String message) {
                hideLoading();
                dismiss();
                PrepareLoginDialog.this.callback.onError(errorcode, message);
            }
        });
    }

    /**
     * animIndex only grows, and the modulo picks the frame; for example, the 5th tick gives 5 % 4
     * = 1, which shows ".".
     */
    int animIndex = 0;
    String[] animFrames = new String[]{"", ".", "..", "..."};

    /**
     * Receives the timer's "textProgress" dispatches and ignores their payload; guests animate
     * guestAnimText and everyone else animates accountAnimText, which matches the visibility set
     * in initViews.
     */
    @CallbackMethad(id = "textProgress")
    private void onCloseAll(Object... objs) {
        animIndex++;
        if (userInfo.isGuest()) {
            guestAnimText.setText(animFrames[animIndex % animFrames.length]);
        } else {
            accountAnimText.setText(animFrames[animIndex % animFrames.length]);
        }
    }

    public void initViews() {
        guestAnimText = ((TextView) findView(ResourceUtils.getId(activity,"tv_username_anim")));
        accountAnimText = ((TextView) findView(ResourceUtils.getId(activity,"tv_username_anim2")));
        nameText = (TextView) findView(ResourceUtils.getId(activity,"tv_username"));
        alertText = (TextView) findView(ResourceUtils.getId(activity,"tv_bind_alert"));
        bindButton = ((Button) findView(ResourceUtils.getId(activity,"bt_bind_phone")));
        switchButton = ((TextView) findView(ResourceUtils.getId(activity,"bt_switch_login")));
        bindButton.setOnClickListener(this);
        switchButton.setOnClickListener(this);

        final CircleImageView imageView = (CircleImageView) findView(ResourceUtils.getId(activity,"avatar"));
        // The default icon is set first, so it stays in place when usericon is empty and shows
        // until a remote image loads.
        imageView.setImageResource(ResourceUtils.getMipmapId(activity,"sy233default_icon"));
        if (!TextUtils.isEmpty(userInfo.loginModel.usericon)) {
            ImageLoader.getInstance(1, ImageLoader.LoadMode.LIFO)
                    .loadImage(userInfo.loginModel.usericon,
                            imageView,
                            true);
        }

        // sb builds the final greeting, and the nameText assignments inside the switch are
        // overwritten after it: the result is "欢迎, " plus the name plus an optional " (nickname)".
        StringBuilder sb = new StringBuilder();
        sb.append("欢迎, ");
        UserInfo.SubAccount currentSubAccount = userInfo.getCurrentSubAccount();
        String subaccountName = "";
        if (currentSubAccount != null) {
            subaccountName = " (" + currentSubAccount.nickname + ")";
        }
        // Types 1, 2 and 5 mask any run of 11 digits in the nickname to 3+****+4; for example,
        // "13812345678" becomes "138****5678". Type 3 shows the nickname as is. Type 4 hides the
        // bind button but leaves the switch button visible. Any other type leaves the views as
        // they were inflated.
        switch (userInfo.getLoginType()) {
            case 1:
            case 2:
            case 5:
                sb.append(userInfo.nickname.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2"));
                nameText.setText(userInfo.nickname.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2"));
                alertText.setText("正在登录");
                bindButton.setText(ResourceUtils.getStringValue(activity,"sy233switch_account"));
                guestAnimText.setVisibility(View.GONE);
                accountAnimText.setVisibility(View.VISIBLE);
                switchButton.setVisibility(View.INVISIBLE);
                break;
            case 3:
                sb.append(userInfo.nickname);
                nameText.setText(userInfo.nickname);
                alertText.setText("正在使用QQ登录");
                bindButton.setText(ResourceUtils.getStringValue(activity,"sy233switch_account"));
                guestAnimText.setVisibility(View.GONE);
                accountAnimText.setVisibility(View.VISIBLE);
                switchButton.setVisibility(View.INVISIBLE);
                break;
            case 4:
                sb.append("游客登录");
                nameText.setText("游客登录");
                alertText.setText(ResourceUtils.getStringValue(activity,"sy233bind_alert"));
                bindButton.setVisibility(View.GONE);
                guestAnimText.setVisibility(View.VISIBLE);
                accountAnimText.setVisibility(View.GONE);

                break;
            default:
                break;
        }
        sb.append(subaccountName);
        nameText.setText(sb);
    }


    @Override
    public void onResume() {
        super.onResume();
        CallbackDispatcher.getInstance().register("PrepareLoginDialog", this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        closeOnDestroy = false;
        // Stops the 400 ms ticks so no more textProgress dispatches are sent after the dialog is
        // destroyed.
        refreshTimer.cancel();
    }


    @Override
    public String getDialogName() {
        return TAG;
    }

    @Override
    public void onDismissRequested(boolean dialogCreateCompleted) {
        super.onDismissRequested(dialogCreateCompleted);
        // Blocks the pending automatic login and tells the caller that login was cancelled, with
        // code -2.
        cancelled = true;
        if (callback != null) {
            callback.onError(-2, "取消登录");
        }
    }

    /**
     * Tagged "onBind", the same id passed to BindPhoneDialog below; it clears the stored user,
     * re-enters the game and closes this dialog.
     */
    @CallbackMethad(id = "onBind")
    private void onBind(int controlId) {
        AccountManager.getInstance(activity).clearUserInfo();
        AccountManager.getInstance(activity).enterGame(activity, false, false);
        dismiss();
    }


    @Override
    public void onClick(View v) {
        // Every click cancels the pending automatic login, whichever button it was.
        cancelled = true;
        if (v.getId() == ResourceUtils.getId(activity,"bt_bind_phone")) {
            // A guest is logged in first, and BindPhoneDialog opens only on success; on failure
            // the server message is shown as a toast and this dialog stays open.
            if (userInfo.isGuest()) {
                showLoading("...");
                AccountManager.getInstance(activity).login(getDialogName(), userInfo.loginModel, null, null, new AccountManager.LoginCallback() {
                    @Override
                    public void onSuccess(UserInfo userInfo) {
                        hideLoading();
                        BindPhoneDialog.newInstance("onBind", false, true).show(activity.getFragmentManager(), "BindOrUnbindPhoneDialog");
                    }

                    @Override
                    public void onError(int errorcode, String message) {
                        hideLoading();
                        showToast(message);
                    }
                });
            } else {
                switchLogin();
            }

        } else if (v.getId() == ResourceUtils.getId(activity,"bt_switch_login")) {
            switchLogin();
        }
    }

    /**
     * Resets ClickGuard, logs out and restarts the SDK login flow with no callback, then closes
     * this dialog.
     */
    private void switchLogin() {
        ClickGuard.reset();
        AccountManager.getInstance(activity).logout();
        SdkMain.getInstance().login(activity, (ILoginCallback) null);
        dismiss();
    }
}
