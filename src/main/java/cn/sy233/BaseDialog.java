/*
 * Base for the SDK's dialog fragments, handling lifecycle bookkeeping, layout setup and shared
 * helpers. It keeps the Activity on attach, and on create it registers with CallbackDispatcher
 * under getDialogName() and adds itself to DialogManager; onDestroy undoes both. Subclasses
 * inflate a layout and must pass it to setupView before using findView or findViewByName, since
 * those search rootView. setupView then finds the content container, sets the background and
 * width, and wires the back and close buttons. It also offers a counted loading dialog, an input
 * filter for account fields and shortcuts to the current UserInfo in AccountManager.
 */
package cn.sy233;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.sy233.sdk.callback.CallbackMethad;
import cn.sy233.sdk.usercenter.model.UserInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("ValidFragment")
public abstract class BaseDialog extends DialogFragment implements BackPressDialog.BackPressInterceptor {

    /**
     * Fallback id searched when the layout has no view named popu_contentview.
     */
    public static final int DEFAULT_CONTAINER_ID = 3333;
    /**
     * Static default copied into windowType when an instance is created, so changing it affects
     * only dialogs created afterwards.
     */
    public static int defaultType = 1;
    /**
     * Set in onAttach; the helpers below that use it need the fragment to be attached.
     */
    public Activity activity;
    protected PopupWindow popupWindow;
    protected View rootView;
    protected ContextThemeWrapper themeContext;
    /**
     * Passed to DialogManager.removeDialog in onDestroy.
     */
    protected boolean closeOnDestroy = true;
    public int windowType = defaultType;
    /**
     * The loading dialog, created on demand by showLoading; it is separate from the fragment's own
     * getDialog().
     */
    protected Dialog dialog;
    /**
     * Number of showLoading calls not yet matched by hideLoading; the loading dialog is dismissed
     * only when this is zero or less.
     */
    private int pendingCount = 0;
    private ViewGroup contentView;
    private DialogInterface.OnDismissListener dismissListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses activity, which onAttach has set by the time onCreate runs in the fragment
        // lifecycle.
        this.setStyle(DialogFragment.STYLE_NORMAL, ResourceUtils.getStyleId(activity, "hostdialog"));
        // After registration, results dispatched under this name reach the subclass's
        // @CallbackMethad methods, such as onCloseAll below.
        CallbackDispatcher.getInstance().register(getDialogName(), this);
        DialogManager.getInstance().showDialog(this);
    }

    protected void applyWindowBackground() {
        // The translucent backdrop is applied only when this is the single dialog on
        // DialogManager's stack; dialogs opened on top keep their default background.
        if (getDialog() != null && DialogManager.getInstance().getStackSize() == 1) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(UiConstants.translucentBlackColor));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // BackPressDialog uses the fragment's theme, and setting this fragment as interceptor
        // routes back presses to intercept().
        BackPressDialog backPressDialog = new BackPressDialog(getActivity(), getTheme());

        backPressDialog.setBackInterceptor(this);

        return backPressDialog;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public abstract String getDialogName();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        themeContext = new ContextThemeWrapper(activity, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public boolean isCloseable() {
        return true;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the fragment is hidden, only the loading dialog is dismissed.
        if (hidden && dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters first so no further callbacks arrive, then leaves DialogManager, closes the
        // loading dialog and finally calls any listener set through setOnDismissListener.
        CallbackDispatcher.getInstance().unregister(getDialogName());
        DialogManager.getInstance().removeDialog(this, closeOnDestroy);
        if (dialog != null) {
            dialog.dismiss();
        }
        if (this.dismissListener != null) {
            this.dismissListener.onDismiss(getDialog());
        }
    }

    public void setupView(View rootView) {
        if (getDialog() != null) {
            // Looks up a style resource by name and applies it as the window animation of the
            // fragment's dialog.
            int anim = activity.getResources().getIdentifier("", "style", activity.getPackageName());
            getDialog().getWindow().setWindowAnimations(anim);
        }
        this.rootView = rootView;
        // The named container is tried first, then DEFAULT_CONTAINER_ID; contentView stays null
        // when neither exists, and adjustWidth then does nothing.
        contentView = (ViewGroup) findView(ResourceUtils.getId(activity, "popu_contentview"));
        if (contentView == null)
            contentView = (ViewGroup) findView(DEFAULT_CONTAINER_ID);
        // These three steps rely on rootView and contentView being set above, so they must stay
        // after them.
        applyWindowBackground();
        adjustWidth();
        initCloseListeners();
    }

    public View findView(int id) {
        return rootView.findViewById(id);
    }

    /**
     * Resource ids are resolved at runtime by name rather than through constants.
     */
    public int getResId(String name) {
        return ResourceUtils.getId(activity, name);
    }

    public View findViewByName(String name) {
        return rootView.findViewById(ResourceUtils.getId(activity, name));
    }

    /**
     * Lets any sender close this dialog by dispatching onCloseAll.
     */
    @CallbackMethad(id = "onCloseAll")
    private void onCloseAll(Object... os) {
        dismiss();
    }


    /**
     * Changes the fullscreen flag on the host activity's window, not on this dialog's window.
     */
    public void setFullscreen(boolean enabled) {
        if (enabled) {
            final WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            activity.getWindow().setAttributes(attrs);
        } else {
            final WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().setAttributes(attrs);
        }
    }

    public boolean isPopupShowing() {
        return popupWindow != null ? popupWindow.isShowing() : false;
    }

    public void initCloseListeners() {
        // The back button reports byBackKey=true and closes only this dialog; the close button
        // reports false and closes every dialog that DialogManager holds.
        View back = findView(ResourceUtils.getId(activity, "back"));
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDismissRequested(true);
                    dismiss();
                }
            });
        }
        View close = findView(ResourceUtils.getId(activity, "close"));
        if (close != null) {
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDismissRequested(false);
                    DialogManager.getInstance().dismissAll();
                }
            });
        }
        // Returns false, so key events on the root view are never consumed here.
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {


                return false;
            }
        });
    }

    private TextView tvTitle;

    public void setTitle(String title) {
        tvTitle = (TextView) findView(ResourceUtils.getId(activity, "sy233title"));
        if (tvTitle != null) {
            tvTitle.setText(title);
        }
    }

    public void showToast(String str) {
        Toast.makeText(activity, str, Toast.LENGTH_SHORT).show();
    }

    /**
     * The counter drops at once, but it is checked 80 ms later: after show (1), hide (0), then
     * show again within 80 ms (1), the delayed check sees 1 and leaves the dialog up.
     */
    public void hideLoading() {
        pendingCount--;
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pendingCount <= 0) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            }
        }, 80);

    }

    /**
     * Creates the loading dialog the first time; later calls reuse it, replace its tip text and
     * restart its animation, all after the same 80 ms delay.
     */
    public void showLoading(final String str) {
        pendingCount++;
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog == null) {
                    dialog = DialogUtils.createLoadingDialog(activity, str);
                } else {
                    TextView tvTip = (TextView) dialog.findViewById(ResourceUtils.getId(activity, "tipTextView"));
                    tvTip.setText(str);
                    DialogUtils.startLoadingAnimation(dialog, activity);
                }
                dialog.show();

            }
        }, 80);

    }

    public UserInfo getUserInfo() {
        return AccountManager.getInstance(activity).getUserInfo();
    }

    public void saveUserInfo(UserInfo userInfo) {
        AccountManager.getInstance(activity).saveUserInfo(userInfo);
    }

    public void hideKeyboard(View editText) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public void adjustWidth() {
        if (contentView != null) {
            // An empty click listener makes the container clickable, so taps on it are consumed
            // there instead of passing to its parent.
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            // Any orientation other than landscape counts as not landscape.
            boolean isLandscape = false;
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                isLandscape = true;
            } else if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                isLandscape = false;
            }
            // Landscape with useFixedWidth() gives 320 dp converted to pixels; any other case
            // wraps the content.
            contentView.getLayoutParams().width = isLandscape && useFixedWidth() ? DensityUtil.dip2px(activity, 320.0F) : FrameLayout.LayoutParams.WRAP_CONTENT;
        }
    }

    /**
     * Subclasses can override this to keep wrap-content width in landscape.
     */
    public boolean useFixedWidth() {
        return true;
    }

    /**
     * Returning "" drops the whole inserted chunk: one containing a space or any non-ASCII
     * character is rejected with a toast. With limitFirstCharAsLetter, text typed into an empty
     * field must start with an ASCII letter, so "1abc" is rejected but "abc1" is kept. The
     * LengthFilter caps the field at 16 characters.
     */
    public void setInputFilter(EditText editText, final boolean limitFirstCharAsLetter) {
        if (editText != null) {
            editText.setFilters(new InputFilter[]{new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    Pattern pattern = Pattern.compile("\\p{ASCII}*");
                    Matcher matcher = pattern.matcher(source);
                    boolean isSpace = TextUtils.isEmpty(source) ? false : source.toString().contains(" ");
                    if (isSpace) {
                        showToast("不可输入空格");
                        source = "";
                    } else if (!matcher.matches()) {
                        showToast("不能输入中文");
                        source = "";
                    } else if (limitFirstCharAsLetter && matcher.matches() && !isSpace && !TextUtils.isEmpty(source) && TextUtils.isEmpty(dest)) {
                        char firstChar = source.charAt(0);
                        if ((firstChar >= 'A' && firstChar <= 'Z') || (firstChar >= 'a' && firstChar <= 'z')) {
                        } else {
                            showToast("只能输入字母开头");
                            source = "";
                        }
                    }
                    return source;
                }
            }, new InputFilter.LengthFilter(16)});
        }
    }

    /**
     * Hook called after loadUserInfo logs in successfully.
     */
    public void onUserInfoLoaded() {

    }

    public void loadUserInfo() {
        // Removes the cached "UserInfo" entry, then runs the login flow; success calls
        // onUserInfoLoaded, while failure logs out and closes this dialog.
        CacheManager.getInstance().remove("UserInfo");
        SdkMain.getInstance().showLogin(activity, new AccountManager.LoginCallback() {

            @Override
            public void onSuccess(UserInfo userInfo) {
                onUserInfoLoaded();
            }

            @Override
            public void onError(int error, String message) {
                SdkMain.getInstance().logout();
                BaseDialog.this.dismiss();
            }
        });
    }

    @Override
    public boolean intercept() {
        onDismissRequested(true);
        return false;
    }

    /**
     * Hook for subclasses: true for the back button or back key, false for the close button.
     */
    public void onDismissRequested(boolean byBackKey) {

    }
    /**
     * The listener is called from onDestroy, with getDialog() as its argument.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }
}
