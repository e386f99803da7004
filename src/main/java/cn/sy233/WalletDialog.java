/*
 * Shows the user's wallet: balance, platform money, coupon count, and the game's own money
 * labelled with the app name. Buttons open the charge, guide, record and coupon dialogs. Creation
 * fills the views from the stored user info and sets isReflash. onResume then registers with
 * CallbackDispatcher and, while the flag is set, queries the balance and clears the flag. The
 * balance callbacks save the new amounts to the user info and repaint.
 */
package cn.sy233;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.sy233.sdk.callback.CallbackMethad;
import cn.sy233.sdk.usercenter.model.UserBalance;
import cn.sy233.sdk.usercenter.model.UserInfo;

public class WalletDialog extends BaseDialog implements View.OnClickListener {
    private TextView balanceView;
    private TextView platformMoneyView;
    private TextView chargeView;
    private TextView aboutView;
    private TextView couponCountView;
    private View privateMoneyLayout;
    private TextView privateMoneyView;
    private TextView privateNameView;
    private UserInfo userInfo;


    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(ResourceUtils.getLayoutId(activity, "sy233wallet_popu"), null);
        userInfo = getUserInfo();
        // Marks the user info so that onResume queries a fresh balance.
        userInfo.isReflash = true;
        // Views are looked up only after setupView, and updateBalanceViews needs initViews to have
        // filled the view fields first.
        setupView(contentView);
        initViews();
        updateBalanceViews(userInfo);
        setTitle("");
        return contentView;
    }

    public void initViews() {
        balanceView = (TextView) findView(ResourceUtils.getId(activity, "tv_vmoney"));
        platformMoneyView = (TextView) findView(ResourceUtils.getId(activity, "tv_pmoney"));
        chargeView = (TextView) findView(ResourceUtils.getId(activity, "tv_charge"));
        aboutView = (TextView) findView(ResourceUtils.getId(activity, "tv_about"));
        couponCountView = (TextView) findView(ResourceUtils.getId(activity, "sy233tv_coupon_count"));
        privateMoneyLayout = (View) findView(ResourceUtils.getId(activity, "ll_private_money"));
        privateMoneyView = (TextView) findView(ResourceUtils.getId(activity, "tv_private_money"));
        privateNameView = (TextView) findView(ResourceUtils.getId(activity, "tv_private_name"));
        chargeView.setOnClickListener(this);
        aboutView.setOnClickListener(this);
        findView(ResourceUtils.getId(activity, "bt_record")).setOnClickListener(this);
        findView(ResourceUtils.getId(activity, "sy233ll_coupon")).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceUtils.getId(activity, "tv_charge")) {
            new ChargeDialog().show(getFragmentManager(), "ChargeDialog");
        } else if (v.getId() == ResourceUtils.getId(activity, "tv_about")) {
            WebViewDialog.newInstance("", "https://api.sdk.example/guide/coin-guide.html")
                    .show(getFragmentManager(), "WebViewDialog");
        } else if (v.getId() == ResourceUtils.getId(activity, "bt_record")) {
            new RecordDialog().show(getFragmentManager(), "RecordDialog");
        } else if (v.getId() == ResourceUtils.getId(activity, "sy233ll_coupon")) {
            new CouponDialog().show(getFragmentManager(), "CouponDialog");
        }
    }

    @CallbackMethad(id = "getBalanceSuccess")
    private void onCloseAll(Object... obj) {
        hideLoading();
        UserBalance balance = (UserBalance) obj[0];
        UserInfo userInfo = getUserInfo();
        userInfo.setMoney(balance);
        this.userInfo = userInfo;
        saveUserInfo(userInfo);

        updateBalanceViews(userInfo);
    }

    private void updateBalanceViews(UserInfo info) {
        // The (long) casts drop any fractional part before MoneyFormat.formatMoney. Platform and
        // game money show the raw amount followed by the formatted one in brackets.
        balanceView.setText(String.format("￥%1$s", MoneyFormat.formatMoney((long) info.balance)));
        platformMoneyView.setText(String.format("%1$s（￥%2$s）", "" + info.platformMoney, MoneyFormat.formatMoney((long) info.platformMoney)));
        couponCountView.setText(info.totalcoupon + "");

        privateMoneyLayout.setVisibility(View.VISIBLE);
        privateMoneyView.setText(String.format("%1$s（￥%2$s）", "" + info.pGameMoney, MoneyFormat.formatMoney((long) info.pGameMoney)));
        try {
            // labelRes is 0 when the app label is a plain string rather than a resource. getString
            // then throws, and the name is blanked instead.
            int labelRes = activity.getApplicationInfo().labelRes;
            privateNameView.setText(activity.getResources().getString(labelRes) + "");
        } catch (Exception e) {
            privateNameView.setText("");
            e.printStackTrace();
        }
    }


    @CallbackMethad(id = "getBalanceError")
    private void onBalanceError(Object... obj) {
        hideLoading();
        showToast(obj[1].toString());
        // obj[0] is the status code and obj[1] the message; a 401 also calls loadUserInfo.
        if ((int) obj[0] == 401) {
            loadUserInfo();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registered on each resume, together with the dialog name given to queryBalance, so the
        // balance callbacks can reach this dialog.
        CallbackDispatcher.getInstance().register("WalletDialog", this);
        UserInfo userInfo = getUserInfo();
        if (userInfo != null && userInfo.isReflash) {
            this.userInfo = userInfo;
            if (this.userInfo != null) {
                // Cached amounts are painted first so the wallet is not empty while the query
                // runs. This form shows platform money without its formatted value.
                balanceView.setText(String.format("￥%1$s", MoneyFormat.formatMoney((long) this.userInfo.balance)));
                platformMoneyView.setText(String.format("%1$s", "" + this.userInfo.platformMoney));
                couponCountView.setText(userInfo.totalcoupon + "");
            }
            PayController.getInstance(activity).queryBalance(getDialogName(), "", "", 0
                    , "getBalanceSuccess",
                    "getBalanceError");
            showLoading("");
            // Clearing and saving the flag stops a return from the charge or record dialogs from
            // querying again, unless something sets it anew.
            userInfo.isReflash = false;
            saveUserInfo(userInfo);
        }
    }

    @Override
    public void onUserInfoLoaded() {
        super.onUserInfoLoaded();
    }

    @Override
    public String getDialogName() {
        return "WalletDialog";

    }
}
