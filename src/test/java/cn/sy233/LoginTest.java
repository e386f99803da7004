/*
 * Robolectric tests that drive the SDK's login flows against the stub server from SdkTestCase and
 * check what the game, QuickSDK and AccountManager end up with. The flows covered are a refused
 * permission, account and password login, saved account history, guest login, a returning player,
 * sub-account management, registration by phone or by name, password reset, and delivery of
 * results to annotated handlers. Most flows share one path: a login dialog, then the sub-account
 * grid, then a confirm dialog, after which the game's callback gets a user. The helpers below wrap
 * the start and the end of that path.
 */
package cn.sy233;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.quicksdk.QuickSDK;
import com.quicksdk.apiadapter.shouyou233.UserAdapter;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.notifier.LoginNotifier;

import cn.jiguang.api.JCoreInterface;
import cn.sy233.sdk.callback.CallbackMethad;
import cn.sy233.sdk.usercenter.model.LoginModel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends SdkTestCase {

    /** Login without a saved player, the one-key service unavailable: the login screen shows. */
    private StartTest.GameLogin openLoginScreen() throws Exception {
        // A uid of 0 makes the one-key service unavailable, so login falls back to LoginDialog
        // instead of starting the authorization page. OneKeyLoginTest checks the same rule.
        JCoreInterface.setUid(activity, 0);
        initSdk();
        StartTest.GameLogin game = new StartTest.GameLogin();
        SdkMain.getInstance().login(activity, game);
        until(() -> shown("LoginDialog") != null);
        return game;
    }

    /**
     * Ends a login by choosing the grid's first entry and confirming. The confirm step is needed:
     * the game only hears of the user after bt_ok.
     */
    private void pickFirstSubAccount() throws Exception {
        until(() -> shown("SubAccountDialog") != null);
        GridView grid = view("SubAccountDialog", "gv_sub_account");
        // The adapter's row view is built and clicked by hand because the grid is never laid out
        // on a real screen.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        answerDialog("bt_ok");
    }

    @Test
    public void refusedPermissionEndsLoginWith506() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        initSdk();
        StartTest.GameLogin game = new StartTest.GameLogin();
        SdkMain.getInstance().login(activity, game);
        until(() -> shown("CheckPermissionDialog") != null);
        CheckPermissionDialog dialog = shown("CheckPermissionDialog");
        // The denial is fed straight into the dialog under request code 3333. bt_ok then ends the
        // login, and the game hears error 506 exactly once.
        dialog.onRequestPermissionsResult(3333, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});
        answerDialog("bt_ok");
        assertEquals("[error 506]", game.heard.toString());
    }

    @Test
    public void accountAndPasswordLoginReachesGameAndQuickSdk() throws Exception {
        // Collects "uid name token" on success, or "failed message", so that one string comparison
        // can check what reached QuickSDK.
        final List<String> quick = new ArrayList<>();
        QuickSDK.getInstance().setLoginNotifier(new LoginNotifier() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                quick.add(userInfo.getUID() + " " + userInfo.getUserName() + " " + userInfo.getToken());
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onFailed(String message, String trace) {
                quick.add("failed " + message);
            }
        });
        JCoreInterface.setUid(activity, 0);
        initSdk();
        // Login starts through QuickSDK's UserAdapter rather than SdkMain, so the result has to
        // travel back through the LoginNotifier set above.
        UserAdapter.getInstance().login(activity);
        until(() -> shown("LoginDialog") != null);

        type("LoginDialog", "ed_phone", "player01");
        tap("LoginDialog", "bt_login");
        // An empty password is rejected locally, before any request is made.
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        type("LoginDialog", "ed_pwd", "12345");
        tap("LoginDialog", "bt_login");
        // A five-character password is too short. The next step confirms that neither rejected tap
        // reached the server.
        assertEquals("密码长度不够", ShadowToast.getTextOfLatestToast());
        int logins = server.count("/sdk/user/login");
        assertEquals(0, logins);

        // Only one failure is queued. The retry at the second login tap therefore succeeds, and
        // its sub-account pick completes the login.
        server.fail("/sdk/user/login", 1001, "账号或密码错误", 1);
        type("LoginDialog", "ed_pwd", "123456");
        tap("LoginDialog", "bt_login");
        until(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A failed server login must leave no user behind.
        assertNull(AccountManager.getInstance(null).getUserInfo());

        tap("LoginDialog", "bt_login");
        pickFirstSubAccount();
        until(() -> !quick.isEmpty());
        // The uid and token belong to the chosen sub-account, not to the typed account name.
        assertEquals("[1001 小号1 st-1001]", quick.toString());
        // The typed name is remembered as the last login, even though the game gets the
        // sub-account.
        assertEquals("player01", AccountManager.getInstance(null).getLastLoginModel().uName);
    }

    @Test
    public void savedAccountsFillMaskedPasswordAndCanBeDeleted() throws Exception {
        LoginModel first = new LoginModel();
        first.uName = "13800000001";
        LoginModel second = new LoginModel();
        second.uName = "player02";
        SdkMain.getInstance().attach(activity);
        List<LoginModel> history = new ArrayList<>();
        history.add(first);
        history.add(second);
        // The history must be in the cache before openLoginScreen runs, because the login screen
        // reads it when it opens and fills ed_phone with the first entry.
        CacheManager.getInstance().put("loginHistory", new ArrayList<>(history));
        StartTest.GameLogin game = openLoginScreen();

        assertEquals("13800000001", ((TextView) view("LoginDialog", "ed_phone")).getText().toString());
        ((android.widget.CheckBox) view("LoginDialog", "ib_acco_history")).setChecked(true);
        ListView list = view("LoginDialog", "lv_acco_history");
        assertEquals(2, list.getAdapter().getCount());
        // View 901 inside a history row deletes that entry. Both the stored history and the
        // adapter shrink from 2 to 1.
        list.getAdapter().getView(0, null, list).findViewById(901).performClick();
        assertEquals(1, AccountManager.getInstance(null).getLoginHistory().size());
        assertEquals(1, list.getAdapter().getCount());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("player02", ((TextView) view("LoginDialog", "ed_phone")).getText().toString());
        // A saved account shows a masked password, so the next login tap works without typing one.
        assertEquals("**********", ((TextView) view("LoginDialog", "ed_pwd")).getText().toString());
        tap("LoginDialog", "bt_login");
        pickFirstSubAccount();
        until(() -> game.user != null);
    }

    @Test
    public void guestPlaysThroughThePreparePage() throws Exception {
        StartTest.GameLogin game = openLoginScreen();
        // Pressing bt_one_key_login on the login screen leads to the guest prepare page rather
        // than to the authorization page.
        tap("LoginDialog", "bt_one_key_login");
        until(() -> shown("PrepareLoginDialog") != null);
        assertEquals("欢迎, 游客登录", ((TextView) view("PrepareLoginDialog", "tv_username")).getText().toString());
        // The prepare page moves on by itself. Idling 2.5 seconds lets it reach the sub-account
        // grid.
        idleFor(2500);
        pickFirstSubAccount();
        until(() -> game.user != null);
        // The stored user is marked as a guest login.
        assertEquals(LoginModel.GUEST_TYPE, AccountManager.getInstance(null).getUserInfo().getLoginType());
    }

    @Test
    public void returningPlayerLogsInBySelfOrSwitchesAccount() throws Exception {
        initSdk();
        cn.sy233.sdk.usercenter.model.UserInfo saved = StartTest.savedPlayer();
        // The nickname is a phone number, so the prepare page masks its middle four digits and
        // adds the sub-account name.
        saved.nickname = "13812345678";
        StartTest.GameLogin game = new StartTest.GameLogin();
        SdkMain.getInstance().login(activity, game);
        until(() -> shown("PrepareLoginDialog") != null);
        assertEquals("欢迎, 138****5678 (小号1)",
                ((TextView) view("PrepareLoginDialog", "tv_username")).getText().toString());
        // Switching account drops the saved user and starts AuthActivity, and the game is told
        // nothing.
        tap("PrepareLoginDialog", "bt_bind_phone");
        assertNull(AccountManager.getInstance(null).getUserInfo());
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getComponent()
                .getClassName().endsWith("AuthActivity"));
        assertTrue(game.heard.isEmpty());
    }

    @Test
    public void subAccountsCanBeCreatedRenamedAndChosen() throws Exception {
        StartTest.GameLogin game = openLoginScreen();
        type("LoginDialog", "ed_phone", "player01");
        type("LoginDialog", "ed_pwd", "123456");
        tap("LoginDialog", "bt_login");
        until(() -> shown("SubAccountDialog") != null);
        GridView grid = view("SubAccountDialog", "gv_sub_account");
        // At first the grid has the one existing sub-account plus, at index 1, the entry that
        // opens CreateSubAccount.
        assertEquals(2, grid.getAdapter().getCount());
        // in portrait the screen wraps its content, and still keeps the width its layout names
        assertTrue(view("SubAccountDialog", "popu_contentview").getWidth() >= DensityUtil.dip2px(activity, 300));

        // Clicking index 1 while it is still the create entry opens the naming screen directly,
        // with no confirm dialog.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        until(() -> shown("CreateSubAccount") != null);
        type("CreateSubAccount", "et_name", "打金号");
        tap("CreateSubAccount", "bt_commit");
        until(() -> shown("CreateSubAccount") == null);
        // The grid does not refresh on its own after creation. onResume reloads it, so 2 rows
        // become 3 and index 1 is now the new account.
        shown("SubAccountDialog").onResume();
        assertEquals(3, grid.getAdapter().getCount());

        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        // On an existing account, cancelling the confirm dialog opens CreateSubAccount to rename
        // the account instead of choosing it.
        answerDialog("bt_cancel");
        until(() -> shown("CreateSubAccount") != null);
        type("CreateSubAccount", "et_name", "主号");
        tap("CreateSubAccount", "bt_commit");
        until(() -> shown("CreateSubAccount") == null);
        assertEquals("主号", AccountManager.getInstance(null).getSubAccounts().get(1).nickname);

        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        // Confirming chooses the account. The game gets uid 2001 with the name just given.
        answerDialog("bt_ok");
        until(() -> game.user != null);
        assertEquals("2001", game.user.uid);
        assertEquals("主号", game.user.nickName);
    }

    @Test
    public void registerByPhoneNeedsTheSmsCode() throws Exception {
        openLoginScreen();
        tap("LoginDialog", "bt_regster");
        until(() -> shown("RegisterByPhone") != null);
        type("RegisterByPhone", "ed_phone", "13812345678");
        tap("RegisterByPhone", "bt_msgcode");
        // Both conditions are awaited: exactly one sendcode request, and its success toast.
        until(() -> server.count("/sdk/user/sendcode") == 1 && "发送验证码成功".equals(ShadowToast.getTextOfLatestToast()));
        // A real sleep, not an idle, lets the countdown tick so the button text shows the
        // remaining seconds.
        Thread.sleep(1200);
        until(() -> ((TextView) view("RegisterByPhone", "bt_msgcode")).getText().toString().endsWith("秒后重发"));
        assertFalse(view("RegisterByPhone", "bt_msgcode").isEnabled());

        type("RegisterByPhone", "ed_pwd", "abc123");
        tap("RegisterByPhone", "bt_commit");
        // The missing code is caught locally, so register is called only once, after the code is
        // typed.
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        type("RegisterByPhone", "ed_msgcode", "123456");
        tap("RegisterByPhone", "bt_commit");
        until(() -> shown("RegisterByPhone") == null);
        assertEquals(1, server.count("/sdk/user/register"));
    }

    @Test
    public void registerByNameThenBindAPhone() throws Exception {
        openLoginScreen();
        tap("LoginDialog", "bt_regster");
        until(() -> shown("RegisterByPhone") != null);
        tap("RegisterByPhone", "bt_regster_by_username");
        until(() -> shown("RegisterByUserName") != null);
        type("RegisterByUserName", "ed_username", "newplayer");
        type("RegisterByUserName", "ed_pwd", "abc123");
        tap("RegisterByUserName", "bt_commit");
        // After a name registration both registration dialogs are closed. bt_ok on the dialog that
        // follows opens BindOrUnbindPhoneDialog.
        until(() -> server.count("/sdk/user/register") == 1 && shown("RegisterByPhone") == null);
        answerDialog("bt_ok");
        until(() -> shown("BindOrUnbindPhoneDialog") != null);
        assertEquals("newplayer", AccountManager.getInstance(null).getUserInfo().loginModel.uName);
    }

    @Test
    public void forgottenPasswordIsResetWithTheSmsCode() throws Exception {
        openLoginScreen();
        tap("LoginDialog", "bt_forget_pwd");
        until(() -> shown("ForgetPayPwdDialog") != null);
        type("ForgetPayPwdDialog", "ed_phone", "13812345678");
        type("ForgetPayPwdDialog", "ed_msgcode", "123456");
        type("ForgetPayPwdDialog", "ed_pwd", "111111");
        tap("ForgetPayPwdDialog", "bt_commit");
        // A password made of one repeated digit is refused locally. The final wait shows that only
        // the second attempt sends a password request.
        assertEquals("密码不能设置重复数字", ShadowToast.getTextOfLatestToast());
        type("ForgetPayPwdDialog", "ed_pwd", "abc123");
        tap("ForgetPayPwdDialog", "bt_commit");
        until(() -> server.count("/sdk/user/password") == 1);
    }

    /**
     * Each handler is found by the id in its CallbackMethad annotation, and its parameters have to
     * fit what the sender passes. Each appends to got, so the order of got is the order of the
     * results.
     */
    static class Receiver {
        final List<Object> got = new ArrayList<>();

        @CallbackMethad(id = "ok")
        void onOk(cn.sy233.sdk.usercenter.model.UserInfo user) {
            got.add(user.uid);
        }

        @CallbackMethad(id = "err")
        void onErr(int code, String message) {
            got.add(code + " " + message);
        }

        @CallbackMethad(id = "realName")
        void onRealName() {
            got.add("verified");
        }

        @CallbackMethad(id = "unbound")
        void onUnbound(String nickname) {
            got.add("unbound " + nickname);
        }
    }

    @Test
    public void accountResultsFitTheHandlersTheyAreSentTo() throws Exception {
        initSdk();
        StartTest.savedPlayer();
        Receiver receiver = new Receiver();
        // The name given here is the first argument of every AccountManager call below, which
        // sends each result to this receiver.
        CallbackDispatcher.getInstance().register("receiver", receiver);
        AccountManager accounts = AccountManager.getInstance(null);
        accounts.login("receiver", new LoginModel(), "ok", "err");
        // Waiting for each result before the next call keeps got in call order.
        until(() -> receiver.got.size() == 1);
        server.fail("/sdk/user/login", 1001, "账号或密码错误", 1);
        // The queued failure reaches onErr as a code and a message, not as a user.
        accounts.login("receiver", new LoginModel(), "ok", "err");
        until(() -> receiver.got.size() == 2);
        accounts.authenticateRealName("receiver", "张三", "11010519491231002X", "realName", "err");
        until(() -> receiver.got.size() == 3);
        accounts.bindAccount("receiver", "openid", 32, "openid", null, false, null, null, "unbound", "err");
        until(() -> receiver.got.size() == 4);
        // The four entries match, in order: the uid from a successful login, the failed login, the
        // real-name success, and the unbound result.
        assertEquals("[10001, 1001 账号或密码错误, verified, unbound ]", receiver.got.toString());
        assertEquals("1990-01-01", accounts.getUserInfo().birthday);
    }
}
