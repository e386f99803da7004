/*
 * Routes SDK log messages to Android's Log under one fixed tag and prefixes each with the caller's
 * tag in brackets. Debug and info output appears only when SdkConfig.DEBUG is set. Warn and error
 * always log, and the verbose, trace, notice and fatal methods do nothing.
 */
package cn.jiguang.verifysdk.net;

import android.util.Log;

import cn.jiguang.verifysdk.SdkConfig;

public class VerifyLog {
    private static final String JIGUANG_VERIFICATION = "JIGUANG-VERIFICATION";

    /**
     * Checks to see whether or not a log is loggable at the specified level.
     */
    private static boolean isLoggable(int level) {
        // Each level passed in here (DEBUG, INFO, WARN, ERROR) is at least Log.DEBUG, so this
        // check returns true for every call.
        return level >= Log.DEBUG;
    }

    /**
     * VERBOSE
     */
    public static void verboseLog(String tag, String msg) {
    }

    /**
     * TRACE
     */
    public static void traceLog(String tag, String msg) {
    }

    /**
     * 用于在开发阶段输出的调试信息
     */
    public static void debugLog(String tag, String msg) {
        if(SdkConfig.DEBUG) {
            if(isLoggable(Log.DEBUG)) {
                // Output looks like "[HttpUtils] message" under the JIGUANG-VERIFICATION tag.
                Log.d(JIGUANG_VERIFICATION, "[" + tag + "] " + msg);
            }
        }
    }

    /**
     * INFO
     */
    public static void infoLog(String tag, String msg) {
        if(SdkConfig.DEBUG) {
            if(isLoggable(Log.INFO)) {
                Log.i(JIGUANG_VERIFICATION, "[" + tag + "] " + msg);
            }
        }
    }

    /**
     * NOTICE
     */
    public static void noticeLog(String tag, String msg) {
    }

    /**
     * WARN
     */
    public static void warnLog(String tag, String msg) {
        if(isLoggable(Log.WARN)) {
            Log.w(JIGUANG_VERIFICATION, "[" + tag + "] " + msg);
        }
    }

    /**
     * fatal
     */
    public static void fatalLog(String tag, String msg) {
    }

    /**
     * ERROR
     */
    public static void errorLog(String tag, String msg) {
        if(isLoggable(Log.ERROR)) {
            Log.e(JIGUANG_VERIFICATION, "[" + tag + "] " + msg);
        }
    }
}
