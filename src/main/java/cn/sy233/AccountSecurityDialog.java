/*
 * Shows the account-security screen and routes each row's click to a follow-up dialog or an
 * account request. The screen reads the current UserInfo and fills the ID, username, masked phone
 * and QQ rows from it. Requests go to AccountManager with this dialog's name and a callback id,
 * and results come back into the @CallbackMethad methods, which BaseDialog registers under
 * getDialogName(). Customer-service details are read from CacheManager first, then refreshed by a
 * request whose success handler writes them back to the cache. The rows are redrawn in onResume
 * and after a successful QQ unbind.
 */
package cn.sy233;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.sy233.sdk.callback.CallbackMethad;
import cn.sy233.sdk.usercenter.dialog.QQAuthDialog;
import cn.sy233.sdk.usercenter.model.CustomServerModel;
import cn.sy233.sdk.usercenter.model.UserInfo;

public class AccountSecurityDialog extends BaseDialog implements View.OnClickListener {


    /**
     * Copy of the current user, re-read from AccountManager on every updateUserInfoViews, so the
     * click handlers act on the state as of the last refresh.
     */
    private UserInfo userInfo;
    private TextView tvUserId, tvUserName, tvBindPhone, tvBindUsername, tvQQNickname, tvBindQQ, tvPhoneNumber, tvUserIdCopy;
    private View viewCustomerService, viewPayPassword, viewLoginPassword;
    /**
     * Null until the cache lookup or the getCinfoSuccess callback supplies a value; the
     * customer-service click checks for null inside its catch block.
     */
    private CustomServerModel customServer;
    /**
     * Cache key shared by the read in initViews and the write in onGetCinfoSuccess.
     */
    public static final String CUSTOM_SERVER_KEY = "customserver";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userInfo = getUserInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on every resume so the rows match the user state held in AccountManager at that
        // point.
        updateUserInfoViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, and setupView must run before initViews because
        // findViewByName searches the rootView that setupView stores.
        View view = inflater.inflate(ResourceUtils.getLayoutId(getActivity(), "sy233activity_account_securityr"), null);
        setupView(view);
        initViews();
        setTitle("");
        return view;
    }

    /**
     * 初始化视图并设置监听器
     */
    private void initViews() {
        findViewByName("sy233line").setVisibility(View.GONE);

        tvUserIdCopy = (TextView) findViewByName("sy233tv_copy_userid");
        tvBindUsername = (TextView) findViewByName("sy233bt_bind_username");
        tvBindPhone = (TextView) findViewByName("sy233bt_bind_phone");
        tvBindQQ = (TextView) findViewByName("sy233bt_bindqq");
        tvUserId = (TextView) findViewByName("sy233tv_userid");
        tvUserName = (TextView) findViewByName("sy233tv_username");
        tvPhoneNumber = (TextView) findViewByName("sy233tv_phone");
        tvQQNickname = (TextView) findViewByName("sy233tv_qq_nickname");
        viewLoginPassword = findViewByName("sy233ll_login_pwd");
        viewPayPassword = findViewByName("sy233ll_pay_pwd");
        viewCustomerService = findViewByName("sy233ll_customer_service");

        // All clickable rows share this fragment as their listener, and onClick tells them apart
        // by resource id.
        findViewByName("sy233ll_real_cardid").setOnClickListener(this);
        tvUserIdCopy.setOnClickListener(this);
        tvBindUsername.setOnClickListener(this);
        tvBindPhone.setOnClickListener(this);
        tvBindQQ.setOnClickListener(this);
        viewLoginPassword.setOnClickListener(this);
        viewPayPassword.setOnClickListener(this);
        viewCustomerService.setOnClickListener(this);

        // The cached value is used first, so the customer-service row can work before the request
        // returns; the request's result arrives at getCinfoSuccess or getCinfoError.
        customServer = CacheManager.getInstance().get(CUSTOM_SERVER_KEY);
        AccountManager.getInstance(activity)
                .getCustomerService(getDialogName(),
                        "getCinfoSuccess",
                        "getCinfoError");

        // Needs the view fields found above, which is why it comes last here.
        updateUserInfoViews();
    }

    /**
     * 更新用户信息显示
     */
    private void updateUserInfoViews() {
        userInfo = getUserInfo();

        tvUserId.setText(userInfo.outUserId);

        // Only a bound username fills the name and hides the bind button; otherwise both keep
        // their layout state.
        if (userInfo.isBindUser()) {
            tvUserName.setText(userInfo.uName);
            tvBindUsername.setVisibility(View.GONE);
        }

        if (userInfo.isBindPhone()) {
            // Masks the middle four of eleven digits, e.g. "13812345678" becomes "138****5678"; a
            // number that does not match the pattern is shown unchanged.
            tvPhoneNumber.setText(userInfo.phone.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2"));
            tvBindPhone.setText("");
        } else {
            tvPhoneNumber.setText("");
            tvBindPhone.setText("");
        }

        if (userInfo.isBindQQ()) {
            tvQQNickname.setText("" + userInfo.nicknameQQ + ")");
            tvBindQQ.setText("");
        } else {
            tvQQNickname.setText("");
            tvBindQQ.setText("");
        }
    }

    @Override
    public void onClick(View v) {
        // Layout ids are looked up by name at runtime through getResId, so each branch compares
        // against a looked-up id rather than a constant.
        int id = v.getId();
        if (id == getResId("sy233tv_copy_userid")) {
            copyToClipboard(activity, userInfo.outUserId);
        } else if (id == getResId("sy233bt_bind_username")) {
            BindUserNameDialog.newInstance("").show(getFragmentManager(), "BindUserNameDialog");

        } else if (id == getResId("sy233bt_bind_phone")) {
            handleBindPhone();

        } else if (id == getResId("sy233bt_bindqq")) {
            toggleQQBinding();

        } else if (id == getResId("sy233ll_login_pwd")) {
            // A login password can be set only when a phone or a username is bound; otherwise a
            // notice dialog opens whose button listener does nothing.
            if (!userInfo.isBindPhone() && !userInfo.isBindUser()) {
                DialogUtils.createCustomDialog(activity, "需要绑定用户名或手机后，才能设置登录密码", "", "", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
            } else {
                UpdateLoginPwdDialog.newInstance("").show(getFragmentManager(), "UpdateLoginPwd");
            }

        } else if (id == getResId("sy233ll_pay_pwd")) {
            handlePayPassword();

        } else if (id == getResId("sy233ll_customer_service")) {
            // Opens customServer.cQQ as a URI; any exception, including the one raised when
            // customServer is null, falls through to the catch block.
            try {
                String url = "" + customServer.cQQ;
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                // With no customer-service data it only shows a toast; otherwise it shows the cQQ
                // value in a dialog.
                if(customServer == null){
                    showToast("");
                    return;
                }
                DialogUtils.createCustomDialog(activity, "" + customServer.cQQ, "", "", null).show();
                showToast("");
            }
        } else if (id == getResId("sy233ll_real_cardid")) {
            // isAuth decides between a toast and opening the real-name dialog as a custom dialog.
            if (userInfo.isAuth) {
                showToast("您已实名认证");
            } else {
                RealCardIdDialog realCardIdDialog = new RealCardIdDialog();
                realCardIdDialog.setCustomDialog(true);
                realCardIdDialog.show(getFragmentManager(), "BindUserNameDialog");
            }
        }
    }
    /**
     * Static so it needs only a Context; it puts the text on the clipboard as a plain-text clip,
     * then shows a short toast.
     */
    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("", text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
    }
    /**
     * 处理QQ绑定切换
     */
    private void toggleQQBinding() {
        // A bound QQ leads to the unbind path; an unbound QQ opens QQAuthDialog to bind one.
        if (userInfo.isBindQQ()) {
            // Unbinding is refused while neither a phone nor a username is bound.
            if (!userInfo.isBindPhone() && !userInfo.isBindUser()) {
                DialogUtils.createCustomDialog(activity, "需要绑定用户名或手机后，才能解绑QQ哦!", "", "", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
            } else {
                DialogUtils.createCustomDialog(activity, "", "", "", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only button index 0 starts the unbind; any other index does nothing.
                        switch (which) {
                            case 0:
                                // showLoading raises BaseDialog's pending counter, and both unbind
                                // callbacks call hideLoading to lower it again.
                                showLoading("");
                                // Sends type 32 with the QQ openId; the result returns to
                                // onUnBindQQSuccess or onUnBindQQError.
                                AccountManager.getInstance(activity).bindAccount(getDialogName(), userInfo.openIdQQ, 32, userInfo.openIdQQ, null, userInfo.isGuest(), null, null, "onUnBindQQSuccess", "onUnBindQQError");
                                break;
                        }
                    }
                }).show();
            }
        } else {
            // Shown through the activity's fragment manager, unlike the other dialogs here, which
            // use this fragment's getFragmentManager().
            QQAuthDialog.newInstance(null, false, true).show(activity.getFragmentManager(), "QQAuthDialog");
        }
    }

    /**
     * 处理手机号绑定逻辑
     */
    private void handleBindPhone() {
        // With a phone already bound, the current phone must be verified first; the string the
        // verifier returns is passed as BindPhoneDialog's session-token argument in change mode.
        if (userInfo.isBindPhone()) {
            VerifyPhoneDialog verifyDialog = new VerifyPhoneDialog();
            verifyDialog.setOnCodeVerifiedListener(new VerifyPhoneDialog.OnCodeVerifiedListener() {
                @Override
                public void onCodeVerified(String phone) {
                    // Closes the verifier before the change-phone dialog opens.
                    verifyDialog.dismiss();
                    BindPhoneDialog.newInstance("",  true, false, phone).show(getFragmentManager(), "BindOrUnbindPhoneDialog");
                }
            });
            verifyDialog.show(getFragmentManager(), "VerifyPhoneDialog");
        } else {
            // Not bound yet, so the three-argument overload opens bind mode with no agreement and
            // an empty session token.
            BindPhoneDialog.newInstance("",  false, false).show(getFragmentManager(), "BindOrUnbindPhoneDialog");
        }
    }

    /**
     * 处理支付密码逻辑
     */
    private void handlePayPassword() {
        // A pay password requires a bound phone; otherwise button 0 of the notice dialog opens the
        // phone-binding dialog.
        if (userInfo.isBindPhone()) {
            UpdatePayPwdDialog.newInstance("").show(getFragmentManager(), "UpdatePayPwd");
        } else {
            DialogUtils.createCustomDialog(activity, "请绑定手机后再设置支付密码", "", "", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            BindPhoneDialog.newInstance("", false, false).show(getFragmentManager(), "BindOrUnbindPhoneDialog");
                            break;
                    }
                }
            }).show();
        }
    }

    @CallbackMethad(id = "getCinfoSuccess")
    private void onGetCinfoSuccess(Object... os) {
        // The first callback argument holds the model; caching it lets later openings of this
        // screen use it before their own request returns.
        customServer = (CustomServerModel) os[0];
        CacheManager.getInstance().put(CUSTOM_SERVER_KEY, customServer);
    }

    /**
     * Errors are ignored, so customServer keeps the cached value or stays null.
     */
    @CallbackMethad(id = "getCinfoError")
    private void onGetCinfoError(Object... os) {
    }


    @CallbackMethad(id = "onUnBindQQSuccess")
    private void onUnBindQQSuccess(String nickName) {
        hideLoading();
        showToast("");
        // Marks QQ as unbound on the UserInfo from AccountManager, then updateUserInfoViews
        // re-reads it into the field and redraws.
        UserInfo userInfo = getUserInfo();
        userInfo.unBindQQ();
        updateUserInfoViews();
        // For login type 3 the saved login model is also removed from AccountManager.
        if (getUserInfo().getLoginType() == 3) {
            AccountManager.getInstance(activity).removeLoginModel(getUserInfo().loginModel);
        }
    }

    @CallbackMethad(id = "onUnBindQQError")
    private void onUnBindQQError(int errCode, String errMsg) {
        hideLoading();
        showToast(errMsg);
    }

    @Override
    public String getDialogName() {
        // Serves both as the CallbackDispatcher registration key and as the target passed with
        // each AccountManager request.
        return "AccountSecurityDialog";
    }
}
