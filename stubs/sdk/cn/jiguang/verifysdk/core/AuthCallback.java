// Stand-in for the carrier one-key-login service's (JVerification) core: AuthCallback, the auth page's
// back channel, through which a custom view closes the page.
package cn.jiguang.verifysdk.core;

public interface AuthCallback {
    void finishAuthPage();
}
