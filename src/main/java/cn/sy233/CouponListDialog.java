/*
 * Shows coupons in a pull-to-refresh list under a fixed header row that means no coupon, and
 * reports the pick to the charge dialog. The list starts from the coupons given to the
 * constructor. Pulling down reloads page 1 and pulling up asks for the next page, both through
 * PayController.queryCoupons. Responses return to the @CallbackMethad handlers whose ids match the
 * strings passed in loadCoupons. isLoading, pageIndex and isRefresh are shared between the refresh
 * listener and those handlers.
 */
package cn.sy233;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sy233.jwenfeng.library.pulltorefresh.PullToRefreshLayout;
import cn.sy233.sdk.callback.CallbackMethad;
import cn.sy233.sdk.usercenter.model.CouponModel;
import cn.sy233.sdk.usercenter.model.CouponParser;

import java.util.ArrayList;
import java.util.List;

public class CouponListDialog extends BaseDialog implements AdapterView.OnItemClickListener {
    private static String ARG_KEY = "data1";
    protected int pageSize = 100;
    protected int pageIndex = 1;
    /**
     * Set before a request and cleared by both result handlers, so a second pull during a request
     * is ignored.
     */
    boolean isLoading = false;
    private PullToRefreshLayout refreshLayout;
    private ListView listView;
    private CouponAdapter adapter;
    private List<CouponModel> coupons;
    /**
     * Tells onCouponsLoaded whether to replace the list (refresh) or append to it (next page).
     */
    private boolean isRefresh = false;

    /**
     * The given list becomes the adapter's data and is changed in place by later loads.
     */
    public CouponListDialog(List<CouponModel> coupons) {
        this.coupons = coupons;
    }

    public static CouponListDialog newInstance(int data1, List<CouponModel> coupons) {
        CouponListDialog fragment = new CouponListDialog(coupons);
        Bundle args = new Bundle();
        args.putInt(ARG_KEY, data1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(ResourceUtils.getLayoutId(activity, "sy233dialog_select_coupon"), null);
        setupView(rootView);
        setTitle("选择优惠券");
        initViews(inflater.getContext());
        return rootView;
    }

    @Override
    public String getDialogName() {
        return "SelectCouponListDialog";
    }

    private void initViews(Context context) {
        refreshLayout = (PullToRefreshLayout) findViewByName("sy233refresh_layout");
        listView = (ListView) findViewByName("sy233list_view");
        listView.setBackgroundColor(activity.getResources().getColor(ResourceUtils.getColorId(activity, "sy233bg")));
        // start() is the pull-down refresh and stop() is load-more; each does nothing while a
        // request is still outstanding.
        refreshLayout.setRefreshListener(new Lifecycle() {
            @Override
            public void start() {
                if (!isLoading) {
                    isLoading = true;
                    pageIndex = 1;
                    loadCoupons();
                    isRefresh = true;
                }
            }

            @Override
            public void stop() {
                if (!isLoading) {
                    isLoading = true;
                    isRefresh = false;
                    // The page is advanced before the request; onCouponsError steps it back on
                    // failure, so a retry asks for the same page.
                    pageIndex++;
                    loadCoupons();
                }
            }
        });
        // A null list becomes an empty one, so clear and addAll in the handlers always have a
        // target.
        if (coupons == null) {
            coupons = new ArrayList<CouponModel>();
        }
        adapter = new CouponAdapter(context, coupons, 3);
        listView.setAdapter(adapter);
        TextView nullItem = new TextView(activity);
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        FrameLayout container = new FrameLayout(activity);
        nullItem.setLayoutParams(lp);
        nullItem.setGravity(Gravity.CENTER);
        nullItem.setPadding(DensityUtil.dip2px(activity, 10), DensityUtil.dip2px(activity, 10), DensityUtil.dip2px(activity, 10), DensityUtil.dip2px(activity, 10));
        nullItem.setText("不使用优惠券");
        nullItem.setTextSize(16);
        nullItem.setBackgroundDrawable(activity.getResources().getDrawable(ResourceUtils.getDrawableId(activity, "sy233no_select_coupon_bg")));
        container.addView(nullItem);
        // The no-coupon row is a header, so it takes position 0 and shifts every coupon down by
        // one in onItemClick.
        listView.addHeaderView(container);
        listView.setOnItemClickListener(this);
    }

    private void loadCoupons() {
        // Asks for page pageIndex of pageSize items; the last two strings are the ids of the
        // success and error handlers below.
        PayController.getInstance(activity).queryCoupons(getDialogName(), 0, 5000, pageSize, pageIndex, "getSuccess", "getError");
    }

    @CallbackMethad(id = "getSuccess")
    private void onCouponsLoaded(CouponParser result) {
        isLoading = false;
        hideLoading();
        refreshLayout.finishLoading();
        // Items are added only for a non-empty page; a refresh clears the old list first so pages
        // are not listed twice.
        if (result.couponList != null && result.couponList.size() > 0) {
            if (isRefresh) {
                coupons.clear();
            }
            coupons.addAll(result.couponList);
            // Items slide in from the list's right edge over 300 ms, each one starting 0.3 of that
            // duration after the one before.
            TranslateAnimation animation = new TranslateAnimation(listView.getWidth(), 0, 0, 0);
            animation.setDuration(300); // 动画的执行时间
            LayoutAnimationController controller = new LayoutAnimationController(animation, 0.3f);
            controller.setOrder(LayoutAnimationController.ORDER_NORMAL);//设置列表的展示方式。ORDER_NORMAL  表示顺序展示
            listView.setLayoutAnimation(controller);//ListView设置动画效果
            adapter.notifyDataSetChanged();
        } else {
            // An empty page shows the empty state when nothing is listed at all, and a no-more
            // toast otherwise.
            if (coupons.size() == 0) {
                refreshLayout.showState(PullToRefreshLayout.STATE_EMPTY);
            } else if (result.couponList == null || result.couponList.size() == 0) {
                Toast.makeText(activity, "没有更多了", Toast.LENGTH_SHORT).show();
            }
        }
        Logger.logError("getSuccess");
    }

    @CallbackMethad(id = "getError")
    private void onCouponsError(Object... data) {
        isLoading = false;
        hideLoading();
        refreshLayout.finishLoading();
        // Undoes the increment made in stop() so the failed page is asked for again; page 1 never
        // drops below 1.
        if (pageIndex > 1) {
            pageIndex--;
        }
        // The error view with tap-to-retry appears only when nothing is listed; a failed next page
        // leaves the current items on screen.
        if (coupons.size() == 0) {
            refreshLayout.showState(PullToRefreshLayout.STATE_ERROR);
            refreshLayout.getStateView(PullToRefreshLayout.STATE_ERROR).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pageIndex = 1;
                    loadCoupons();
                    v.setVisibility(View.GONE);
                    showLoading("加载数据中...");
                }
            });
        }
        // The second element of data is shown as the message, so the error callback must pass at
        // least two values.
        showToast(data[1].toString());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the header: a CouponModel with isNull set is sent to mean no coupon. Any
        // other position maps to the coupon at position - 1.
        if (position == 0) {
            CouponModel couponModel = new CouponModel();
            couponModel.isNull = true;
            CallbackDispatcher.getInstance().dispatch("onCouponSelect", "GameChargeDialog", true, couponModel);
        } else {
            CallbackDispatcher.getInstance().dispatch("onCouponSelect", "GameChargeDialog", true, coupons.get(position - 1));
        }
        dismiss();
    }
}
