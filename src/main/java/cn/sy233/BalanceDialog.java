/*
 * Lets the user choose which stored funds (balance, platform money, game money) to deduct from a
 * charge, and shows each deduction. The caller passes a PriceCalculator snapshot through
 * setBalanceState and a BalanceCalculator through setListener before the view is built, and
 * initViews draws that snapshot. Each checkbox change sends all three flags to the listener and
 * redraws from the PriceCalculator it returns. The OK button closes the dialog and keeps the last
 * choice, while a back dismissal sends the snapshot's flags to the listener again.
 */
package cn.sy233;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.sy233.sdk.usercenter.model.UserInfo;

public class BalanceDialog extends BaseDialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private static String ARG_KEY = "data1";
    private TextView remainBalanceView;
    private TextView remainPlatformView;
    private TextView remainPrivateView;
    private CheckBox platformCheck;
    private CheckBox balanceCheck;
    private CheckBox privateCheck;
    private TextView privateText;
    private TextView platformText;
    private TextView balanceText;
    private View balanceLayout;
    private View platformLayout;
    private View privateLayout;
    /**
     * Current checkbox states, kept in step with the boxes by refreshBalance and onCheckedChanged
     * and sent together to the listener on every change.
     */
    private boolean balanceChecked;
    private boolean platformChecked;
    private boolean privateChecked;
    private UserInfo userInfo;
    private View alertView;
    private BalanceCalculator listener;
    /**
     * Pricing state at the time the dialog opened; onDismissRequested uses its flags to put the
     * options back after a back press.
     */
    private GameChargeDialog.PriceCalculator balanceState;

    /**
     * The arguments bundle stays empty; all inputs arrive through setBalanceState and setListener.
     */
    public synchronized static BalanceDialog newInstance() {
        BalanceDialog fragment = new BalanceDialog();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores the result of clone() rather than the passed object, so later changes to the caller's
     * instance do not alter the snapshot. If cloning throws, the previous value stays; a null
     * value makes refreshBalance show every box unchecked.
     */
    public void setBalanceState(GameChargeDialog.PriceCalculator balanceState) {
        try {
            this.balanceState = (GameChargeDialog.PriceCalculator) balanceState.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(ResourceUtils.getLayoutId(activity, "sy233dialog_other_balance"), null);
        setupView(rootView);
        setTitle("其它抵扣");
        // userInfo must be set before initViews, which reads its amounts for row visibility and
        // labels.
        userInfo = getUserInfo();
        initViews(inflater.getContext());
        return rootView;
    }

    @Override
    public String getDialogName() {
        return "SelectCouponListDialog";
    }

    private void initViews(Context context) {
        findViewByName("close").setVisibility(View.GONE);
        remainBalanceView = (TextView) findViewByName("sy233tv_remain_balance");
        remainPlatformView = (TextView) findViewByName("sy233tv_remain_platform");
        remainPrivateView = (TextView) findViewByName("sy233tv_remain_private_money");
        platformCheck = (CheckBox) findViewByName("sy233cb_platform");
        balanceCheck = (CheckBox) findViewByName("sy233cb_balance");
        privateCheck = (CheckBox) findViewByName("sy233cb_private_money");
        // Listeners are attached before refreshBalance calls setChecked, so an initial state that
        // differs from the layout default fires onCheckedChanged and, with a listener set, asks it
        // for a new result.
        platformCheck.setOnCheckedChangeListener(this);
        balanceCheck.setOnCheckedChangeListener(this);
        privateCheck.setOnCheckedChangeListener(this);
        privateText = (TextView) findViewByName("sy233tv_private_money");
        platformText = (TextView) findViewByName("sy233tv_platform");
        balanceText = (TextView) findViewByName("sy233tv_balance");
        balanceLayout = findViewByName("sy233ll_balance");
        platformLayout = findViewByName("sy233ll_platform");
        privateLayout = findViewByName("sy233ll_private_money");
        alertView = findViewByName("sy233tv_alert");
        findViewByName("sy233bt_ok").setOnClickListener(this);
        // A row is shown only for a fund with a positive amount; zero or a negative amount hides
        // it.
        balanceLayout.setVisibility(userInfo.balance > 0 ? View.VISIBLE : View.GONE);
        platformLayout.setVisibility(userInfo.platformMoney > 0 ? View.VISIBLE : View.GONE);
        privateLayout.setVisibility(userInfo.pGameMoney > 0 ? View.VISIBLE : View.GONE);
        refreshBalance(balanceState);
    }

    /**
     * Redraws the panel from a pricing result: remaining amounts always come from userInfo,
     * deductions and checkbox states come from result. A null result clears all three deduction
     * labels and unchecks every box.
     */
    private void refreshBalance(GameChargeDialog.PriceCalculator result) {
        remainBalanceView.setText(Html.fromHtml(String.format("(￥%1$s)", MoneyFormat.formatMoney(userInfo.balance))));
        remainPlatformView.setText(Html.fromHtml(String.format("(￥%1$s)", MoneyFormat.formatMoney(userInfo.platformMoney))));
        remainPrivateView.setText(Html.fromHtml(String.format("(￥%1$s)", MoneyFormat.formatMoney(userInfo.pGameMoney))));
        if (result == null) {
            balanceCheck.setChecked(false);
            platformCheck.setChecked(false);
            privateCheck.setChecked(false);
            balanceText.setText("");
            platformText.setText("");
            privateText.setText("");
        } else {
            // Flags are copied before the setChecked calls at the end, so any onCheckedChanged
            // those calls trigger already reads flags that match result.
            this.balanceChecked = result.useBalance;
            this.platformChecked = result.usePlatformMoney;
            this.privateChecked = result.useGameMoney;
            if (balanceChecked) {
                balanceText.setText(Html.fromHtml(String.format("-￥%1$s", MoneyFormat.formatMoney(result.balanceDeduct))));
            } else {
                balanceText.setText("");
            }
            if (platformChecked) {
                platformText.setText(Html.fromHtml(String.format("-￥%1$s", formatPlatformFee(result.platformDeduct))));
            } else {
                platformText.setText("");
            }
            if (privateChecked) {
                privateText.setText(Html.fromHtml(String.format("-￥%1$s", MoneyFormat.formatMoney(result.gameMoneyDeduct))));
            } else {
                privateText.setText("");
            }
            // The alert shows only when game money is used and userInfo.disVal is below 100.
            if (privateChecked && userInfo.disVal < 100) {
                alertView.setVisibility(View.VISIBLE);
            } else {
                alertView.setVisibility(View.GONE);
            }
            balanceCheck.setChecked(balanceChecked);
            platformCheck.setChecked(platformChecked);
            privateCheck.setChecked(privateChecked);
        }
    }

    /**
     * Scales the platform deduction by userInfo.pVal as a percentage and adds 0.4 before rounding,
     * so a fraction of 0.1 or more rounds up. Example: deduct 3 with pVal 50 gives 1.5 + 0.4 =
     * 1.9, shown as 2; deduct 21 with pVal 5 gives 1.05 + 0.4 = 1.45, shown as 1.
     */
    private String formatPlatformFee(int platformDeduct) {
        return MoneyFormat.formatMoney(Math.round(platformDeduct * (userInfo.pVal / 100f) + 0.4));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Boxes are told apart by comparing against ids looked up by resource name; an unmatched
        // id changes no flag but still triggers a recompute.
        int id = buttonView.getId();
        if (id == ResourceUtils.getId(activity, "sy233cb_platform")) {
            platformChecked = isChecked;
        } else if (id == ResourceUtils.getId(activity, "sy233cb_balance")) {
            balanceChecked = isChecked;
        } else if (id == ResourceUtils.getId(activity, "sy233cb_private_money")) {
            privateChecked = isChecked;
        }
        // Without a listener the flag changes but nothing is redrawn, so the deduction labels keep
        // their old text.
        if (listener != null) {
            refreshBalance(listener.onBalanceOptionChanged(platformChecked, balanceChecked, privateChecked));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void setListener(BalanceCalculator listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // The OK button only closes the dialog; the last result computed by the listener stays in
        // effect.
        dismiss();
    }

    @Override
    public void onDismissRequested(boolean isBack) {
        // On back, the listener receives the snapshot's flags in platform, balance, private order,
        // which undoes changes made while the dialog was open; the result it returns is not used
        // here.
        super.onDismissRequested(isBack);
        if (isBack) {
            this.listener.onBalanceOptionChanged(this.balanceState.usePlatformMoney, this.balanceState.useBalance, this.balanceState.useGameMoney);
        }
    }

    /**
     * Recomputes pricing for the three options; refreshBalance accepts a null return and then
     * clears the panel.
     */
    public interface BalanceCalculator {
        GameChargeDialog.PriceCalculator onBalanceOptionChanged(boolean usePlatform, boolean useBalance, boolean usePrivate);
    }
}
