/*
 * Shows one gift's details in a dialog and lets the user claim it or copy its code. onCreateView
 * reads the gift from CacheManager under GIFT_KEY, then initViews binds it; if no gift is found,
 * the dialog shows a toast and dismisses itself. A tap on the copy or receive button either copies
 * the code or calls GiftApi, whose "getSuccess" and "getError" ids name the two callback methods
 * here. On success the local gift is updated, rebound and broadcast as "receiveGift" so other
 * dialogs can update their copy.
 */
package cn.sy233;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.sy233.sdk.callback.CallbackMethad;
import cn.sy233.sdk.usercenter.model.GiftCode;
import cn.sy233.sdk.usercenter.model.GiftModel;

import com.alibaba.fastjson.annotation.JSONField;

public class GiftDetailDialog extends BaseDialog implements View.OnClickListener {
    public static final String GIFT_KEY="GIFT";
    private TextView codeView,copyButton,detailView,expireView,scopeView;
    @JSONField
    private TextView functionView;
    private View giftLayout;
    private GiftAdapter.GiftViewHolder giftViews;
    private GiftModel gift;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The gift must be read before initViews, which checks it for null and binds it.
        gift=CacheManager.getInstance().get(GIFT_KEY);
        View view = inflater.inflate(ResourceUtils.getLayoutId(getActivity(), "sy233gift_detail_popu"), null);
        setupView(view);
        initViews();
        setTitle("礼包详情");
        return view;
    }

    @Override
    public String getDialogName() {
        return "GiftDetailDialog";
    }


    @Override
    public void onClick(View v) {
        // The copy button and the row's receive button both route here; a claimed gift only needs
        // its code copied, while an unclaimed one starts a network claim.
        if(gift.isReceive){
            GiftPackageDialog.copyGiftCode(activity,gift);
        }else {
            GiftApi.getInstance(activity).receiveGift(getDialogName(),gift.giftId,getUserInfo().getCurrentSubAccount().id,0, "getSuccess", "getError");
            showLoading("领取中...");
        }
    }


    @CallbackMethad(id = "getSuccess")
    private void onCloseAll(Object... args) {
        hideLoading();
        showToast("领取礼包成功");
        // args[0] is the claimed code; the gift is updated in place before bindGift redraws the
        // views, e.g. a remaining count of 10 becomes 9.
        GiftCode giftCode=(GiftCode) args[0];
        gift.isReceive=true;
        gift.giftRemain-=1;
        gift.giftCode= giftCode.giftCode;
        bindGift();
        // Broadcasts the updated gift under "receiveGift", the id GiftPackageDialog listens on to
        // refresh its matching row.
        CallbackDispatcher.getInstance().dispatchToAll("receiveGift",true,gift);
        GiftPackageDialog.copyGiftCode(activity,gift);
    }


    @CallbackMethad(id = "getError")
    private void onGetError(Object... args) {
        hideLoading();
        // args[1] carries the error message and is cast to String.
        showToast((String) args[1]);
    }

    public void initViews(){
        if(gift==null){
            showToast("礼包数据有误");
            dismiss();
        }else {
            // The holder and the named views come from the layout set up in setupView, so this
            // only works after onCreateView has called it.
            giftViews = new GiftAdapter.GiftViewHolder(rootView);

            giftLayout = findViewByName("sy233rl_giftlayout");
            codeView = (TextView) findViewByName("sy233tv_gift_code");
            copyButton = (TextView) findViewByName("sy233bt_copy");
            detailView = (TextView) findViewByName("sy233tv_gift_content");
            expireView = (TextView) findViewByName("sy233tv_expire_date");
            scopeView = (TextView) findViewByName("sy233tv_scope");
            functionView = (TextView) findViewByName("sy233tv_function");

            bindGift();

            copyButton.setOnClickListener(this);
            giftViews.receiveButton.setOnClickListener(this);
        }
    }

    private void bindGift(){
        giftViews.bind(gift);
        giftViews.summary.setVisibility(View.GONE);
        // Only a claimed gift reveals the code layout and locks the button; for an unclaimed gift
        // both are left as the layout defines them.
        if(gift.isReceive){
            giftLayout.setVisibility(View.VISIBLE);
            giftViews.receiveButton.setText("已领取");
            giftViews.receiveButton.setEnabled(false);
        }
        codeView.setText(gift.giftCode);

        detailView.setText(gift.giftDetail);
        expireView.setText(GiftAdapter.formatTime(gift.expireData));
        scopeView.setText("安卓服");

        functionView.setText(gift.giftUsage);
    }

}
