/*
 * Public fields for one payment order: app id, response body, trade number and type, and a
 * pay-password flag.
 */
package cn.sy233.sdk.usercenter.model;

public class AlipayModel {
    public String appId;

    public String responseBody;

    public String tradeNo;

    public String tradeType;

    public boolean isPaypassword;
}
