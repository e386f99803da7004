/*
 * Back-key handling for clause two's page, inherited unchanged from OperatorKeyListener.
 */
package cn.jiguang.verifysdk.login;

class ClauseTwoKeyListener extends OperatorKeyListener {
    ClauseTwoKeyListener(LoginUIHelper helper, ClauseWebDialog dialog) {
        super(helper, dialog);
    }
}
