// Stand-in for the QuickSDK host program's error collector: it logs what it is given.
package com.quicksdk.ex;

import android.util.Log;

public class ExCollector {
    public static void reportError(Exception e, ExNode node) {
        Log.e("QuickSDK", "error at " + node, e);
    }
}
