/*
 * Passes a Throwable on to ExUtils.printThrowableInfo unchanged.
 */
package com.quicksdk.apiadapter.shouyou233;

import com.quicksdk.ex.ExUtils;

public class SdkAdapter {
    public static void printThrowableInfo(Throwable t) {
        ExUtils.printThrowableInfo(t);
    }
}
