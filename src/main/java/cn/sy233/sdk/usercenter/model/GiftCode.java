/*
 * Wraps a single gift code string, which is null until assigned.
 */
package cn.sy233.sdk.usercenter.model;

public class GiftCode {

    public String giftCode;
}
