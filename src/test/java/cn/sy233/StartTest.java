package cn.sy233;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quicksdk.QuickSDK;
import com.quicksdk.apiadapter.shouyou233.UserAdapter;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.notifier.LogoutNotifier;

import cn.sy233.sdk.sdkcallback.ILoginCallback;
import cn.sy233.sdk.usercenter.model.BulletinModel;
import cn.sy233.sdk.usercenter.model.GameInfo;
import cn.sy233.sdk.usercenter.model.LoginModel;
import cn.sy233.sdk.usercenter.model.UserInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class StartTest extends SdkTestCase {

    /** A returning player: the account is saved and its sub-account chosen. */
    static UserInfo savedPlayer() {
        // The account's uid is 10001, but the tests expect the game to see 1001, the id of the
        // chosen sub-account.
        UserInfo user = new UserInfo();
        user.uid = "10001";
        user.uName = "player01";
        user.nickname = "player01";
        user.loginModel = new LoginModel();
        user.loginModel.loginType = LoginModel.USER_type;
        user.loginModel.uName = "player01";
        UserInfo.SubAccount sub = new UserInfo.SubAccount();
        sub.id = "1001";
        sub.nickname = "小号1";
        sub.status = 1;
        user.son = new ArrayList<>();
        user.son.add(sub);
        // Saving the account and marking sub-account 1001 as current in the cache is what makes
        // the next login a returning one.
        AccountManager.getInstance(null).saveUserInfo(user);
        CacheManager.getInstance().put("currentSubId", "1001");
        return user;
    }

    /**
     * Each callback appends one line to heard, so a test can assert exact order and count.
     * loginSuccess also keeps the user that the login helpers poll for.
     */
    static class GameLogin implements ILoginCallback {
        final List<String> heard = new ArrayList<>();
        cn.sy233.sdk.sdkcallback.UserInfo user;

        @Override
        public void loginSuccess(cn.sy233.sdk.sdkcallback.UserInfo userInfo) {
            user = userInfo;
            heard.add("login " + userInfo.uid);
        }

        @Override
        public void loginError(int code, String message) {
            heard.add("error " + code);
        }

        @Override
        public void onLogout() {
            heard.add("logout");
        }

        @Override
        public void switchAccount(cn.sy233.sdk.sdkcallback.UserInfo userInfo) {
            heard.add("switch " + userInfo.uid);
        }
    }

    /**
     * Like SdkTestCase.logIn, but it leaves the bulletin open; floatingBallFollowsTheGameLifecycle
     * dismisses it itself.
     */
    private GameLogin logInReturningPlayer() throws Exception {
        initSdk();
        savedPlayer();
        GameLogin game = new GameLogin();
        SdkMain.getInstance().login(activity, game);
        // The 2.5 s idle runs what the prepare dialog schedules, after which the login answer,
        // arriving from another thread, is awaited by polling.
        until(() -> shown("PrepareLoginDialog") != null);
        idleFor(2500);
        until(() -> game.user != null);
        return game;
    }

    @Test
    public void initStoresGameInfoReportsDeviceOnceAndShowsBulletin() throws Exception {
        initSdk();
        // The first init shows the bulletin and sends exactly one device report.
        until(() -> shown("BulletinDialog") != null && server.count("/sdk/rpt/device") == 1);
        GameInfo info = CacheManager.getInstance().get("gameInfo");
        assertEquals("app-key", info.appKey);
        until(() -> server.count("/sdk/rpt/events") > 0);

        // A second init sends a second config request but no second device report.
        SdkMain.getInstance().init(activity, "app-key", "channel");
        until(() -> server.count("/sdk/game/getFastMode") == 2);
        assertEquals(1, server.count("/sdk/rpt/device"));

        // an error report is sent too
        until(() -> ((java.util.Collection<?>) field(ReportManager.getInstance(activity), "pendingEvents")).isEmpty());
        // The events count is taken only after the pending events are sent and a further 500 ms,
        // so the error report must add exactly one request.
        idleFor(500);
        int sent = server.count("/sdk/rpt/events");
        PageStats.reportError(activity, "boom");
        until(() -> server.count("/sdk/rpt/events") == sent + 1);

        // a role update before anyone logs in is refused
        AccountManager.getInstance(activity).clearUserInfo();
        SdkMain.getInstance().updateRoleData(activity, "s1", "一区", "hero", "r1", "10");
        assertEquals("角色还没登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceIdStaysTheSameAndFreeStorageIsCountedInMegabytes() throws Exception {
        // With a HeaderUUID already cached, getDeviceId returns it on both calls.
        CacheManager.init(activity).put("HeaderUUID", "header-1");
        new java.io.File(android.os.Environment.getExternalStorageDirectory(), "Android").mkdirs();
        assertEquals("header-1", DeviceIdUtils.getDeviceId(activity));
        assertEquals("header-1", DeviceIdUtils.getDeviceId(activity));

        // Robolectric's StatFs shadow uses 4096-byte blocks, so 50000 available blocks are about
        // 195 MB, above the 100 MB asked for.
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        assertTrue(DeviceUtils.hasStorageAtLeastMb(100));
    }

    @Test
    public void cacheTablesReadAndWriteByColumnName() {
        // A List field becomes a BLOB column. The row is read back by column name, so row_name
        // fills the field name, and the null tag_list must not make the read fail.
        assertTrue(PublicCacheDao.createTableSql(Row.class).contains("tag_list BLOB"));
        android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[]{"_id", "row_name", "tag_list"});
        cursor.addRow(new Object[]{7L, "first", null});
        cursor.moveToFirst();
        assertEquals("first", ((Row) PublicCacheDao.cursorToObject(cursor, Row.class)).name);
    }

    /**
     * row_name differs from its field's name, so a correct read shows the mapping goes by the
     * annotation.
     */
    @org.xutils.db.annotation.Table(name = "rows")
    public static class Row {
        @org.xutils.db.annotation.Column(name = "_id", isId = true)
        public long id;
        @org.xutils.db.annotation.Column(name = "row_name")
        public String name;
        @org.xutils.db.annotation.Column(name = "tag_list")
        public List<String> tags;
    }

    @Test
    public void bulletinShowsTwiceThenOnlyWhenNew() throws Exception {
        // Bulletin n1 is stored under data1 as already shown twice, after attach and before init.
        BulletinModel seen = new BulletinModel();
        seen.newsId = "n1";
        seen.showCount = 2;
        SdkMain.getInstance().attach(activity);
        CacheManager.getInstance().put("data1", seen);
        initSdk();
        until(() -> server.count("/sdk/game/bulletin") == 1);
        idleFor(100);
        // The bulletin is fetched once but not shown, since n1 has reached two showings.
        assertNull(shown("BulletinDialog"));

        // A new news id shows the dialog again and restarts the stored count at 1.
        server.bulletin.put("newsId", "n2");
        SdkMain.getInstance().init(activity, "app-key", "channel");
        until(() -> shown("BulletinDialog") != null);
        assertEquals(1, ((BulletinModel) CacheManager.getInstance().get("data1")).showCount);
    }

    @Test
    public void quickSdkLoginRoleDataAndLogout() throws Exception {
        final List<String> logouts = new ArrayList<>();
        // Records each logout outcome the adapter reports.
        QuickSDK.getInstance().setLogoutNotifier(new LogoutNotifier() {
            @Override
            public void onSuccess() {
                logouts.add("success");
            }

            @Override
            public void onFailed(String message, String trace) {
                logouts.add("failed");
            }
        });
        initSdk();
        savedPlayer();
        // The QuickSDK adapter's login goes through the same prepare dialog and idle as
        // SdkMain.login.
        UserAdapter.getInstance().login(activity);
        until(() -> shown("PrepareLoginDialog") != null);
        idleFor(2500);
        until(() -> UserAdapter.getInstance().getUserInfo(activity) != null);
        // Both the adapter and SdkMain give the sub-account id 1001 as the uid.
        assertEquals("1001", UserAdapter.getInstance().getUserInfo(activity).getUID());
        assertEquals("1001", SdkMain.getInstance().getUid(activity));

        GameRoleInfo role = new GameRoleInfo();
        role.setGameRoleID("r9");
        role.setGameRoleName("勇者");
        role.setGameUserLevel("30");
        role.setServerID("s2");
        role.setServerName("二区");
        // The role info is copied field by field onto the current sub-account, and one logingame
        // request follows.
        UserAdapter.getInstance().setGameRoleInfo(activity, role, false);
        UserInfo.SubAccount sub = AccountManager.getInstance(null).getUserInfo().getCurrentSubAccount();
        assertEquals("r9", sub.roleId);
        assertEquals("勇者", sub.roleName);
        assertEquals("30", sub.roleLevel);
        assertEquals("s2", sub.zoneId);
        assertEquals("二区", sub.zoneName);
        until(() -> server.count("/sdk/user/logingame") == 1);

        // Logout calls the notifier's onSuccess exactly once and leaves the uid as an empty
        // string.
        UserAdapter.getInstance().logout(activity);
        assertEquals("[success]", logouts.toString());
        assertEquals("", SdkMain.getInstance().getUid(activity));
    }

    @Test
    public void floatingBallFollowsTheGameLifecycle() throws Exception {
        GameLogin game = logInReturningPlayer();
        // The game hears exactly one login, for sub-account 1001.
        assertEquals("[login 1001]", game.heard.toString());
        FloatBallWindow ball = floatingBall();
        idleFor(500);
        assertTrue(ball.isVisible());
        ((android.app.DialogFragment) shown("BulletinDialog")).dismiss();
        // the news answer sets the dot from the server 400 ms on: it comes before the test sets it
        until(() -> CacheManager.getInstance().get("inform_menuKey") != null);
        idleFor(500);
        CacheManager.getInstance().put(FloatBallWindow.SHOW_DOT_KEY, true);

        // Pause hides the ball and resume shows it; after 500 ms the red dot reflects the flag set
        // just before.
        SdkMain.getInstance().onPause(activity);
        assertFalse(ball.isVisible());
        SdkMain.getInstance().onResume(activity);
        assertTrue(ball.isVisible());
        idleFor(500);
        assertEquals(android.view.View.VISIBLE, ((android.view.View) field(ball, "redDot")).getVisibility());
        // paused again before the ball came back: it stays away
        SdkMain.getInstance().onPause(activity);
        SdkMain.getInstance().onResume(activity);
        SdkMain.getInstance().onPause(activity);
        idleFor(500);
        // After the last pause and 500 ms the ball is marked removed.
        assertEquals(true, field(ball, "removed"));
        // Destroying the game then sends one sub-account exit request.
        SdkMain.getInstance().onDestroy(activity);
        until(() -> server.count("/sdk/user/son/exit") == 1);
    }

    private FloatBallWindow floatingBall() throws Exception {
        // Reads SdkMain's private floatingButton, the ball shown after login.
        Field field = SdkMain.class.getDeclaredField("floatingButton");
        field.setAccessible(true);
        return (FloatBallWindow) field.get(SdkMain.getInstance());
    }

    @Test
    public void expiredSessionLogsInAgainAndRepeatsTheRequestAtMostTwice() throws Exception {
        GameLogin game = logInReturningPlayer();
        final List<Integer> answers = new ArrayList<>();
        HttpCallback callback = new HttpCallback() {
            @Override
            public void onSuccess(int code, HttpResponse result) {
                answers.add(200);
            }

            @Override
            public void onError(int code, String message) {
                answers.add(code);
            }
        };
        // Login requests are counted from here, so the extra login each retry makes can be
        // checked.
        int logins = server.count("/sdk/user/login");
        // A 401 on the first customer request makes the SDK log in again and repeat it. The repeat
        // succeeds, so the callback hears 200 and the login count rises by one.
        server.fail("/sdk/user/customer", 401, "token expired", 1);
        new ApiRequestBody.RequestBuilder().postSigned().setUrl(server.url("/sdk/user/customer")).build()
                .enqueue(callback);
        until(() -> answers.size() == 1);
        assertEquals("[200]", answers.toString());
        assertEquals(logins + 1, server.count("/sdk/user/login"));

        // When the customer request keeps failing with 402, one more login is made and then the
        // 402 goes to the callback.
        server.fail("/sdk/user/customer", 402, "token expired");
        new ApiRequestBody.RequestBuilder().postSigned().setUrl(server.url("/sdk/user/customer")).build()
                .enqueue(callback);
        until(() -> answers.size() == 2);
        assertEquals(Integer.valueOf(402), answers.get(1));
        assertEquals(logins + 2, server.count("/sdk/user/login"));

        // With mode set to 0 and login failing with 500, the callback gets 401 and the saved user
        // is cleared.
        AccountManager.getInstance(null).mode = 0;
        server.fail("/sdk/user/login", 500, "down");
        new ApiRequestBody.RequestBuilder().postSigned().setUrl(server.url("/sdk/user/customer")).build()
                .enqueue(callback);
        until(() -> answers.size() == 3);
        assertEquals(Integer.valueOf(401), answers.get(2));
        assertNull(AccountManager.getInstance(null).getUserInfo());

        // a reply that is not an envelope is an error too
        new ApiRequestBody.RequestBuilder().postSigned().setUrl(server.url("/img/icon.png")).build()
                .enqueue(callback);
        until(() -> answers.size() == 4);
        assertEquals(Integer.valueOf(1000), answers.get(3));
    }

    @Test
    public void callsBeforeInitAreRefused() {
        // Before init, login only toasts; pay toasts as well, making two toasts, and the game
        // callback hears nothing.
        GameLogin game = new GameLogin();
        SdkMain.getInstance().login(activity, game);
        assertEquals("请先调用sdk init方法", ShadowToast.getTextOfLatestToast());
        SdkMain.getInstance().pay(activity, "o1", 600, "item", "道具", null);
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(game.heard.isEmpty());
    }

    @Test
    public void errorEnvelopeGivesCodeAndMessageAndNoPayload() {
        HttpResponse response = new HttpResponse();
        // An error envelope gives its code and message, and with data null the payload stays null.
        response.parse("{\"code\":401,\"message\":\"需要登录\",\"data\":null}", UserInfo.class);
        assertEquals(401, response.code);
        assertEquals("需要登录", response.message);
        assertNull(response.payload);

        // A success envelope parses data into the given class, and body keeps data's raw JSON
        // text.
        response.parse("{\"code\":200,\"message\":\"ok\",\"data\":{\"uid\":\"7\"}}", UserInfo.class);
        assertEquals("7", ((UserInfo) response.data).uid);
        assertEquals("{\"uid\":\"7\"}", response.body);
    }
}
