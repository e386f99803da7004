/*
 * Holds a list of gifts; unlike the coupon holder, this list starts as null.
 */
package cn.sy233.sdk.usercenter.model;

import java.util.List;

public class GiftParser {

    public List<GiftModel> gifts;

}
