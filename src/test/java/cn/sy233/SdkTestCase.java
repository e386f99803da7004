package cn.sy233;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import cn.sy233.stub.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Each test gets fresh SDK singletons, the stand-in server, and a host Activity with the
 * permissions the SDK asks for.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    protected StandInServer server;
    protected Activity activity;
    protected org.robolectric.android.controller.ActivityController<Activity> host;

    @Before
    public void startHost() throws Exception {
        // Clears every static field whose type is the class itself, plus any field named database,
        // so each getInstance in a test builds a new object instead of reusing one from the last
        // test.
        for (Class<?> type : new Class<?>[]{SdkMain.class, AccountManager.class, CacheManager.class,
                PublicCacheDao.class, PayController.class, ReportManager.class, UpdateChecker.class,
                DownloadManager.class, HttpClient.class, DialogManager.class, ImageLoader.class,
                CallbackDispatcher.class, GiftApi.class, DatabaseFactory.class,
                cn.sy233.sdk.usercenter.controller.SpeedManager.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.getType() == type
                        || field.getName().equals("database")) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        ClickGuard.reset();
        // xUtils keeps the first Application and each open database, which would carry the last
        // test's rows into this one
        Field xUtilsApp = Class.forName("org.xutils.x$Ext").getDeclaredField("app");
        xUtilsApp.setAccessible(true);
        xUtilsApp.set(null, null);
        Field openDatabases = org.xutils.db.DbManagerImpl.class.getDeclaredField("DAO_MAP");
        openDatabases.setAccessible(true);
        ((java.util.Map<?, ?>) openDatabases.get(null)).clear();
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the host Activity is built, so they already hold when its lifecycle calls
        // or the SDK check them.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        server = new StandInServer().start();
        // setup() takes the Activity through create, start and resume, so every test begins with a
        // resumed host.
        host = Robolectric.buildActivity(Activity.class).setup();
        activity = host.get();
    }

    @After
    public void stopServer() throws Exception {
        // Each test starts its own server, so each one is stopped here.
        server.stop();
    }

    /**
     * Runs the main looper, its clock going on 20 ms a turn, until the condition holds (HTTP
     * answers arrive from other threads).
     */
    protected void until(Callable<Boolean> condition) throws Exception {
        // The 15 s limit is wall-clock time. Looper time moves only by the 20 ms steps below, so
        // delayed tasks fall due while waiting. The condition is first checked after one step,
        // never before.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idleFor(20);
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            // The real sleep gives HTTP threads time to post their answers before the next turn.
            Thread.sleep(20);
        }
    }

    /** Lets time pass on the main looper, running what falls due. */
    protected void idleFor(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    protected <T extends Fragment> T shown(String tag) {
        // Null when no fragment has the tag. The unchecked cast fails only where the caller uses
        // the result as the wrong type.
        return (T) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /** The view of a shown dialog (its tag) or page, by its resource name. */
    protected <T extends android.view.View> T view(String tag, String idName) {
        // Throws if the fragment is not shown or has no view yet. getIdentifier gives 0 for an
        // unknown id name.
        android.view.View root = ((Fragment) shown(tag)).getView();
        return (T) root.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
    }

    protected void type(String tag, String idName, String text) {
        ((android.widget.TextView) view(tag, idName)).setText(text);
    }

    protected void tap(String tag, String idName) {
        view(tag, idName).performClick();
    }

    /** Taps a button of the latest confirm dialog (bt_ok or bt_cancel). */
    protected void answerDialog(String idName) {
        // This is the latest dialog created, so it is another dialog if one opened after the
        // confirm dialog.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName())).performClick();
    }

    /** Types into a field of the latest dialog, such as the pay password's ed_pwd. */
    protected void typeInDialog(String idName, String text) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.TextView) dialog.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()))).setText(text);
    }

    /** A returning player logged in from the game's call, the bulletin closed. */
    protected StartTest.GameLogin logIn() throws Exception {
        initSdk();
        // Saved after init and before login, so the login finds a returning player with
        // sub-account 1001 chosen.
        StartTest.savedPlayer();
        StartTest.GameLogin game = new StartTest.GameLogin();
        SdkMain.getInstance().login(activity, game);
        until(() -> shown("PrepareLoginDialog") != null);
        // Moves looper time on 2500 ms so delayed steps of the login fall due.
        idleFor(2500);
        until(() -> game.user != null && shown("BulletinDialog") != null);
        ((DialogFragment) shown("BulletinDialog")).dismiss();
        idleFor(500);
        return game;
    }

    /** A private field of an SDK object, read as the screens hold it. */
    protected static Object field(Object target, String name) throws Exception {
        // getDeclaredField sees only fields declared on the exact runtime class, not inherited
        // ones.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** The user centre as the game opens it, its menu loaded. */
    protected cn.sy233.sdk.view.UserCenterMenuView openUserCenter() throws Exception {
        SdkMain.getInstance().showUserCenter(activity);
        // Ready only when the dialog is shown, the balance was requested and the menu holds its 5
        // entries.
        until(() -> shown("UserCenterDialog") != null && server.count("/sdk/user/balance") > 0
                && ((android.view.ViewGroup) view("UserCenterDialog", "sy233ll_menu_layout")).getChildCount() == 5);
        idleFor(200);
        return view("UserCenterDialog", "sy233ll_menu_layout");
    }

    protected void initSdk() throws Exception {
        SdkMain.getInstance().init(activity, "app-key", "channel");
        // Init counts as done once the speed config was requested, the mark every caller waits on.
        until(() -> server.count("/sdk/game/getFastMode") > 0);
    }
}
