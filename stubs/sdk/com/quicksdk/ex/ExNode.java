// Stand-in for the QuickSDK host program: where in the host an error was caught.
package com.quicksdk.ex;

public enum ExNode {
    LOGIN, LOGOUT
}
