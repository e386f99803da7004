package cn.sy233.sdk.sdkcallback;

/**
 * A payment's outcome: 0 paid, -1 failed, -2 cancelled.
 */
public interface IPayResultCallback {
    /**
     * status is 0, -1 or -2 as listed above.
     */
    void payResult(int status, String message);
}
