/*
 * Carries a single integer status, which is zero until set.
 */
package cn.sy233.sdk.usercenter.model;

public class ParseStatu {
    public int status;
}
