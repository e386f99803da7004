/*
 * Recharge dialog built on RechargeView. The user picks a preset amount from a ButtonGroup or
 * types one, and chooses between two pay options. Text changes keep the amount field current. The
 * pay button, gated by ClickGuard, builds a PayController.PayRequest with the amount in hundredths
 * and hands it to PayController. The outcome comes back through the "paySuccess" and "payError"
 * callbacks to the annotated methods here.
 */
package cn.sy233;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import cn.sy233.sdk.callback.CallbackMethad;
import cn.sy233.sdk.usercenter.model.UserInfo;
import cn.sy233.sdk.view.ButtonGroup;

public class ChargeDialog extends BaseDialog implements TextWatcher, View.OnClickListener, ButtonGroup.OnCheckedChangeListener {

    private ButtonGroup cgChanel;
    private EditText etAmount;

    private Button btnSubmit;
    private View weiXinView;
    private View aliPayView;
    /**
     * Set to 1 when weiXinView is selected and 2 for aliPayView; the default 1 matches the
     * preselection in initViews.
     */
    private int payType = 1;
    /**
     * Whole-unit amount parsed from the input; 0 blocks submitOrder.
     */
    private int amount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the soft keyboard hidden at first and resizes the window when it opens.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        View view = new RechargeView(inflater.getContext());
        setupView(view);
        initViews();
        return view;
    }

    @Override
    public String getDialogName() {
        return "ChargeDialog";
    }

    public void initViews() {
        cgChanel = (ButtonGroup) findView(RechargeView.ViewIds.GROUP_ID);
        cgChanel.setOnCheckedChangeListener(this);

        etAmount = (EditText) findView(RechargeView.ViewIds.INPUT_ID);
        etAmount.addTextChangedListener(this);
        btnSubmit = (Button) findView(RechargeView.ViewIds.PAY_BUTTON_ID);
        btnSubmit.setOnClickListener(this);

        weiXinView = findView(RechargeView.ViewIds.WECHAT_ID);
        aliPayView = findView(RechargeView.ViewIds.ALIPAY_ID);
        weiXinView.setOnClickListener(this);
        aliPayView.setOnClickListener(this);
        // Preselects the first option so the highlight and payType agree from the start.
        selectPayOption(true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case RechargeView.ViewIds.WECHAT_ID:
                selectPayOption(true);
                break;
            case RechargeView.ViewIds.ALIPAY_ID:
                selectPayOption(false);
                break;
            case RechargeView.ViewIds.PAY_BUTTON_ID:
                // submitOrder runs only when ClickGuard.tryAcquire returns true, which filters
                // repeated taps.
                if (ClickGuard.tryAcquire()) {
                    submitOrder();
                }
                break;
        }
    }

    private void selectPayOption(boolean isWeixin) {
        if (isWeixin) {
            weiXinView.setBackgroundResource(ResourceUtils.getDrawableId(activity, "sy233wxselect_bg"));
            aliPayView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            aliPayView.setBackgroundResource(ResourceUtils.getDrawableId(activity, "sy233wxselect_bg"));
            weiXinView.setBackgroundColor(Color.TRANSPARENT);
        }
        payType = isWeixin ? 1 : 2;
    }

    private void submitOrder() {
        if (amount == 0) {
            showToast("请输入充值金额");
        } else {
            // When PayAppChecker reports the pay app installed, its ProxyActivity is launched; the
            // order is placed in either case.
            if (PayAppChecker.isPayAppInstalled(activity)) {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setComponent(new ComponentName("cn.sy233.pay",
                        "cn.sy233.pay.ProxyActivity"));
                activity.startActivity(intent);
            }

            showLoading("生成订单中...");
            PayController.PayRequest request = new PayController.PayRequest();
            request.activity = activity;
            request.callbackTarget = getDialogName();
            request.type = 1;
            request.payType = payType;
            // Converts to hundredths, for example 50 becomes 5000.
            request.txAmount = amount * 100;

            UserInfo.SubAccount subAccount = getUserInfo().getCurrentSubAccount();
            // orderId is filled only when a current sub account exists; otherwise the request
            // keeps its default.
            if (subAccount != null) {
                request.orderId = subAccount.id;
            }
            request.successEvent = "paySuccess";
            request.errorEvent = "payError";

            // The dialog is handed to PayController before placeOrder is called.
            PayController.getInstance(activity).setDialog(dialog);
            PayController.getInstance(activity).placeOrder(request);
        }
    }

    @CallbackMethad(id = "paySuccess")
    private void onCloseAll(Object... params) {
        hideLoading();
        showToast("支付成功");
        UserInfo info = getUserInfo();
        // Sets isReflash on the saved user info before closing.
        info.isReflash = true;
        saveUserInfo(info);
        dismiss();
    }

    @CallbackMethad(id = "payError")
    private void onPayError(Object... params) {
        hideLoading();
        // params[1] is read as the message and params[0] as an Integer code.
        String msg = (String) params[1];
        showToast(msg);
        int code = (Integer) params[0];
        if (code == 401) {

        }
    }


    @Override
    public void onCheckedChanged(ButtonGroup group, int checkedIndex) {
        hideKeyboard(etAmount);
        // Writes the preset text for the chosen index and moves the cursor to its end. The text
        // change then reaches onTextChanged, which updates amount.
        etAmount.setText(UiConstants.amountOptions[checkedIndex]);
        etAmount.setSelection(UiConstants.amountOptions[checkedIndex].length());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // A change starting at 0 that inserts nothing is taken as cleared input, so amount becomes
        // 0. Otherwise the full text is parsed; for example, going from "5" to "50" sets 50. A
        // parse failure keeps the previous amount.
        if (start == 0 && count == 0) {
            amount = 0;
        } else {
            try {
                amount = Integer.parseInt(etAmount.getText().toString());
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }


}
