/*
 * Mutable record of one analytics event that ReportManager sorts by type into upload batches;
 * defaults give the strings and the map a non-null start.
 */
package cn.sy233;

import java.util.Collections;
import java.util.Map;

public class ReportEvent {
    public long id;
    public long time = 0;
    // 0 open, 1 activity, 2 pager, 3 custom event
    public int type;
    public String activityName = "";
    public String pagerName = "";
    public int openCount = 0;
    public long duration = 0;
    public String eventId = "";
    /**
     * The default empty map is immutable, so assign a new map instead of adding to it.
     */
    public Map<String, Object> eventParams = Collections.emptyMap();
    public int eventDuration = 0;
    public int state = 0;
    public int extra = 0;

    /**
     * Lists every field except extra.
     */
    @Override
    public String toString() {
        return "ReportEvent{" +
                "id=" + id +
                ", time=" + time +
                ", type=" + type +
                ", activityName='" + activityName + '\'' +
                ", pagerName='" + pagerName + '\'' +
                ", openCount=" + openCount +
                ", duration=" + duration +
                ", eventId='" + eventId + '\'' +
                ", eventParams=" + eventParams +
                ", eventDuration=" + eventDuration +
                ", state=" + state +
                '}';
    }
}
