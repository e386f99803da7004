// Stand-in for the QuickSDK host program: the notifier through which the host tells the game the
// logout's outcome.
package com.quicksdk.notifier;

public interface LogoutNotifier {
    void onSuccess();

    void onFailed(String message, String trace);
}
