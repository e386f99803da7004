// Stand-in for the carrier one-key-login service's (JVerification) public API: VerifyListener.
package cn.jiguang.verifysdk.api;

public interface VerifyListener {
    void onResult(int code, String content, String operator);
}
