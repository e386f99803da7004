/*
 * Lists coupon models in an Android list view, inflating one row layout per recycled view and
 * filling it through an inner holder. The mode passed to the constructor stays fixed for the
 * adapter. In bind, the mode decides whether a row gets the enabled or the disabled artwork, which
 * state badge shows, whether the date line gives the expiry or the use time, and whether the
 * selection checkbox appears. Layout, view and image ids are all looked up by name through
 * ResourceUtils at run time.
 */
package cn.sy233;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sy233.sdk.usercenter.model.CouponModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CouponAdapter extends BaseAdapter {
    /**
     * AVAILABLE and SELECTABLE share the enabled look and USED and EXPIRED share the disabled
     * look. Only SELECTABLE makes the checkbox visible.
     */
    public final static int MODE_AVAILABLE = 0;
    public final static int MODE_USED = 1;
    public final static int MODE_EXPIRED = 2;
    public final static int MODE_SELECTABLE = 3;

    private Context context;
    private List<CouponModel> coupons;
    private ImageLoader executor;
    /**
     * Every holder's bind reads this through the outer instance. There is no setter, so a
     * different mode needs a new adapter.
     */
    private int mode = MODE_AVAILABLE;

    public CouponAdapter(Context context, List<CouponModel> list, int mode) {
        this.context = context;
        coupons = list;
        this.mode = mode;
        executor = ImageLoader.getInstance(1, ImageLoader.LoadMode.LIFO);
    }


    @Override
    public int getCount() {
        // A null list counts as empty, so the list view asks for no rows.
        return coupons == null ? 0 : coupons.size();
    }

    @Override
    public Object getItem(int position) {
        return coupons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A row is inflated only when the list view has no recycled view to offer. The holder
            // is kept in the tag so later binds skip the findViewById lookups.
            convertView = View.inflate(context, ResourceUtils.getLayoutId(context, "sy233item_coupon"), null);
            convertView.setTag(new CouponViewHolder(convertView));
        }

        CouponViewHolder holder = (CouponViewHolder) convertView.getTag();
        // A recycled row still shows the previous coupon, so bind rewrites the text, backgrounds
        // and badge the mode controls.
        holder.bind(coupons.get(position));
        return convertView;

    }


    /**
     * Formats epoch milliseconds as year-month-day in the default time zone; for example, 0 gives
     * 1970-01-01 under UTC. SimpleDateFormat keeps mutable state, so a new one is made on each
     * call instead of being shared.
     */
    public String formatDate(long date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(new Date(date));
    }

    /**
     * This is an inner, non-static class because both the constructor and bind read the adapter's
     * context and mode.
     */
    public class CouponViewHolder {
        public View layoutLeft;
        public TextView couponValue;
        public TextView priceLimit;
        public TextView typeLabel;
        public TextView title;
        public TextView expireDate;
        public TextView gameLimit;
        public ImageView stateIcon;
        public CheckBox checkBox;
        public View divider;
        public TextView cashLabel;
        public View itemView;

        public CouponViewHolder(View view) {
            itemView = view;
            layoutLeft = view.findViewById(ResourceUtils.getId(context, "sy233ll_coupon"));
            divider = view.findViewById(ResourceUtils.getId(context, "sy233line"));
            couponValue = (TextView) view.findViewById(ResourceUtils.getId(context, "sy233tv_coupon"));
            cashLabel = (TextView) view.findViewById(ResourceUtils.getId(context, "sy233tv_cash"));
            priceLimit = (TextView) view.findViewById(ResourceUtils.getId(context, "sy233tv_price_limit"));
            typeLabel = (TextView) view.findViewById(ResourceUtils.getId(context, "sy233tv_type"));
            title = (TextView) view.findViewById(ResourceUtils.getId(context, "sy233tv_title"));
            expireDate = (TextView) view.findViewById(ResourceUtils.getId(context, "sy233tv_expire_date"));
            gameLimit = (TextView) view.findViewById(ResourceUtils.getId(context, "sy233tv_game_limit"));
            checkBox = (CheckBox) view.findViewById(ResourceUtils.getId(context, "sy233cb_select_coupon"));
            stateIcon = (ImageView) view.findViewById(ResourceUtils.getId(context, "iv_state"));
        }

        public void bind(final CouponModel model) {
            cashLabel.setVisibility(View.VISIBLE);
            // The amount is divided by 100 before display, so 5000 shows as 50. With an integer
            // field, 1250 would show as 12 because the fraction is dropped.
            couponValue.setText(model.reduceMoney / 100 + "");

            typeLabel.setText("现金券");

            // A zero or negative limit means no minimum spend. Otherwise the minimum is divided by
            // 100 and put into the template, so 10000 becomes 100.
            if (model.limitMoney > 0) {
                priceLimit.setText(String.format("满%1$d元可用", model.limitMoney / 100));
            } else {
                priceLimit.setText("无金额限制");
            }
            switch (mode) {
                case MODE_AVAILABLE:
                case MODE_SELECTABLE:
                    // The two modes share one branch through case fall-through, so this check is
                    // what keeps the checkbox hidden in plain AVAILABLE mode.
                    if (MODE_SELECTABLE == mode) {
                        checkBox.setVisibility(View.VISIBLE);
                    }
                    layoutLeft.setBackgroundDrawable(context.getResources().getDrawable(ResourceUtils.getMipmapId(context, "sy233coupon_left_enable")));
                    // The badge is hidden here and shown in the other two modes, so a recycled row
                    // does not keep a used or expired badge.
                    stateIcon.setVisibility(View.GONE);
                    typeLabel.setBackgroundDrawable(context.getResources().getDrawable(ResourceUtils.getDrawableId(context, "sy233coupon_type")));
                    expireDate.setText(model.limitTime + " " + "过期");
                    break;
                case MODE_USED:
                    layoutLeft.setBackgroundDrawable(context.getResources().getDrawable(ResourceUtils.getMipmapId(context, "sy233coupon_left_disable")));
                    stateIcon.setImageResource(ResourceUtils.getMipmapId(context, "sy233used_tip"));
                    stateIcon.setVisibility(View.VISIBLE);
                    typeLabel.setBackgroundDrawable(context.getResources().getDrawable(ResourceUtils.getDrawableId(context, "sy233coupon_type_disable")));
                    // Used coupons show the time they were used instead of the expiry time.
                    expireDate.setText(model.useTime + " " + "使用");
                    break;
                case MODE_EXPIRED:
                    layoutLeft.setBackgroundDrawable(context.getResources().getDrawable(ResourceUtils.getMipmapId(context, "sy233coupon_left_disable")));
                    stateIcon.setImageResource(ResourceUtils.getMipmapId(context, "sy233expiredate"));
                    stateIcon.setVisibility(View.VISIBLE);
                    typeLabel.setBackgroundDrawable(context.getResources().getDrawable(ResourceUtils.getDrawableId(context, "sy233coupon_type_disable")));
                    expireDate.setText(model.limitTime + " " + "过期");
                    break;
            }

            // Leading spaces push the start of the coupon name to the right within the title view.
            title.setText("            " + model.couponName);
            gameLimit.setText(model.couponDesc);

            // The checked state is taken from the model on each bind, so it follows the data and
            // not the recycled view.
            checkBox.setChecked(model.isSelect);

        }
    }
}
