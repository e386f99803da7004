/*
 * Builds one list row in code. A vertical layout, inset 14dp at the sides and 10dp at top and
 * bottom, holds a title row and below it a row that splits a dark count text and a right-aligned
 * price text in half. ItemHolder finds those TextViews by the fixed ItemIds, so an adapter can
 * fill a row it has already built without building it again. The title starts with the placeholder
 * text "旺旺大礼包" and the other texts start empty.
 */
package cn.sy233;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TicketItemView extends RelativeLayout {

	public TicketItemView(Context context) {
		super(context);
		addView(buildItemLayout());
	}

	public View buildItemLayout() {
		LinearLayout mainLayout = new LinearLayout(getContext());
		LayoutParams mainParams = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		int verticalPadding = DensityUtil.dip2px(getContext(), 10);
		int padding = DensityUtil.dip2px(getContext(), 14);
		// Uses 14dp on the left and right and 10dp on the top and bottom.
		mainParams.setMargins(padding, verticalPadding, padding, verticalPadding);
		mainLayout.setLayoutParams(mainParams);
		mainLayout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout headerLayout = new LinearLayout(getContext());
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		headerLayout.setOrientation(LinearLayout.HORIZONTAL);
		headerLayout.setLayoutParams(titleParams);
		TextView tv = ViewFactory.createTextView(getContext(), "旺旺大礼包",
				14.0f);
		tv.setId(ItemIds.TITLE_ID);
		headerLayout.addView(tv);
		// The title is the row's only weighted child and no weightSum is set, so a weight of 0.5
		// still gives it the row's full width.
		LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
				0, LayoutParams.MATCH_PARENT, 0.5f);
		tv.setGravity(Gravity.LEFT);
		tv.setLayoutParams(tvParams);
		mainLayout.addView(headerLayout);

		LinearLayout priceLayout = new LinearLayout(getContext());
		LinearLayout.LayoutParams priceParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		priceLayout.setOrientation(LinearLayout.HORIZONTAL);
		// Leaves a 4dp gap between the title row and the count and price row.
		priceParams.setMargins(0, DensityUtil.dip2px(getContext(), 4), 0, 0);
		priceLayout.setLayoutParams(priceParams);
		TextView subtitleTv = ViewFactory.createTextView(getContext(), "",
				12.0f);
		subtitleTv.setTextColor(UiConstants.darkTextColor);
		subtitleTv.setGravity(Gravity.LEFT);
		// The gray left-hand text carries COUNT_ID, so ItemHolder.countView is this view.
		subtitleTv.setId(ItemIds.COUNT_ID);
		// The count and the price each have weight 1 and width 0, so they split the row 50/50,
		// with the price aligned to the right.
		subtitleTv.setLayoutParams(new LinearLayout.LayoutParams(
				0, LayoutParams.MATCH_PARENT, 1));
		priceLayout.addView(subtitleTv);
		TextView priceTv = ViewFactory.createTextView(getContext(), "", 14.0f);
		priceTv.setId(ItemIds.PRICE_ID);
		priceLayout.addView(priceTv);
		LinearLayout.LayoutParams priceTvParams = new LinearLayout.LayoutParams(
				0, LayoutParams.MATCH_PARENT, 1f);
		priceTv.setGravity(Gravity.RIGHT);
		priceTv.setLayoutParams(priceTvParams);
		mainLayout.addView(priceLayout);
		return mainLayout;
	}

	class ItemIds {
		public static final int TITLE_ID = 800;
		public static final int PRICE_ID = 801;
		public static final int SUBTITLE_ID = 802;
		public static final int COUNT_ID = 803;
	}

	public static class ItemHolder {
		public TextView titleView;
		public TextView priceView;
		public TextView subtitleView;
		public TextView countView;

		/**
		 * view must be a row from buildItemLayout, or any view that holds TextViews with these
		 * ids; findViewById returns null for an id it does not find.
		 */
		public ItemHolder(View view) {
			titleView = (TextView) view.findViewById(ItemIds.TITLE_ID);
			priceView = (TextView) view.findViewById(ItemIds.PRICE_ID);
			subtitleView = (TextView) view.findViewById(ItemIds.SUBTITLE_ID);
			countView = (TextView) view.findViewById(ItemIds.COUNT_ID);
		}
	}
}
