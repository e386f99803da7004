// Stand-in for the QuickSDK host program: the notifier for a switch of account, told as a login.
package com.quicksdk.notifier;

public interface SwitchAccountNotifier extends LoginNotifier {
}
