package cn.jiguang.verifysdk.login;

/**
 * The app's clause one in the privacy text.
 */
class ClauseOneSpan extends OperatorSpan {
    /**
     * Draws and opens exactly like OperatorSpan, using the dialog given here.
     */
    ClauseOneSpan(ClauseWebDialog dialog) {
        super(dialog);
    }
}
