/*
 * Dialog that either creates a sub account or renames one, depending on a boolean argument. The
 * SubAccount to rename goes through CacheManager under the "nickName" key, not the arguments. It
 * is read in onCreateView in edit mode and removed in onDismissRequested. Commit checks for a
 * non-empty trimmed name and calls AccountManager to register or update, with the ids "getSuccess"
 * and "getError". Those ids match the annotated handlers below.
 */
package cn.sy233;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import cn.sy233.sdk.callback.CallbackMethad;
import cn.sy233.sdk.usercenter.model.UserInfo;

public class CreateSubAccountDialog extends BaseDialog implements TextWatcher, View.OnClickListener {

    private static final String ARG_IS_CREATE = "data1";
    /**
     * Cache key for the SubAccount, shared with every other CacheManager user.
     */
    private static final String ARG_NICKNAME_KEY = "nickName";

    protected EditText nameInput;
    private ImageButton cleanButton;
    protected Button commitButton;
    /**
     * Stays true, meaning create mode, when no arguments exist.
     */
    private boolean isCreate = true;
    /**
     * Set only in edit mode; it is the object passed to updateSubAccount.
     */
    private UserInfo.SubAccount subAccount;


    public static CreateSubAccountDialog newInstance(boolean isCreate, UserInfo.SubAccount nickName) {
        CreateSubAccountDialog fragment = new CreateSubAccountDialog();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_CREATE, isCreate);
        fragment.setArguments(args);
        // Stored even in create mode, where it may be null, and replaces any earlier entry under
        // "nickName".
        CacheManager.getInstance().put(ARG_NICKNAME_KEY, nickName);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtils.getLayoutId(activity, "sy233activity_create_subaccount"), null);
        setupView(view);
        if (getArguments() != null) {
            isCreate = getArguments().getBoolean(ARG_IS_CREATE);
        }
        initViews();
        if (isCreate) {
            setTitle("创建小号");
            commitButton.setText("创建");
        } else {
            setTitle("修改小号昵称");
            commitButton.setText("提交");
            // Edit mode needs a cached SubAccount with a non-null nickname, since both are
            // dereferenced here.
            subAccount = (UserInfo.SubAccount) CacheManager.getInstance().get(ARG_NICKNAME_KEY);
            nameInput.setText(subAccount.nickname);
            // Puts the cursor after the existing nickname.
            nameInput.setSelection(subAccount.nickname.length());
        }

        return view;
    }

    @Override
    public String getDialogName() {
        return "CreateSubAccount";
    }

    public void initViews() {
        // Hides the "close" view, so commit or the base dialog's own dismissal are the ways out.
        findViewByName("close").setVisibility(View.GONE);
        nameInput = (EditText) findView(ResourceUtils.getId(activity, "et_name"));
        nameInput.addTextChangedListener(this);
        commitButton = (Button) findView(ResourceUtils.getId(activity, "bt_commit"));
        cleanButton = (ImageButton) findView(ResourceUtils.getId(activity, "ib_clean"));
        cleanButton.setOnClickListener(this);
        commitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // View ids are resolved by name at click time and compared with the clicked id.
        if (v.getId() == ResourceUtils.getId(activity, "ib_clean")) {
            nameInput.setText("");
        } else if (v.getId() == ResourceUtils.getId(activity, "bt_commit")) {
            String nickname = nameInput.getText().toString().trim();
            // The name is trimmed first, so whitespace-only input counts as empty.
            if (TextUtils.isEmpty(nickname)) {
                showToast("请输入小号名称");
            } else {
                UserInfo userInfo = getUserInfo();
                // Without user info, no request is sent and the user is asked to log in again.
                if (userInfo != null) {
                    if (isCreate) {
                        showLoading("创建中...");
                        AccountManager.getInstance(activity)
                                .registerSubAccount(userInfo.uid, nickname, getDialogName(), "getSuccess", "getError");
                    } else {
                        showLoading("提交中...");
                        AccountManager.getInstance(activity)
                                .updateSubAccount(subAccount, nickname, getDialogName(), "getSuccess", "getError");
                    }


                } else {
                    showToast("请重新登录");
                }

            }
        }
    }


    /**
     * Both modes share this handler; only the toast text depends on isCreate.
     */
    @CallbackMethad(id = "getSuccess")
    private void onCloseAll(Object... params) {
        hideLoading();
        if (isCreate) {
            showToast("恭喜！创建小号成功");
        } else {
            showToast("修改成功");
        }
        dismiss();
    }

    @CallbackMethad(id = "getError")
    private void onCreateError(Object... params) {
        hideLoading();
        // params[1] is turned into the message with toString.
        String msg = params[1].toString();
        showToast(msg);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        boolean isEmpty = TextUtils.isEmpty(nameInput.getText().toString());
        // INVISIBLE rather than GONE, so the layout keeps the clear button's space.
        cleanButton.setVisibility(isEmpty ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onDismissRequested(boolean dismiss) {
        super.onDismissRequested(dismiss);
        // Drops the cached SubAccount after the base handling.
        CacheManager.getInstance().remove(ARG_NICKNAME_KEY);
    }

}
