/*
 * Shows the details of one transaction record passed in through the fragment arguments.
 * onCreateView deserializes the record, binds every view by resource name in bindViews, then
 * fillData writes text and reveals sections according to the record's transaction type. Game
 * purchases list each funding source separately; recharges show the payment method; platform-coin
 * grants and balance transfers show a description. fillData only ever makes sections visible, so
 * any section it skips keeps whatever visibility the layout gives it.
 */
package cn.sy233;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sy233.sdk.usercenter.model.TransactionRecordModel;

public class TransactionDetailDialog extends BaseDialog {

    //交易金额
    private TextView amountText;
    //订单详情
    private LinearLayout orderDetailLayout;
    //外部支付
    private LinearLayout externalPayLayout;
    private ImageView externalPayIcon;
    //外部支付类型
    private TextView externalPayTypeText;
    //外部支付金额
    private TextView externalMoneyText;
    //余额支付
    private LinearLayout balancePayLayout;
    //余额支付金额
    private TextView balanceMoneyText;
    //优惠券抵扣
    private LinearLayout discountLayout;
    //优惠券抵扣金额
    private TextView discountMoneyText;
    //平台币抵扣
    private LinearLayout platformLayout;
    //平台币抵扣金额
    private TextView platformMoneyText;
    //私金抵扣
    private LinearLayout privateMoneyLayout;
    //私金抵扣金额
    private TextView privateMoneyText;
    //交易类型
    private TextView typeText;
    //支付方式
    private LinearLayout payTypeLayout;
    //支付方式文本
    private TextView payTypeText;
    //交易时间
    private TextView timeText;
    //交易订单号
    private TextView orderNumberText;
    //游戏订单号
    private LinearLayout gameOrderLayout;
    //游戏订单号数字
    private TextView gameOrderNumberText;
    //交易说明布局
    private LinearLayout descLayout;
    //交易说明文本
    private TextView descText;

    //交易详情布局
    private LinearLayout contentDetailLayout;
    //游戏名称
    private TextView gameNameText;
    //道具名称
    private TextView propNameText;
    //道具编号
    private TextView propNumberText;
    //道具原价
    private TextView originalPriceText;
    //道具折扣优惠
    private TextView propDiscountText;
    /**
     * Record read back from the arguments in onCreateView; fillData shows nothing more when it is
     * null.
     */
    private TransactionRecordModel record;


    /**
     * The record is stored as a Serializable under the key data, which onCreateView reads back.
     */
    public static TransactionDetailDialog newInstance(TransactionRecordModel model) {
        TransactionDetailDialog fragment = new TransactionDetailDialog();
        Bundle args = new Bundle();
        args.putSerializable("data", model);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtils.getLayoutId(getActivity(), "sy233transcation_detail_dialog"), null);
        record = (TransactionRecordModel) getArguments().getSerializable("data");
        setupView(view);
        setTitle("交易详情");
        // bindViews must run before fillData, since fillData writes to the fields it assigns.
        bindViews();
        fillData();
        return view;
    }

    private void bindViews() {
        amountText = (TextView) findViewByName("tv_order_money");
        orderDetailLayout = (LinearLayout) findViewByName("ll_order_detail");
        externalPayLayout = (LinearLayout) findViewByName("ll_external_pay");
        externalPayIcon = (ImageView) findViewByName("iv_external_pay_Image");
        externalPayTypeText = (TextView) findViewByName("tv_external_pay_type");
        externalMoneyText = (TextView) findViewByName("tv_external_money");
        balancePayLayout = (LinearLayout) findViewByName("ll_balance_pay");
        balanceMoneyText = (TextView) findViewByName("tv_balance_money");
        discountLayout = (LinearLayout) findViewByName("ll_discount_deduction");
        discountMoneyText = (TextView) findViewByName("tv_discount_money");
        privateMoneyLayout = (LinearLayout) findViewByName("ll_private_money");
        privateMoneyText = (TextView) findViewByName("tv_private_money");
        platformLayout = (LinearLayout) findViewByName("ll_platform_deduction");
        platformMoneyText = (TextView) findViewByName("tv_platform_money");
        typeText = (TextView) findViewByName("tv_transaction_type");
        payTypeLayout = (LinearLayout) findViewByName("ll_pay_type");
        payTypeText = (TextView) findViewByName("tv_pay_type");
        timeText = (TextView) findViewByName("tv_transaction_time");
        orderNumberText = (TextView) findViewByName("tv_transaction_order_number");
        gameOrderLayout = (LinearLayout) findViewByName("ll_game_order");
        gameOrderNumberText = (TextView) findViewByName("tv_game_order_number");
        descLayout = (LinearLayout) findViewByName("ll_transaction_desc");
        descText = (TextView) findViewByName("tv_transaction_desc_content");
        contentDetailLayout = (LinearLayout) findViewByName("ll_transacion_content_detail");
        gameNameText = (TextView) findViewByName("tv_game_name");
        propNameText = (TextView) findViewByName("tv_prop_name");
        propNumberText = (TextView) findViewByName("tv_prop_number");
        originalPriceText = (TextView) findViewByName("tv_original_price");
        propDiscountText = (TextView) findViewByName("tv_prop_discount");

    }

    // txTypes 交易类型：1 余额充值  2 游戏消费  3 平台币赠送  4 余额转账
    private void fillData() {
        // With a null record no text is set, including time and order number.
        if (record != null) {
            timeText.setText(record.getTime());
            orderNumberText.setText(record.getTxNumber());
            // Type 2 is game consumption, 1 balance recharge, 3 platform-coin grant and 4 balance
            // transfer; any other type sets only time and order number.
            if (record.getTxTypes() == 2) {
                typeText.setText("游戏消费");
                // Math.abs removes the record's sign before formatting, so an amount of -1200 is
                // formatted from 1200 and shown with 元.
                amountText.setText(MoneyFormat.formatMoney((long) Math.abs(record.getAmount())) + "元");

                contentDetailLayout.setVisibility(View.VISIBLE);
                gameOrderLayout.setVisibility(View.VISIBLE);
                gameOrderNumberText.setText(record.getGameOrderId());
                gameNameText.setText(record.getGameName());
                propNameText.setText(record.getItemName());
                propNumberText.setText(record.getItemId());
                originalPriceText.setText(MoneyFormat.formatMoney((long) Math.abs(record.getTxPrice())) + "元");
                // TextUtils.isEmpty treats both null and "" as no discount and shows 不打折.
                propDiscountText.setText(TextUtils.isEmpty(record.getTxDiscount()) ? "不打折" : record.getTxDiscount());
                // Each funding source below appears only when its amount is positive and is shown
                // with a leading minus as a deduction.
                if (record.getmMoney() > 0) {
                    // Pay type 1 is WeChat and 2 is Alipay; any other pay type leaves the external
                    // payment section untouched even when mMoney is positive.
                    if (record.getTxPayType() == 1) {
                        //微信支付
                        externalPayLayout.setVisibility(View.VISIBLE);
                        externalPayTypeText.setText("微信支付");
                        externalPayIcon.setImageResource(ResourceUtils.getMipmapId(activity, "sy233wx"));
                        externalMoneyText.setText("-" + MoneyFormat.formatMoney((long) record.getmMoney()) + "元");
                    } else if (record.getTxPayType() == 2) {
                        //支付宝支付
                        externalPayLayout.setVisibility(View.VISIBLE);
                        externalPayTypeText.setText("支付宝支付");
                        externalPayIcon.setImageResource(ResourceUtils.getMipmapId(activity, "sy233alipay"));
                        externalMoneyText.setText("-" + MoneyFormat.formatMoney((long) record.getmMoney()) + "元");
                    }

                }

                if (record.getvMoney() > 0) {
                    //余额
                    balancePayLayout.setVisibility(View.VISIBLE);
                    balanceMoneyText.setText("-" + MoneyFormat.formatMoney((long) record.getvMoney()) + "元");
                }
                if (record.getpMoney() > 0) {
                    //平台币
                    platformLayout.setVisibility(View.VISIBLE);
                    // Platform coins show the formatted money followed by the raw count, so pMoney
                    // 500 reads formatMoney(500) + 元(500个).
                    platformMoneyText.setText("-" + MoneyFormat.formatMoney((long) record.getpMoney()) + "元(" + record.getpMoney() + "个)");
                }
                if (record.getyMoney() > 0) {
                    //优惠券
                    discountLayout.setVisibility(View.VISIBLE);
                    discountMoneyText.setText("-" + MoneyFormat.formatMoney((long) record.getyMoney()) + "元");
                }
                if (record.getpGameMoney() > 0) {
                    //私金
                    privateMoneyLayout.setVisibility(View.VISIBLE);
                    privateMoneyText.setText("-" + MoneyFormat.formatMoney((long) record.getpGameMoney()) + "元");
                }

            } else if (record.getTxTypes() == 1) {

                // Recharges show only the pay method, limited to types 1 and 2; for other pay
                // types the section is shown with its text unset.
                typeText.setText("余额充值");
                amountText.setText(MoneyFormat.formatMoney((long) Math.abs(record.getAmount())) + "元");
                payTypeLayout.setVisibility(View.VISIBLE);
                switch (record.getTxPayType()) {
                    case 1://微信充值
                        payTypeText.setText("微信支付");
                        break;
                    case 2://支付宝充值
                        payTypeText.setText("支付宝支付");
                        break;
                }


            } else if (record.getTxTypes() == 3) {

                typeText.setText("平台币赠送");
                // Platform-coin grants are counted in units with 个, so the amount skips
                // MoneyFormat.
                amountText.setText(Math.abs(record.getAmount()) + "个");
                descLayout.setVisibility(View.VISIBLE);
                descText.setText(record.getTxDesc());

            } else if (record.getTxTypes() == 4) {

                typeText.setText("余额转账");
                // Transfers format the amount like type 2 but show the description instead of a
                // breakdown.
                amountText.setText(MoneyFormat.formatMoney((long) Math.abs(record.getAmount())) + "元");
                descLayout.setVisibility(View.VISIBLE);
                descText.setText(record.getTxDesc());

            }
        }


    }


    @Override
    public String getDialogName() {
        return "TransactionDetailDialog";
    }
}
