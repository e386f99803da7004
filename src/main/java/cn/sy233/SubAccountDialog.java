/*
 * Shows the user's sub-accounts as a grid where one can be picked to enter the game, renamed, or a
 * new one created. onCreateView reads the logged-in flag, inflates the layout and wires the grid
 * in initViews; when already logged in it first requests a fresh login, whose success callback
 * refreshes the list. refreshList copies AccountManager's sub-accounts into the shared subAccounts
 * list, which SubAccountAdapter renders and onItemClick indexes by position. Choosing an
 * available, non-default sub-account stores its id under currentSubId and hands control to
 * AccountManager.enterGame.
 */
package cn.sy233;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sy233.sdk.callback.CallbackMethad;
import cn.sy233.sdk.usercenter.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 小号选择界面
 */

public class SubAccountDialog extends BaseDialog implements AdapterView.OnItemClickListener {
    /**
     * Bundle key under which newInstance stores the logged-in flag that onCreateView reads back.
     */
    private static final String ARG_KEY = "data1";
    /**
     * Decides three things: whether initViews re-runs the login, whether entering a game first
     * dismisses every dialog, and whether closing this dialog reports a cancelled login.
     */
    private boolean loggedIn = false;
    /**
     * %1$s takes the nickname, and the result goes through Html.fromHtml so the name is coloured;
     * for nickname "abc" the string becomes 操作小号<font color='#20c2cc'> abc</font>.
     */
    private static String NICKNAME_FORMAT = "操作小号<font color='#20c2cc'> %1$s</font>";

    private GridView gridView;
    /**
     * Backing list shared with the adapter: the fetched sub-accounts, plus one trailing add tile
     * when fewer than 10 came back.
     */
    private List<UserInfo.SubAccount> subAccounts;
    private BaseAdapter adapter;

    public static SubAccountDialog newInstance(boolean loggedIn) {
        SubAccountDialog subAccountDialog = new SubAccountDialog();
        Bundle args = new Bundle();
        args.putBoolean(ARG_KEY, loggedIn);
        subAccountDialog.setArguments(args);
        return subAccountDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        loggedIn = getArguments().getBoolean(ARG_KEY);
        int layoutId = ResourceUtils.getLayoutId(activity, "sy233activity_sub_account");
        subAccounts = new ArrayList<>();
        View root = inflater.inflate(layoutId, null);
        setupView(root);
        setTitle("选择小号进入游戏");
        initViews();

        return root;
    }

    @Override
    public String getDialogName() {
        return "SubAccountDialog";
    }

    public void initViews() {
        gridView = (GridView) findView(ResourceUtils.getId(activity, "gv_sub_account"));
        adapter = new SubAccountAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        findView(ResourceUtils.getId(activity, "about")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewDialog.newInstance("小号规则", "https://api.sdk-platform.example/guide/sub-account-guide.html").show(getFragmentManager(), "WebViewDialog");
            }
        });

        // The login request names this dialog and the ids loginSuccess and loginError, which match
        // the CallbackMethad annotations below that receive the result.
        if (loggedIn) {
            showLoading("加载数据中...");
            //登录状态下重新登录，成功后刷新小号列表
            AccountManager.getInstance(activity).login(getDialogName(), getUserInfo().loginModel, "loginSuccess", "loginError");
        }
    }

    @CallbackMethad(id = "loginSuccess")
    private void onCloseAll(Object... arg) {
        hideLoading();
        refreshList();

    }

    /**
     * The second callback argument carries the error message shown to the user.
     */
    @CallbackMethad(id = "loginError")
    private void onLoginError(Object... arg) {
        hideLoading();
        Toast.makeText(activity, arg[1].toString(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the grid every time the fragment resumes, not only after the login callback.
        refreshList();
    }

    private void refreshList() {
        // The list is cleared in place rather than replaced, because the adapter reads this same
        // field.
        if (subAccounts == null) {
            subAccounts = new ArrayList<>();
        } else {
            subAccounts.clear();
        }
        List<UserInfo.SubAccount> subAccountList = AccountManager.getInstance(activity).getSubAccounts();
        // If AccountManager returns null the grid stays empty and no add tile is shown.
        if (subAccountList != null) {
            subAccounts.addAll(subAccountList);
            // The add tile is a SubAccount with isAddButton set; for example, 3 fetched accounts
            // give 4 tiles with the add tile last, while 10 fetched accounts give no add tile.
            if (subAccounts.size() < 10) {
                UserInfo.SubAccount subAccount = new UserInfo.SubAccount();
                subAccount.isAddButton = true;
                subAccounts.add(subAccount);
            }
        }

        // Makes the grid re-query getCount and getView against the rebuilt list.
        adapter.notifyDataSetInvalidated();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position maps straight into subAccounts because the adapter renders that list in order.
        final UserInfo.SubAccount subAccount = subAccounts.get(position);
        if (!subAccount.isAddButton) {
            //可用（不在出售状态中）
            if (subAccount.isAvailable()) {
                // The OK branch enters the game; the other button opens CreateSubAccountDialog
                // with this sub-account to change its nickname.
                DialogUtils.createOperatorDialog(activity, Html.fromHtml(String.format(NICKNAME_FORMAT, subAccount.nickname)), "修改昵称", "登录游戏", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogUtils.BUTTON_OK) {
                            //不可重复登录
                            if (subAccount.isDefault) {
                                showToast("小号已是登录状态");
                            } else {
                                // The chosen id is cached before enterGame so the game entry can
                                // read it.
                                CacheManager.getInstance().put("currentSubId", subAccount.id);
                                // When logged in, every dialog is dismissed and enterGame gets
                                // true as its third argument; otherwise only this dialog closes
                                // and enterGame gets false.
                                if (loggedIn) {
                                    DialogManager.getInstance().dismissAll();
                                    AccountManager.getInstance(activity).enterGame(activity, false, true);
                                } else {
                                    AccountManager.getInstance(activity).enterGame(activity, false, false);
                                }
                                SubAccountDialog.this.dismiss();
                            }
                        } else {
                            CreateSubAccountDialog.newInstance(false, subAccount).show(getFragmentManager(), "CreateSubAccount");
                        }
                    }
                }).show();
            } else {
                showToast("当前小号正在出售，如需登录请取消出售");
            }
        } else {
            if (subAccounts.size() > 10) {
                showToast("已超过小号最大限制");
            } else {
                new CreateSubAccountDialog().show(getFragmentManager(), "CreateSubAccount");
            }
        }
    }

    @Override
    public void onDismissRequested(boolean isActivityFinish) {
        super.onDismissRequested(isActivityFinish);
        if (!loggedIn) {
            SdkMain.getInstance().notifyLoginError(-2, "取消登录");
        }
    }


    /**
     * Renders subAccounts as grid tiles; getItem and getItemId both return the position, so
     * callers read the list directly.
     */
    public class SubAccountAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return subAccounts.size();
        }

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
            // A new row is inflated only when no recycled view is given; its ViewHolder is kept in
            // the tag so later binds skip the id lookups.
            if (convertView == null) {
                convertView = View.inflate(themeContext, ResourceUtils.getLayoutId(activity, "sy233item_subaccount"), null);
                convertView.setTag(new ViewHolder(convertView));
            }
            final ViewHolder holder = (ViewHolder) convertView.getTag();

            UserInfo.SubAccount info = subAccounts.get(position);
            // Every branch resets background and visibility because a recycled row may last have
            // shown the other kind of tile.
            if (!info.isAddButton) {
                // The default sub-account shows in the selected state.
                if (info.isDefault) {
                    holder.root.setSelected(true);
                } else {
                    holder.root.setSelected(false);
                }
                holder.nameText.setText(info.nickname);
                holder.root.setBackgroundResource(ResourceUtils.getDrawableId(activity, "sy233sub_account_select"));
                holder.nameText.setVisibility(View.VISIBLE);
                holder.addButton.setVisibility(View.GONE);
                holder.stateIcon.setVisibility(View.VISIBLE);
                bindStatus(info, holder);
            } else {
                holder.root.setBackgroundResource(ResourceUtils.getDrawableId(activity, "sy233sub_account_add_bg"));
                holder.nameText.setVisibility(View.GONE);
                holder.addButton.setVisibility(View.VISIBLE);
                holder.stateIcon.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * 设置出售状态
         */
        private void bindStatus(UserInfo.SubAccount account, ViewHolder holder) {
            // Status 1 is enabled with no icon, 2 is enabled with the buy icon, 3 is disabled with
            // the selling icon, and any other value is disabled with no icon.
            switch (account.status) {
                //正常
                case 1:
                    holder.root.setEnabled(true);
                    holder.stateIcon.setVisibility(View.GONE);
                    break;
                case 2:
                    holder.root.setEnabled(true);
                    holder.stateIcon.setVisibility(View.VISIBLE);
                    holder.stateIcon.setImageResource(ResourceUtils.getMipmapId(activity, "sy233buy_account"));
                    break;
                //出售中
                case 3:
                    // The icon stays visible here because getView set it VISIBLE just before
                    // calling bindStatus.
                    holder.root.setEnabled(false);
                    holder.stateIcon.setImageResource(ResourceUtils.getMipmapId(activity, "sy233selling"));
                    break;
                default:
                    holder.stateIcon.setVisibility(View.GONE);
                    holder.root.setEnabled(false);
                    break;
            }
        }

        /**
         * Holds the four child views of one tile; root is the child found by fl_bg, not the
         * inflated row itself, and selection, background and enabled state are set on it.
         */
        class ViewHolder {
            public View root;
            public ImageView stateIcon;
            public TextView nameText;
            public View addButton;

            public ViewHolder(View root) {
                this.root = root.findViewById(ResourceUtils.getId(activity, "fl_bg"));
                this.stateIcon = root.findViewById(ResourceUtils.getId(activity, "iv_account_state"));
                this.nameText = root.findViewById(ResourceUtils.getId(activity, "tv_name"));
                this.addButton = root.findViewById(ResourceUtils.getId(activity, "ll_add"));
            }
        }
    }

}
