/*
 * Builds the recharge panel in code. A vertical root holds a background panel with a title and a
 * scrolling section. That section contains an amount title, a preset-amount ButtonGroup above a
 * numeric custom-amount field, a payment-method row with two icon items, and a pay button.
 * Interactive views get fixed ids from ViewIds so they can be found by id after construction.
 * Touching the custom field clears the group's selection.
 */
package cn.sy233;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.sy233.sdk.view.ButtonGroup;

public class RechargeView extends LinearLayout {
 
    /**
     * Consecutive ids starting at 500: group 500, input 501, the two payment icons 502 and 503,
     * and the pay button 504.
     */
    public static class ViewIds {
    	public static final int GROUP_ID = 500;
    	public static final int INPUT_ID = GROUP_ID + 1;
    	public static final int WECHAT_ID = GROUP_ID + 2;
    	public static final int ALIPAY_ID = GROUP_ID + 3;
    	public static final int PAY_BUTTON_ID = GROUP_ID + 4;
    }
    
	@SuppressLint("ResourceAsColor")
	public RechargeView(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER);
		
		LinearLayout leftLayout = new LinearLayout(getContext());
		// The panel takes the container id from BaseDialog so it can be found by that id.
		leftLayout.setId(BaseDialog.DEFAULT_CONTAINER_ID);
		leftLayout.setBackgroundResource(ResourceUtils.getDrawableId(getContext(), "sy233popup_bg"));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
				(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		int margin = DensityUtil.dip2px(getContext(), 20);
		params.setMargins(margin, margin, margin, margin);
		leftLayout.setLayoutParams(params);
		leftLayout.setOrientation(LinearLayout.VERTICAL);
		addView(leftLayout);
		
		TextView balanceInfo = ViewFactory.createTextView(getContext(), "充值", 18);
		leftLayout.addView(balanceInfo);
		
		buildRechargeSection(leftLayout);
	}
	
    @Override    
    protected void onDraw(Canvas canvas) {    
        super.onDraw(canvas);
    }  
	
	private void buildRechargeSection(ViewGroup layout) {
		int margin = DensityUtil.dip2px(getContext(), 10);
		
		LinearLayout container = new LinearLayout(getContext());
		container.setOrientation(LinearLayout.VERTICAL);
		
		// A ScrollView holds one direct child, so every row goes into container and only container
		// is added to scroll.
		ScrollView scroll = new ScrollView(getContext());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		
		scroll.setBackgroundResource(ResourceUtils.getDrawableId(getContext(), "sy233popup_bottom_bg"));
		scroll.setLayoutParams(params);
		
		// FrameLayout params are used because ScrollView extends FrameLayout. The side margins
		// inset the whole column.
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		param.setMargins(margin, 0, margin, 0);
		param.gravity = Gravity.CENTER_HORIZONTAL;
		container.setLayoutParams(param);
		scroll.addView(container);
		
		layout.addView(scroll);
		
		TextView title = ViewFactory.createTextView(getContext(), "充值金额（单位：元）", 16);
		title.setTextColor(UiConstants.darkTextColor);
		title.setPadding(margin, margin, 0, 0);
		container.addView(title);
		
		// The order of these addView calls sets the vertical order: title, amount chooser, payment
		// methods, then the pay button.
		container.addView(buildAmountInput());
		
		container.addView(buildPaymentMethods());
		
		Button payButton = new Button(getContext());
		payButton.setId(ViewIds.PAY_BUTTON_ID);
		params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, DensityUtil.dip2px(getContext(), 45));
		params.setMargins(DensityUtil.dip2px(getContext(), 40), DensityUtil.dip2px(getContext(), 5), 
				DensityUtil.dip2px(getContext(), 40), DensityUtil.dip2px(getContext(), 20));
		payButton.setTextColor(UiConstants.whiteColor);
        payButton.setTextSize(16);
        payButton.setText("立即支付");
		payButton.setLayoutParams(params);
		
		// Stroke and fill use the same primary color, so the button looks like a solid rectangle
		// with rounded corners.
		GradientDrawable drawable = new GradientDrawable();
		drawable.setStroke(DensityUtil.dip2px(getContext(), 1), UiConstants.primaryColor);
		drawable.setColor(UiConstants.primaryColor);
        drawable.setCornerRadius(DensityUtil.dip2px(getContext(), 6));
        payButton.setBackgroundDrawable(drawable);
		container.addView(payButton);
	}
	
	private View buildAmountInput() {
		int margin = DensityUtil.dip2px(getContext(), 10);
		
		final LinearLayout amountLayout = new LinearLayout(getContext());
		amountLayout.setOrientation(LinearLayout.VERTICAL);
		amountLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		final ButtonGroup group = new ButtonGroup(getContext());
		group.setId(ViewIds.GROUP_ID);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, margin, 0, margin);
		group.setLayoutParams(params);
		amountLayout.addView(group);
		
		final EditText input = new EditText(getContext());
		// IME_FLAG_NO_EXTRACT_UI stops the keyboard from switching to the full-screen extract
		// editor, so the field stays visible in place.
		input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Any editor action hides the soft keyboard. Returning false lets the default
				// action handling continue.
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
				return false;
			}
		});
		input.setId(ViewIds.INPUT_ID);
		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(getContext(), 40));
		params.setMargins(margin, 0, margin, margin / 2);
		input.setLayoutParams(params);
		
		GradientDrawable drawable = new GradientDrawable();
		drawable.setStroke(DensityUtil.dip2px(getContext(), 1), UiConstants.primaryColor);
        drawable.setCornerRadius(DensityUtil.dip2px(getContext(), 3));
		input.setBackgroundDrawable(drawable);
		input.setGravity(Gravity.CENTER);
		input.setTextSize(18);
		// Combined with TYPE_CLASS_NUMBER, this limits entry to at most four digits, so the
		// largest value that can be typed is 9999.
		input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setHint("自定义金额(1～9999)");
		input.setHintTextColor(UiConstants.primaryColor);
		input.setTextColor(UiConstants.primaryColor);
		input.setOnTouchListener(new OnTouchListener() {
		
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false after clearing the preset selection lets the EditText still
				// handle the touch and take focus.
				group.clearSelection();
				return false;
			}
		});
		amountLayout.addView(input);
		
		return amountLayout;
	}
	
	private View buildPaymentMethods() {
		int margin = DensityUtil.dip2px(getContext(), 10);	
		TextView title = ViewFactory.createTextView(getContext(), "支付方式", 16);
		title.setTextColor(UiConstants.darkTextColor);
		title.setPadding(margin, 0, 0, 0);
		
		LinearLayout tips = new LinearLayout(getContext());
		// The "payment method" title and both icon items share one horizontal row, vertically
		// centered, on white.
		tips.setGravity(Gravity.CENTER_VERTICAL);
		tips.setBackgroundColor(UiConstants.whiteColor);
		tips.setOrientation(LinearLayout.HORIZONTAL);
		tips.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		tips.addView(title);
		
		// The icon items get WECHAT_ID and ALIPAY_ID so each can be looked up by id.
		View v = ViewFactory.createIconItem(getContext(), ResourceUtils.getMipmapId(getContext(), "sy233wx"), ViewIds.WECHAT_ID);
		tips.addView(v);
		
		v = ViewFactory.createIconItem(getContext(), ResourceUtils.getMipmapId(getContext(), "sy233alipay"), ViewIds.ALIPAY_ID);
		tips.addView(v);
		
		return tips;
	}
	
}
