/*
 * A serializable gift record. Its string fields start empty, and its expiry time, counts and
 * received flag start at zero or false.
 */
package cn.sy233.sdk.usercenter.model;

import java.io.Serializable;

public class GiftModel implements Serializable {

    public String giftId = "";

    public String giftIcon = "";

    public String giftName = "";

    public String giftDetail = "";

    public String giftCode = "";

    public String giftUsage = "";

    public long expireData;

    public int giftCount;

    public int giftRemain;

    public boolean isReceive;
}
