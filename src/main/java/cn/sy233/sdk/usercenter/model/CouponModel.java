/*
 * A serializable coupon record with display text, a money threshold and a discount, and the game
 * it applies to. couponType is meant to hold one of the three constants at the bottom of the
 * class. gameName defaults to the all-games label until a specific game is set.
 */
package cn.sy233.sdk.usercenter.model;

import java.io.Serializable;

public class CouponModel implements Serializable {

    public String couponId = "";

    public String couponName = "";

    public String couponDesc = "";

    public String limitTime = "";

    public String useTime = "";

    public int reduceMoney;

    public boolean isallplatform;

    public int limitMoney;

    /**
     * The default of 0 equals DISCOUNT_COUPON; FULL_COUPON is 1 and CASH_COUPON is 2.
     */
    public int couponType = 0;

    public int couponDiscount = 0;

    public boolean isNull;
    public boolean isSelect;
    public boolean isUsed;
    public String gameid = "";
    public String gameName = "所有游戏可用";
    public int couponPrice;

    public final static int DISCOUNT_COUPON = 0;

    public final static int FULL_COUPON = 1;

    public final static int CASH_COUPON = 2;
}
