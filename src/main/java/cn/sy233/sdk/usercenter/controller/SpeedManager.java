package cn.sy233.sdk.usercenter.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import cn.sy233.CallbackDispatcher;
import cn.sy233.sdk.usercenter.model.SpeedModel;

/**
 * The game speed-up: hooks the native speed library named by the server's config, keeps the chosen
 * level and whether it is applied, and goes back to normal speed when a disabled time window starts.
 */
public class SpeedManager {
    /**
     * A speed of 1 runs the game at its own pace.
     */
    private static final float NORMAL_SPEED = 1;
    private static SpeedManager instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Runnable> disableTasks = new ArrayList<>();
    private SpeedModel model;
    private int speedLevel = 1;
    private boolean boosting;
    private String hookedSo;
    private int hookedFunction;

    /**
     * One instance per process, created on the first call.
     */
    public static synchronized SpeedManager getInstance(Context context) {
        if (instance == null) {
            instance = new SpeedManager();
        }
        return instance;
    }

    /**
     * Loads the library and hooks its function; boost applies the given level at once, otherwise
     * the game keeps its normal speed. A hook already in place keeps its speed. Throws
     * UnsatisfiedLinkError when the library can't be loaded.
     */
    public void applyHook(String hookSo, int hookFunction, boolean boost, int level) {
        // The same library and function already hooked: return at once, keeping the current boost
        // state and speed; level is ignored.
        if (hookSo.equals(hookedSo) && hookFunction == hookedFunction) {
            return;
        }
        // The fields change only after load and hook both succeed, so a failed load leaves the
        // previous hook recorded.
        SpeedHookNative.load(hookSo);
        SpeedHookNative.hook(hookFunction);
        hookedSo = hookSo;
        hookedFunction = hookFunction;
        boosting = boost;
        SpeedHookNative.setSpeed(boost ? level : NORMAL_SPEED);
    }

    public void setModel(SpeedModel model) {
        this.model = model;
        // Old timers are cancelled first so a replaced model never fires twice. A null model only
        // cancels.
        cancelDisableTasks();
        if (model != null && model.disableTimes != null) {
            for (SpeedModel.DisableTime disableTime : model.disableTimes) {
                scheduleDisable(disableTime);
            }
        }
    }

    private void scheduleDisable(final SpeedModel.DisableTime disableTime) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Runs on the main looper. It drops itself from the list and then schedules the
                // same minute again, so each window fires once a day until cancelled.
                disableTasks.remove(this);
                resetSpeed();
                CallbackDispatcher.getInstance().dispatch("configUpdate", "SpeedPopup", true, model);
                scheduleDisable(disableTime);
            }
        };
        disableTasks.add(task);
        handler.postDelayed(task, millisUntil(disableTime.startTime));
    }

    /**
     * Time from now to the next moment the clock reads the given minute of the day.
     */
    static long millisUntil(int minuteOfDay) {
        Calendar now = Calendar.getInstance();
        Calendar next = (Calendar) now.clone();
        next.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60);
        next.set(Calendar.MINUTE, minuteOfDay % 60);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // A minute that is now or already past today moves to tomorrow. At 10:30, minute 600
        // (10:00) is 23.5 hours away.
        if (!next.after(now)) {
            next.add(Calendar.DAY_OF_MONTH, 1);
        }
        return next.getTimeInMillis() - now.getTimeInMillis();
    }

    public void cancelDisableTasks() {
        for (Runnable task : disableTasks) {
            handler.removeCallbacks(task);
        }
        disableTasks.clear();
    }

    public int getSpeedLevel() {
        return speedLevel;
    }

    /**
     * The level is always stored but applied only while boosting. Otherwise applyForced uses it
     * later.
     */
    public void setSpeedLevel(int speedLevel) {
        this.speedLevel = speedLevel;
        if (boosting) {
            SpeedHookNative.setSpeed(speedLevel);
        }
    }

    public boolean isBoosting() {
        return boosting;
    }

    public void applyForced() {
        boosting = true;
        SpeedHookNative.setSpeed(speedLevel);
    }

    public void resetSpeed() {
        boosting = false;
        SpeedHookNative.setSpeed(NORMAL_SPEED);
    }
}
