/*
 * Robolectric tests of one-key login through the authorization page, AuthActivity, and of the
 * request, hashing and string helpers bundled with it. openAuthPage starts the game's login with
 * no saved player, takes the Intent the application recorded and builds the activity from it, so
 * each test works on a real AuthActivity. The game field keeps the callback of the last page
 * opened, so later assertions can read what the game heard. find and findText search the page's
 * view tree, because most of its views have no resource names.
 */
package cn.sy233;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.jiguang.api.JCoreInterface;
import cn.jiguang.verifysdk.api.AuthActivity;
import cn.jiguang.verifysdk.crypto.HexUtils;
import cn.jiguang.verifysdk.crypto.Sha1;
import cn.jiguang.verifysdk.net.HttpRequest;
import cn.jiguang.verifysdk.net.HttpResponse;
import cn.jiguang.verifysdk.net.HttpUtils;
import cn.jiguang.verifysdk.net.StringUtils;
import cn.sy233.sdk.usercenter.model.LoginModel;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

public class OneKeyLoginTest extends SdkTestCase {
    /**
     * The callback from the most recent openAuthPage call, read by the assertions after the page
     * has closed.
     */
    private StartTest.GameLogin game;

    /** The game's login with no saved player ends on the carrier's authorization page. */
    private Activity openAuthPage() throws Exception {
        initSdk();
        game = new StartTest.GameLogin();
        SdkMain.getInstance().login(activity, game);
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the Intent, so a later peek only sees activities started
        // after this one.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
    }

    /**
     * A depth-first search in child order that returns the first view that is an instance of type,
     * with the root itself checked first. It returns null when nothing matches.
     */
    private static View find(View root, Class<?> type) {
        if (type.isInstance(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Like find, but matches the first TextView whose text contains the given substring, so a
     * partial text such as "登录" is enough.
     */
    private static TextView findText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void oneKeyTokenLogsThePlayerIn() throws Exception {
        // With isLoginPwd false the stub user has no login password yet, so the one-key login goes
        // on to UpdateLoginPwd.
        server.user.put("isLoginPwd", false);
        Activity auth = openAuthPage();
        // Clicking view 1007 logs in with the one-key token and finishes the page straight away.
        auth.findViewById(1007).performClick();
        assertTrue(auth.isFinishing());
        until(() -> shown("UpdateLoginPwd") != null);
        assertEquals(LoginModel.ONE_KEY_LOGIN, AccountManager.getInstance(null).getUserInfo().getLoginType());
        ((android.app.DialogFragment) shown("UpdateLoginPwd")).dismiss();
        until(() -> shown("SubAccountDialog") != null);
    }

    @Test
    public void pageShowsTheConfiguredValuesAndWantsTheClauseTicked() throws Exception {
        Activity auth = openAuthPage();
        View root = auth.findViewById(android.R.id.content);
        assertEquals("本机号码登录", findText(auth.findViewById(1007), "登录").getText().toString());
        // 0xff20c2cc is an opaque ARGB colour, so the page applied the configured text colour to
        // view 1005.
        assertEquals(0xff20c2cc, ((TextView) auth.findViewById(1005)).getCurrentTextColor());
        assertNotNull(findText(root, "示例游戏用户服务协议"));
        CheckBox clause = (CheckBox) auth.findViewById(1009);
        // The clause box starts ticked. Unticking it makes the login click show a toast and keep
        // the page open.
        assertTrue(clause.isChecked());

        clause.setChecked(false);
        auth.findViewById(1007).performClick();
        assertEquals("请先勾选同意服务条款", ShadowToast.getTextOfLatestToast());
        assertFalse(auth.isFinishing());

        TextView privacy = findText(root, "示例游戏用户服务协议");
        Spanned text = (Spanned) privacy.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        // Span 1 is the second clickable clause in the text. Clicking it shows a dialog.
        spans[1].onClick(privacy);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backIsACancelAndOtherWaysOpenTheLoginScreen() throws Exception {
        Activity auth = openAuthPage();
        auth.onBackPressed();
        idleFor(100);
        // Back counts as a cancel, and the game hears error -2 once.
        assertEquals("[error -2]", game.heard.toString());

        SdkMain.getInstance().login(activity, game);
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        auth = Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
        // "Other ways" closes the page and opens LoginDialog instead. heard still holds one entry,
        // so this path reports no cancel.
        findText(auth.findViewById(android.R.id.content), "其他方式登录").performClick();
        assertTrue(auth.isFinishing());
        idleFor(400);
        assertNotNull(shown("LoginDialog"));
        assertEquals("[error -2]", game.heard.toString());
    }

    @Test
    public void withoutAUidInitAnswers8004AndLoginGoesToTheLoginScreen() throws Exception {
        // A uid of 0 makes init report the service as unavailable, so login goes straight to
        // LoginDialog.
        JCoreInterface.setUid(activity, 0);
        initSdk();
        SdkMain.getInstance().login(activity, new StartTest.GameLogin());
        until(() -> shown("LoginDialog") != null);
    }

    @Test
    public void verifyHelpersWorkOnInputTheyAreGiven() throws Exception {
        HttpResponse got = HttpUtils.httpGet(new HttpRequest("http://127.0.0.1:" + server.port() + "/sdk/user/customer"));
        assertEquals(200, got.getStatusCode());
        assertTrue(got.getContent().contains("400-000-0233"));
        HttpResponse posted = HttpUtils.httpPost(new HttpRequest("http://127.0.0.1:" + server.port() + "/sdk/user/balance"), "{}");
        assertEquals(200, posted.getStatusCode());
        assertTrue(posted.getContent().contains("vMoney"));
        // A URL the helper cannot use comes back as status 3004 instead of throwing.
        assertEquals(3004, HttpUtils.httpGet(new HttpRequest("nowhere")).getStatusCode());

        // The public HMAC-SHA1 test vector for the key "key" checks the hmacSha1 digest together
        // with the hex output.
        assertEquals("de7c9b85b8b78aa6bc8a7a36f70a90701c9db4d9",
                HexUtils.toHexString(Sha1.hmacSha1("The quick brown fox jumps over the lazy dog", "key")).toLowerCase());
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("密钥".getBytes("UTF-8"), "HmacSHA1"));
        // Comparing against javax.crypto on non-ASCII text shows that hmacSha1 encodes both its
        // key and its message as UTF-8.
        assertArrayEquals(mac.doFinal("签名".getBytes("UTF-8")), Sha1.hmacSha1("签名", "密钥"));
        // Hex parsing accepts upper case, and the round trip keeps both bytes.
        assertEquals("0a0b", HexUtils.toHexString(HexUtils.hexToBytes("0A0B")).toLowerCase());
        // The known MD5 of "abc" checks md5.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", StringUtils.md5("abc").toLowerCase());
        assertTrue(StringUtils.isBlank("  "));
    }
}
