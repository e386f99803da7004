package cn.sy233;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;

import cn.sy233.sdk.usercenter.controller.SpeedHookNative;
import cn.sy233.sdk.usercenter.controller.SpeedManager;
import cn.sy233.sdk.usercenter.model.SpeedModel;

public class SpeedTest extends SdkTestCase {

    /**
     * Turns speed on in the server's next config answers, with library game_clock and hook
     * function 3. SpeedHookNative's recorded values go back to their idle state because
     * SdkTestCase does not reset them, so the assertions read only what this test's start writes.
     */
    private void enableSpeed() {
        server.speedConfig.put("isEnable", true);
        server.speedConfig.put("hookSo", "game_clock");
        server.speedConfig.put("hookFunction", 3);
        SpeedHookNative.loadedLibrary = null;
        SpeedHookNative.hookedFunction = -1;
        SpeedHookNative.speed = 1;
    }

    /**
     * Minutes since local midnight, 0 to 1439, on the same scale as a window's startTime and
     * endTime; at 13:45 it gives 13 × 60 + 45 = 825.
     */
    private static int minuteNow() {
        Calendar now = Calendar.getInstance();
        return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
    }

    /**
     * Replaces the server's disable windows with a single window running from start to end, both
     * in minutes.
     */
    private void disableFrom(int start, int end) {
        JSONObject window = new JSONObject();
        window.put("startTime", start);
        window.put("endTime", end);
        JSONArray windows = new JSONArray();
        windows.add(window);
        server.speedConfig.put("disableTimes", windows);
    }

    /** The SDK starts and has applied the server's speed config. */
    private void start() throws Exception {
        // initSdk returns once the config request has gone out; waiting for the cached speedConfig
        // means its answer has been handled, and the 500 ms idle lets anything that answer posted
        // run.
        initSdk();
        until(() -> CacheManager.getInstance().get("speedConfig") != null);
        idleFor(500);
    }

    private View speedBall() throws Exception {
        // Reads SdkMain's private speedFloatingButton, then that object's own rootLayout.
        return (View) field(field(SdkMain.getInstance(), "speedFloatingButton"), "rootLayout");
    }

    private void tapBall() throws Exception {
        // Clicks the child whose id is 7824 inside the ball's layout; the 100 ms idle lets the
        // click's posted work run.
        speedBall().findViewById(7824).performClick();
        idleFor(100);
    }

    private PopupWindow popup() {
        // The popup most recently shown by the application, or null when none has been shown in
        // this test.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private View inPopup(String idName) {
        return popup().getContentView().findViewById(
                activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
    }

    @Test
    public void enabledConfigHooksTheLibraryShowsTheBallAndIsKeptForTheNextStart() throws Exception {
        enableSpeed();
        start();
        assertEquals("game_clock", SpeedHookNative.loadedLibrary);
        assertEquals(3, SpeedHookNative.hookedFunction);
        assertEquals(1, SpeedHookNative.speed, 0);
        assertEquals(View.VISIBLE, speedBall().getVisibility());

        // Drops only the SdkMain and SpeedManager instances, so the cache still holds this run's
        // speedConfig and the next init acts as a new start of the same game.
        for (Class<?> type : new Class<?>[]{SdkMain.class, SpeedManager.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        SpeedHookNative.loadedLibrary = null;
        // The config request now fails and loadedLibrary is cleared, so a library set again can
        // only come from the kept config. initSdk's wait is already met by the earlier request, so
        // this must happen within init or its first 20 ms turn.
        server.fail("/sdk/game/getFastMode", 500, "busy");
        initSdk();
        assertEquals("game_clock", SpeedHookNative.loadedLibrary);
    }

    @Test
    public void disabledConfigShowsNoBallAndAnOldBallSaysUnavailable() throws Exception {
        enableSpeed();
        // An empty hookSo loads no library, yet the ball is still shown.
        server.speedConfig.put("hookSo", "");
        start();
        assertNull(SpeedHookNative.loadedLibrary);
        assertEquals(View.VISIBLE, speedBall().getVisibility());
        // The next config answer turns speed off. The first tap fetches it as the second
        // getFastMode request, after which no popup is showing, and the following tap only toasts
        // that speed is unavailable.
        server.speedConfig.put("isEnable", false);
        tapBall();
        until(() -> server.count("/sdk/game/getFastMode") == 2);
        idleFor(200);
        assertFalse(popup().isShowing());
        tapBall();
        assertEquals("加速不可用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void popupMovesTheLevelWithinBoundsAndStartsAndStops() throws Exception {
        enableSpeed();
        start();
        tapBall();
        assertTrue(popup().isShowing());
        assertEquals("x1", ((TextView) inPopup("sy233_tv_speed")).getText().toString());
        // Two presses of sub from x1 end at x0, the lower bound. Eleven presses of add from x0
        // would reach 11 but show x10, so the level stops at 10.
        inPopup("sy233_bt_sub").performClick();
        inPopup("sy233_bt_sub").performClick();
        assertEquals("x0", ((TextView) inPopup("sy233_tv_speed")).getText().toString());
        for (int i = 0; i < 11; i++) {
            inPopup("sy233_bt_add").performClick();
        }
        assertEquals("x10", ((TextView) inPopup("sy233_tv_speed")).getText().toString());
        // bt_stop starts the boost at the shown level, setting SpeedHookNative.speed to 10; on the
        // reopened popup the same button stops it and speed returns to 1.
        inPopup("sy233_bt_stop").performClick();
        assertEquals(10, SpeedHookNative.speed, 0);
        popup().dismiss();

        tapBall();
        assertEquals("x10", ((TextView) inPopup("sy233_tv_speed")).getText().toString());
        assertTrue(SpeedManager.getInstance(activity).isBoosting());
        inPopup("sy233_bt_stop").performClick();
        assertEquals(1, SpeedHookNative.speed, 0);
    }

    @Test
    public void insideADisabledWindowNoPopupOpens() throws Exception {
        enableSpeed();
        // A one-minute window whose start and end are both the current minute.
        int now = minuteNow();
        disableFrom(now, now);
        start();
        // If the minute changed while the SDK started, the window is already over and the
        // assertions are skipped.
        int seen = minuteNow();
        tapBall();
        if (seen == now) {
            // The toast ends with the disabled-period text, and popup() being null shows that no
            // popup was created in this test at all.
            assertTrue(ShadowToast.getTextOfLatestToast().endsWith("时段禁止加速"));
            assertNull(popup());
        }
    }

    @Test
    public void configWithTheCurrentWindowClosesTheNewPopupAndResets() throws Exception {
        enableSpeed();
        start();
        tapBall();
        // Starts a boost and closes the popup. That tap also fetched the config a second time, and
        // its answer is awaited before the window changes.
        inPopup("sy233_bt_stop").performClick();
        PopupWindow first = popup();
        first.dismiss();
        until(() -> server.count("/sdk/game/getFastMode") == 2);
        idleFor(200);
        int now = minuteNow();
        // The window covers this minute and the next; % 1440 wraps 1439 to 0 at midnight.
        disableFrom(now, (now + 1) % 1440);
        tapBall();
        PopupWindow open = popup();
        // A new popup opens on this tap. When the refetched config with the current window
        // arrives, the popup is closed, the boost stopped and speed set back to 1.
        assertTrue(open != first);
        until(() -> !open.isShowing() && !SpeedManager.getInstance(activity).isBoosting());
        assertEquals(1, SpeedHookNative.speed, 0);
    }

    @Test
    public void aWindowStartResetsTheSpeedUnlessTheGameEnded() throws Exception {
        enableSpeed();
        // The window opens two minutes from now and lasts one minute; at 23:59 (1439) it runs from
        // 1 to 2.
        int start = (minuteNow() + 2) % 1440;
        disableFrom(start, (start + 1) % 1440);
        start();
        // The config object cached by start, compared by reference to tell when the tap's reload
        // has replaced it.
        Object loaded = CacheManager.getInstance().get("speedConfig");
        tapBall();
        inPopup("sy233_bt_stop").performClick();
        assertTrue(SpeedManager.getInstance(activity).isBoosting());
        // the tap reloads the config, and its answer sets the window again: it comes before the end
        until(() -> CacheManager.getInstance().get("speedConfig") != loaded);
        // After onDestroy, four minutes of looper time pass the window's start and the boost is
        // kept.
        SdkMain.getInstance().onDestroy(activity);
        idleFor(4 * 60 * 1000);
        assertTrue(SpeedManager.getInstance(activity).isBoosting());

        // The cached model's window start is moved two minutes ahead and handed to setModel,
        // arming the window again while the game runs. The same four minutes now stop the boost
        // and reset speed to 1.
        SpeedModel model = CacheManager.getInstance().get("speedConfig");
        start = (minuteNow() + 2) % 1440;
        model.disableTimes.get(0).startTime = start;
        SpeedManager.getInstance(activity).setModel(model);
        idleFor(4 * 60 * 1000);
        assertFalse(SpeedManager.getInstance(activity).isBoosting());
        assertEquals(1, SpeedHookNative.speed, 0);
    }

    @Test
    public void disabledWindowIncludesBothEdges() {
        SpeedModel model = new SpeedModel();
        model.disableTimes = new ArrayList<>();
        SpeedModel.DisableTime window = new SpeedModel.DisableTime();
        model.disableTimes.add(window);
        int now;
        boolean atStart;
        boolean atEnd;
        boolean after;
        // The three checks repeat until the minute read before them is still the minute after
        // them, so all three compare against one minute.
        do {
            now = minuteNow();
            window.startTime = now;
            window.endTime = now + 5;
            // A window starting at now counts as disabled, one ending at now does too, and one
            // ending a minute before does not.
            atStart = model.isDisable() != null;
            window.startTime = now - 5;
            window.endTime = now;
            atEnd = model.isDisable() != null;
            window.endTime = now - 1;
            after = model.isDisable() != null;
        } while (now != minuteNow());
        assertTrue(atStart);
        assertTrue(atEnd);
        assertFalse(after);
        // 65 minutes is 01:05, and 605 is 10 × 60 + 5, which gives 10:05.
        window.startTime = 65;
        window.endTime = 605;
        assertEquals("01:05-10:05", model.getDisableTime(window));
    }
}
