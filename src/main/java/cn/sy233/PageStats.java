/*
 * Static helpers that turn page and custom events into ReportEvent records and queue them on
 * ReportManager, which uploads them. markPageStart and reportPageEnd share pauseTime, so a page
 * end measures the time since the last recorded start.
 */
package cn.sy233;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class PageStats {
    private static long pauseTime = 0;

    /**
     * Skips the report when no start was ever marked or the gap is 864000000 ms (ten days) or
     * more. pauseTime is not reset, so a second end without a new start measures from the same
     * start.
     */
    public static void reportPageEnd(Context context) {
        long rpTime = System.currentTimeMillis() - pauseTime;
        if (pauseTime == 0 || rpTime >= 864000000) {
            return;
        }
        ReportEvent event = new ReportEvent();
        String simpleName = context.getClass().getSimpleName();
        event.type = 1;
        event.activityName = simpleName;
        event.duration = rpTime;
        event.time = System.currentTimeMillis();
        ReportManager.getInstance(context).addEvent(event);
    }

    public static void reportAppStart(Context context) {

    }

    public static void markPageStart(Context context) {
        pauseTime = System.currentTimeMillis();
    }

    public static void reportError(Context context, String errMsg) {
        ReportManager.getInstance(context).addError(errMsg);
    }

    public static void reportPageStart(Context context, String name) {
        ReportEvent event = new ReportEvent();
        event.type = 0;
        event.activityName = name;
        event.time = System.currentTimeMillis();
        ReportManager.getInstance(context).addEvent(event);
    }

    public static void reportCurrentPageStart(Context context) {
        reportPageStart(context, context.getClass().getSimpleName());
    }

    public static void reportEvent(Context context, String eventId) {
        reportEventWithParams(context, eventId, new HashMap<String, Object>());
    }

    public static void reportEventWithParams(Context context, String eventId, Map<String, Object> params) {
        reportTimedEvent(context, eventId, params, 0);
    }

    /**
     * Both reportEvent and reportEventWithParams end here with duration 0, and reportEvent passes
     * a fresh empty map.
     */
    public static void reportTimedEvent(Context context, String eventId, Map<String, Object> params, int duration) {
        ReportEvent event = new ReportEvent();
        event.time = System.currentTimeMillis();
        event.type = 3;
        event.eventId = eventId;
        event.eventParams = params;
        event.eventDuration = duration;
        ReportManager.getInstance(context).addEvent(event);
    }

}
