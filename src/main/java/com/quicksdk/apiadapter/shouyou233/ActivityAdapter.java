/*
 * Holds the adapter's log tag in a public, changeable static field.
 */
package com.quicksdk.apiadapter.shouyou233;

public class ActivityAdapter {
    public static String logTag = "shouyou233";
}
