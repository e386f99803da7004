package cn.jiguang.verifysdk.login;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import cn.jiguang.verifysdk.api.VerifySDK;

/**
 * The operator clause in the privacy text: drawn in the clause colour, a tap opens its page.
 */
class OperatorSpan extends ClickableSpan {
    private final ClauseWebDialog dialog;

    OperatorSpan(ClauseWebDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View widget) {
        // Each tap shows the same dialog, and its page loads in the dialog's onCreate.
        dialog.show();
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        // The colour is read from the SDK config on every draw, so a config change shows at the
        // next redraw.
        paint.setColor(VerifySDK.getInstance().getCustomUIConfig().getClauseColor());
        paint.setUnderlineText(false);
    }
}
