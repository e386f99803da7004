/*
 * A page of coupons plus their total; the default list is immutable and empty.
 */
package cn.sy233.sdk.usercenter.model;

import java.util.Collections;
import java.util.List;

public class CouponParser {
    public List<CouponModel> couponList = Collections.emptyList();
    public int couponTotal;
}
