/*
 * Lists the signed-in sub-account's gifts with pull-to-refresh, lets a row be claimed or opened in
 * GiftDetailDialog, and copies claimed codes to the clipboard. initList builds the list and sends
 * the first GiftApi.fetchGifts request. Results come back through the "getSuccess" and "getError"
 * callback methods, which end the loading state and either fill the list or show an empty or error
 * state. Claims made from a row return through "receiveSuccess" with the row position, while
 * claims made in the detail dialog arrive as a "receiveGift" broadcast matched by gift id. The
 * loading and refreshing flags are shared between the refresh listener and these callbacks.
 */
package cn.sy233;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import cn.sy233.jwenfeng.library.pulltorefresh.PullToRefreshLayout;
import cn.sy233.sdk.callback.CallbackMethad;
import cn.sy233.sdk.usercenter.model.GiftCode;
import cn.sy233.sdk.usercenter.model.GiftModel;

import java.util.ArrayList;
import java.util.List;

public class GiftPackageDialog extends BaseDialog implements AdapterView.OnItemClickListener,GiftAdapter.OnGiftClickListener {

    private ListView listView;
    private List<GiftModel> gifts;
    private GiftAdapter adapter;
    /**
     * True between the start and stop of a pull-to-refresh; while it is set, a successful fetch
     * replaces the list instead of appending to it.
     */
    private boolean refreshing=false;
    /**
     * Stops the pull-to-refresh listener from starting a second fetch until a callback clears it.
     */
    boolean loading=false;
    PullToRefreshLayout refreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GiftPopupView view = new GiftPopupView(inflater.getContext());
        setupView(view);
        initList(inflater.getContext());
        return view;
    }

    @Override
    public String getDialogName() {
        return "GiftPackageDialog";
    }

    /**
     * Appends text and applies the span to exactly the appended range, so earlier text keeps its
     * own spans; e.g. a builder holding "ab" plus "cd" gets the span on 2 to 4. Returns the same
     * builder for chaining.
     */
    public static SpannableStringBuilder appendSpan(SpannableStringBuilder builder, CharSequence text, Object what, int flags) {
        int start = builder.length();
        builder.append(text);
        int end = builder.length();
        builder.setSpan(what, start, end, flags);
        return builder;
    }

    private void initList(Context context){
        // Without a current sub-account there is no id to fetch with, so the list, adapter and
        // refresh layout are left unset.
        if(getUserInfo().getCurrentSubAccount()==null){
            showToast("请登录游戏");
            return;
        }
        // list view and refresh container of the popup view
        listView = (ListView) findView(GiftPopupView.PopupIds.LIST_ID);
        refreshLayout=(PullToRefreshLayout)findView(GiftPopupView.PopupIds.REFRESH_ID);
        // Only refresh is enabled; load-more is turned off.
        refreshLayout.setCanLoadMore(false);
        refreshLayout.setRefreshListener(new Lifecycle() {
            @Override
            public void start() {
                if(!loading){
                    requestGifts();
                    loading=true;
                    refreshing=true;
                }
            }

            @Override
            public void stop() {
                refreshing=false;
            }
        });
        gifts = new ArrayList<>();
        adapter = new GiftAdapter(context,gifts);
        adapter.setOnGiftClickListener(this);
        listView.setAdapter(adapter);
        // The first load is not marked as loading or refreshing, so its result is appended to the
        // empty list.
        requestGifts();
        showLoading("加载数据中...");
        listView.setOnItemClickListener(this);
    }

    private void requestGifts(){
        GiftApi.getInstance(activity).fetchGifts(getDialogName(),getUserInfo().getCurrentSubAccount().id,"getSuccess","getError");
    }

    @CallbackMethad(id = "getSuccess")
    private void onCloseAll(Object... args) {
        loading=false;
        hideLoading();
        refreshLayout.finishLoading();
        List<GiftModel> result=(List<GiftModel>)args[0];
        // A null or empty result counts as no data.
        boolean isResultValid=result!=null&&result.size()>0;
        if(isResultValid){
            if(refreshing){
                gifts.clear();
            }
            gifts.addAll(result);
            // Rows slide in from the right edge over 300 ms, each row starting 0.3 of the duration
            // after the previous one.
            Animation animation= new TranslateAnimation(listView.getWidth(),0,0,0);
            animation.setDuration(300);
            LayoutAnimationController lac= new LayoutAnimationController(animation,0.3f);
            lac.setOrder(LayoutAnimationController.ORDER_NORMAL);

            listView.setLayoutAnimation(lac);
            adapter.notifyDataSetChanged();
        }else {
            // With nothing shown yet, the empty state replaces the list; otherwise the existing
            // rows stay and a toast says there is nothing more.
            if(gifts.size()==0){
                // empty state
                refreshLayout.showState(PullToRefreshLayout.STATE_EMPTY);
            }else {
                if(result==null||result.size()==0){
                    Toast.makeText(activity,"没有更多了",Toast.LENGTH_SHORT).show();
                }
            }
        }
        Logger.logDebug("getSuccess");
    }


    @CallbackMethad(id = "getError")
    private void onGetError(Object... args) {
        loading=false;
        hideLoading();
        refreshLayout.finishLoading();
        // The tap-to-retry error state only appears when no rows are shown; otherwise the old rows
        // remain and only the toast reports the error.
        if(gifts.size()==0){
            // error state, tap to retry
            refreshLayout.showState(PullToRefreshLayout.STATE_ERROR);
            refreshLayout.getStateView(PullToRefreshLayout.STATE_ERROR).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setVisibility(View.GONE);
                    requestGifts();
                    showLoading("加载数据中...");
                }
            });
        }
        showToast(args[1].toString());
    }

    @CallbackMethad(id = "receiveGift")
    private void onReceiveGift(Object... args) {
        GiftModel receivedGift= (GiftModel)args[0];
        int i=0;
        // Every row with the same gift id takes the claimed state, code and remaining count from
        // the broadcast gift, and i tracks the row position for refreshItem.
        for(GiftModel gift:gifts){
            if(gift.giftId.equals(receivedGift.giftId)){
                gift.isReceive=true;
                gift.giftCode=receivedGift.giftCode;
                gift.giftRemain=receivedGift.giftRemain;
                refreshItem(i);
            }
            i++;
        }
    }

    /**
     * position is the row index passed to receiveGift in onGiftClick; the remaining count drops by
     * one locally, e.g. 10 to 9, and the code is copied.
     */
    @CallbackMethad(id = "receiveSuccess")
    private void onReceiveSuccess(GiftCode data,int position){
        hideLoading();
        gifts.get(position).isReceive=true;
        gifts.get(position).giftCode=data.giftCode;
        gifts.get(position).giftRemain-=1;
        refreshItem(position);
        showToast("领取礼包成功");
        copyGiftCode(activity,gifts.get(position));
    }

    /**
     * Rebinds one row in place instead of notifying the whole adapter. The adapter position
     * becomes a child index by subtracting the first visible position: first visible 5 and
     * position 7 gives child 2, while position 3 gives -2 and is skipped.
     */
    private void refreshItem(int position){
        int visibleFirst =listView.getFirstVisiblePosition();
        if(position-visibleFirst>=0) {
            View itemView=listView.getChildAt(position-visibleFirst);
            adapter.bindItem(itemView,position);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is handed over through CacheManager under GIFT_KEY, which GiftDetailDialog
        // reads in onCreateView, so the put must come before show.
        CacheManager.getInstance().put(GiftDetailDialog.GIFT_KEY, parent.getAdapter().getItem(position));
        final GiftDetailDialog giftDetailDialog=new GiftDetailDialog();
        giftDetailDialog.show(getFragmentManager(),"GiftDetailDialog");
    }

    @Override
    public void onGiftClick(GiftModel gift, int position) {
        // Claimed rows just copy their code; unclaimed ones call receiveGift with the row position
        // so the success callback knows which row to update.
        if(gift.isReceive){
            copyGiftCode(activity,gift);
        }else {
            GiftApi.getInstance(activity).receiveGift(getDialogName(),gift.giftId,getUserInfo().getCurrentSubAccount().id,position, "receiveSuccess", "getError");
            showLoading("领取中...");
        }
    }

    public static void copyGiftCode(Context context, GiftModel gift){
        // Puts the code on the clipboard as a plain-text clip and confirms with a toast.
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("礼包", gift.giftCode);
        clipboardManager.setPrimaryClip(clipData);
        Toast.makeText(context,"复制礼包成功",Toast.LENGTH_SHORT).show();
    }

}
