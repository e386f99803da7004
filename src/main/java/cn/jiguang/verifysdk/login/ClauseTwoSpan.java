package cn.jiguang.verifysdk.login;

/**
 * The app's clause two in the privacy text.
 */
class ClauseTwoSpan extends OperatorSpan {
    /**
     * Draws and opens exactly like OperatorSpan, using the dialog given here.
     */
    ClauseTwoSpan(ClauseWebDialog dialog) {
        super(dialog);
    }
}
