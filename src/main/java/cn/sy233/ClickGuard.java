/*
 * Throttles actions via a shared static timestamp: tryAcquire succeeds only after more than 1200
 * ms since its last success; reset re-enables it.
 */
package cn.sy233;

public class ClickGuard {
    private static long lastClickTime;
    private static final long CLICK_INTERVAL = 1200;

    public static boolean tryAcquire() {
        boolean acquired = false;
        if (System.currentTimeMillis() - lastClickTime > CLICK_INTERVAL) {
            lastClickTime = System.currentTimeMillis();
            acquired = true;
        }
        return acquired;
    }

    public static void reset() {
        lastClickTime = 0;
    }
}
