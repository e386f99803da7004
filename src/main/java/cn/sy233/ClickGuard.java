package cn.sy233;

public class ClickGuard {
    private static long lastClickTime;
    private static final long CLICK_INTERVAL = 1200;

    public static boolean tryAcquire() {
        boolean b = false;
        if (System.currentTimeMillis() - lastClickTime > CLICK_INTERVAL) {
            lastClickTime = System.currentTimeMillis();
            b = true;
        }
        return b;
    }

    public static void reset() {
        lastClickTime = 0;
    }
}
