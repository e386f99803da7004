/*
 * Static builders that return views already configured in code. They cover a 1-pixel divider, a
 * gray spacer of a given dp height, a dark text view with an sp size, a rounded solid tab button,
 * a header inflated from a named layout with its title set, and an icon tile. Each builder sets
 * its own LayoutParams. A caller whose parent needs a different params type or weights replaces
 * them after creation, as TicketItemView does with the text views.
 */
package cn.sy233;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * ViewFactory：封装各类View的工厂类，提供了各种控件的构建方法，使调用者无需手动创建并设置布局参数。
 */
public class ViewFactory {

    public static View createDividerView(Context context) {
        View iv = new View(context);
        // The height of 1 is in raw pixels, not dp, so the line stays one pixel on every density.
        iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        iv.setBackgroundColor(Color.parseColor("#FFDCDCDC"));
        return iv;
    }

    public static View createSpacerView(Context context, float heightDp) {
        View iv = new View(context);
        // Unlike the divider, the height here is converted from dp through DensityUtil.
        iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context, heightDp)));
        iv.setBackgroundColor(Color.parseColor("#FFEDEDED"));
        return iv;
    }

    public static TextView createTextView(Context context, String content, float textSizeSp) {
        TextView tv = new TextView(context);
        // With COMPLEX_UNIT_SP the size follows the user's system font scale.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        tv.setText(content);
        tv.setTextColor(UiConstants.darkTextColorAlt);
        // These plain ViewGroup params carry no margins or weights, so callers that need them
        // replace the params.
        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return tv;
    }

    public static TextView createTabButton(Context context, String title, int tag) {
        TextView button = new TextView(context);
        // The tag becomes the view id, which lets click handling or lookups tell the tabs apart.
        button.setId(tag);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        button.setPadding(DensityUtil.dip2px(context, 8),
                DensityUtil.dip2px(context, 2),
                DensityUtil.dip2px(context, 8),
                DensityUtil.dip2px(context, 2));
        button.setTextColor(UiConstants.whiteColor);
        // setTextSize with a single argument uses sp units.
        button.setTextSize(16);
        button.setText(title);
        button.setLayoutParams(layoutParams);
        GradientDrawable gd = new GradientDrawable();
        // The stroke and the fill are the same color, so the 1dp border blends into a solid
        // rounded shape.
        gd.setStroke(DensityUtil.dip2px(context, 1), UiConstants.primaryColor);
        gd.setColor(UiConstants.primaryColor);
        gd.setCornerRadius(DensityUtil.dip2px(context, 3));
        button.setBackgroundDrawable(gd);
        return button;
    }

    public static View createHeaderView(Context context, String title) {
        // Inflated with a null root, so the root element's layout_* attributes are ignored and the
        // caller's parent supplies the params.
        View tb = View.inflate(context, ResourceUtils.getLayoutId(context, "sy233activity_header"), null);
        final TextView titleTV = (TextView) tb.findViewById(ResourceUtils.getId(context, "sy233title"));
        titleTV.setText(title);
        return tb;
    }

    /**
     * A white tile with 5dp padding holds a 34dp square image scaled to fit. The tile uses
     * LinearLayout params with 14dp side margins and 8dp vertical margins, so those margins take
     * effect only inside a LinearLayout.
     */
    public static View createIconItem(Context context, int resId, int tag) {
        int sideMargin = DensityUtil.dip2px(context, 14);
        int verticalMargin = DensityUtil.dip2px(context, 8);
        LinearLayout ll = new LinearLayout(context);
        ll.setId(tag);
        ll.setGravity(Gravity.CENTER_VERTICAL);
        ll.setBackgroundColor(UiConstants.whiteColor);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        int lrPadding = DensityUtil.dip2px(context, 5);
        ll.setPadding(lrPadding, lrPadding, lrPadding, lrPadding);

        LinearLayout.LayoutParams headLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headLayout.setMargins(sideMargin, verticalMargin, sideMargin, verticalMargin);
        ll.setLayoutParams(headLayout);

        ImageView rightArrow = new ImageView(context);
        rightArrow.setLayoutParams(new LinearLayout.LayoutParams(DensityUtil.dip2px(context, 34), DensityUtil.dip2px(context, 34)));
        rightArrow.setImageResource(resId);
        rightArrow.setScaleType(ImageView.ScaleType.FIT_XY);
        ll.addView(rightArrow);
        return ll;
    }
}
