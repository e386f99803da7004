package cn.jiguang.verifysdk.login;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Back on a clause page closes that page and returns to the auth page.
 */
class OperatorKeyListener implements DialogInterface.OnKeyListener {
    private final LoginUIHelper helper;
    private final ClauseWebDialog dialog;

    OperatorKeyListener(LoginUIHelper helper, ClauseWebDialog dialog) {
        this.helper = helper;
        this.dialog = dialog;
    }

    @Override
    public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
        // Only the release of back closes the page, so one press dismisses it once. Returning true
        // consumes that release.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            dialog.dismiss();
            return true;
        }
        return false;
    }
}
