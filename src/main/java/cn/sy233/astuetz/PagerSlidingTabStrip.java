/*
 * Shows a horizontal row of equal-width text tabs, one per page of the ViewPager's adapter.
 * setViewPager must come first: it stores the pager, registers the strip as its page-change
 * listener and builds the tabs. notifyDataSetChanged rebuilds every tab from the adapter, so it
 * must run again after the page count or titles change. Each page selection recolours the tabs
 * from UiConstants.
 */
package cn.sy233.astuetz;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sy233.DensityUtil;
import cn.sy233.UiConstants;

/**
 * One tab per page of a ViewPager, titled by its adapter; a tap shows that page, and the current
 * page's tab is marked.
 */
public class PagerSlidingTabStrip extends LinearLayout implements ViewPager.OnPageChangeListener {
    private ViewPager pager;

    public PagerSlidingTabStrip(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // setOnPageChangeListener holds a single listener, so this replaces any listener set on
        // the pager before.
        pager.setOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        removeAllViews();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(14);
            int padding = DensityUtil.dip2px(getContext(), 10);
            tab.setPadding(0, padding, 0, padding);
            // The loop index is copied to a final local so each click listener keeps its own page
            // number.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            // Zero width with weight 1 splits the strip evenly; with three tabs, each gets a third
            // of the width.
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        markCurrentTab();
    }

    private void markCurrentTab() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            // Every tab is visited, so the previously current tab is reset to the dark colour and
            // unselected.
            boolean current = i == pager.getCurrentItem();
            tab.setSelected(current);
            tab.setTextColor(current ? UiConstants.primaryColor : UiConstants.darkTextColor);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        markCurrentTab();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
