package cn.sy233;

import android.text.TextUtils;
import android.util.Log;

/**
 * 日志类，可通过 logTag 设置TAG
 */
public class Logger {

    /**
     * 设置日志TAG
     */
    public static String logTag = "x_log";

    /**
     * 日志是否启用
     */
    public static boolean logEnabled = true;

    private Logger() {
    }

    /**
     * 获取调用log函数的方法所在的类，主要函数，行数
     *
     * @return the current tracing info
     */
    private static String getCallerTag() {
        // Index 0 is this method and index 1 is the public log method, so 2 is that method's
        // caller. Calling getCallerTag through any extra layer would shift this index.
        StackTraceElement target = new Throwable().getStackTrace()[2];
        String fullClassName = target.getClassName();
        String shortClassName = fullClassName.substring(fullClassName.lastIndexOf(".")
                + 1);
        String methodName = target.getMethodName();
        int lineNumber = target.getLineNumber();

        // For example, cn.sy233.Foo.bar at line 42 gives "Foo.bar(L:42)", which becomes
        // "x_log:Foo.bar(L:42)" while logTag is non-empty.
        String tag = String.format("%s.%s(L:%d)", shortClassName, methodName, lineNumber);
        if (!TextUtils.isEmpty(logTag)) {
            tag = logTag + ":" + tag;
        }
        return tag;
    }

    /**
     * 打印debug日志
     *
     * @param msg 日志内容
     */
    public static void logDebug(String msg) {
        // When logging is disabled the stack capture is skipped too, so a disabled call costs only
        // this flag check.
        if (logEnabled) {
            Log.d(getCallerTag(), msg);
        }
    }

    /**
     * 打印debug调试日志
     *
     * @param msg 日志内容
     * @param tr  异常栈轨迹
     */
    public static void logDebug(String msg, Throwable tr) {
        if (logEnabled) {
            Log.d(getCallerTag(), msg, tr);
        }
    }

    /**
     * 打印错误日志
     *
     * @param msg 错误日志内容
     */
    public static void logError(String msg) {
        if (logEnabled) {
            Log.e(getCallerTag(), msg);
        }
    }

    /**
     * 打印错误日志
     *
     * @param msg 日志内容
     * @param tr  异常栈轨迹
     */
    public static void logError(String msg, Throwable tr) {
        if (logEnabled) {
            Log.e(getCallerTag(), msg, tr);
        }
    }

    /**
     * 打印信息类日志
     *
     * @param msg 信息类日志内容
     */
    public static void logInfo(String msg) {
        if (logEnabled) {
            Log.i(getCallerTag(), msg);
        }
    }

    /**
     * 打印信息类日志
     *
     * @param msg 日志内容
     * @param tr  异常栈轨迹
     */
    public static void logInfo(String msg, Throwable tr) {
        if (logEnabled) {
            Log.i(getCallerTag(), msg, tr);
        }
    }

    /**
     * 打印调试类日志
     *
     * @param msg 详细信息类日志内容
     */
    public static void logVerbose(String msg) {
        if (logEnabled) {
            Log.v(getCallerTag(), msg);
        }
    }

    /**
     * 打印调试类日志
     *
     * @param msg 详细信息类日志内容
     * @param tr  异常栈轨迹
     */
    public static void logVerbose(String msg, Throwable tr) {
        if (logEnabled) {
            Log.v(getCallerTag(), msg, tr);
        }
    }

    /**
     * 打印警告类日志
     *
     * @param msg 警告类日志内容
     */
    public static void logWarn(String msg) {
        if (logEnabled) {
            Log.w(getCallerTag(), msg);
        }
    }

    /**
     * 打印警告类日志
     *
     * @param msg 日志内容
     * @param tr  异常栈轨迹
     */
    public static void logWarn(String msg, Throwable tr) {
        if (logEnabled) {
            Log.w(getCallerTag(), msg, tr);
        }
    }

    /**
     * 打印警告类日志
     *
     * @param tr 异常栈轨迹
     */
    public static void logWarn(Throwable tr) {
        if (logEnabled) {
            Log.w(getCallerTag(), tr);
        }
    }

    /**
     * 打印不可能发生的日志
     *
     * @param msg 日志内容
     */
    public static void logWtf(String msg) {
        if (logEnabled) {
            Log.wtf(getCallerTag(), msg);
        }
    }

    /**
     * 打印不可能发生的日志
     *
     * @param msg 日志内容
     * @param tr  异常栈轨迹
     */
    public static void logWtf(String msg, Throwable tr) {
        if (logEnabled) {
            Log.wtf(getCallerTag(), msg, tr);
        }
    }

    /**
     * 打印不可能发生的日志
     *
     * @param tr 异常栈轨迹
     */
    public static void logWtf(Throwable tr) {
        if (logEnabled) {
            Log.wtf(getCallerTag(), tr);
        }
    }
}
