/*
 * A balance snapshot that UserInfo.setMoney copies field by field; disDec starts as null here.
 */
package cn.sy233.sdk.usercenter.model;

public class UserBalance {

    public int pMoney;

    public int vMoney;

    public int pGameMoney;

    public boolean isPayPwd;

    public int totalcoupon;

    public String disDec;

    public int disVal;
}
