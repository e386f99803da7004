/*
 * Lists transaction records, reusing TicketItemView rows and their ItemHolder, and fills in the
 * title, signed amount and time for each record. The transaction type picks the sign, the unit and
 * the colour of the amount.
 */
package cn.sy233;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.sy233.sdk.usercenter.model.TransactionRecordModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TransactionRecordAdapter extends BaseAdapter {
    private Context context;
    private List<TransactionRecordModel> records;

    public TransactionRecordAdapter(Context context, List<TransactionRecordModel> list) {
        this.context = context;
        records = list;
    }

    @Override
    public int getCount() {
        return records == null ? 0 : records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Rows are plain TicketItemView instances, and the holder is kept in the tag for
            // reuse.
            convertView = new TicketItemView(context);
            convertView.setTag(new TicketItemView.ItemHolder(convertView));
        }

        TicketItemView.ItemHolder holder = (TicketItemView.ItemHolder) convertView.getTag();

        TransactionRecordModel model = records.get(position);
        holder.titleView.setText(model.getTxDesc());

        // Type 1 shows a plus money amount in #20c2cc and type 2 a minus money amount in #ff903e.
        // Types 3 and 4 show the raw amount with a count unit, and any other type shows a plus
        // money amount in #ff903e. Each branch sets the colour so a recycled row does not keep the
        // previous one.
        switch (model.getTxTypes()) {
            case 1:
                // The amount is cast to long before MoneyFormat formats it, which drops any
                // fraction if the getter returns a floating type.
                holder.priceView.setText("+" + MoneyFormat.formatMoney((long) model.getAmount()) + "元");
                holder.priceView.setTextColor(Color.parseColor("#20c2cc"));
                break;
            case 2:
                holder.priceView.setTextColor(Color.parseColor("#ff903e"));
                holder.priceView.setText("-" + MoneyFormat.formatMoney((long) model.getAmount()) + "元");
                break;
            case 3:
                holder.priceView.setTextColor(Color.parseColor("#20c2cc"));
                holder.priceView.setText("+" + model.getAmount() + "个");
                break;
            case 4:
                holder.priceView.setTextColor(Color.parseColor("#20c2cc"));
                holder.priceView.setText("+" + model.getAmount() + "个");
                break;
            default:
                holder.priceView.setTextColor(Color.parseColor("#ff903e"));
                holder.priceView.setText("+" + MoneyFormat.formatMoney((long) model.getAmount()) + "元");
                break;
        }
        // The time text is taken straight from the model.
        holder.countView.setText(model.getTime());

        return convertView;
    }


    /**
     * Formats epoch milliseconds as year-month-day in the default time zone, with a new formatter
     * on each call.
     */
    public String formatDate(long date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(new Date(date));
    }

}
