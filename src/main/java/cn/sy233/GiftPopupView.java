/*
 * Builds the gift popup in code with the same structure as the consumption-record popup. An outer
 * centered layout holds an inner container with the popup background and a 20dp margin, and the
 * container stacks a header titled "礼包" above a pull-to-refresh layout wrapping a ListView.
 * Outside code reaches the refresh layout and list through PopupIds, and the container through
 * BaseDialog.DEFAULT_CONTAINER_ID.
 */
package cn.sy233;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.sy233.jwenfeng.library.pulltorefresh.PullToRefreshLayout;

public class GiftPopupView extends LinearLayout {
	public GiftPopupView(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER);
		LinearLayout linearLayout = new LinearLayout(getContext());
		linearLayout.setId(BaseDialog.DEFAULT_CONTAINER_ID);
		linearLayout.setBackgroundResource(ResourceUtils.getDrawableId(
				getContext(), "sy233popup_bg"));

		int margin = DensityUtil.dip2px(getContext(), 20);
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParams.setMargins(margin, margin, margin, margin);
		linearLayout.setLayoutParams(layoutParams);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		addView(linearLayout);
		linearLayout.addView(ViewFactory.createHeaderView(getContext(), "礼包"));
		PullToRefreshLayout pullToRefreshLayout = new PullToRefreshLayout(
				getContext());
		pullToRefreshLayout.setId(PopupIds.REFRESH_ID);
		LayoutParams refreshParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		pullToRefreshLayout.setLayoutParams(refreshParams);
		// createListView also assigns the listView field, so this call is what sets it.
		pullToRefreshLayout.addView(createListView());
		linearLayout.addView(pullToRefreshLayout);
	}

	/**
	 * Assigned only by createListView; each call replaces it with a new ListView.
	 */
	private ListView listView;

	public View createListView() {
		listView = new ListView(getContext());
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		listView.setLayoutParams(layoutParams);
		// Unlike ConsumeRecordView, the list's padding is left at its default instead of being set
		// to zero.
		listView.setClipToPadding(false);
		listView.setBackgroundResource(ResourceUtils.getDrawableId(getContext(),
				"sy233popup_bottom_bg"));
		// This fixed id is the only handle outside code has on the list.
		listView.setId(PopupIds.LIST_ID);
		listView.setDivider(new ColorDrawable(Color.parseColor("#FFDCDCDC")));
		listView.setDividerHeight(1);
		return listView;
	}

	/**
	 * The values match ConsumeRecordView.ListIds (810 and 811), so the same lookup code can serve
	 * both popups.
	 */
	public static class PopupIds {
		public static final int LIST_ID = 810;
		public static final int REFRESH_ID = 811;
	}
}
