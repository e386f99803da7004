/*
 * Shows the signed-in user's center: nickname, account label, current sub-account and a menu that
 * opens wallet, gift, security and web pages. Opening it queries the balance through
 * PayController, and first re-runs auto-login when the last login is over ten minutes old. Results
 * come back through the @CallbackMethad handlers, which store the balance in the user info and
 * repaint the header. Guests get a bind-phone prompt before most features, and logout clears the
 * account, the cached token and the SDK session.
 */
package cn.sy233;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.sy233.sdk.callback.CallbackMethad;
import cn.sy233.sdk.usercenter.model.CustomServerModel;
import cn.sy233.sdk.usercenter.model.MenuItem;
import cn.sy233.sdk.usercenter.model.UserBalance;
import cn.sy233.sdk.usercenter.model.UserInfo;
import cn.sy233.sdk.view.UserCenterMenuView;

public class UserCenterDialog extends BaseDialog implements View.OnClickListener, UserCenterMenuView.OnMenuClickListener {

    public static final String TAG = "UserCenterDialog";
    private UserInfo userInfo;
    private TextView usernameView;
    private TextView nicknameView;
    private TextView subAccountView;
    private TextView subAccountNameView;
    private TextView logoutButton;
    Dialog confirmDialog;
    private UserCenterMenuView menuView;
    private CustomServerModel serverModel;
    private static String STRIKE_NICKNAME_FORMAT = "<font color='#20c2cc'  style='TEXT-DECORATION: line-through'> %1$s<font>";


    @Override
    public void onResume() {
        super.onResume();
        UserInfo userInfo = getUserInfo();
        // With no stored user there is nothing to show, so the dialog closes at once.
        if (userInfo == null) {
            showToast("");
            dismiss();
        } else {
            // isReflash asks for a fresh balance on the next resume. It is cleared and saved
            // whether or not a query went out.
            if (userInfo.isReflash) {
                PayController.getInstance(activity).queryBalance(getDialogName(), "", "", 0,
                        "getBalanceSuccess", "getBalanceError");
            }
            userInfo.isReflash = false;
            saveUserInfo(userInfo);
            updateUserInfoViews();

        }

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(ResourceUtils.getLayoutId(getActivity(), "sy233user_center_popu"), null);
        setupView(contentView);
        // Cached for the view helpers; onBalanceSuccess replaces it with the re-read user info.
        userInfo = getUserInfo();
        // With no user stored onResume closes the dialog, so the views are not filled.
        if (userInfo != null) initViews();
        return contentView;
    }


    @Override
    public String getDialogName() {
        return TAG;
    }

    public void initViews() {
        findViewByName("sy233ll_user_info").setVisibility(View.VISIBLE);
        findViewByName("sy233tv_tip").setVisibility(View.GONE);
        findViewByName("back").setVisibility(View.GONE);
        nicknameView = (TextView) findViewByName("sy233tv_nickname");
        usernameView = (TextView) findViewByName("sy233tv_username");
        subAccountView = (TextView) findViewByName("sy233tv_sub_account");
        logoutButton = (TextView) findViewByName("sy233bt_logout");
        subAccountNameView = (TextView) findViewByName("sy233bt_switch_sub");
        logoutButton.setOnClickListener(this);
        subAccountNameView.setOnClickListener(this);
        menuView = (UserCenterMenuView) findViewByName("sy233ll_menu_layout");
        menuView.setOnMenuClick(this);
        // The indicator stays up until a balance callback or the auto-login error calls
        // hideLoading.
        showLoading("");
        // 1000 * 60 * 10 is 600000 ms, ten minutes. A login made 15 minutes ago with a saved
        // password runs auto-login before the balance query. A login made 5 minutes ago, or any
        // login without a saved password, queries at once.
        if (System.currentTimeMillis() - userInfo.lastLoginTime > 1000 * 60 * 10
                && !TextUtils.isEmpty(userInfo.loginModel.getPwd())) {
            AccountManager.getInstance(activity).autoLogin(new AccountManager.
                    LoginCallback() {
                @Override
                public void onSuccess(UserInfo userInfo) {
                    // The indicator is hidden and shown again so the balance query that follows
                    // gets its own loading state.
                    hideLoading();
                    showLoading("");
                    userInfo.isReflash = false;
                    PayController.getInstance(activity).queryBalance(getDialogName(), "", "", 0,
                            "getBalanceSuccess", "getBalanceError");
                }

                @Override
                public void onError(int code, String msg) {
                    // A failed auto-login closes the center rather than showing stale data.
                    hideLoading();
                    showToast("");
                    dismiss();
                }
            });
        } else {
            getUserInfo().isReflash = false;
            // The callback ids passed here are the ids of onBalanceSuccess and onBalanceError
            // below.
            PayController.getInstance(activity).queryBalance(getDialogName(), "", "", 0,
                    "getBalanceSuccess", "getBalanceError");
        }
    }

    private void updateUserInfoViews() {
        if (userInfo == null) {
            return;
        } else {
            nicknameView.setText(userInfo.nickname);
            // The login type picks which identifier fills the username line. Types 1 and 5 prefer
            // the phone, 2 prefers the user name, 3 prefers the QQ nickname, 4 blanks it, and any
            // other type leaves it unchanged.
            switch (userInfo.getLoginType()) {
                case 1:
                case 5:
                    if (!TextUtils.isEmpty(userInfo.phone)) {
                        // The regex masks the middle four digits of an eleven-digit run in
                        // loginModel.uName, so 13812345678 becomes 138****5678. A name without
                        // such a run is shown as is.
                        usernameView.setText(userInfo.loginModel.uName.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2"));
                    } else if (!TextUtils.isEmpty(userInfo.uName)) {
                        usernameView.setText(userInfo.uName);
                    } else {
                        usernameView.setText("" + userInfo.nicknameQQ + ")");
                    }
                    break;
                case 2:
                    if (!TextUtils.isEmpty(userInfo.uName)) {
                        usernameView.setText(userInfo.uName);
                    } else if (!TextUtils.isEmpty(userInfo.phone)) {
                        usernameView.setText(userInfo.loginModel.uName.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2"));
                    } else {
                        usernameView.setText("" + userInfo.nicknameQQ + ")");
                    }
                    break;
                case 3:
                    if (!TextUtils.isEmpty(userInfo.nicknameQQ)) {
                        usernameView.setText("" + userInfo.nicknameQQ + ")");
                    } else if (!TextUtils.isEmpty(userInfo.uName)) {
                        usernameView.setText(userInfo.uName);
                    } else {
                        usernameView.setText(userInfo.phone);
                    }
                    break;
                case 4:
                    usernameView.setText("");
                    nicknameView.setText(userInfo.nickname);
                    break;
                default:
                    break;
            }
            // With no current sub-account the line is blanked rather than left showing an earlier
            // one.
            UserInfo.SubAccount subAccount = userInfo.getCurrentSubAccount();
            if (subAccount != null) {
                subAccountView.setText(subAccount.nickname);
            } else {
                subAccountView.setText("");
            }
        }
    }


    @CallbackMethad(id = "onNotifyMenu")
    private void onCloseAll(Object... obj) {
        // menuView is only set by initViews, which is skipped when no user was stored, so the menu
        // refresh is guarded.
        if (menuView != null) {
            menuView.updateMenu(null);
            updateUserInfoViews();
        }
    }

    @CallbackMethad(id = "getBalanceSuccess")
    private void onBalanceSuccess(Object... obj) {
        hideLoading();
        // obj[0] carries the UserBalance. The user info is re-read, updated and saved so later
        // reads of it see the new amounts.
        UserBalance balance = (UserBalance) obj[0];
        UserInfo userInfo = getUserInfo();
        userInfo.setMoney(balance);
        this.userInfo = userInfo;
        saveUserInfo(userInfo);

        updateUserInfoViews();
    }


    @CallbackMethad(id = "getBalanceError")
    private void onBalanceError(Object... obj) {
        hideLoading();
        // obj[0] is the status code and obj[1] the message; a 401 also calls loadUserInfo.
        showToast(obj[1].toString());
        if ((int) obj[0] == 401) {
            loadUserInfo();
        }
    }


    @Override
    public void onClick(View v) {
        // Ids are resolved by name on each click, matching how the layout's views are found
        // through ResourceUtils.
        if (v.getId() == ResourceUtils.getId(activity, "sy233bt_logout")) {
            confirmLogout();
        } else if (v.getId() == ResourceUtils.getId(activity, "sy233bt_switch_sub")) {
            if (!bindPhoneIfGuest()) {
                SubAccountDialog.newInstance(true).show(getFragmentManager(), "SubAccountDialog");
            }
        }
    }


    /**
     * Returns true when the user is a guest and the bind prompt was shown, so callers skip the
     * feature they were about to open. Choosing OK opens BindPhoneDialog with the callback id
     * onBind.
     */
    private boolean bindPhoneIfGuest() {
        if (userInfo.isGuest()) {
            DialogUtils.createCustomDialog(activity,
                    "为了您的账号安全，请立即绑定手机或用户名", "",
                    "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogUtils.BUTTON_OK) {
                                BindPhoneDialog.newInstance("onBind", false, true)
                                        .show(activity.getFragmentManager(),
                                                "BindOrUnbindPhoneDialog");
                            }
                        }
                    }).show();
            return true;
        } else {
            return false;
        }
    }

    private void confirmLogout() {
        confirmDialog = DialogUtils.createCustomDialog(activity,
                "是否需要注销？", "", "",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The login report still receives the current userInfo before the account
                        // is logged out. Next the cached token is removed, so WebViewDialog stops
                        // adding one to its URLs. Then the SDK session ends and the center closes.
                        if (which == DialogUtils.BUTTON_OK) {
                            ReportManager.getInstance(activity).reportLogin(userInfo);
                            AccountManager.getInstance(activity).logout();
                            // 清除token
                            CacheManager.getInstance().remove("token");

                            SdkMain.getInstance().logout();
                            dismiss();
                        }
                    }
                });
        confirmDialog.show();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        hideLoading();
        // Cancels any balance request still in flight, matched by its URL tag, so its callback
        // does not arrive after the dialog is gone.
        HttpClient.getInstance().cancelByTag("https://api.sdk.example/sdk/user/balance");
    }


    @Override
    public void onMenuClick(MenuItem item) {
        // Ids 1 to 5 are fixed entries. 1 opens an information page without a guest check, 2 to 4
        // are blocked for guests by the bind prompt, and 5 does nothing. Any other id is a web
        // item that guests may open only when iscanguest is set.
        switch (item.id) {
            case 1:
                WebPageDialog.newInstance("", item.url).show(getFragmentManager(), "InformationDialog");
                break;
            case 2:
                if (!bindPhoneIfGuest()) {
                    WalletDialog walletDialog = new WalletDialog();
                    walletDialog.show(getFragmentManager(), "WalletDialog");
                }
                break;
            case 3:
                if (!bindPhoneIfGuest()) {
                    GiftPackageDialog dialog = new GiftPackageDialog();
                    dialog.show(getFragmentManager(), "GiftPackageDialog");
                }
                break;
            case 4:
                if (!bindPhoneIfGuest()) {
                    new AccountSecurityDialog().show(getFragmentManager(), "AccountSecurityDialog");
                }
                break;
            case 5:
                break;
            default:
                if (!item.iscanguest && userInfo.isGuest()) {
                    bindPhoneIfGuest();
                } else {
                    WebViewDialog.newInstance(item.name, item.url).show(getFragmentManager(), "WebViewDialog");
                }
                break;
        }
    }
}
