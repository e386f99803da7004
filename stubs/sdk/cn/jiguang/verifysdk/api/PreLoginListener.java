// Stand-in for the carrier one-key-login service's (JVerification) public API: PreLoginListener.
package cn.jiguang.verifysdk.api;

public interface PreLoginListener {
    void onResult(int code, String message);
}
