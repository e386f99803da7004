/*
 * Shows the user's transaction records in a paged list inside a pull-to-refresh layout. The
 * refresh listener's start callback reloads page 1 and marks a refresh, and its stop callback
 * requests the next page. Each request goes through AccountManager.getTransactionRecords with the
 * callback ids "getSuccess" and "getError", handled by the annotated methods below. isLoading
 * blocks overlapping requests from the listener, and isRefreshing tells the success handler to
 * drop old rows first. Tapping a row opens its detail dialog.
 */
package cn.sy233;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import cn.sy233.jwenfeng.library.pulltorefresh.PullToRefreshLayout;
import cn.sy233.sdk.callback.CallbackMethad;
import cn.sy233.sdk.usercenter.model.TransactionRecordModel;
import cn.sy233.sdk.usercenter.model.TransactionRecordParse;

import java.util.ArrayList;
import java.util.List;

public class RecordDialog extends BaseDialog implements AdapterView.OnItemClickListener {
    private ListView listView;
    private TransactionRecordAdapter adapter;
    /**
     * The same list backs the adapter, so it is changed in place and followed by
     * notifyDataSetChanged.
     */
    private List<TransactionRecordModel> records;
    PullToRefreshLayout refreshLayout;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ConsumeRecordView consumeRecordView = new ConsumeRecordView(inflater.getContext());
        setupView(consumeRecordView);
        initViews(inflater.getContext());

        return consumeRecordView;
    }

    @Override
    public String getDialogName() {
        return "RecordDialog";
    }


    public void initViews(Context context) {
        listView = (ListView) findView(ConsumeRecordView.ListIds.LIST_ID);
        refreshLayout = (PullToRefreshLayout) findView(ConsumeRecordView.ListIds.REFRESH_ID);

        // Both callbacks do nothing while isLoading is set; start resets to page 1 and flags a
        // refresh, and stop clears that flag and moves to the next page.
        refreshLayout.setRefreshListener(new Lifecycle() {
            @Override
            public void start() {
                if (!isLoading) {
                    isLoading = true;
                    pageIndex = 1;
                    loadRecords();
                    isRefreshing = true;
                }
            }

            @Override
            public void stop() {
                if (!isLoading) {
                    isLoading = true;
                    isRefreshing = false;
                    pageIndex++;
                    loadRecords();
                }
            }
        });
        records = new ArrayList<>();
        adapter = new TransactionRecordAdapter(context, records);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // The first page is requested directly, outside the isLoading guard, with a loading
        // indicator shown.
        loadRecords();
        showLoading("加载数据中...");
    }


    private void loadRecords() {
        AccountManager.getInstance(activity).getTransactionRecords(getDialogName(), pageSize, pageIndex, "getSuccess", "getError");
    }

    /**
     * Stays true after a refresh until the next stop callback clears it.
     */
    private boolean isRefreshing = false;
    protected int pageSize = 10;
    protected int pageIndex = 1;
    boolean isLoading = false;

    /**
     * Clears isLoading and ends the layout's loading state before handling rows; after a refresh
     * the old rows are cleared before the new ones are appended.
     */
    @CallbackMethad(id = "getSuccess")
    private void onRecordsLoaded(TransactionRecordParse transactionRecordParse) {
        isLoading = false;
        hideLoading();
        refreshLayout.finishLoading();
        if (isRefreshing) {
            records.clear();
            adapter.notifyDataSetChanged();
        }
        if (transactionRecordParse.itemList != null && transactionRecordParse.itemList.size() > 0) {
            records.addAll(transactionRecordParse.itemList);
            // New rows slide in from the right edge over 300 ms, with each item's start staggered
            // by 0.3 of that duration.
            TranslateAnimation ta = new TranslateAnimation(listView.getWidth(), 0, 0, 0);
            ta.setDuration(300);
            LayoutAnimationController lac = new LayoutAnimationController(ta, 0.3f);
            lac.setOrder(LayoutAnimationController.ORDER_NORMAL);
            listView.setLayoutAnimation(lac);

            adapter.notifyDataSetChanged();
        } else {
            // An empty page shows the empty state if nothing is listed yet; otherwise it shows the
            // toast "没有更多了".
            if (records.size() == 0) {
                refreshLayout.showState(PullToRefreshLayout.STATE_EMPTY);
            } else if (transactionRecordParse.itemList == null || transactionRecordParse.itemList.size() == 0) {
                Toast.makeText(activity, "没有更多了", Toast.LENGTH_SHORT).show();
            }
        }

        Logger.logDebug("getSuccess");
    }

    @CallbackMethad(id = "getError")
    private void onCloseAll(Object... objs) {
        isLoading = false;
        hideLoading();
        refreshLayout.finishLoading();
        // A failed page is rolled back so the next stop callback requests it again; for example, a
        // failure on page 3 sets pageIndex to 2, and the next stop callback asks for 3. Page 1
        // stays at 1.
        if (pageIndex > 1) {
            pageIndex--;
        }
        if (records.size() == 0) {
            refreshLayout.showState(PullToRefreshLayout.STATE_ERROR);
            // With no rows at all, the error view becomes a retry button that reloads page 1 and
            // hides itself.
            refreshLayout.getStateView(PullToRefreshLayout.STATE_ERROR).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pageIndex = 1;
                    loadRecords();
                    v.setVisibility(View.GONE);
                    showLoading("加载数据中...");
                }
            });
        }
        // The second dispatched argument is used as the toast text.
        showToast(objs[1].toString());
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The click position indexes records directly, since the adapter is built on that same
        // list.
        TransactionDetailDialog.newInstance(records.get(i)).show(getFragmentManager(), "TransactionDetailDialog");
    }

}
