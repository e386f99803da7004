/*
 * Shows gift packs in a list. Each row has a title, a detail line, a styled remaining/claimed
 * count, and a button whose label and enabled state follow the model. Button clicks go to one
 * optional OnGiftClickListener along with the model and its position, which is read from the
 * button's tag when the click happens. bindItem re-binds a single row view that getView already
 * built, and the static helpers build the count text and format times.
 */
package cn.sy233;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.sy233.sdk.usercenter.model.GiftModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class GiftAdapter extends BaseAdapter {

    private Context context;
    private List<GiftModel> gifts;

    private ImageLoader executor;
    /**
     * This may stay null, and clicks are then ignored.
     */
    private OnGiftClickListener listener;

    public GiftAdapter(Context context, List<GiftModel> gifts) {
        this.context = context;
        this.gifts = gifts;
        this.executor = ImageLoader.getInstance(1, ImageLoader.LoadMode.LIFO);
    }

    public void setOnGiftClickListener(OnGiftClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return gifts == null ? 0 : gifts.size();
    }

    @Override
    public Object getItem(int position) {
        return gifts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, ResourceUtils.getLayoutId(context, "sy233item_gift"), null);
            convertView.setTag(new GiftViewHolder(convertView));
        }
        GiftViewHolder holder = (GiftViewHolder) convertView.getTag();
        holder.bind(gifts.get(position));
        // The position goes into the tag so the click handler reads the row this view shows now,
        // not the row it was first built for.
        holder.receiveButton.setTag(position);
        // A new listener is set on every bind. It reads the list again at click time, so it passes
        // whatever model sits at that index at that moment.
        holder.receiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    int position = (int) v.getTag();
                    listener.onGiftClick(gifts.get(position), position);
                }
            }
        });
        return convertView;
    }

    /**
     * Re-binds one row in place without a full refresh. The view must come from getView because
     * its tag is cast to GiftViewHolder. A null view is skipped.
     */
    public void bindItem(View view, int position) {
        if (view != null) {
            GiftViewHolder holder = (GiftViewHolder) view.getTag();
            holder.bind(gifts.get(position));
            holder.receiveButton.setTag(position);
            holder.receiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        int position = (int) v.getTag();
                        listener.onGiftClick(gifts.get(position), position);
                    }
                }
            });
        }
    }

    public static SpannableStringBuilder buildCountText(String main, String minor) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append("剩余" + main + "份  已领取" + minor + "份");
        // The fixed prefix before main is two characters long, so the span starts at index 2. For
        // main "15", the bold and the colour both cover indices 2 to 4. Exclusive-inclusive means
        // text inserted at the span's end would also take the style.
        builder.setSpan(new StyleSpan(Typeface.BOLD), 2, 2 + main.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFDC554")), 2, 2 + main.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return builder;
    }

    /**
     * A new formatter is made on each call, and it uses the default time zone.
     */
    public static String formatTime(long date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
        return sdf.format(new Date(date));
    }

    public static class GiftViewHolder {
        public TextView title;
        public TextView count;
        public TextView summary;
        public TextView receiveButton;

        public GiftViewHolder(View view) {
            title = (TextView) view.findViewById(ResourceUtils.getId(view.getContext(), "sy233tv_title"));
            count = (TextView) view.findViewById(ResourceUtils.getId(view.getContext(), "sy233tv_count"));
            summary = (TextView) view.findViewById(ResourceUtils.getId(view.getContext(), "sy233tv_gift_summary"));
            receiveButton = (TextView) view.findViewById(ResourceUtils.getId(view.getContext(), "sy233bt_receive"));
        }

        public void bind(GiftModel model) {
            title.setText(model.giftName);
            String main = model.giftRemain + "";
            // The subtraction runs before the string concatenation, so a count of 100 with 15 left
            // gives "85".
            String minor = model.giftCount - model.giftRemain + "";

            summary.setText(model.giftDetail);
            // Visibility is reset on every bind for recycled rows.
            summary.setVisibility(View.VISIBLE);

            SpannableStringBuilder builder = GiftAdapter.buildCountText(main, minor);
            count.setText(builder);

            receiveButton.setText(model.isReceive ? "复制" : "领取");
            // When nothing is left, a fixed label replaces the claim or copy label and the button
            // is disabled. Otherwise the button is re-enabled, because a recycled row may have
            // been disabled.
            if (model.giftRemain == 0) {
                receiveButton.setEnabled(false);
                receiveButton.setText("已领完");
            } else {
                receiveButton.setEnabled(true);
            }
        }
    }

    public interface OnGiftClickListener {
        void onGiftClick(GiftModel giftModel, int position);
    }
}
