/*
 * Is one process-wide account client bound to the application context. Most calls build their
 * request through request(), which makes a postSigned request to HOST plus a path, tagged with
 * that same url. Results return as events through CallbackDispatcher to the dialog the caller
 * named, either via answer() or typed() or via inline callbacks that first update the cached user.
 * The user and the login history live in CacheManager under fixed keys, with userInfo as an
 * in-memory copy of the user. enterGame ties login, the choice of sub-account and the game's
 * notifications into one flow.
 */
package cn.sy233;

import android.app.Activity;
import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import cn.sy233.ApiRequestBody.RequestBuilder;
import cn.sy233.sdk.usercenter.model.BulletinModel;
import cn.sy233.sdk.usercenter.model.CustomServerModel;
import cn.sy233.sdk.usercenter.model.LoginModel;
import cn.sy233.sdk.usercenter.model.TransactionRecordParse;
import cn.sy233.sdk.usercenter.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The account client: logs the player in and keeps the user, the login history and the chosen
 * sub-account; each account request answers the named dialog with its success or error event
 * (errors always as (Integer code, String message)).
 */
public class AccountManager {
    private static final String HOST = "https://api.gamesdk.example";
    /**
     * These are the cache keys for the saved user and for the login history list.
     */
    private static final String USER_KEY = "UserInfo";
    private static final String HISTORY_KEY = "loginHistory";
    /**
     * The instance is created lazily by getInstance, and later calls ignore their context
     * argument.
     */
    private static AccountManager instance;
    private final Context context;
    /**
     * How many times in a row a request has logged in again after a 401/402 answer.
     */
    public int mode;
    private UserInfo userInfo;

    /**
     * Used by the callback form of login, by autoLogin and by enterGame in place of dialog events.
     */
    public interface LoginCallback {
        void onSuccess(UserInfo userInfo);

        void onError(int code, String message);
    }

    private AccountManager(Context context) {
        // Only the application context is kept, so the singleton holds no reference to the
        // activity it was first given.
        this.context = context.getApplicationContext();
    }

    /**
     * The method is synchronized, so two threads asking at once still share one instance.
     */
    public static synchronized AccountManager getInstance(Context context) {
        if (instance == null) {
            instance = new AccountManager(context);
        }
        return instance;
    }

    /**
     * The full url also serves as the tag. For example, request("/sdk/user/login") posts to HOST +
     * "/sdk/user/login" and is tagged with that same string.
     */
    private static RequestBuilder request(String path) {
        return new RequestBuilder().postSigned().setUrl(HOST + path).setTag(HOST + path);
    }

    /**
     * Answers the dialog: success with the given arguments, an error with (code, message).
     */
    private static HttpCallback answer(final String dialogName, final String successEvent,
                                       final String errorEvent, final Object... successArgs) {
        // successArgs are fixed when the callback is built, so the reply body is never read. For
        // example, registerAccount's success event carries the LoginModel it built before sending.
        return new HttpCallback() {
            @Override
            public void onSuccess(int code, HttpResponse result) {
                CallbackDispatcher.getInstance().dispatch(successEvent, dialogName, true, successArgs);
            }

            @Override
            public void onError(int code, String message) {
                dispatchError(dialogName, errorEvent, code, message);
            }
        };
    }

    /**
     * Every error event this class dispatches goes through here. It carries the same true flag as
     * the success events, followed by (code, message).
     */
    private static void dispatchError(String dialogName, String errorEvent, int code, String message) {
        CallbackDispatcher.getInstance().dispatch(errorEvent, dialogName, true, code, message);
    }

    // ---- the logged-in user ----

    public UserInfo getUserInfo() {
        // Falls back to the cache only while no user is held in memory. If CacheManager does not
        // exist yet, null is returned and nothing is cached.
        if (userInfo == null && CacheManager.getInstance() != null) {
            userInfo = CacheManager.getInstance().get(USER_KEY);
        }
        return userInfo;
    }

    public void saveUserInfo(UserInfo user) {
        // Memory and cache are written together, so both always hold the same user.
        userInfo = user;
        CacheManager.getInstance().put(USER_KEY, user);
    }

    public void clearUserInfo() {
        // Clearing memory alone would let getUserInfo reload the user from the cache, so the cache
        // entry is removed as well.
        userInfo = null;
        CacheManager.getInstance().remove(USER_KEY);
    }

    /**
     * Logging out forgets only the saved user. The login history is left as it is.
     */
    public void logout() {
        clearUserInfo();
    }

    public List<UserInfo.SubAccount> getSubAccounts() {
        UserInfo user = getUserInfo();
        // Null when nobody is logged in. Otherwise it is the user's son list, which may itself be
        // null.
        return user == null ? null : user.son;
    }

    // ---- login history ----

    public List<LoginModel> getLoginHistory() {
        // A missing entry reads as an empty list, so callers never get null. addLoginModel keeps
        // the list ordered most recent first.
        ArrayList<LoginModel> history = CacheManager.getInstance().get(HISTORY_KEY);
        return history == null ? new ArrayList<LoginModel>() : history;
    }

    public boolean isLoginHistoryEmpty() {
        return getLoginHistory().isEmpty();
    }

    public LoginModel getLastLoginModel() {
        List<LoginModel> history = getLoginHistory();
        // The head of the list is the most recent login, and the result is null for an empty
        // history.
        return history.isEmpty() ? null : history.get(0);
    }

    public void removeLoginModel(LoginModel model) {
        // Works on a copy and then writes the whole list back. remove relies on LoginModel.equals
        // and drops only the first equal entry.
        ArrayList<LoginModel> history = new ArrayList<>(getLoginHistory());
        history.remove(model);
        CacheManager.getInstance().put(HISTORY_KEY, history);
    }

    private void addLoginModel(LoginModel model) {
        ArrayList<LoginModel> history = new ArrayList<>(getLoginHistory());
        // Removing before inserting at the front keeps a single entry per equal model and moves a
        // repeated login to the top. For example, history [A, B] becomes [B, A] after logging in
        // with B again.
        history.remove(model);
        history.add(0, model);
        CacheManager.getInstance().put(HISTORY_KEY, history);
    }

    // ---- login ----

    public void login(final String dialogName, LoginModel model, final String successEvent, final String errorEvent) {
        // Passes no callback, so the result goes to the dialog's events.
        login(dialogName, model, successEvent, errorEvent, null);
    }

    /**
     * Logs in with the model (type 1 phone, 2 account name, 3 QQ, 4 guest, 5 one-key token) and keeps
     * the user; the result goes to the callback when one is given, else to the dialog's events.
     */
    public void login(final String dialogName, final LoginModel model, final String successEvent,
                      final String errorEvent, final LoginCallback callback) {
        // enqueueWithType has the reply parsed into a UserInfo, which the success callback reads
        // back as result.payload.
        request("/sdk/user/login")
                .addParam("loginType", model.loginType)
                .addParam("uName", model.uName)
                .addParam("pwd", model.getPwd())
                .addParam("openId", model.openId)
                .addParam("nickname", model.nickname)
                .addParam("jgToken", model.jgToken)
                .build().withContext(context).enqueueWithType(new HttpCallback() {
                    @Override
                    public void onSuccess(int code, HttpResponse result) {
                        UserInfo user = (UserInfo) result.payload;
                        // The login model is stored on the user so that autoLogin can repeat this
                        // exact login later. lastLoginTime is the local clock in milliseconds.
                        user.loginModel = model;
                        user.lastLoginTime = System.currentTimeMillis();
                        saveUserInfo(user);
                        // A guest login becomes the current user but is kept out of the history
                        // list.
                        if (model.loginType != LoginModel.GUEST_TYPE) {
                            addLoginModel(model);
                        }
                        // A given callback takes the place of the dialog events. In that case
                        // dialogName and the event names are not used, which is why autoLogin
                        // passes null for them.
                        if (callback != null) {
                            callback.onSuccess(user);
                        } else {
                            CallbackDispatcher.getInstance().dispatch(successEvent, dialogName, true, user);
                        }
                    }

                    @Override
                    public void onError(int code, String message) {
                        if (callback != null) {
                            callback.onError(code, message);
                        } else {
                            dispatchError(dialogName, errorEvent, code, message);
                        }
                    }
                }, UserInfo.class);
    }

    /**
     * Logs in again with the saved user's login.
     */
    public void autoLogin(LoginCallback callback) {
        UserInfo user = getUserInfo();
        // The callback must not be null. With no saved user or no saved login model it gets error
        // 401 at once and no request is sent. Otherwise the saved model is sent again.
        if (user == null || user.loginModel == null) {
            callback.onError(401, "需要重新登录");
            return;
        }
        login(null, user.loginModel, null, null, callback);
    }

    /**
     * The login flow. fromGame: the game asked to log in, so a returning player logs in by
     * himself, else the one-key page or the login screen shows. Otherwise the player is logged in:
     * without a chosen sub-account he picks one, with one the game hears of the login (switched:
     * of the switch of account).
     */
    public void enterGame(final Activity activity, boolean fromGame, boolean switched) {
        // After a login made inside this flow, enterGame runs again with fromGame false, so the
        // player goes on to choose or use a sub-account. A failed login reaches the game as a
        // login error.
        final LoginCallback toSubAccount = new LoginCallback() {
            @Override
            public void onSuccess(UserInfo user) {
                enterGame(activity, false, false);
            }

            @Override
            public void onError(int code, String message) {
                SdkMain.getInstance().notifyLoginError(code, message);
            }
        };
        UserInfo user = getUserInfo();
        if (fromGame) {
            // A returning player whose saved login has isAutoLogin set gets PrepareLoginDialog
            // with the saved user. Everyone else goes to one-key login, which can fall back to the
            // login screen.
            if (user != null && user.loginModel != null && user.loginModel.isAutoLogin) {
                new PrepareLoginDialog(toSubAccount, user).show(activity.getFragmentManager(), "PrepareLoginDialog");
            } else {
                startOneKeyLogin(activity, toSubAccount);
            }
            return;
        }
        // This branch requires a logged-in user, as is the case after toSubAccount's success. The
        // value from getUserInfo is used here without a null check.
        UserInfo.SubAccount subAccount = user.getCurrentSubAccount();
        // With no chosen sub-account, the picker opens. With one, switched decides whether the
        // game hears of an account switch or of a fresh login.
        if (subAccount == null) {
            SubAccountDialog.newInstance(false).show(activity.getFragmentManager(), "SubAccountDialog");
        } else if (switched) {
            SdkMain.getInstance().notifySwitchAccount(subAccount, user);
        } else {
            SdkMain.getInstance().notifyLoginSuccess(subAccount, user);
        }
    }

    /**
     * One-key login; when the carrier service can't serve, the login screen instead.
     */
    private void startOneKeyLogin(final Activity activity, final LoginCallback callback) {
        // The one-element array lets the callbacks, which are created before the helper exists,
        // reach the helper and unregister it.
        final OneKeyLoginHelper[] helper = new OneKeyLoginHelper[1];
        helper[0] = new OneKeyLoginHelper(activity, callback, new OneKeyLoginHelper.OneKeyLoginCallback() {
            @Override
            public void onSuccess() {
                helper[0].unregister();
            }

            @Override
            public void onFailure(String message) {
                // The helper is unregistered before the login screen opens with the same callback,
                // so both paths end in the same toSubAccount handling.
                helper[0].unregister();
                SdkMain.getInstance().showLogin(activity, callback);
            }
        });
        // Pre-login is started only after helper[0] is set, so a callback fired from it finds the
        // helper in place.
        helper[0].startPreLogin();
    }

    /**
     * Tells the server the sub-account has left the game.
     */
    public void exitSubAccount(UserInfo.SubAccount subAccount) {
        // Unlike the other requests, no context is attached and the callback passed is null.
        request("/sdk/user/son/exit").addParam("id", subAccount.id).build().enqueue(null);
    }

    /**
     * Tells the server the current sub-account's role (set by SdkMain.updateRoleData).
     */
    public void loginGame(HttpCallback callback) {
        // Requires a logged-in user with a chosen sub-account. The role and zone fields sent are
        // whatever the sub-account holds at this moment.
        UserInfo.SubAccount subAccount = getUserInfo().getCurrentSubAccount();
        request("/sdk/user/logingame")
                .addParam("id", subAccount.id)
                .addParam("roleId", subAccount.roleId)
                .addParam("roleName", subAccount.roleName)
                .addParam("roleLevel", subAccount.roleLevel)
                .addParam("zoneId", subAccount.zoneId)
                .addParam("zoneName", subAccount.zoneName)
                .build().withContext(context).enqueue(callback);
    }

    // ---- registration, codes, binding, passwords ----

    /**
     * Success gives the new account's LoginModel (type 1 by phone, 2 by account name).
     */
    public void registerAccount(String dialogName, boolean byPhone, String account, String md5Pwd,
                                String smsCode, String successEvent, String errorEvent) {
        // The model is built before the request so that the success event can carry it without
        // reading the reply.
        LoginModel model = new LoginModel();
        model.uName = account;
        model.setPwd(md5Pwd, false);
        // byPhone picks PHONE_TYPE, otherwise USER_type, and the same value is sent as the
        // request's type.
        model.loginType = byPhone ? LoginModel.PHONE_TYPE : LoginModel.USER_type;
        request("/sdk/user/register")
                .addParam("type", model.loginType)
                .addParam("account", account)
                .addParam("pwd", md5Pwd)
                .addParam("code", smsCode)
                .build().withContext(context).enqueue(answer(dialogName, successEvent, errorEvent, model));
    }

    /**
     * Sends an SMS code to a phone; codeType 1 register, 2 forgotten login password, 4 forgotten
     * pay password, 5 bind phone.
     */
    public void sendVerifyCode(String dialogName, String phone, String codeType, String successEvent, String errorEvent) {
        request("/sdk/user/sendcode")
                .addParam("phone", phone)
                .addParam("codeType", codeType)
                .build().withContext(context).enqueue(answer(dialogName, successEvent, errorEvent));
    }

    /**
     * Sends an SMS code to the bound phone; success gives the session the check and the change of
     * phone go on with.
     */
    public void sendSmsCode(final String dialogName, String phone, String codeType, final String successEvent,
                            final String errorEvent) {
        request("/sdk/user/sendsmscode")
                .addParam("phone", phone)
                .addParam("codeType", codeType)
                .build().withContext(context).enqueue(new HttpCallback() {
                    @Override
                    public void onSuccess(int code, HttpResponse result) {
                        // The body's session string is the only argument of the success event.
                        // checkSmsCode and bindAccountRequest take it back as their session
                        // parameter.
                        String session = JSON.parseObject(result.body).getString("session");
                        CallbackDispatcher.getInstance().dispatch(successEvent, dialogName, true, session);
                    }

                    @Override
                    public void onError(int code, String message) {
                        dispatchError(dialogName, errorEvent, code, message);
                    }
                });
    }

    public void checkSmsCode(String dialogName, String phone, String session, String code, String successEvent,
                             String errorEvent) {
        // session must be the value that sendSmsCode's success event delivered for this phone.
        request("/sdk/user/checksmscode")
                .addParam("phone", phone)
                .addParam("session", session)
                .addParam("code", code)
                .build().withContext(context).enqueue(answer(dialogName, successEvent, errorEvent));
    }

    /**
     * Binds an account name (type 11), a phone (21), a new phone (22) or a QQ account (31, extra is
     * its nickname), or unbinds QQ (32). Success gives (account, md5Pwd), for QQ the nickname.
     */
    public void bindAccount(String dialogName, String account, int type, String account2, String extra,
                            boolean isGuest, String md5Pwd, String smsCode, String successEvent, String errorEvent) {
        // The plain bind sends an empty session. Callers that hold a session from sendSmsCode use
        // bindAccountRequest instead.
        bindAccountRequest(dialogName, account, type, account2, extra, isGuest, md5Pwd, "", smsCode,
                successEvent, errorEvent);
    }

    public void bindAccountRequest(String dialogName, String account, int type, String account2, String extra,
                                   boolean isGuest, String md5Pwd, String session, String smsCode,
                                   String successEvent, String errorEvent) {
        // The event arguments are chosen before sending. For types 31 and 32 the event gets only
        // extra; otherwise it gets account and md5Pwd. In both cases null becomes "". For example,
        // type 21 with a null md5Pwd yields (account, "").
        Object[] successArgs = type == 31 || type == 32
                ? new Object[]{extra == null ? "" : extra}
                : new Object[]{account, md5Pwd == null ? "" : md5Pwd};
        // account2 is what goes out as the request's account. The account argument only reaches
        // the success event.
        request("/sdk/user/bind")
                .addParam("type", type)
                .addParam("account", account2)
                .addParam("extra", extra)
                .addParam("isGuest", isGuest)
                .addParam("pwd", md5Pwd)
                .addParam("session", session)
                .addParam("code", smsCode)
                .build().withContext(context).enqueue(answer(dialogName, successEvent, errorEvent, successArgs));
    }

    public void changePassword(String dialogName, String account, String oldMd5, String newMd5, String smsCode,
                               String successEvent, String errorEvent) {
        request("/sdk/user/password")
                .addParam("account", account)
                .addParam("oldPwd", oldMd5)
                .addParam("newPwd", newMd5)
                .addParam("code", smsCode)
                .build().withContext(context).enqueue(answer(dialogName, successEvent, errorEvent));
    }

    /**
     * type 0 sets, 1 changes, 2 resets by SMS code, 3 clears the six-digit pay password.
     */
    public void changePayPassword(String dialogName, int type, String phone, String md5Pwd, String newMd5,
                                  String smsCode, String successEvent, String errorEvent) {
        request("/sdk/user/paypassword")
                .addParam("type", type)
                .addParam("phone", phone)
                .addParam("pwd", md5Pwd)
                .addParam("newPwd", newMd5)
                .addParam("code", smsCode)
                .build().withContext(context).enqueue(answer(dialogName, successEvent, errorEvent));
    }

    /**
     * On success the user is marked verified with the birthday and age the server read from the
     * ID; the dialog's success event gets no arguments.
     */
    public void authenticateRealName(final String dialogName, String name, String idCard, final String successEvent,
                                     final String errorEvent) {
        request("/sdk/user/realname")
                .addParam("name", name)
                .addParam("idCard", idCard)
                .build().withContext(context).enqueue(new HttpCallback() {
                    @Override
                    public void onSuccess(int code, HttpResponse result) {
                        JSONObject data = JSON.parseObject(result.body);
                        UserInfo user = getUserInfo();
                        // The verified state is written onto the user in memory and saved back, so
                        // later reads see it. This path needs a logged-in user.
                        user.isAuth = true;
                        user.birthday = data.getString("birthday");
                        user.age = data.getIntValue("age");
                        saveUserInfo(user);
                        CallbackDispatcher.getInstance().dispatch(successEvent, dialogName, true);
                    }

                    @Override
                    public void onError(int code, String message) {
                        dispatchError(dialogName, errorEvent, code, message);
                    }
                });
    }

    // ---- sub-accounts ----

    public void registerSubAccount(String uid, String nickname, final String dialogName, final String successEvent,
                                   final String errorEvent) {
        request("/sdk/user/son/add")
                .addParam("uid", uid)
                .addParam("nickname", nickname)
                .build().withContext(context).enqueueWithType(new HttpCallback() {
                    @Override
                    public void onSuccess(int code, HttpResponse result) {
                        // The new sub-account is appended to the user in memory, creating the son
                        // list if it is absent, and then saved. getSubAccounts includes it without
                        // a reload, and the success event gets the same object.
                        UserInfo user = getUserInfo();
                        if (user.son == null) {
                            user.son = new ArrayList<>();
                        }
                        user.son.add((UserInfo.SubAccount) result.payload);
                        saveUserInfo(user);
                        CallbackDispatcher.getInstance().dispatch(successEvent, dialogName, true, result.payload);
                    }

                    @Override
                    public void onError(int code, String message) {
                        dispatchError(dialogName, errorEvent, code, message);
                    }
                }, UserInfo.SubAccount.class);
    }

    public void updateSubAccount(final UserInfo.SubAccount subAccount, final String nickname, final String dialogName,
                                 final String successEvent, final String errorEvent) {
        request("/sdk/user/son/update")
                .addParam("id", subAccount.id)
                .addParam("nickname", nickname)
                .build().withContext(context).enqueue(new HttpCallback() {
                    @Override
                    public void onSuccess(int code, HttpResponse result) {
                        UserInfo user = getUserInfo();
                        // user.son must not be null here. Entries are matched with
                        // SubAccount.equals, and the passed object is updated as well, so the
                        // event carries the new nickname even if it is not the instance held in
                        // the list.
                        for (UserInfo.SubAccount item : user.son) {
                            if (item.equals(subAccount)) {
                                item.nickname = nickname;
                            }
                        }
                        subAccount.nickname = nickname;
                        saveUserInfo(user);
                        CallbackDispatcher.getInstance().dispatch(successEvent, dialogName, true, subAccount);
                    }

                    @Override
                    public void onError(int code, String message) {
                        dispatchError(dialogName, errorEvent, code, message);
                    }
                });
    }

    // ---- lists and pages ----

    public void getTransactionRecords(final String dialogName, int pageSize, int pageIndex, final String successEvent,
                                      final String errorEvent) {
        // pageIndex is sent as pageNumber. The parsed TransactionRecordParse payload goes to the
        // success event unchanged.
        request("/sdk/user/records")
                .addParam("pageSize", pageSize)
                .addParam("pageNumber", pageIndex)
                .build().withContext(context).enqueueWithType(typed(dialogName, successEvent, errorEvent),
                        TransactionRecordParse.class);
    }

    public void getCustomerService(String dialogName, String successEvent, String errorEvent) {
        // Sends no params of its own. The success event gets the parsed CustomServerModel.
        request("/sdk/user/customer").build().withContext(context)
                .enqueueWithType(typed(dialogName, successEvent, errorEvent), CustomServerModel.class);
    }

    /**
     * Success gives the news page's url and whether it has unread news.
     */
    public void getGameNewsUrl(final String dialogName, final String successEvent, final String errorEvent) {
        // Built directly rather than through request(), so no setTag call is made. The body's url
        // and bUnRead fields become the event's two arguments, and a missing bUnRead reads as
        // false.
        new RequestBuilder().postSigned()
                .setUrl("https://api.gamesdk.example/sdk/user3rd/requestgamenewsurl")
                .build().withContext(context).enqueue(new HttpCallback() {
                    @Override
                    public void onSuccess(int code, HttpResponse result) {
                        JSONObject data = JSON.parseObject(result.body);
                        CallbackDispatcher.getInstance().dispatch(successEvent, dialogName, true,
                                data.getString("url"), data.getBooleanValue("bUnRead"));
                    }

                    @Override
                    public void onError(int code, String message) {
                        dispatchError(dialogName, errorEvent, code, message);
                    }
                });
    }

    public void getBulletin(HttpCallback callback, Class type) {
        // Unlike the dialog-based methods, the caller supplies both the callback and the payload
        // type.
        request("/sdk/game/bulletin").build().withContext(context).enqueueWithType(callback, type);
    }

    /**
     * Answers the dialog's success event with the typed payload.
     */
    private static HttpCallback typed(final String dialogName, final String successEvent, final String errorEvent) {
        // Works like answer, except that the success event carries the reply's parsed payload
        // instead of preset arguments. It is only meaningful with enqueueWithType, which is what
        // fills result.payload.
        return new HttpCallback() {
            @Override
            public void onSuccess(int code, HttpResponse result) {
                CallbackDispatcher.getInstance().dispatch(successEvent, dialogName, true, result.payload);
            }

            @Override
            public void onError(int code, String message) {
                dispatchError(dialogName, errorEvent, code, message);
            }
        };
    }
}
