/*
 * Robolectric tests of the in-game purchase screen, GameChargeDialog, and of the wallet and top-up
 * screens, all against the stub server from SdkTestCase. buy logs in, asks SdkMain to pay for an
 * item in fen, then waits until the screen has its balance and coupons. Each test then sets server
 * balances, pay status or channels, and checks the prices on screen, the requests made and what
 * GamePay heard. Amounts are in fen and shown in yuan; 600 appears as 6.00. Between taps
 * ClickGuard is reset so that a repeated tap on the same button counts.
 */
package cn.sy233;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cn.sy233.sdk.WebviewActivity;
import cn.sy233.sdk.sdkcallback.IPayResultCallback;
import cn.sy233.sdk.usercenter.model.UserInfo;
import cn.sy233.sdk.view.UserCenterMenuView;

public class PaymentTest extends SdkTestCase {
    /**
     * Records each payResult as "status message": 0 for paid, -2 for cancelled, -1 for refused.
     */
    static class GamePay implements IPayResultCallback {
        final List<String> heard = new ArrayList<>();

        @Override
        public void payResult(int status, String message) {
            heard.add(status + " " + message);
        }
    }

    /**
     * One instance per test, so heard only holds that test's results.
     */
    private final GamePay game = new GamePay();

    /** The game asks to buy an item at this price (fen); the purchase screen has its data. */
    private void buy(int price) throws Exception {
        logIn();
        SdkMain.getInstance().pay(activity, "G-1", price, "gem", "钻石", game);
        // until the screen has its balance and coupons, or has closed (too small to pay)
        until(() -> shown("GameChargeDialog") == null && server.count("/sdk/user/balance") == 1
                || shown("GameChargeDialog") != null && field(shown("GameChargeDialog"), "couponList") != null
                && text("GameChargeDialog", "sy233tv_need_price").length() > 0);
        // The extra idle and the ClickGuard reset let the first tap in a test go through even
        // though buy's own taps came just before.
        idleFor(100);
        ClickGuard.reset();
    }

    private String text(String tag, String idName) {
        return ((TextView) view(tag, idName)).getText().toString();
    }

    /**
     * With both balances at 0 only the coupon and any discount lower the price, so money is left
     * to pay through a channel.
     */
    private void noMoneyLeft() {
        server.balance.put("pMoney", 0);
        server.balance.put("vMoney", 0);
    }

    /**
     * Chooses a channel, taps pay, and confirms the dialog that follows.
     */
    private void payWith(String icon) {
        tap("GameChargeDialog", icon);
        tap("GameChargeDialog", "sy233bt_pay");
        answerDialog("bt_ok");
    }

    @Test
    public void nothingLeftToPayAsksThePayPasswordAndPays() throws Exception {
        server.balance.put("isPayPwd", true);
        buy(600);
        assertEquals("6.00元", text("GameChargeDialog", "sy233tv_item_price"));
        assertEquals("-￥2.00", text("GameChargeDialog", "sy233tv_select_coupon"));
        assertEquals("-￥4.00", text("GameChargeDialog", "sy233_tv_other_discount"));
        // 6.00 less the 2.00 coupon and the 4.00 taken from the other balances leaves 0.00, so the
        // WeChat icon is disabled.
        assertEquals("￥0.00", text("GameChargeDialog", "sy233tv_need_price"));
        assertFalse(view("GameChargeDialog", "sy233iv_wxpay").isEnabled());

        // With nothing left to pay and isPayPwd set, paying asks for the pay password in a dialog.
        // One placeorder follows, and the screen closes on success.
        tap("GameChargeDialog", "sy233bt_pay");
        typeInDialog("ed_pwd", "135790");
        answerDialog("bt_ok");
        until(() -> game.heard.contains("0 支付成功"));
        assertEquals(1, server.count("/sdk/user3rd/placeorder"));
        assertNull(shown("GameChargeDialog"));
    }

    @Test
    public void afterAFailedPasswordPaymentMoneyDueGoesToAChannel() throws Exception {
        server.balance.put("isPayPwd", true);
        buy(600);
        server.fail("/sdk/user3rd/placeorder", 502, "支付密码错误", 1);
        tap("GameChargeDialog", "sy233bt_pay");
        // The password dialog is kept so it can be closed after the error toast, which shows it
        // stays open on failure.
        android.app.Dialog password = ShadowDialog.getLatestDialog();
        typeInDialog("ed_pwd", "135790");
        answerDialog("bt_ok");
        until(() -> "支付密码错误".equals(ShadowToast.getTextOfLatestToast()));
        password.dismiss();

        tap("GameChargeDialog", "sy233ll_other_balance");
        idleFor(100);
        ((CheckBox) view("SelectOtherBalanceDialog", "sy233cb_balance")).setChecked(false);
        ((CheckBox) view("SelectOtherBalanceDialog", "sy233cb_platform")).setChecked(false);
        tap("SelectOtherBalanceDialog", "sy233bt_ok");
        idleFor(100);
        ClickGuard.reset();
        tap("GameChargeDialog", "sy233bt_pay");
        answerDialog("bt_ok");
        until(() -> "没有安装微信".equals(ShadowToast.getTextOfLatestToast()));
        // The count is still 1, the failed password order, so a missing WeChat is caught before
        // any new order is placed.
        assertEquals(1, server.count("/sdk/user3rd/placeorder"));
    }

    @Test
    public void alipayUnpaidShowsTheFailureAndClosingCancels() throws Exception {
        noMoneyLeft();
        buy(600);
        // 6.00 less the 2.00 coupon, since there is no balance left to deduct.
        assertEquals("￥4.00", text("GameChargeDialog", "sy233tv_need_price"));
        payWith("sy233iv_alipay");
        until(() -> "用户中途取消".equals(ShadowToast.getTextOfLatestToast()));
        // The unpaid result only shows a toast. The game hears -2 only once the screen is closed.
        assertTrue(game.heard.isEmpty());
        tap("GameChargeDialog", "close");
        assertEquals("[-2 取消支付]", game.heard.toString());
    }

    @Test
    public void alipayPaidPollsTheStatusUntilPaid() throws Exception {
        noMoneyLeft();
        buy(600);
        // Status 2 is treated as paid. The later tests show that 3 ends as failed and 1 as timed
        // out.
        server.payStatus = 2;
        // PayTask returns this code for the next payment. Here it reports the payment done, so the
        // status is polled.
        PayTask.setNextResult("9000");
        payWith("sy233iv_alipay");
        until(() -> game.heard.contains("0 支付成功"));
    }

    @Test
    public void pollingEndsWithAnErrorWhenFailedOrNeverPaid() throws Exception {
        noMoneyLeft();
        server.payStatus = 3;
        buy(600);
        PayTask.setNextResult("9000");
        payWith("sy233iv_alipay");
        until(() -> "交易失败".equals(ShadowToast.getTextOfLatestToast()));

        // A new Alipay attempt on the same screen, this time with status 1.
        server.payStatus = 1;
        ClickGuard.reset();
        PayTask.setNextResult("9000");
        int before = server.count("/sdk/user/paystatus");
        payWith("sy233iv_alipay");
        until(() -> "交易超时".equals(ShadowToast.getTextOfLatestToast()));
        // one check right after the order, then five polls
        assertEquals(before + 6, server.count("/sdk/user/paystatus"));
        // Neither the failure nor the timeout reaches the game while the screen stays open.
        assertTrue(game.heard.isEmpty());
    }

    @Test
    public void weChatWithoutTheCashierInstallsTheBundledOne() throws Exception {
        // as Android does for apps that target 24 or later
        android.os.StrictMode.setVmPolicy(new android.os.StrictMode.VmPolicy.Builder()
                .detectFileUriExposure().penaltyDeathOnFileUriExposure().build());
        // Registering the WeChat package makes WeChat count as installed, so the missing cashier
        // is what gets reported.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(activity.getPackageManager()).installPackage(weChat);
        noMoneyLeft();
        buy(600);
        payWith("sy233iv_wxpay");
        until(() -> "没有安装收银台".equals(ShadowToast.getTextOfLatestToast()));
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The bundled installer is written to the external cache before the install screen starts.
        assertTrue(new File(activity.getExternalCacheDir(), "sy233pay.apk").length() > 0);
        // Reading through the content resolver shows the Intent carries a URI the resolver can
        // open. Under the policy set above, a file URI would have ended the process instead.
        java.io.InputStream apk = activity.getContentResolver().openInputStream(install.getData());
        assertTrue(apk.read() > 0);
        apk.close();
    }

    @Test
    public void weChatWithoutWeChatShowsItIsMissing() throws Exception {
        noMoneyLeft();
        buy(600);
        payWith("sy233iv_wxpay");
        until(() -> "没有安装微信".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, server.count("/sdk/user3rd/placeorder"));
    }

    @Test
    public void weChatH5OpensThePagePollsWhenThePlayerComesBack() throws Exception {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(activity.getPackageManager()).installPackage(weChat);
        // This trade type makes the order's answer open a web page instead of the WeChat app.
        server.wxTradeType = "wxh5";
        noMoneyLeft();
        buy(600);
        payWith("sy233iv_wxpay");
        // the page opens when the order's answer arrives
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<WebviewActivity> web =
                Robolectric.buildActivity(WebviewActivity.class, page).setup();
        android.view.ViewGroup content = web.get().findViewById(android.R.id.content);
        assertEquals("https://api.gamepay.example/h5pay.html",
                shadowOf((android.webkit.WebView) content.getChildAt(0)).getLastLoadedUrl());
        // The status becomes paid while the page is open. Tearing the page down stands for the
        // player coming back, and that triggers the poll that reports success.
        server.payStatus = 2;
        web.pause().stop().destroy();
        until(() -> game.heard.contains("0 支付成功"));
    }

    @Test
    public void guestIsAskedToBindAndCancellingTellsTheGame() throws Exception {
        logIn();
        UserInfo user = AccountManager.getInstance(null).getUserInfo();
        // With no account name and no phone the user counts as a guest, so pay asks for a bind
        // before loading the screen.
        user.uName = "";
        user.phone = "";
        SdkMain.getInstance().pay(activity, "G-1", 600, "gem", "钻石", game);
        idleFor(300);
        answerDialog("bt_cancel");
        assertEquals("[-2 取消支付]", game.heard.toString());
        // Cancelling the bind ends the payment before any balance request.
        assertEquals(0, server.count("/sdk/user/balance"));
    }

    @Test
    public void tooSmallAfterTheDiscountIsRefused() throws Exception {
        // A disVal of 1 brings a 5 fen price below what can be paid, so the screen closes and the
        // game hears -1.
        server.balance.put("disVal", 1);
        buy(5);
        assertEquals("[-1 支付金额太小]", game.heard.toString());
        // the coupon reply may still land afterwards and toast over it
        assertTrue(ShadowToast.showedToast("支付金额太小"));
    }

    @Test
    public void choosingACouponRecalculatesThePrice() throws Exception {
        noMoneyLeft();
        buy(600);
        tap("GameChargeDialog", "sy233ll_coupon");
        idleFor(100);
        ListView list = view("SelectCouponListDialog", "sy233list_view");
        // the "no coupon" row, then the coupons the price allows (limits 0 and 500)
        assertEquals(3, list.getAdapter().getCount());
        // Row 1 is the first coupon; choosing it gives 5.00. Row 0 removes the coupon, and the
        // full 6.00 is due again.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        idleFor(100);
        assertEquals("￥5.00", text("GameChargeDialog", "sy233tv_need_price"));

        tap("GameChargeDialog", "sy233ll_coupon");
        idleFor(100);
        list = view("SelectCouponListDialog", "sy233list_view");
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idleFor(100);
        assertEquals("￥6.00", text("GameChargeDialog", "sy233tv_need_price"));
    }

    @Test
    public void tickingDeductionsRecalculatesThePrice() throws Exception {
        // 300 fen of platform money covers 3.00. With the 2.00 coupon and 1.00 from the balance, a
        // 6.00 price comes to 0.00.
        server.balance.put("pMoney", 300);
        buy(600);
        assertEquals("￥0.00", text("GameChargeDialog", "sy233tv_need_price"));
        tap("GameChargeDialog", "sy233ll_other_balance");
        idleFor(100);
        assertEquals("-￥3.00", text("SelectOtherBalanceDialog", "sy233tv_platform"));
        assertEquals("-￥1.00", text("SelectOtherBalanceDialog", "sy233tv_balance"));
        ((CheckBox) view("SelectOtherBalanceDialog", "sy233cb_balance")).setChecked(false);
        // Unticking the balance adds back its 1.00, giving 1.00. Unticking the platform money adds
        // back 3.00, giving 4.00 and "not chosen".
        assertEquals("￥1.00", text("GameChargeDialog", "sy233tv_need_price"));
        ((CheckBox) view("SelectOtherBalanceDialog", "sy233cb_platform")).setChecked(false);
        assertEquals("￥4.00", text("GameChargeDialog", "sy233tv_need_price"));
        assertEquals("未选择", text("GameChargeDialog", "sy233_tv_other_discount"));
        tap("SelectOtherBalanceDialog", "sy233bt_ok");
        idleFor(100);
        // bt_ok closes the selection, and the prices it set stay on the purchase screen.
        assertNull(shown("SelectOtherBalanceDialog"));
    }

    @Test
    public void discountFollowsTheCouponAndGivesWayToGameMoney() throws Exception {
        noMoneyLeft();
        server.balance.put("disVal", 80);
        server.balance.put("disDec", "8折");
        // 200 fen of game money, not ticked at first, so the 8折 discount applies and 5.60 is due.
        server.balance.put("pGameMoney", 200);
        buy(1000);
        assertEquals("8折", text("GameChargeDialog", "sy233_tv_discount"));
        assertEquals("￥5.60", text("GameChargeDialog", "sy233tv_need_price"));
        tap("GameChargeDialog", "sy233ll_other_balance");
        idleFor(100);
        ((CheckBox) view("SelectOtherBalanceDialog", "sy233cb_private_money")).setChecked(true);
        assertEquals("折扣不可用", text("GameChargeDialog", "sy233_tv_discount"));
        assertEquals("￥5.00", text("GameChargeDialog", "sy233tv_need_price"));
        assertEquals(android.view.View.VISIBLE, view("SelectOtherBalanceDialog", "sy233tv_alert").getVisibility());
    }

    private void openWallet() throws Exception {
        logIn();
        // Child 1 of the user center menu opens the wallet.
        openUserCenter().getChildAt(1).performClick();
        // the cached balances show first, the server's answer after them
        until(() -> shown("WalletDialog") != null && text("WalletDialog", "tv_pmoney").endsWith("）"));
    }

    @Test
    public void walletShowsTheBalancesAndOpensItsPages() throws Exception {
        openWallet();
        // 500 fen is shown both as a count and in yuan.
        assertEquals("500（￥5.00）", text("WalletDialog", "tv_pmoney"));
        assertEquals("12", text("WalletDialog", "sy233tv_coupon_count"));
        // game coins go by the host app's name
        assertEquals("sy233 sdk", text("WalletDialog", "tv_private_name"));
        // Pairs of the view tapped in the wallet and the dialog it has to open. Each dialog is
        // closed before the next tap, so shown finds the right one.
        String[][] links = {{"tv_charge", "ChargeDialog"}, {"tv_about", "WebViewDialog"},
                {"bt_record", "RecordDialog"}, {"sy233ll_coupon", "CouponDialog"}};
        for (String[] link : links) {
            tap("WalletDialog", link[0]);
            idleFor(100);
            DialogFragment page = shown(link[1]);
            assertNotNull(link[1], page);
            page.dismiss();
            idleFor(100);
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void topUpChecksTheAmountAndTheWalletShowsTheNewBalance() throws Exception {
        openWallet();
        tap("WalletDialog", "tv_charge");
        idleFor(100);
        ChargeDialog charge = shown("ChargeDialog");
        // a phone held upright: the screen wraps its content, which asks for the 300dp the screens share
        assertTrue(charge.getView().findViewById(3333).getWidth() >= DensityUtil.dip2px(activity, 300));
        ClickGuard.reset();
        // View 504 submits the top-up. With no amount it only shows a toast.
        charge.getView().findViewById(504).performClick();
        assertEquals("请输入充值金额", ShadowToast.getTextOfLatestToast());
        ((android.view.ViewGroup) charge.getView().findViewById(500)).getChildAt(1).performClick();
        assertEquals("100", ((EditText) charge.getView().findViewById(501)).getText().toString());
        charge.getView().findViewById(503).performClick();
        // Set before paying, so the wallet's refresh after the top-up reads 11000 fen.
        server.balance.put("vMoney", 11000);
        server.payStatus = 2;
        PayTask.setNextResult("9000");
        ClickGuard.reset();
        charge.getView().findViewById(504).performClick();
        until(() -> shown("ChargeDialog") == null);
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        // Pausing and resuming the host makes the wallet reload. 11000 fen then shows as ￥110.00.
        host.pause().resume();
        until(() -> "￥110.00".equals(text("WalletDialog", "tv_vmoney")));
    }
}
