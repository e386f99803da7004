/*
 * Shows one paged coupon list inside a given container and keeps it filled through asynchronous
 * callbacks. createView inflates the layout, registers the page under getTag with
 * CallbackDispatcher, wires pull-to-refresh and requests page one. PayController.queryCoupons
 * receives the same tag plus the ids getSuccess and getError, which match the annotated onSuccess
 * and onError. The fields loading, pageIndex and refreshing are shared between the request path
 * and those callbacks: loading blocks overlapping requests, pageIndex picks the page, and
 * refreshing decides whether results replace or extend the list. release unregisters the tag and
 * drops the view.
 */
package cn.sy233;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sy233.jwenfeng.library.pulltorefresh.PullToRefreshLayout;
import cn.sy233.sdk.callback.CallbackMethad;
import cn.sy233.sdk.usercenter.model.CouponModel;
import cn.sy233.sdk.usercenter.model.CouponParser;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class CouponPage {

	protected View contentView;
	// 数据源
	private List<CouponModel> coupons;
	private CouponAdapter adapter;
	private PullToRefreshLayout refreshLayout;
	private ListView listView;

	private static String dataKey = "data1";

	protected int pageSize = 10;
	protected int pageIndex = 1;
	private boolean refreshing = false;
	boolean loading = false;
	public Dialog loadingDialog;

	private LayoutInflater inflater;
	private int position;
	private CouponCountListener listener;
	private Activity activity;

	public CouponPage(Activity activity, LayoutInflater inflater, int position, CouponCountListener listener) {
		this.activity = activity;
		this.inflater = inflater;
		this.position = position;
		this.listener = listener;
	}

	public View getContentView() {
		return contentView;
	}

	/**
	 * 创建视图
	 */
	public View createView(ViewGroup container) {
		contentView = inflater.inflate(
				ResourceUtils.getLayoutId(inflater.getContext(), "sy233dialog_coupon_list"), container, false);
		// Registration happens before initView sends the first request, whose callbacks are
		// addressed by the same tag.
		CallbackDispatcher.getInstance().register(getTag(), this);
		// 初始化布局
		initView(inflater.getContext());
		return contentView;
	}

	/**
	 * 视图消熄
	 */
    public void release(){
		// 消毁页面
		contentView = null;
		// This unregisters by the same tag. findViewByName and findViewById need contentView, so
		// they must not run after this.
		CallbackDispatcher.getInstance().unregister(getTag());
	}

	/**
	 * 回调注册的tag
	 */
    public String getTag(){
		// The position keeps the tags of pages at different positions apart; two pages at one
		// position share a tag.
		return "CouponListFragment" + position;
	}

	/**
	 * 初始化布局
	 */
	private void initView(Context context) {
		refreshLayout = (PullToRefreshLayout) findViewByName("sy233refresh_layout");
		listView = (ListView) findViewByName("sy233list_view");
		// 给刷新组件设置监听器，以便出发刷新数据动作
		refreshLayout.setRefreshListener(new Lifecycle() {
			@Override
			public void start() {
				// Pull-down restarts at page 1 and marks the result as a refresh so onSuccess
				// clears old items. It is ignored while a request is in flight.
				if (!loading) {
					loading = true;
					pageIndex = 1;
					requestData();
					refreshing = true;
				}
			}

			@Override
			public void stop() {
				// Load-more requests the next page and appends it; if that fails, onError steps
				// pageIndex back.
				if (!loading) {
					loading = true;
					refreshing = false;
					pageIndex++;
					requestData();
				}
			}
		});

		// 实例化Adapter
		if (coupons == null) {
			coupons = new ArrayList<CouponModel>();
		}
		adapter = new CouponAdapter(context, coupons, position);
		listView.setAdapter(adapter);
		// The first request runs with pageIndex 1 and refreshing false. onSuccess and onError
		// dismiss loadingDialog, which showLoading creates here.
		requestData();
		showLoading("加载数据中...");
	}

    private void requestData(){
		PayController.getInstance(activity).queryCoupons(getTag(), position, 0, pageSize, pageIndex, "getSuccess", "getError");
	}

	@CallbackMethad(id = "getSuccess")
	private void onSuccess(CouponParser parser) {
		// Clearing loading lets the next pull-down or load-more start.
		loading = false;
		loadingDialog.dismiss();
		// 更新界面
		refreshLayout.finishLoading();
		if (listener != null) {
			listener.onTotalChanged(position, parser.couponTotal);
		}

		// A non-empty page replaces the list on refresh and is appended otherwise. An empty page
		// shows the empty state if nothing is loaded yet, or an end-of-list toast if some items
		// already are.
		if (parser.couponList != null && parser.couponList.size() > 0) {
			if (refreshing) {
				// 刷新，先清空数据
				coupons.clear();
			}
			coupons.addAll(parser.couponList);
			// 使用动画
			TranslateAnimation anim = new TranslateAnimation(listView.getWidth(), 0, 0, 0);
			// Rows slide in from the right edge over 300 ms, each starting 0.3 of that duration
			// after the previous one.
			anim.setDuration(300);
			LayoutAnimationController controller = new LayoutAnimationController(anim, 0.3f);
			controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
			listView.setLayoutAnimation(controller);

			adapter.notifyDataSetChanged();
		} else if (coupons.size() == 0) {
			// 显示空布局界面
			refreshLayout.showState(PullToRefreshLayout.STATE_EMPTY);
		} else if (parser.couponList == null || parser.couponList.size() == 0) {
			// 已经到底了
			Toast.makeText(activity, "没有更多了", Toast.LENGTH_SHORT).show();
		}
		Logger.logError("getSuccess");
	}

	@CallbackMethad(id = "getError")
	private void onError(Object... objects) {
		loading = false;
		loadingDialog.dismiss();
		refreshLayout.finishLoading();
		// This undoes the load-more increment so the same page is requested next time; page 1
		// stays at 1.
		if (pageIndex > 1) {
			pageIndex--;
		}
		// With nothing to show, the error state becomes a retry control that restarts from page 1.
		if (coupons.size() == 0) {
			// 显示错误界面可重试
			refreshLayout.showState(PullToRefreshLayout.STATE_ERROR);
			//重试
			refreshLayout.getStateView(PullToRefreshLayout.STATE_ERROR).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pageIndex = 1;
					requestData();
					v.setVisibility(View.GONE);
					showLoading("加载数据中...");
				}
			});
		}
		// The message is read from the second callback argument, so error callbacks must supply at
		// least two arguments.
		showToast(objects[1].toString());
	}

    public View findViewById(int id) {
        return contentView.findViewById(id);
    }
    public int getResourceId(String name){
        return ResourceUtils.getId(activity, name);
    }
    public View findViewByName(String name){
        // Looks up a view by resource name; it is valid only between createView and release.
        return contentView.findViewById(ResourceUtils.getId(activity, name));
    }
    public void showLoading(String text){
        // The dialog is created once and reused; later calls only change its text and restart its
        // animation.
        if (loadingDialog == null) {
            loadingDialog = DialogUtils.createLoadingDialog(activity, text);
        } else {
            TextView textView = (TextView) loadingDialog.findViewById(ResourceUtils.getId(activity, "tipTextView"));
            textView.setText(text);
            DialogUtils.startLoadingAnimation(loadingDialog, activity);
        }
        loadingDialog.show();
    }

    public void showToast(String toast){
        Toast.makeText(activity, toast, Toast.LENGTH_SHORT).show();
    }

    public interface CouponCountListener {
		public void onTotalChanged(int position, int count);
	}
}
