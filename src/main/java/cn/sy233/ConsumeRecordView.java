/*
 * Builds a consumption-record popup entirely in code, with no XML layout of its own. The outer
 * vertical layout centers an inner container that has the popup background and a 20dp inset, and
 * that container stacks a header titled "消费记录" above a pull-to-refresh layout wrapping a ListView.
 * Code outside finds the pieces by fixed ids: the container by BaseDialog.DEFAULT_CONTAINER_ID,
 * and the refresh layout and list by ListIds.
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

public class ConsumeRecordView extends LinearLayout {
	public ConsumeRecordView(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER);
		LinearLayout linearLayout = new LinearLayout(getContext());
		// Gives the container the shared container id, so lookups by
		// BaseDialog.DEFAULT_CONTAINER_ID find this layout.
		linearLayout.setId(BaseDialog.DEFAULT_CONTAINER_ID);
		linearLayout.setBackgroundResource(ResourceUtils.getDrawableId(
				getContext(), "sy233popup_bg"));

		int margin = DensityUtil.dip2px(getContext(), 20);
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The same margin on all four sides keeps the popup background inset from every edge of
		// the outer layout.
		layoutParams.setMargins(margin, margin, margin, margin);
		linearLayout.setLayoutParams(layoutParams);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		addView(linearLayout);
		linearLayout.addView(ViewFactory.createHeaderView(getContext(), "消费记录"));
		PullToRefreshLayout pullToRefreshLayout = new PullToRefreshLayout(getContext());
		// This fixed id is how outside code reaches the refresh layout, since the view keeps no
		// field for it.
		pullToRefreshLayout.setId(ListIds.REFRESH_ID);
		LayoutParams refreshParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		pullToRefreshLayout.setLayoutParams(refreshParams);
		
		// createListView also stores the list in the listView field, so this call is what sets
		// that field.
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
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		listView.setLayoutParams(layoutParams);
		listView.setClipToPadding(false);
		listView.setPadding(0, 0, 0, 0);
		listView.setBackgroundResource(ResourceUtils.getDrawableId(getContext(),
				"sy233popup_bottom_bg"));
		listView.setId(ListIds.LIST_ID);
		// An opaque light-gray divider, drawn 1 pixel tall by the next line.
		listView.setDivider(new ColorDrawable(Color.parseColor("#FFDCDCDC")));
		listView.setDividerHeight(1);
		return listView;
	}
	
	/**
	 * These values equal GiftPopupView.PopupIds (810 and 811), so id-based lookups work the same
	 * on either popup.
	 */
	public static class ListIds {
		public static final int LIST_ID = 810;
		public static final int REFRESH_ID  = 811;
	}
}
