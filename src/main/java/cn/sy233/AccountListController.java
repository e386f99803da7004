/*
 * Shows the saved login history in a ListView, one row per account with a name label and a delete
 * icon, and reports the tapped account to a listener. The controller owns the backing list and the
 * adapter. refresh() reloads that list from AccountManager, sizes the ListView to fit every row
 * and shows it. Tapping a row calls the listener, if one is set, and then hides the list. Tapping
 * the delete icon removes that account from AccountManager and calls refresh() again, so the rows
 * and the height are rebuilt from the stored history.
 */
package cn.sy233;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sy233.sdk.usercenter.model.LoginModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 历史账号选择列表的控制器
 */
public class AccountListController implements AdapterView.OnItemClickListener {
    private ListView listView;
    private Context context;
    private AccountAdapter adapter;
    /**
     * Snapshot of the login history that the adapter and onItemClick index by row position. It is
     * replaced only inside refresh(), which then invalidates the adapter so the positions stay in
     * step with it.
     */
    private List<LoginModel> accounts;
    private OnAccountSelectedListener listener;

    public void setOnAccountSelectedListener(OnAccountSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Wires up the adapter and the item-click listener once. accounts starts empty, so the list
     * shows no rows until refresh() is called.
     */
    public AccountListController(Context context, ListView listView) {
        this.context = context;
        this.listView = listView;
        adapter = new AccountAdapter();
        accounts = new ArrayList<LoginModel>();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    public void refresh() {
        accounts.clear();
        accounts.addAll(AccountManager.getInstance(context).getLoginHistory());
        adapter.notifyDataSetInvalidated();
        listView.setVisibility(View.VISIBLE);
        // Sets the height to the row height times the number of accounts, so three accounts make
        // the list three 45dp rows tall and every row shows without scrolling. With no history the
        // height becomes 0 even though the list is VISIBLE.
        listView.getLayoutParams().height = DensityUtil.dip2px(context, 45.0F) * accounts.size();
    }

    public void hide() {
        listView.setVisibility(View.GONE);
    }

    /**
     * position indexes accounts directly, because getCount returns accounts.size(). The list is
     * hidden whether or not a listener is set.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            //回调选择事件
            listener.onAccountSelected(accounts.get(position));
        }
        hide();
    }


    public interface OnAccountSelectedListener {
        public void onAccountSelected(LoginModel accountModel);
    }

    /**
     * 用于缓存子视图引用
     */
    public static class ViewHolder {

        /**
         * 显示历史账号用户名
         */
        public TextView nameView;
        /**
         * 历史账号删除按钮
         */
        public View deleteView;

        /**
         * Finds the children by the ids that createItemView assigns, so it works only on views
         * built by that method.
         */
        public ViewHolder(View view) {
            nameView = (TextView) view.findViewById(ViewIds.TEXT_VIEW_ID);
            deleteView = view.findViewById(ViewIds.DELETE_BUTTON_ID);
        }
    }

    /**
     * Fixed ids written onto the row children in createItemView and read back in ViewHolder; both
     * sides must use the same values.
     */
    public static class ViewIds {
        public static final int TEXT_VIEW_ID = 900;
        public static final int DELETE_BUTTON_ID = 901;
    }

    public class AccountAdapter extends BaseAdapter implements View.OnClickListener {


        @Override
        public int getCount() {
            return accounts.size();
        }

        /**
         * Returns the boxed position, not the LoginModel; code that needs the account must read
         * accounts itself.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is built only when no recycled view is passed in, and its ViewHolder is cached
            // in the view's tag.
            if (convertView == null) {
                convertView = createItemView();
                convertView.setTag(new ViewHolder(convertView));
            }
            LoginModel model = accounts.get(position);

            ViewHolder holder = (ViewHolder) convertView.getTag();
            //在单独的控件单独设置 OnClickListener
            holder.deleteView.setTag(position);
            // The adapter itself is the single click listener for every delete icon; it finds the
            // row from the tag.
            holder.deleteView.setOnClickListener(this);
            holder.nameView.setText(model.uName);
            return convertView;
        }

        /**
         * 创建列表项视图
         */
        private View createItemView() {
            RelativeLayout container = new RelativeLayout(context);
            container.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
            container.setGravity(Gravity.CENTER_VERTICAL);
            // The label is 45dp tall, the same row height that refresh() uses to size the list.
            TextView textView = ViewFactory.createTextView(context, "", 18.0F);
            textView.setTextColor(UiConstants.darkTextColor);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    DensityUtil.dip2px(context, 45.0F)
            );
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            textView.setId(ViewIds.TEXT_VIEW_ID);
            textView.setLayoutParams(layoutParams);
            // The margin still takes effect after setLayoutParams, because the view holds this
            // same params object and reads it at layout time.
            layoutParams.setMargins(DensityUtil.dip2px(context, 10.0F), 0, 0, 0);
            container.addView(textView);
            TextView deleteView = new TextView(context);
            deleteView.setId(ViewIds.DELETE_BUTTON_ID);
            deleteView.setBackgroundResource(ResourceUtils.getMipmapId(context, "sy233delete"));
            RelativeLayout.LayoutParams deleteLayoutParams = new RelativeLayout.LayoutParams(
                    DensityUtil.dip2px(context, 25.0F),
                    DensityUtil.dip2px(context, 25.0F)
            );
            // The delete icon is a 25dp square pinned to the right edge with a 10dp right margin,
            // matching the label's 10dp left margin.
            deleteLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            deleteLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            deleteLayoutParams.setMargins(0, 0, DensityUtil.dip2px(context, 10.0F), 0);
            deleteView.setLayoutParams(deleteLayoutParams);
            container.addView(deleteView);
            return container;
        }

        @Override
        public void onClick(View v) {
            // Reads the position stored by getView, removes that account from the stored history,
            // then reloads through refresh(), which also shows the list again and recomputes its
            // height.
            int position = (int) v.getTag();
            LoginModel model = accounts.get(position);
            AccountManager.getInstance(context).removeLoginModel(model);
            refresh();
        }
    }
}
