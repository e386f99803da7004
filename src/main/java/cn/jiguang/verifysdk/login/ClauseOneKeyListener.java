/*
 * Back-key handling for clause one's page, inherited unchanged from OperatorKeyListener.
 */
package cn.jiguang.verifysdk.login;

class ClauseOneKeyListener extends OperatorKeyListener {
    ClauseOneKeyListener(LoginUIHelper helper, ClauseWebDialog dialog) {
        super(helper, dialog);
    }
}
