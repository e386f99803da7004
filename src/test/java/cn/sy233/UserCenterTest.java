/*
 * Exercises the SDK's logged-in features under Robolectric against the local test server from
 * SdkTestCase: the floating ball, the user centre and its menu pages, sub-account switching,
 * logout, account security, real-name entry, the pay password and the web page. Most tests start
 * with loggedIn. It initialises the SDK and logs a stored phone player in, either directly or
 * through the QuickSDK adapter, waits for a uid, and dismisses the bulletin. The base class
 * helpers then find, tap and type into dialog views by name. Assertions check which dialogs are
 * shown, request counts on the server, AccountManager and CacheManager state, and what reached the
 * game or QuickSDK.
 */
package cn.sy233;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.quicksdk.QuickSDK;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.notifier.SwitchAccountNotifier;

import cn.jiguang.api.JCoreInterface;
import cn.sy233.sdk.usercenter.model.LoginModel;
import cn.sy233.sdk.view.UserCenterMenuView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class UserCenterTest extends SdkTestCase {
    /**
     * Records what the game's login callback hears; set in loggedIn or the QQ test, and read by
     * the logout test.
     */
    private StartTest.GameLogin game;

    /** A player logged in by phone, the bulletin closed. */
    private void loggedIn() throws Exception {
        loggedIn(false);
    }

    /** viaQuickSdk: the game logs in through the QuickSDK adapter. */
    private void loggedIn(boolean viaQuickSdk) throws Exception {
        initSdk();
        // The stored player is made a phone login with the same number the server holds, so the
        // automatic login succeeds and the user centre can show it masked.
        cn.sy233.sdk.usercenter.model.UserInfo user = StartTest.savedPlayer();
        user.loginModel.loginType = LoginModel.PHONE_TYPE;
        user.loginModel.uName = "13812345678";
        server.user.put("phone", "13812345678");
        game = new StartTest.GameLogin();
        if (viaQuickSdk) {
            com.quicksdk.apiadapter.shouyou233.UserAdapter.getInstance().login(activity);
        } else {
            SdkMain.getInstance().login(activity, game);
        }
        // The idle lets the prepare dialog run its course before the uid is awaited. The bulletin
        // is dismissed afterwards so it does not cover later dialogs.
        until(() -> shown("PrepareLoginDialog") != null);
        idleFor(2500);
        until(() -> SdkMain.getInstance().getUid(activity).length() > 0 && shown("BulletinDialog") != null);
        ((DialogFragment) shown("BulletinDialog")).dismiss();
        idleFor(1000);
    }

    private void touch(View view, int action, float x, float y) {
        // Down time and event time are both now. The event goes straight to the view, so the
        // coordinates are in that view's own space.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void floatingBallOpensTheUserCentreAndHidesOnTheTarget() throws Exception {
        loggedIn();
        // The ball, its root and its red dot are private fields read by reflection, and the icon
        // is found by its numeric id.
        FloatBallWindow ball = (FloatBallWindow) field(SdkMain.getInstance(), "floatingButton");
        View root = (View) field(ball, "rootLayout");
        View icon = root.findViewById(7824);
        // A showDot dispatch for SDK_FLOATING must make the red dot visible.
        CallbackDispatcher.getInstance().dispatch("showDot", "SDK_FLOATING", true, true);
        idleFor(500);
        assertEquals(View.VISIBLE, ((View) field(ball, "redDot")).getVisibility());

        View content = activity.findViewById(android.R.id.content);
        // Dragging from the icon's corner to the middle of the content view and releasing there
        // hides the whole ball.
        touch(icon, MotionEvent.ACTION_DOWN, 5, 5);
        touch(icon, MotionEvent.ACTION_MOVE, content.getWidth() / 2f, content.getHeight() / 2f);
        touch(icon, MotionEvent.ACTION_UP, content.getWidth() / 2f, content.getHeight() / 2f);
        assertEquals(View.GONE, root.getVisibility());

        // A pause and resume cycle brings the ball back. rootLayout is read again after it, and a
        // click on the icon then opens the user centre.
        SdkMain.getInstance().onPause(activity);
        SdkMain.getInstance().onResume(activity);
        idleFor(500);
        root = (View) field(ball, "rootLayout");
        assertEquals(View.VISIBLE, root.getVisibility());
        root.findViewById(7824).performClick();
        until(() -> shown("UserCenterDialog") != null);
    }

    @Test
    public void userCentreShowsThePlayerAndOpensMenuPages() throws Exception {
        loggedIn();
        openUserCenter();
        // The phone number appears with its middle four digits masked, next to the current
        // sub-account's name.
        assertEquals("138****5678", ((TextView) view("UserCenterDialog", "sy233tv_username")).getText().toString());
        assertEquals("小号1", ((TextView) view("UserCenterDialog", "sy233tv_sub_account")).getText().toString());
        assertEquals(1000, AccountManager.getInstance(null).getUserInfo().balance);

        UserCenterMenuView menu = view("UserCenterDialog", "sy233ll_menu_layout");
        // Five entries: index 3 opens account security, 0 opens information and 4 opens a web
        // page. Each dialog is dismissed before the next click, so shown finds only the new one.
        assertEquals(5, menu.getChildCount());
        menu.getChildAt(3).performClick();
        until(() -> shown("AccountSecurityDialog") != null);
        ((DialogFragment) shown("AccountSecurityDialog")).dismiss();
        menu.getChildAt(0).performClick();
        until(() -> shown("InformationDialog") != null);
        ((DialogFragment) shown("InformationDialog")).dismiss();
        menu.getChildAt(4).performClick();
        until(() -> shown("WebViewDialog") != null);
    }

    @Test
    public void guestIsAskedToBindBeforeMenuPages() throws Exception {
        loggedIn();
        cn.sy233.sdk.usercenter.model.UserInfo user = AccountManager.getInstance(null).getUserInfo();
        // With both phone and user name cleared the player counts as a guest. The wallet entry
        // shows a prompt instead of WalletDialog, and accepting it opens phone binding.
        user.phone = "";
        user.uName = "";
        openUserCenter();
        UserCenterMenuView menu = view("UserCenterDialog", "sy233ll_menu_layout");
        menu.getChildAt(1).performClick();
        assertNull(shown("WalletDialog"));
        answerDialog("bt_ok");
        until(() -> shown("BindOrUnbindPhoneDialog") != null);
    }

    @Test
    public void switchSubAccountTellsTheGameAndQuickSdk() throws Exception {
        // Collects every uid that QuickSDK's switch notifier receives.
        final List<String> quick = new ArrayList<>();
        QuickSDK.getInstance().setSwitchAccountNotifier(new SwitchAccountNotifier() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                quick.add(userInfo.getUID());
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onFailed(String message, String trace) {
            }
        });
        // A second sub-account is added before login, so the list has two entries and grid
        // position 1 selects it.
        com.alibaba.fastjson.JSONObject second = new com.alibaba.fastjson.JSONObject();
        second.put("id", "1002");
        second.put("nickname", "小号2");
        second.put("token", "st-1002");
        second.put("status", 1);
        server.subAccounts.add(second);
        loggedIn(true);
        openUserCenter();
        tap("UserCenterDialog", "sy233bt_switch_sub");
        // The grid is read only once the dialog exists and the server has seen a second login
        // request.
        until(() -> shown("SubAccountDialog") != null && server.count("/sdk/user/login") == 2);
        GridView grid = view("SubAccountDialog", "gv_sub_account");
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        answerDialog("bt_ok");
        idleFor(500);
        until(() -> quick.contains("1002"));
        assertEquals("1002", SdkMain.getInstance().getUid(activity));

        // saved again with a new token, the stored sub-account takes it and keeps its name
        cn.sy233.sdk.usercenter.model.UserInfo user = AccountManager.getInstance(null).getUserInfo();
        // The new object carries no nickname. Saving it under an existing id replaces the token
        // but keeps the stored name.
        String name = user.getCurrentSubAccount().nickname;
        cn.sy233.sdk.usercenter.model.UserInfo.SubAccount again = new cn.sy233.sdk.usercenter.model.UserInfo.SubAccount();
        again.id = "1002";
        again.token = "new-token";
        again.status = 1;
        user.saveSubAccount(again);
        assertEquals("new-token", user.getCurrentSubAccount().token);
        assertEquals(name, user.getCurrentSubAccount().nickname);
    }

    @Test
    public void logoutFromTheUserCentre() throws Exception {
        loggedIn();
        openUserCenter();
        // Confirming logout must notify the game and clear both the stored player and the cached
        // token.
        tap("UserCenterDialog", "sy233bt_logout");
        answerDialog("bt_ok");
        assertTrue(game.heard.contains("logout"));
        assertNull(AccountManager.getInstance(null).getUserInfo());
        assertNull(CacheManager.getInstance().get("token"));
    }

    @Test
    public void accountSecurityShowsTheAccountAndCopiesTheId() throws Exception {
        loggedIn();
        openUserCenter();
        ((UserCenterMenuView) view("UserCenterDialog", "sy233ll_menu_layout")).getChildAt(3).performClick();
        // The page is checked only after it has fetched the customer data once.
        until(() -> shown("AccountSecurityDialog") != null && server.count("/sdk/user/customer") == 1);
        assertEquals("138****5678", ((TextView) view("AccountSecurityDialog", "sy233tv_phone")).getText().toString());
        // Copying puts the stored player's user id on the clipboard.
        tap("AccountSecurityDialog", "sy233tv_copy_userid");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("233001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Binding a user name and password, then confirming, must update the stored player's
        // uName.
        tap("AccountSecurityDialog", "sy233bt_bind_username");
        until(() -> shown("BindUserNameDialog") != null);
        type("BindUserNameDialog", "ed_username", "hero01");
        type("BindUserNameDialog", "ed_pwd", "abc123");
        tap("BindUserNameDialog", "bt_commit");
        answerDialog("bt_ok");
        until(() -> "hero01".equals(AccountManager.getInstance(null).getUserInfo().uName));

        // after the old phone is verified, a new one is bound as a change (type 22)
        BindPhoneDialog.newInstance("", true, false, "13812345678").show(activity.getFragmentManager(), "BindOrUnbindPhoneDialog");
        idleFor(100);
        type("BindOrUnbindPhoneDialog", "ed_phone", "13900001111");
        type("BindOrUnbindPhoneDialog", "ed_msgcode", "123456");
        // The log is cleared just before commit, so the scan below sees only this bind request,
        // which must carry type 22.
        org.robolectric.shadows.ShadowLog.clear();
        tap("BindOrUnbindPhoneDialog", "bt_commit");
        until(() -> "13900001111".equals(AccountManager.getInstance(null).getUserInfo().phone));
        boolean sentAsChange = false;
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogs()) {
            sentAsChange |= item.msg.contains("\"type\":22");
        }
        assertTrue(sentAsChange);
    }

    @Test
    public void userCenterWithNoPlayerStoredClosesInsteadOfCrashing() throws Exception {
        initSdk();
        // With no player stored, the dialog closes itself instead of staying open.
        new UserCenterDialog().show(activity.getFragmentManager(), "UserCenterDialog");
        idleFor(100);
        assertNull(shown("UserCenterDialog"));
    }

    @Test
    public void realNameNeedsChineseNameAndValidId() throws Exception {
        loggedIn();
        RealCardIdDialog dialog = new RealCardIdDialog();
        dialog.show(activity.getFragmentManager(), "RealCardIdDialog");
        idleFor(100);
        type("RealCardIdDialog", "sy233ed_name", "张三");
        type("RealCardIdDialog", "sy233ed_card_id", "110105194912310021");
        tap("RealCardIdDialog", "bt_commit");
        // The first ID number is refused locally: no realname request is sent, and a toast text is
        // left behind.
        assertEquals(0, server.count("/sdk/user/realname"));
        String wrong = ShadowToast.getTextOfLatestToast();
        type("RealCardIdDialog", "sy233ed_card_id", "11010519491231002X");
        tap("RealCardIdDialog", "bt_commit");
        // The second number is accepted. The player becomes authenticated, and the stored age is
        // then compared.
        until(() -> AccountManager.getInstance(null).getUserInfo().isAuth);
        assertNotNull(wrong);
        assertEquals(36, AccountManager.getInstance(null).getUserInfo().age);
    }

    @Test
    public void payPasswordMustHaveSixDigitsAndCanBeResetWhenForgotten() throws Exception {
        loggedIn();
        UpdatePayPwdDialog dialog = UpdatePayPwdDialog.newInstance("");
        dialog.show(activity.getFragmentManager(), "UpdatePayPwdDialog");
        idleFor(100);
        // A five-digit confirmation with an empty new password keeps commit disabled. Two matching
        // six-digit entries enable it and set the pay password.
        type("UpdatePayPwdDialog", "ed_again_pwd", "12345");
        assertFalse(view("UpdatePayPwdDialog", "bt_commit").isEnabled());
        type("UpdatePayPwdDialog", "ed_new_pwd", "135790");
        type("UpdatePayPwdDialog", "ed_again_pwd", "135790");
        tap("UpdatePayPwdDialog", "bt_commit");
        until(() -> AccountManager.getInstance(null).getUserInfo().isPayPwd && server.count("/sdk/user/paypassword") == 1);
        dialog.dismiss();

        UpdatePayPwdDialog change = UpdatePayPwdDialog.newInstance("");
        change.show(activity.getFragmentManager(), "UpdatePayPwdDialog");
        idleFor(100);
        // The forgotten-password path sends a code, then submits the code and a new password as a
        // second paypassword request, which also closes the change dialog.
        tap("UpdatePayPwdDialog", "bt_forget_pwd");
        until(() -> shown("ForgetPayPwdDialog") != null);
        tap("ForgetPayPwdDialog", "bt_msgcode");
        until(() -> server.count("/sdk/user/sendcode") == 1);
        type("ForgetPayPwdDialog", "ed_msgcode", "1234");
        type("ForgetPayPwdDialog", "ed_pwd", "246801");
        tap("ForgetPayPwdDialog", "bt_commit");
        until(() -> server.count("/sdk/user/paypassword") == 2 && shown("UpdatePayPwdDialog") == null);

        // clearing it is stored, as the next start reads it
        UpdatePayPwdDialog clear = UpdatePayPwdDialog.newInstance("");
        clear.show(activity.getFragmentManager(), "UpdatePayPwdDialog");
        idleFor(100);
        // Clearing asks for the current password in a prompt before the third paypassword request.
        tap("UpdatePayPwdDialog", "bt_clean_pwd");
        typeInDialog("ed_pwd", "246801");
        answerDialog("bt_ok");
        until(() -> server.count("/sdk/user/paypassword") == 3 && shown("UpdatePayPwdDialog") == null);
        // Resetting CacheManager's singleton by reflection and calling init reads UserInfo back as
        // a new start would. So isPayPwd being false shows the clear was stored, not just changed
        // in memory.
        java.lang.reflect.Field cache = CacheManager.class.getDeclaredField("instance");
        cache.setAccessible(true);
        cache.set(null, null);
        cn.sy233.sdk.usercenter.model.UserInfo stored = CacheManager.init(activity).get("UserInfo");
        assertFalse(stored.isPayPwd);
    }

    @Test
    public void qqLoginUsesLoginTypeThree() throws Exception {
        JCoreInterface.setUid(activity, 0);
        initSdk();
        game = new StartTest.GameLogin();
        SdkMain.getInstance().login(activity, game);
        until(() -> shown("LoginDialog") != null);
        // QQ login leads on to the sub-account choice. The player's login type is the QQ constant,
        // with a non-empty open id.
        tap("LoginDialog", "bt_qq_login");
        until(() -> shown("SubAccountDialog") != null);
        cn.sy233.sdk.usercenter.model.UserInfo user = AccountManager.getInstance(null).getUserInfo();
        assertEquals(LoginModel.QQ_type, user.getLoginType());
        assertFalse(user.loginModel.openId.isEmpty());
    }

    @Test
    public void webPageCarriesTokenAndSignAndBackWalksHistory() throws Exception {
        initSdk();
        // The token is cached before the dialog opens, because the page URL is built from it.
        CacheManager.getInstance().put("token", "t-1");
        WebViewDialog dialog = WebViewDialog.newInstance("客服", "https://api.sdk.example/service.html");
        dialog.show(activity.getFragmentManager(), "WebViewDialog");
        idleFor(100);
        WebView web = (WebView) dialog.getView().findViewById(6001);
        // the page fills what its header leaves (Robolectric's WebView itself measures nothing)
        assertEquals(dialog.getView().getHeight() - DensityUtil.dip2px(activity, 44),
                ((android.view.View) web.getParent()).getHeight());
        String url = shadowOf(web).getLastLoadedUrl();
        // The loaded URL is the given address with a token parameter and a sign parameter
        // appended.
        assertTrue(url.startsWith("https://api.sdk.example/service.html?token="));
        assertTrue(url.contains("&sign="));
        // With history, intercept goes back and returns true. Without history, it closes the
        // dialog.
        shadowOf(web).setCanGoBack(true);
        assertTrue(dialog.intercept());
        shadowOf(web).setCanGoBack(false);
        dialog.intercept();
        idleFor(100);
        assertNull(shown("WebViewDialog"));
    }
}
