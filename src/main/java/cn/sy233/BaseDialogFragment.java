/*
 * Base fragment for SDK pop-ups. It keeps the attaching Activity, a root view set by the subclass,
 * and one reusable loading dialog. Subclasses must call setRootView before any findView lookup,
 * and views can also be found by resource name through ResourceUtils. On destroy it drops its
 * CallbackDispatcher registration and dismisses the loading dialog.
 */
package cn.sy233;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 弹窗基类
 */
public abstract class BaseDialogFragment extends Fragment implements BackPressDialog.BackPressInterceptor {
    public static final int REQUEST_CODE = 3333;

    public Dialog dialog;
    protected Activity activity;
    protected PopupWindow popupWindow;
    private TextView titleView;
    private TextView messageView;
    private ViewGroup container;
    protected View rootView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Resource lookups, toasts and the loading dialog all need this context, so they all
        // assume onAttach has already run.
        this.activity = activity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister("BaseDialogFragment");
        if (dialog != null) {
            dialog.dismiss();
        }
    }


    public void setRootView(View view) {
        this.rootView = view;
    }

    /**
     * rootView is null until setRootView is called, so this lookup must come after it.
     */
    public View findView(int id) {
        return rootView.findViewById(id);
    }
    public int getResId(String id) {
        return  ResourceUtils.getId(activity,id);
    }

    public View findViewByName(String name) {
        return rootView.findViewById(ResourceUtils.getId(activity, name));
    }

    public void showToast(String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * The loading dialog is built on first use. Later calls reuse it: they rewrite its tipTextView
     * text and restart the animation before showing it again.
     */
    public void showMessageDialog(String msg) {
        if (dialog == null) {
            dialog = DialogUtils.createLoadingDialog(activity, msg);
        } else {
            TextView messageView = (TextView) dialog.findViewById(
                    ResourceUtils.getId(activity, "tipTextView"));
            messageView.setText(msg);
            DialogUtils.startLoadingAnimation(dialog, activity);
        }
        dialog.show();
    }


    public abstract String getFragmentName();

    @Override
    public boolean intercept() {
        // A back press runs the onCleanup hook, then returns false so the press is not claimed
        // here.
        onCleanup();
        return false;
    }

    public void onCleanup() {

    }

}
