/*
 * Holds the settings for the speed-up feature and the daily minute ranges during which it is
 * blocked. isDisable finds the range that contains the current local time, and getDisableTime
 * renders such a range as text.
 */
package cn.sy233.sdk.usercenter.model;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class SpeedModel implements Serializable {

    //是否开启加速的功能
    public boolean isEnable = false;

    //hook用到的so库名字
    public String hookSo = "";

    public int hookFunction;

    public static class DisableTime implements Serializable {
        //开始的分钟
        public int startTime;
        //停止的分钟
        public int endTime;
    }

    /**
     * A null or empty list means there is no blocked period.
     */
    public List<DisableTime> disableTimes;

    //返回当前时间所在的禁用时间段，不在任何禁用时间段内返回null
    public DisableTime isDisable() {
        if(disableTimes==null || disableTimes.size()==0) return null;
        Calendar calendar=Calendar.getInstance();
        calendar.setTime(new Date());
        // Minutes since local midnight; for example, 14:35 gives 14*60+35 = 875, which is then
        // checked against each range inclusively at both ends.
        int min=calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        // The first matching range wins; a range whose start is greater than its end, such as one
        // that spans midnight, never matches.
        for(DisableTime disableTime : disableTimes) {
            if(disableTime.startTime<=min && min<=disableTime.endTime) {
                return disableTime;
            }
        }
        return null;
    }

    /**
     * Formats a range as HH:MM-HH:MM with zero padding; for example, startTime 75 and endTime 605
     * give 01:15-10:05.
     */
    public String getDisableTime(SpeedModel.DisableTime disableTime) {
        int startH=disableTime.startTime / 60;
        int startM=disableTime.startTime % 60;
        int endH=disableTime.endTime / 60;
        int endM=disableTime.endTime % 60;
        String startTime = (startH < 10 ? "0" + startH : startH) + ":" + (startM < 10 ? "0" + startM : startM);
        String endTime = (endH < 10 ? "0" + endH : endH) + ":" + (endM < 10 ? "0" + endM : endM);
        return startTime+"-"+ endTime;
    }

}
