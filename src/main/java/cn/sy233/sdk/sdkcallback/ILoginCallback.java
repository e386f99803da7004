package cn.sy233.sdk.sdkcallback;

/**
 * What the game hears of the player's login.
 */
public interface ILoginCallback {
    void loginSuccess(UserInfo userInfo);

    void loginError(int code, String message);

    void onLogout();

    /**
     * Gives the game the account the player switched to.
     */
    void switchAccount(UserInfo userInfo);
}
