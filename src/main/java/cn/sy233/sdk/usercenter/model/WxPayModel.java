/*
 * A serializable payment order holding trade details, a web payment URL with its referer, and the
 * prepay id, nonce, timestamp, partner id, signature and package string. Every string except appId
 * starts empty.
 */
package cn.sy233.sdk.usercenter.model;

import java.io.Serializable;

public class WxPayModel implements Serializable {
    public String appId;

    //此次交易编号
    public String tradeNo="";

    public String tradeType="";

    public String referer="";

    public String mwwebUrl="";

    public boolean isPaypassword;

    //预支付码.调起微信的秘钥
    public String prepayid="";

    //随机码.调起微信的秘钥
    public String nonceStr="";

    //时间戳.调起微信的秘钥
    public String timeStamp="";

    //商家编号.调起微信的秘钥
    public String partnerid="";

    //签名字符串.调起微信的秘钥
    public String sign="";//签名

    //预支付包名
    public String packageStr="";
}
