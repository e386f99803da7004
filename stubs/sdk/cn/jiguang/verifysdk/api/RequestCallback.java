// Stand-in for the carrier one-key-login service's (JVerification) public API: RequestCallback.
package cn.jiguang.verifysdk.api;

public interface RequestCallback<T> {
    void onResult(int code, T content);
}
