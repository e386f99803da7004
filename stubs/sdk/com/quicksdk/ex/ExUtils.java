// Stand-in for the QuickSDK host program's error helper: it logs the throwable.
package com.quicksdk.ex;

import android.util.Log;

public class ExUtils {
    public static void printThrowableInfo(Throwable t) {
        Log.e("QuickSDK", String.valueOf(t.getMessage()), t);
    }
}
