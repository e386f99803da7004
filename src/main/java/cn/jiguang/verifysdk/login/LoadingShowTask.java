package cn.jiguang.verifysdk.login;

/**
 * Shows the loading view on the login button once the page is attached.
 */
class LoadingShowTask implements Runnable {
    private final LoginUIHelper helper;

    /**
     * Each run calls startLoading once, so posting the task twice starts loading twice.
     */
    LoadingShowTask(LoginUIHelper helper) {
        this.helper = helper;
    }

    @Override
    public void run() {
        helper.startLoading();
    }
}
