package cn.jiguang.verifysdk;

/**
 * DEBUG is a mutable static, so setting it from anywhere changes VerifyLog output for the whole
 * process.
 */
public class SdkConfig {
    /**
     * Debug and info logs of VerifyLog are printed only while this is true.
     */
    public static boolean DEBUG = false;
}
