/*
 * Drives the SDK's list dialogs through Robolectric against the test server from SdkTestCase. It
 * covers coupon tabs and paging, the records list with retry and detail views, the empty records
 * state, claiming and copying a gift, a failing gift list, and menu icon loading. Scrolling and
 * pulling are simulated by laying the ListView out at a fixed size and feeding its
 * PullToRefreshLayout a scroll state or touch events. The server's counters and failure settings
 * let tests check how many requests each step made.
 */
package cn.sy233;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import cn.sy233.jwenfeng.library.pulltorefresh.PullToRefreshLayout;
import cn.sy233.sdk.view.UserCenterMenuView;

public class ListsTest extends SdkTestCase {

    /**
     * Logs in, opens the wallet from the second user-centre row, taps the named link and waits for
     * the dialog with the given tag.
     */
    private void openFromWallet(String link, String tag) throws Exception {
        logIn();
        openUserCenter().getChildAt(1).performClick();
        until(() -> shown("WalletDialog") != null);
        tap("WalletDialog", link);
        until(() -> shown(tag) != null);
    }

    private static PullToRefreshLayout refreshOf(ListView list) {
        // Relies on the ListView sitting directly inside its PullToRefreshLayout.
        return (PullToRefreshLayout) list.getParent();
    }

    private static void scrollTo(ListView list, int position) {
        list.setSelection(position);
        // An exact 600x800 pixel layout after the selection makes the list create and place rows
        // for the new position.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 800);
    }

    /** The player scrolls to the end of the list and lets go. */
    private void scrollToEnd(ListView list) {
        scrollTo(list, list.getCount() - 1);
        // The idle scroll state is handed straight to the refresh layout, which is the signal it
        // checks before loading more.
        refreshOf(list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** The player scrolls back to the top and pulls the list down. */
    private void pullDown(ListView list) {
        scrollTo(list, 0);
        PullToRefreshLayout layout = refreshOf(list);
        // All three events share one time stamp; the drag runs 590 pixels downward, from y=10 to
        // y=600.
        long now = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 600, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 600, 0));
    }

    @Test
    public void couponTabsShowCountsAndPagesLoadMoreRefreshAndStop() throws Exception {
        openFromWallet("sy233ll_coupon", "CouponDialog");
        ViewGroup tabs = view("CouponDialog", "pagertab_strip");
        // The first tab's label carries the count, 12, once it has loaded.
        until(() -> "未使用(12)".equals(((TextView) tabs.getChildAt(0)).getText().toString()));
        // Clicking the third tab moves the pager to page 2 and moves the selected state with it.
        tabs.getChildAt(2).performClick();
        ViewPager pager = view("CouponDialog", "viewpager");
        assertEquals(2, pager.getCurrentItem());
        assertTrue(tabs.getChildAt(2).isSelected());
        assertFalse(tabs.getChildAt(0).isSelected());

        // The first page is read out of the dialog's pages field by reflection.
        CouponPage page = ((List<CouponPage>) field(shown("CouponDialog"), "pages")).get(0);
        ListView list = (ListView) page.findViewByName("sy233list_view");
        // One page holds 10 coupons; reaching the end appends the next 10.
        assertEquals(10, list.getCount());
        scrollToEnd(list);
        until(() -> list.getCount() == 20);

        // With no coupons left, the next load adds nothing and only the toast appears.
        server.couponCount = 0;
        scrollToEnd(list);
        until(() -> "没有更多了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(20, list.getCount());

        // Pulling down reloads the first page, replacing the 20 rows with 10.
        server.couponCount = 12;
        pullDown(list);
        until(() -> list.getCount() == 10);
        // Every coupon list request across all steps is counted, so an extra or missing request
        // fails here.
        assertEquals(6, server.count("/sdk/user3rd/couponlist"));
    }

    @Test
    public void recordsRetryAfterAFailureAndOpenTheDetailOfTheirKind() throws Exception {
        // Only the first records request fails; the retry then succeeds.
        server.fail("/sdk/user/records", 500, "服务器忙", 1);
        openFromWallet("bt_record", "RecordDialog");
        until(() -> "服务器忙".equals(ShadowToast.getTextOfLatestToast()));
        PullToRefreshLayout layout = (PullToRefreshLayout) shown("RecordDialog").getView().findViewById(ConsumeRecordView.ListIds.REFRESH_ID);
        // The retry control is the layout's error state view.
        View retry = layout.getStateView(PullToRefreshLayout.STATE_ERROR);
        assertEquals(View.VISIBLE, retry.getVisibility());
        retry.performClick();
        ListView list = (ListView) shown("RecordDialog").getView().findViewById(810);
        until(() -> list.getCount() == 10);
        // A loaded list must have been given height by its layout.
        assertTrue(list.getHeight() > 0);
        scrollToEnd(list);
        until(() -> list.getCount() == 20);

        // Position 0 is a top-up: pay type shown, content detail hidden. Position 1 is a game
        // purchase, with the opposite visibility and its game order number.
        list.performItemClick(null, 0, 0);
        until(() -> shown("TransactionDetailDialog") != null);
        assertEquals("余额充值", ((TextView) view("TransactionDetailDialog", "tv_transaction_type")).getText().toString());
        assertEquals(View.VISIBLE, view("TransactionDetailDialog", "ll_pay_type").getVisibility());
        assertEquals(View.GONE, view("TransactionDetailDialog", "ll_transacion_content_detail").getVisibility());
        ((android.app.DialogFragment) shown("TransactionDetailDialog")).dismiss();
        // Lets the dismissal finish before waiting for the next detail dialog.
        idleFor(100);

        list.performItemClick(null, 1, 1);
        until(() -> shown("TransactionDetailDialog") != null);
        assertEquals("游戏消费", ((TextView) view("TransactionDetailDialog", "tv_transaction_type")).getText().toString());
        assertEquals(View.GONE, view("TransactionDetailDialog", "ll_pay_type").getVisibility());
        assertEquals(View.VISIBLE, view("TransactionDetailDialog", "ll_transacion_content_detail").getVisibility());
        assertEquals("G1", ((TextView) view("TransactionDetailDialog", "tv_game_order_number")).getText().toString());
    }

    @Test
    public void emptyRecordsShowTheEmptyView() throws Exception {
        // With no records, the empty state shows and no further page is requested.
        server.recordCount = 0;
        openFromWallet("bt_record", "RecordDialog");
        PullToRefreshLayout layout = (PullToRefreshLayout) shown("RecordDialog").getView().findViewById(ConsumeRecordView.ListIds.REFRESH_ID);
        until(() -> layout.getStateView(PullToRefreshLayout.STATE_EMPTY).getVisibility() == View.VISIBLE);
        assertEquals(1, server.count("/sdk/user/records"));
    }

    @Test
    public void giftIsClaimedCopiedAndShownInTheRowAndTheDetail() throws Exception {
        logIn();
        // The third user-centre row opens the gift list.
        openUserCenter().getChildAt(2).performClick();
        until(() -> shown("GiftPackageDialog") != null);
        ListView list = (ListView) shown("GiftPackageDialog").getView().findViewById(810);
        until(() -> list.getCount() == 3);
        // the list is laid out under its header, not squeezed to nothing
        assertTrue(list.getHeight() > 0);
        scrollTo(list, 0);
        View row = list.getChildAt(1);
        TextView receive = row.findViewById(activity.getResources().getIdentifier("sy233bt_receive", "id", "cn.sy233"));
        receive.performClick();
        // Waits for exactly one claim request and the copy toast.
        until(() -> server.count("/sdk/game/giftreceive") == 1 && "复制礼包成功".equals(ShadowToast.getTextOfLatestToast()));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String code = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(code.startsWith("GIFT-"));
        scrollTo(list, 0);
        // The rows are laid out again and the button is looked up afresh, since the list may have
        // rebuilt its rows; the claim label must be gone.
        receive = list.getChildAt(1).findViewById(receive.getId());
        assertFalse(receive.getText().toString().equals("领取"));

        list.performItemClick(row, 1, 1);
        until(() -> shown("GiftDetailDialog") != null);
        // The detail shows the same code that was copied.
        assertEquals(code, ((TextView) view("GiftDetailDialog", "sy233tv_gift_code")).getText().toString());
        assertEquals("钻石x20", ((TextView) view("GiftDetailDialog", "sy233tv_gift_content")).getText().toString());
        // Emptying the clipboard makes the copy button's effect visible.
        clipboard.setText("");
        tap("GiftDetailDialog", "sy233bt_copy");
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void giftListFailureShowsTheServerMessage() throws Exception {
        // The first gift list request fails, so its server message must appear as a toast.
        server.fail("/sdk/game/gifts", 500, "礼包维护中", 1);
        logIn();
        openUserCenter().getChildAt(2).performClick();
        until(() -> "礼包维护中".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void menuIconsLoadFromTheServerAndAReusedViewKeepsItsNewIcon() throws Exception {
        logIn();
        UserCenterMenuView menu = openUserCenter();
        // The second menu row's icon is its first child, filled once the server image arrives.
        ImageView icon = (ImageView) ((ViewGroup) menu.getChildAt(1)).getChildAt(0);
        until(() -> icon.getDrawable() != null);

        // Counts the bitmaps set on one view that is reused for two URLs in a row.
        final int[] set = {0};
        ImageView reused = new ImageView(activity) {
            @Override
            public void setImageBitmap(android.graphics.Bitmap bm) {
                set[0]++;
                super.setImageBitmap(bm);
            }
        };
        ImageLoader loader = ImageLoader.getInstance(1, ImageLoader.LoadMode.LIFO);
        loader.loadImage(server.url("/img/old.png"), reused, false);
        loader.loadImage(server.url("/img/new.png"), reused, false);
        // The loader's executor is read by reflection to wait until no load is running or waiting.
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) field(loader, "executor");
        // both loads have finished and posted what they post
        until(() -> server.count("/img/old.png") == 1 && server.count("/img/new.png") == 1
                && pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        // Gives posted work time to run before counting.
        idleFor(100);
        // Exactly one bitmap lands on the view and its tag ends on the newer URL, so the older
        // result is not applied over it.
        assertEquals(1, set[0]);
        assertEquals(server.url("/img/new.png"), reused.getTag());
    }
}
