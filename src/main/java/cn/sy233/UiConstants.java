/*
 * Shared color ints and Chinese UI strings. Most strings are String.format templates with one %1$s
 * argument, and several contain inline HTML font and strong tags, which appear styled only when
 * the text is parsed as HTML.
 */
package cn.sy233;

import android.graphics.Color;

/**
 * UI颜色以及文字常量封装
 */
public class UiConstants {
    /**
     * Color.parseColor runs once at class load. Six-digit forms are fully opaque, and eight-digit
     * forms carry their own alpha; for example, translucentBlackColor has alpha B4.
     */
    public static final int primaryColor = Color.parseColor("#20c2cc");
    public static final int whiteColor = Color.parseColor("#ffffff");
    public static final int lightGrayColor = Color.parseColor("#FFEDEDED");
    public static final int translucentBlackColor = Color.parseColor("#B4000000");
    public static final int darkTextColor = Color.parseColor("#303030");
    public static final int darkTextColorAlt = Color.parseColor("#303030");
    public static final int grayColor = Color.parseColor("#C9C9C9");

    /**
     * For example, String.format(itemCostFormat, "6") gives "道具需花费: <font
     * color='#666666'>6元</font>".
     */
    public static final String itemCostFormat = "道具需花费: <font color='#666666'>%1$s元</font>";
    public static final String walletBalanceFormat = "钱包所剩余额%1$s元,确定购买吗?";
    public static final String remainingCountFormat = "剩余数量：%1$s";
    public static final String expireTimeFormat = "过期时间：%1$s";
    public static final String claimGiftText = "领取礼包";
    public static final String claimNowText = "立即领取";
    public static final String copyGiftText = "复制礼包";
    public static final String rechargeText = "充值";
    public static final String rechargeAmountLabel = "充值金额（单位：元）";
    /**
     * The 1～9999 range appears only in this hint text; nothing in these constants enforces it.
     */
    public static final String customAmountHint = "自定义金额(1～9999)";
    public static final String inputRechargeAmountHint = "请输入充值金额";
    public static final String paymentMethodLabel = "支付方式";
    public static final String wechatPayLabel = "微信支付（推荐）";
    public static final String alipayLabel = "支付宝";
    public static final String payNowText = "立即支付";
    public static final String generatingOrderText = "生成订单中...";
    public static final String couponAvailableFormat = "<font ><strong>%1$s</strong>张可用</font>";
    public static final String buyItemTitle = "购买道具";
    /**
     * The preset amount choices are strings in ascending order.
     */
    public static final String amountOptions[] = new String[]{"10", "100", "500"};
    public static final String priceInParenFormat = "(￥%1$s)";
    public static final String yuanFormat = "%1$s元";
    public static final String yenAmountFormat = "￥%1$s";
    public static final String negativeYenFormat = "-￥%1$s";
    public static final String negativeYenFormatAlt = "-￥%1$s";
    /**
     * For example, formatting with "3.50" gives bold red "-￥3.50" once parsed as HTML.
     */
    public static final String negativeRedYenFormat = "<strong><font color=#e62b00>-￥%1$s</font></strong>";
    public static final String redYenFormat = "<strong><font color=#e62b00>￥%1$s</font></strong>";
    public static final String fontCountFormat = "<font >%1$s</font>";
}
