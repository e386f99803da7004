/*
 * Builds one equally wide button per entry of UiConstants.amountOptions, each tagged with its
 * index. A click stores that index, repaints every button and then tells the listener, so at most
 * one button looks checked.
 */
package cn.sy233.sdk.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sy233.DensityUtil;
import cn.sy233.UiConstants;

/**
 * One row of single-choice buttons, one for each preset top-up amount.
 */
public class ButtonGroup extends LinearLayout implements View.OnClickListener {
    private OnCheckedChangeListener listener;
    /**
     * -1 means nothing is checked.
     */
    private int checkedIndex = -1;

    public ButtonGroup(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        int margin = DensityUtil.dip2px(context, 10);
        for (int i = 0; i < UiConstants.amountOptions.length; i++) {
            TextView button = new TextView(context);
            button.setText(String.format(UiConstants.yuanFormat, UiConstants.amountOptions[i]));
            button.setGravity(Gravity.CENTER);
            button.setTextSize(16);
            button.setTag(i);
            button.setOnClickListener(this);
            // Zero width with weight 1 shares the row equally among the buttons, each 40dp high.
            LayoutParams params = new LayoutParams(0, DensityUtil.dip2px(context, 40), 1);
            // Each button has a 10dp left margin and only the last adds a right one, so both edges
            // and every gap are 10dp.
            params.setMargins(margin, 0, i == UiConstants.amountOptions.length - 1 ? margin : 0, 0);
            button.setLayoutParams(params);
            addView(button);
        }
        updateButtons();
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    public int getCheckedIndex() {
        return checkedIndex;
    }

    public void clearSelection() {
        // Clearing does not call the listener.
        checkedIndex = -1;
        updateButtons();
    }

    @Override
    public void onClick(View v) {
        // Clicking the checked button again keeps it checked and still notifies the listener.
        checkedIndex = (Integer) v.getTag();
        updateButtons();
        if (listener != null) {
            listener.onCheckedChanged(this, checkedIndex);
        }
    }

    private void updateButtons() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView button = (TextView) getChildAt(i);
            boolean checked = i == checkedIndex;
            // A fresh drawable per button: the outline is always primary, the fill is primary when
            // checked and white otherwise, and the text colour is swapped to match.
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(DensityUtil.dip2px(getContext(), 3));
            background.setStroke(DensityUtil.dip2px(getContext(), 1), UiConstants.primaryColor);
            background.setColor(checked ? UiConstants.primaryColor : UiConstants.whiteColor);
            button.setBackgroundDrawable(background);
            button.setTextColor(checked ? UiConstants.whiteColor : UiConstants.primaryColor);
        }
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(ButtonGroup group, int checkedIndex);
    }
}
