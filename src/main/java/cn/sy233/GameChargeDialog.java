/*
 * Payment dialog for the game item cached under PAY_ITEM_KEY: it loads the user's balance and
 * coupons, works out what is still due after coupon, discount and stored-value deductions, and
 * places the order. Network results come in through CallbackDispatcher to the @CallbackMethad
 * methods, which are registered under TAG in onResume. Balance and coupon loading both end in
 * refreshPrices. refreshPrices feeds the user's amounts and the selected coupon into the shared
 * PriceCalculator, whose fields then drive the price labels, the pay-channel icons and the
 * PayRequest built in submitOrder. BalanceDialog reads and changes the same calculator through
 * onBalanceOptionChanged.
 */
package cn.sy233;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sy233.sdk.callback.CallbackMethad;
import cn.sy233.sdk.usercenter.model.CouponModel;
import cn.sy233.sdk.usercenter.model.CouponParser;
import cn.sy233.sdk.usercenter.model.GameItem;
import cn.sy233.sdk.usercenter.model.UserBalance;
import cn.sy233.sdk.usercenter.model.UserInfo;

import java.util.List;

public class GameChargeDialog extends BaseDialog implements View.OnClickListener, BalanceDialog.BalanceCalculator {
    public static final String TAG = "GameChargeDialog";
    public static final String PAY_ITEM_KEY = "payitem";
    private View chargeView;
    private TextView tvDiscount;
    private TextView tvAfterDiscount;
    private TextView tvOtherDiscount;
    private TextView tvItemPrice;
    private TextView tvSelectCoupon;
    private ImageView wxPayIcon;
    private ImageView aliPayIcon;
    private Button payButton;
    private TextView tvNeedPrice;
    private View tvAlert;
    private View llCoupon;
    private View llThirdPay;
    private List<CouponModel> couponList;
    private GameItem gameItem;
    private UserInfo userInfo;
    private Handler handler;
    private int payType = 1;             //0：平台；1：微信；2：支付宝
    private CouponModel selectedCoupon;  //所选优惠券
    /**
     * One instance per dialog, shared with BalanceDialog. init resets the amounts on every
     * refresh, but the use flags persist between refreshes.
     */
    private PriceCalculator calculator;
    private boolean needRefresh = true;
    /**
     * Re-entry guard for refreshPrices. It is cleared before the paidInFull check so that the
     * follow-up pass can run.
     */
    private boolean isCalculating = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created on the main thread; it posts the guest bind prompt after the view is built.
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            chargeView = inflater.inflate(ResourceUtils.getLayoutId(activity, "sy233game_charge_horizontal"), null);
        } else {
            chargeView = inflater.inflate(ResourceUtils.getLayoutId(activity, "sy233game_charge_vertical"), null);
        }
        // The item must be cached under PAY_ITEM_KEY before the dialog is shown. It is removed on
        // payment success and in onDestroy.
        gameItem = CacheManager.getInstance().get(PAY_ITEM_KEY);
        setupView(chargeView);
        setTitle("支付");
        userInfo = getUserInfo();
        userInfo.getCurrentSubAccount();
        // Created only once, so a recreated view keeps the existing calculator and its deduction
        // choices.
        if (calculator == null) {
            calculator = new PriceCalculator();
        }
        initViews();
        // A guest must bind first. The prompt is posted 100 ms later and cannot be cancelled.
        // Binding reports back through the onBind callback; declining reports a cancel to the SDK
        // and closes the dialog.
        if (userInfo.isGuest()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Dialog dialog = DialogUtils.createCustomDialog(activity, "为了您的账号安全，请立即绑定手机或用户名", "取消", "绑定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogUtils.BUTTON_OK) {
                                        BindPhoneDialog.newInstance("onBind", false, true)
                                                .show(activity.getFragmentManager(), "BindOrUnbindPhoneDialog");
                                    } else {
                                        SdkMain.getInstance().notifyPayResult(PayController.CODE_CANCEL, "取消支付");
                                        dismiss();
                                    }
                                }
                            });
                    dialog.setCancelable(false);
                    dialog.show();
                }
            }, 100);
        } else {
            // Registered users load balance and coupons at once, each request showing the same
            // loading message.
            showLoading("加载数据中...");
            PayController.getInstance(activity).queryBalance(TAG, userInfo.getCurrentSubAccount().zoneId,
                    userInfo.getCurrentSubAccount().zoneName, gameItem.price, "getBalanceSuccess", "getBalanceError");
            requestCoupons();
        }
        return chargeView;
    }

    @Override
    public boolean isCloseable() {
        return true;
    }

    @Override
    public boolean useFixedWidth() {
        return false;
    }

    public void initViews() {
        findViewByName("back").setVisibility(View.GONE);
        payButton = (Button) findViewByName("sy233bt_pay");
        payButton.setOnClickListener(this);
        tvAlert = findViewByName("sy233tv_alrt");
        wxPayIcon = (ImageView) findViewByName("sy233iv_wxpay");
        aliPayIcon = (ImageView) findViewByName("sy233iv_alipay");
        llCoupon = findViewByName("sy233ll_coupon");
        findViewByName("sy233ll_other_balance").setOnClickListener(this);
        llCoupon.setOnClickListener(this);
        wxPayIcon.setOnClickListener(this);
        aliPayIcon.setOnClickListener(this);
        tvSelectCoupon = (TextView) findViewByName("sy233tv_select_coupon");
        tvItemPrice = (TextView) findViewByName("sy233tv_item_price");
        tvDiscount = (TextView) findViewByName("sy233_tv_discount");
        tvAfterDiscount = (TextView) findViewByName("sy233_tv_after_discount_price");
        tvOtherDiscount = (TextView) findViewByName("sy233_tv_other_discount");
        tvNeedPrice = (TextView) findViewByName("sy233tv_need_price");
        llThirdPay = findViewByName("sy233ll_thrid_pay");
        selectPayType(true);
    }

    private void requestCoupons() {
        showLoading("加载数据中...");
        // Coupons are requested for the item price, with results delivered to onCouponsLoaded or
        // onCloseAll.
        PayController.getInstance(activity).queryCoupons(TAG, 0, gameItem.price, 100, 1,
                "getCouponSuccess", "getCouponError");
    }

    @CallbackMethad(id = "onBind")
    private void onBindResult(int resValue) {
        // A positive result means the bind worked, so the same loading that registered users get
        // in onCreateView runs now. Otherwise the payment ends.
        if (resValue > 0) {
            showLoading("加载数据中...");
            PayController.getInstance(activity).queryBalance(TAG, userInfo.getCurrentSubAccount().zoneId,
                    userInfo.getCurrentSubAccount().zoneName, gameItem.price, "getBalanceSuccess", "getBalanceError");
            requestCoupons();
        } else {
            showToast("绑定失败");
            dismiss();
        }
    }

    @CallbackMethad(id = "getCouponSuccess")
    private void onCouponsLoaded(CouponParser couponParser) {
        couponList = couponParser.couponList;
        hideLoading();
        // When coupons exist, the most valuable one is preselected and prices are recomputed. With
        // none, the label reads empty and no refresh is triggered.
        if (couponList.size() > 0) {
            llCoupon.setEnabled(true);
            tvSelectCoupon.setText(Html.fromHtml(String.format("<font >" +
                    "<strong>%1$s</strong>张可用</font>", couponParser.couponList.size())));
            selectBestCoupon(couponParser.couponList);
        } else {
            tvSelectCoupon.setText("无");
        }
    }

    @CallbackMethad(id = "getCouponError")
    private void onCloseAll(Object... args) {
        hideLoading();
    }

    @CallbackMethad(id = "onCouponSelect")
    private void onCouponSelected(CouponModel couponModel) {
        // All marks are cleared first. The chosen coupon is kept only if it is not a placeholder
        // (isNull) and actually reduces the price; otherwise no coupon applies.
        for (CouponModel coupon : couponList) {
            coupon.isSelect = false;
        }
        if (!couponModel.isNull && couponModel.reduceMoney > 0) {
            couponModel.isSelect = true;
            selectedCoupon = couponModel;
        } else {
            selectedCoupon = null;
        }
        refreshPrices();
    }

    /**
     * Copies reduceMoney into couponPrice, which PriceCalculator.init reads, and keeps the highest
     * value; the >= makes the earlier coupon win ties, so reductions 5, 10, 10 pick the first 10.
     * Only called with a non-empty list. A best coupon worth 0 still becomes selectedCoupon but is
     * not marked isSelect.
     */
    private void selectBestCoupon(List<CouponModel> couponList) {
        CouponModel bestCoupon = null;
        for (CouponModel couponModel : couponList) {
            couponModel.couponPrice = couponModel.reduceMoney;
            bestCoupon = bestCoupon != null ? bestCoupon.couponPrice >= couponModel.couponPrice ? bestCoupon : couponModel : couponModel;
        }
        bestCoupon.isSelect = bestCoupon.reduceMoney > 0;
        selectedCoupon = bestCoupon;
        refreshPrices();
    }

    private int calcPercentAmount(float priceAmount, int percent) {
        // Adding 0.4 before Math.round rounds up any fraction of about 0.1 or more: 85% of 1001 is
        // 850.85, which becomes 851.25 and rounds to 851, while 85% of 1000 becomes 850.4 and
        // rounds to 850.
        return (int) Math.round(percent / 100.0F * priceAmount + 0.4);
    }

    /**
     * With game money in use, no discount applies and the price is only truncated to int.
     * Otherwise disVal is a percentage with the same rounding: disVal 90 on 1000 gives 900.4,
     * which rounds to 900.
     */
    private int calcDiscountAmount(boolean isUseGameMoney, float price) {
        if (isUseGameMoney) {
            return (int) price;
        }
        return (int) Math.round(userInfo.disVal / 100.0F * price + 0.4);
    }

    private String formatFee(int fee) {
        // Scales a fee by the pVal percentage, using the same +0.4 rounding, before formatting it.
        return MoneyFormat.formatMoney(Math.round(fee * (userInfo.pVal / 100f) + 0.4));
    }

    private void refreshPrices() {
        if (isCalculating) return;
        isCalculating = true;
        // The pay button stays disabled until the labels below show the new amounts.
        payButton.setEnabled(false);
        setTitle("购买道具：" + gameItem.itemName);
        tvItemPrice.setText(Html.fromHtml(String.format("%1$s元", MoneyFormat.formatMoney(gameItem.price))));
        // init resets the deductions to 0 from the current user amounts. calculate may then turn
        // off use flags that have nothing left to cover.
        calculator.init(gameItem.price, userInfo.platformMoney, userInfo.balance, userInfo.pGameMoney, selectedCoupon);
        calculator.calculate();
        tvAfterDiscount.setText(Html.fromHtml(String.format("￥%1$s",
                MoneyFormat.formatMoney(calculator.discountedPrice))));
        // A discount the user would otherwise get (disVal below 100) is shown as unavailable while
        // game money is used, matching calcDiscountAmount, which skips it.
        if (calculator.useGameMoney && userInfo.disVal < 100) {
            tvDiscount.setText("折扣不可用");
        } else if (userInfo.disVal < 100 && userInfo.disVal > 0) {
            tvDiscount.setText(Html.fromHtml(String.format("<font >%1$s</font>", userInfo.disDec)));
        } else {
            tvDiscount.setText("无");
        }
        // WeChat and Alipay are enabled only while money remains to be paid.
        updatePayIcons(calculator.payAmount > 0);
        payButton.setEnabled(true);
        payButton.setText("立即支付");
        if (calculator.couponAmount > 0) {
            tvSelectCoupon.setText(Html.fromHtml(String.format("<strong><font color=#e62b00>-￥%1$s</font></strong>",
                    MoneyFormat.formatMoney(calculator.couponAmount))));
        } else {
            tvSelectCoupon.setText(couponList == null ? "无" : Html.fromHtml(String.format("<font >" +
                    "<strong>%1$s</strong>张可用</font>", couponList.size())));
        }

        // The combined deduction is shown only when at least one source is still in use after
        // calculate. Otherwise the label shows whether the user has any source at all.
        if (calculator.useBalance || calculator.usePlatformMoney || calculator.useGameMoney) {
            tvOtherDiscount.setText(Html.fromHtml(String.format("<strong><font color=#e62b00>-￥%1$s</font></strong>",
                    MoneyFormat.formatMoney(calculator.balanceDeduct + calculator.platformDeduct + calculator.gameMoneyDeduct))));
        } else if (userInfo.pGameMoney <= 0 && userInfo.platformMoney <= 0 && userInfo.balance <= 0) {
            tvOtherDiscount.setText("无");
        } else {
            tvOtherDiscount.setText("未选择");
        }
        tvNeedPrice.setText(Html.fromHtml(String.format("<strong><font color=#e62b00>￥%1$s</font></strong>",
                MoneyFormat.formatMoney(calculator.payAmount))));
        isCalculating = false;
        // paidInFull is set when calculate had to turn game money off. One more pass recomputes
        // with that flag off; init clears paidInFull and calculate cannot set it again without
        // game money, so the recursion stops after that pass.
        if (calculator.paidInFull) {
            refreshPrices();
        }
    }

    @Override
    public void onClick(View view) {
        int opt = view.getId();
        // View ids are looked up by resource name at run time, so each branch compares against
        // ResourceUtils.getId.
        if (opt == ResourceUtils.getId(activity, "sy233iv_wxpay")) {
            selectPayType(true);
        } else if (opt == ResourceUtils.getId(activity, "sy233iv_alipay")) {
            selectPayType(false);
        } else if (opt == ResourceUtils.getId(activity, "sy233ll_coupon")) {
            if (couponList == null || couponList.isEmpty()) {
                showToast("无可用优惠券");
            } else {
                CouponListDialog.newInstance(0, couponList).show(getFragmentManager(),
                        "SelectCouponListDialog");
            }
        } else if (opt == ResourceUtils.getId(activity, "sy233ll_other_balance")) {
            if (userInfo.balance <= 0 && userInfo.platformMoney <= 0 && userInfo.pGameMoney <= 0) {
                showToast("无可用抵扣");
            } else {
                BalanceDialog balanceDialog = BalanceDialog.newInstance();
                balanceDialog.setListener(this);
                balanceDialog.setBalanceState(calculator);
                balanceDialog.show(getFragmentManager(), "SelectOtherBalanceDialog");
            }
        } else if (opt == ResourceUtils.getId(activity, "sy233bt_pay") && ClickGuard.tryAcquire()) {
            // An order fully covered by coupon and deductions asks for the pay password when the
            // account has one. Every other case uses a plain confirmation that submits with an
            // empty password.
            if (calculator.payAmount == 0 && userInfo.isPayPwd) {
                showPayPasswordDialog();
            } else {
                DialogUtils.createCustomDialog(activity, "确定要支付吗?", "取消", "确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogUtils.BUTTON_OK)
                                    submitOrder("");
                            }
                        }).show();
            }
        }
    }

    private void updatePayIcons(boolean enableThirdPay) {
        wxPayIcon.setImageResource(ResourceUtils.getMipmapId(activity, enableThirdPay ? "sy233wx" : "sy233wx_gray"));
        aliPayIcon.setImageResource(ResourceUtils.getMipmapId(activity, enableThirdPay ? "sy233alipay" : "sy233alipay_gray"));
        aliPayIcon.setEnabled(enableThirdPay);
        wxPayIcon.setEnabled(enableThirdPay);
        // A platform-only order left no channel chosen; money due again falls back to WeChat.
        if (enableThirdPay && payType == 0) payType = 1;
        // With no third-party channel due, both highlights are cleared. Otherwise the highlight
        // follows payType (1 WeChat, 2 Alipay).
        if (!enableThirdPay || payType == 0) {
            aliPayIcon.setBackgroundColor(Color.TRANSPARENT);
            wxPayIcon.setBackgroundColor(Color.TRANSPARENT);
        } else if (payType == 1) {
            wxPayIcon.setBackgroundResource(ResourceUtils.getDrawableId(activity, "sy233wxselect_bg"));
        } else if (payType == 2) {
            aliPayIcon.setBackgroundResource(ResourceUtils.getDrawableId(activity, "sy233wxselect_bg"));
        }
    }

    private void selectPayType(boolean wxPay) {
        if (wxPay) {
            wxPayIcon.setBackgroundResource(ResourceUtils.getDrawableId(activity, "sy233wxselect_bg"));
            aliPayIcon.setBackgroundColor(Color.TRANSPARENT);
        } else {
            wxPayIcon.setBackgroundColor(Color.TRANSPARENT);
            aliPayIcon.setBackgroundResource(ResourceUtils.getDrawableId(activity, "sy233wxselect_bg"));
        }
        // The codes follow the payType field comment; the highlight changes immediately, while
        // icon enabling is left to updatePayIcons.
        payType = wxPay ? 1 : 2;
    }

    private void submitOrder(String pwd) {
        // When the separate pay app is installed, its proxy activity is started in a new task
        // before the order request goes out.
        if (PayAppChecker.isPayAppInstalled(activity)) {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(new ComponentName("cn.sy233.pay", "cn.sy233.pay.ProxyActivity"));
            activity.startActivity(intent);
        }
        showLoading("生成订单中...");
        PayController.PayRequest payRequest = new PayController.PayRequest();
        // Nothing left to pay forces the platform channel (0), whatever icon was selected.
        if (calculator.payAmount == 0) payType = 0;
        payRequest.callbackTarget = getDialogName();
        payRequest.activity = activity;
        payRequest.itemCode = gameItem.itemCode;
        payRequest.type = 2;
        payRequest.payType = payType;
        payRequest.txAmount = gameItem.price;
        payRequest.mMoney = calculator.payAmount;
        // A source that is not in use is sent as 0, so only deductions calculate kept reach the
        // order.
        payRequest.vMoney = calculator.useBalance ? calculator.balanceDeduct : 0;
        payRequest.pMoney = calculator.usePlatformMoney ? calculator.platformDeduct : 0;
        payRequest.pGameMoney = calculator.useGameMoney ? calculator.gameMoneyDeduct : 0;
        // The price after coupon and discount, before stored-value deductions; mMoney carries the
        // remainder still due.
        payRequest.amountPay = calculator.discountedPrice;
        payRequest.couponId = selectedCoupon == null ? "" : selectedCoupon.couponId;
        payRequest.yMoney = selectedCoupon == null ? 0 : selectedCoupon.reduceMoney;
        UserInfo.SubAccount subAccount = userInfo.getCurrentSubAccount();
        // Without a current sub-account no order is placed, and the loading indicator started
        // above is removed.
        if (subAccount != null) {
            payRequest.orderId = subAccount.id;
            payRequest.subAccount = subAccount;
            payRequest.payPwd = pwd;
            payRequest.gameOrderId = gameItem.gameOrderId;
            payRequest.itemName = gameItem.itemName;
            payRequest.successEvent = "paySuccess";
            payRequest.errorEvent = "payError";
            PayController.getInstance(activity).placeOrder(payRequest);
            PayController.getInstance(activity).setDialog(dialog);
        } else {
            showToast("请重新登录游戏");
            hideLoading();
        }
    }

    private boolean isAllSameChar(String word) {
        // Returns false only when every character equals the first one; an empty string throws at
        // charAt(0).
        char c = word.charAt(0);
        char[] chars = word.toCharArray();
        int sameCount = 0;
        for (char next : chars) {
            if (c == next) {
                sameCount++;
            }
        }
        if (sameCount == word.length()) {
            return false;
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    Dialog passwordDialog;

    /**
     * Only position 0 is handled as confirm. Input needs at least 6 characters, is MD5-hashed and
     * submitted with payType 0. The dialog is closed in onPaySuccess.
     */
    private void showPayPasswordDialog() {

        passwordDialog = DialogUtils.createPasswordDialog(activity, "输入支付密码", "取消", "确认",
                new DialogUtils.PasswordInputListener() {
                    @Override
                    public void onPasswordInput(EditText text, int position) {
                        if (position == 0) {
                            String pwdStr = text.getText().toString().trim();
                            if (TextUtils.isEmpty(pwdStr)) {
                                text.requestFocus();
                                showToast(ResourceUtils.getStringValue(activity, "sy233input_newpwd"));
                            } else if (pwdStr.length() < 6) {
                                text.requestFocus();
                                showToast("密码长度不够");
                            } else {
                                payType = 0;
                                pwdStr = Md5Utils.md5Text(pwdStr);
                                submitOrder(pwdStr);
                            }
                        }
                    }
                });
        passwordDialog.show();
    }

    @CallbackMethad(id = "getBalanceSuccess")
    private void onBalanceLoaded(UserBalance userBalance) {
        // Stores the new amounts, turns on the platform and balance deductions, and requires a
        // positive discounted price: disVal 10 on price 4 gives round(0.8) = 1, which is still
        // payable, while price 0 gives 0 and the payment fails. Game money is switched on
        // automatically only when the user has some and no discount applies (disVal 100).
        hideLoading();
        if (userInfo == null) userInfo = getUserInfo();
        userInfo.setMoney(userBalance);
        saveUserInfo(userInfo);
        int currPrice = 0;
        needRefresh = true;
        calculator.usePlatformMoney = true;
        calculator.useBalance = true;
        currPrice = calcDiscountAmount(calculator.useGameMoney, gameItem.price);

        if (currPrice <= 0) {
            failWithMessage("支付金额太小");
        } else {
            if (userInfo.pGameMoney > 0 && userInfo.disVal == 100) {
                calculator.useGameMoney = true;
            }
            refreshPrices();
        }
    }

    private void failWithMessage(String msg) {
        // Shows the message, reports CODE_FAILURE to the SDK and closes the dialog.
        showToast(msg);
        SdkMain.getInstance().notifyPayResult(PayController.CODE_FAILURE, "支付金额太小");
        dismiss();
    }

    @CallbackMethad(id = "getBalanceError")
    private void onBalanceError(Object... args) {
        hideLoading();
        showToast(args[1] + "");
        // Status 401 reloads the user info instead of failing; onUserInfoLoaded then queries the
        // balance again. Any other error reports failure and closes the dialog.
        if ((int) args[0] == 401) {
            loadUserInfo();
        } else {
            SdkMain.getInstance().notifyPayResult(PayController.CODE_FAILURE, args[1].toString());
            dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Callbacks addressed to TAG reach this dialog only while it is registered, from onResume
        // until onDestroy.
        CallbackDispatcher.getInstance().register(TAG, this);
    }

    @Override
    public void onUserInfoLoaded() {
        showLoading("加载数据中...");
        PayController.getInstance(activity).queryBalance(TAG, userInfo.getCurrentSubAccount().zoneId,
                userInfo.getCurrentSubAccount().zoneName, gameItem.price, "getBalanceSuccess", "getBalanceError");
    }

    @Override
    public String getDialogName() {
        return "GameChargeDialog";
    }

    @CallbackMethad(id = "paySuccess")
    private void onPaySuccess(Object... args) {
        hideLoading();
        userInfo.isReflash = true;
        saveUserInfo(userInfo);
        if (passwordDialog != null && passwordDialog.isShowing()) {
            passwordDialog.dismiss();
        }
        // The item is dropped from the cache so that a later dialog cannot pay for it again.
        CacheManager.getInstance().remove(PAY_ITEM_KEY);
        SdkMain.getInstance().notifyPayResult(PayController.CODE_SUCCESS, "支付成功");
        dismiss();
    }

    @CallbackMethad(id = "payError")
    private void onPayError(Object... args) {
        hideLoading();
        showToast((String) args[1] + "");
        if ((int) args[0] == 502) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters callbacks, clears the cached item and cancels the pending balance and coupon
        // requests by their tags, so late responses do nothing.
        CallbackDispatcher.getInstance().unregister(TAG);
        CacheManager.getInstance().remove(PAY_ITEM_KEY);
        HttpClient.getInstance().cancelByTag("https://api.sdk-platform.example/sdk/user/balance");
        HttpClient.getInstance().cancelByTag("https://api.sdk-platform.example/sdk/user3rd/couponlist");
        hideLoading();
    }

    @Override
    public void onDismissRequested(boolean isCancel) {
        super.onDismissRequested(isCancel);
        // A user-requested dismiss always reports a cancel to the SDK after the base handling.
        SdkMain.getInstance().notifyPayResult(PayController.CODE_CANCEL, "取消支付");
    }

    @Override
    public PriceCalculator onBalanceOptionChanged(boolean usePlatformMoney, boolean useBalance, boolean useGameMoney) {
        // Applies the choices from BalanceDialog and returns the recomputed calculator so that
        // dialog can show the result. calculate may turn some of these flags off again.
        calculator.usePlatformMoney = usePlatformMoney;
        calculator.useBalance = useBalance;
        calculator.useGameMoney = useGameMoney;
        refreshPrices();
        return calculator;
    }

    /**
     * Amounts are ints in the same unit as gameItem.price. calculate applies the coupon, then the
     * discount, then game money, platform money and balance, each capped by the user's amount and
     * by what is still due. Example: price 1000, coupon 100, disVal 90, platform 300, balance
     * 1000: 900 after the coupon, 810 after the discount, platform pays 300, balance pays 510,
     * payAmount ends at 0.
     */
    public class PriceCalculator implements Cloneable {
        public int price;
        public int payAmount;
        boolean usePlatformMoney;
        boolean useBalance;
        boolean useGameMoney;
        public int discountedPrice;
        public int platformDeduct;
        public int balanceDeduct;
        public int gameMoneyDeduct;
        private int platformLimit;
        private int balanceLimit;
        private int gameMoneyLimit;
        public int couponAmount = 0;
        public boolean paidInFull = false;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        public void init(int gameItemPrice, int platformMoney, int balance, int gameMoney, CouponModel coupon) {
            platformDeduct = 0;
            balanceDeduct = 0;
            gameMoneyDeduct = 0;
            price = gameItemPrice;
            payAmount = gameItemPrice;
            platformLimit = platformMoney;
            balanceLimit = balance;
            // couponPrice is filled from reduceMoney for every loaded coupon in selectBestCoupon.
            couponAmount = coupon == null ? 0 : coupon.couponPrice;
            gameMoneyLimit = gameMoney;
            paidInFull = false;
            discountedPrice = 0;
        }

        public void calculate() {
            //全额抵用提示只触发一次
            boolean alerted = false;
            //优惠券抵扣
            if (couponAmount > 0) {
                // When the coupon alone covers the price, game money is turned off and paidInFull
                // asks refreshPrices for another pass.
                if (useGameMoney && price <= couponAmount) {
                    useGameMoney = false;
                    paidInFull = true;
                    showToast("已足够支付");
                    alerted = true;
                }
                // The coupon is capped at the price, so payAmount cannot go negative: price 50
                // with coupon 100 leaves 0.
                payAmount -= price >= couponAmount ? couponAmount : price;
            }
            //计算折扣后金额
            payAmount = calcDiscountAmount(useGameMoney, payAmount);
            discountedPrice = payAmount;
            //游戏点抵扣
            if (useGameMoney && gameMoneyLimit > 0) {
                if (payAmount > 0) {
                    // Takes the smaller of what is due and what the user holds: 810 due with 300
                    // held deducts 300 and leaves 510.
                    gameMoneyDeduct = payAmount >= gameMoneyLimit ? gameMoneyLimit : payAmount;
                    payAmount -= gameMoneyDeduct;
                } else {
                    // Nothing is left for game money to cover, so it is turned off. The toast
                    // appears at most once per calculate, tracked by alerted.
                    useGameMoney = false;
                    paidInFull = true;
                    if (!alerted) {
                        showToast("已足够支付");
                        alerted = true;
                    }
                }
            } else {
                useGameMoney = false;
            }
            //平台抵扣
            if (usePlatformMoney && platformLimit > 0) {
                if (payAmount > 0) {
                    platformDeduct = payAmount >= platformLimit ? platformLimit : payAmount;
                    payAmount -= platformDeduct;
                } else {
                    // Unlike game money, turning platform money off here does not set paidInFull,
                    // so no extra refresh follows.
                    usePlatformMoney = false;
                    if (!alerted) {
                        showToast("已足够支付");
                        alerted = true;
                    }
                }
            } else {
                usePlatformMoney = false;
            }
            //代币抵扣
            if (useBalance && balanceLimit > 0) {
                if (payAmount > 0) {
                    balanceDeduct = payAmount >= balanceLimit ? balanceLimit : payAmount;
                    payAmount -= balanceDeduct;
                } else {
                    useBalance = false;
                    if (!alerted) {
                        showToast("已足够支付");
                    }
                }
            } else {
                // A source with no funds, or one the user turned off, is always marked unused;
                // BalanceDialog sees this through the returned calculator.
                useBalance = false;
            }
        }
    }
}
