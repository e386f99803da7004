/*
 * A Dialog whose Back key can be vetoed: onBackPressed first asks an optional interceptor, and
 * runs the normal Dialog handling only when no interceptor is set or the interceptor returns
 * false.
 */
package cn.sy233;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class BackPressDialog extends Dialog {

    /**
     * Back键监听接口
     *
     * intercept方法返回值即为拦截事件标志位
     */
    public interface BackPressInterceptor {

        boolean intercept();
    }

    private BackPressInterceptor interceptor;

    public BackPressDialog(Context context) {
        super(context);
    }

    public BackPressDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected BackPressDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public void setBackInterceptor(BackPressInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    @Override
    public void onBackPressed() {
        if (this.interceptor != null) {
            // When intercept returns true, the press is consumed and the dialog stays open. When
            // it returns false, the default handling runs as if no interceptor were set.
            if (!this.interceptor.intercept()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }
}
