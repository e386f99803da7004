/*
 * Pairs a user id with its token string; both default to empty.
 */
package cn.sy233.sdk.usercenter.model;

public class Token {

    public String uid = "";

    public String token = "";
}
