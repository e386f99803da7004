/*
 * Acts as the singleton entry point the game calls. init seeds the cache with game info and a
 * device id, binds the account and pay managers, then starts the bulletin, speed-config and update
 * requests and builds two floating buttons. Most public methods first call checkInit and stop when
 * init has not run. Login goes through a permission dialog on Android M and later, then
 * verifyAuth, which waits for a state set by the verification SDK's callback before entering the
 * game. Account and pay managers report back through the notify methods, which forward to the
 * callbacks the game registered; the activity field holds the last activity passed in and is used
 * for the floating buttons.
 */
package cn.sy233;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.jiguang.verifysdk.api.RequestCallback;
import cn.sy233.ApiRequestBody.RequestBuilder;
import cn.sy233.sdk.sdkcallback.ILoginCallback;
import cn.sy233.sdk.sdkcallback.IPayResultCallback;
import cn.sy233.sdk.usercenter.controller.SpeedManager;
import cn.sy233.sdk.usercenter.model.BulletinModel;
import cn.sy233.sdk.usercenter.model.GameInfo;
import cn.sy233.sdk.usercenter.model.GameItem;
import cn.sy233.sdk.usercenter.model.MenuItem;
import cn.sy233.sdk.usercenter.model.MenuParser;
import cn.sy233.sdk.usercenter.model.SpeedModel;
import cn.sy233.sdk.usercenter.model.UserInfo;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 必须检查是否已初始化
 */
public class SdkMain {

    /**
     * Tag under which the constructor registers this instance with CallbackDispatcher.
     */
    private static final String EVENT_TAG = "SdkMainBegsession";
    private static SdkMain instance;
    private FloatBallWindow floatingButton;
    private FloatBallWindow speedFloatingButton;
    private Context appContext;
    private ILoginCallback loginCallback;
    private IPayResultCallback payCallback;
    private boolean visible = true;
    private boolean initialized = false;
    /**
     * Starts as INITING and is set to success or error by the verification callback; nothing here
     * sets it back, so after the first result later logins skip the loading wait.
     */
    private InitState initState = InitState.INITING;
    private Dialog loadingDialog;
    public static synchronized SdkMain getInstance() {
        if (instance == null) {
            instance = new SdkMain();
        }
        return instance;
    }

    /**
     * Registration happens once, when getInstance first creates the singleton.
     */
    private SdkMain() {
        CallbackDispatcher.getInstance().register(EVENT_TAG, this);
    }

    public void init(Activity activity, String appKey, String channelId) {
        // CacheManager must exist before anything below reads or writes it, including bindContext,
        // since getInstance returns null until init runs.
        CacheManager.init(activity);

        GameInfo info = new GameInfo();
        info.appKey = appKey;
        info.channelId = channelId;
        CacheManager.getInstance().put("gameInfo", info);

        bindContext(activity);
        appContext = activity.getApplicationContext();
        this.activity = activity;

        // Only this method sets the flag; attach prepares the same managers but leaves checkInit
        // blocking.
        initialized = true;

        ReportManager.getInstance(appContext).reportDevice();
        showBulletin(this.activity);
        loadSpeedConfig();

        createFloating(this.activity);

        PageStats.reportCurrentPageStart(this.activity);
        new UpdateChecker(activity).checkUpdate();
    }
    /**
     * Sets up what needs only a context: the device id goes into the cache under "HeaderUUID", and
     * the AccountManager and PayController singletons are created with the application context.
     */
    private void bindContext(Context context)
    {
        appContext = context.getApplicationContext();
        CacheManager.getInstance().put("HeaderUUID", DeviceIdUtils.getDeviceId(context.getApplicationContext()));
        AccountManager.getInstance(context.getApplicationContext());
        PayController.getInstance(context.getApplicationContext());
    }

    /**
     * 请求用户中心主菜单
     */
    private void requestMenu(){
        // A non-empty menu is cached under "menuKey", and any item flagged isnew sets the flag
        // passed to checkNews; an error or an empty menu leaves the cache as it was and skips
        // checkNews.
        new RequestBuilder()
                .setUrl("https://api.gamesdk.example/sdk/user/sdkmenu")
                .postSigned()
                .build()
                .enqueueWithType(new HttpCallback() {

                    @Override
                    public void onError(int status, String message) {

                    }

                    @Override
                    public void onSuccess(int code, HttpResponse response) {
                        List<MenuItem> menus = ((MenuParser) response.parsed).menu;
                        if (menus != null && menus.size() > 0) {
                            CacheManager.getInstance().put("menuKey",menus);
                            //有新动态时显示小黄点
                            boolean hasNewDynamics = false;
                            for(MenuItem item : menus){
                                if(item.isnew){
                                    hasNewDynamics = true;
                                    break;
                                }
                            }

                            checkNews(hasNewDynamics);
                        }
                    }
                }, MenuParser.class);
    }

    /**
     * Shows the bulletin dialog when the server's newsId differs from the one cached under
     * "data1", or, for the same newsId, while the cached showCount is below 2. For example, a
     * cached count of 1 with the same id shows the dialog again, while a count of 2 suppresses it.
     * Without a cached entry, a fresh BulletinModel is compared instead.
     */
    private void showBulletin(final Activity activity) {
        AccountManager.getInstance(appContext).getBulletin(new HttpCallback() {
            @Override
            public void onError(int status, String message) {

            }

            @Override
            public void onSuccess(int code, HttpResponse response) {
                BulletinModel model = (BulletinModel) response.parsed;
                BulletinModel cache = CacheManager.getInstance()
                        .getOrDefault("data1", new BulletinModel());
                if (!cache.newsId.equals(model.newsId)) {
                    BulletinDialog dialog = BulletinDialog.newInstance(model);
                    dialog.show(activity.getFragmentManager(), "BulletinDialog");
                } else {
                    if (cache.showCount < 2) {
                        // Copies the stored count onto the server model before it is handed to the
                        // dialog.
                        model.showCount = cache.showCount;
                        BulletinDialog dialog = BulletinDialog.newInstance(model);
                        dialog.show(activity.getFragmentManager(), "BulletinDialog");
                    }
                }
            }
        }, BulletinModel.class);

    }
    /**
     * Requests the news page address and its unread flag, then caches a fixed "资讯" menu item under
     * "inform_menuKey", with isnew taken from the unread flag. JSON parsing errors are only
     * printed.
     */
    private void checkNews(boolean hasNewDynamics){


                        new RequestBuilder().postSigned()
                                .setUrl("https://api.gamesdk.example/sdk/user3rd/requestgamenewsurl")
                                .setTag("https://api.gamesdk.example/sdk/user3rd/requestgamenewsurl")
                                .build().enqueue(new HttpCallback() {
                            @Override
                            public void onError(int status, String message) {

                            }

                            @Override
                            public void onSuccess(int code, HttpResponse response) {
                                try {
                                    JSONObject object = new JSONObject(response.body);
                                    String url =object.optString("url");
                                    boolean unread = object.optBoolean("bUnRead",false);

                                    MenuItem menuItem = new MenuItem(
                                            "资讯",
                                            url,
                                            true,
                                            "sy233_information",
                                            "",
                                            1,
                                            0,
                                            false);

                                    menuItem.isnew = unread;

                                    CacheManager.getInstance().put("inform_menuKey",menuItem);
                                    // Combines both sources: with unread true and hasNewDynamics
                                    // false, "showDot" is cached as true and onNotifyMenu
                                    // listeners get true, while the SDK_FLOATING button is
                                    // dispatched only hasNewDynamics, here false.
                                    boolean isNew = unread || hasNewDynamics;
                                    CacheManager.getInstance().put("showDot",isNew);
                                    CallbackDispatcher.getInstance().dispatch("showDot", "SDK_FLOATING", true, hasNewDynamics);
                                    CallbackDispatcher.getInstance().dispatchToAll("onNotifyMenu",true,isNew);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        });


    }
    /**
     * 加载加速插件配置
     */
    private void loadSpeedConfig(){
        // 加速
        SpeedModel speedData = CacheManager.getInstance().get("speedConfig");
        // The cached config is applied at once, before the server is asked, so the hook from the
        // cached settings is in place without waiting for the network; a missing native library is
        // only printed.
        if(speedData != null && speedData.isEnable){
            try {
                SpeedManager.getInstance(appContext)
                        .applyHook(speedData.hookSo, speedData.hookFunction, false, 1);
            } catch (UnsatisfiedLinkError e){
                e.printStackTrace();
            }
        }

        // 从服务器获取最新配置
        new RequestBuilder()
                .setUrl("https://api.gamesdk.example/sdk/game/getFastMode")
                .setTag("https://api.gamesdk.example/sdk/game/getFastMode")
                .postSigned()
                .build()
                .enqueueWithType(new HttpCallback(){
                    @Override
                    public void onError(int status, String message) {

                    }

                    // The fresh model is handed to SpeedManager, applied when enabled, and cached
                    // under "speedConfig", which showFloating and the speed button read. It is
                    // then pushed to SpeedPopup through the "configUpdate" event. The speed button
                    // is scheduled only if it is not already visible.
                    @Override
                    public void onSuccess(int code, HttpResponse response) {
                        SpeedModel model = (SpeedModel) response.parsed;
                        SpeedManager.getInstance(appContext).setModel(model);
                        if (model != null && model.isEnable) {
                            try {
                                SpeedManager.getInstance(appContext)
                                        .applyHook(model.hookSo, model.hookFunction,false, 1);
                            } catch (Exception | UnsatisfiedLinkError e) {
                                e.printStackTrace();
                            }
                        }
                        CacheManager.getInstance().put("speedConfig",model);
                        if(model.isEnable&&!speedFloatingButton.isVisible())
                        {
                            speedFloatingButton.scheduleShow();
                        }
                        // 通知更新
                        CallbackDispatcher.getInstance().dispatch("configUpdate", "SpeedPopup",  true, model);                    }
                },SpeedModel.class);
    }


    private Activity activity;

    /**
     * The callback is replaced only when a non-null one is given, so pay's call with null keeps
     * the game's earlier login callback. On Android M and later, the permission dialog decides:
     * granted continues to verifyAuth, and denied reports error 506 to the game.
     */
    public void login(Activity activity, ILoginCallback callback) {
        if (callback != null) {
            this.loginCallback = callback;
        }

        if (checkInit(activity)) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final CheckPermissionDialog await = new CheckPermissionDialog();
            await.setCallback(new CheckPermissionDialog.PermissionCallback() {
                @Override
                public void onGranted() {
                    verifyAuth(activity);
                    await.dismiss();
                }

                @Override
                public void onDenied() {
                    notifyLoginError(506, "权限拒绝");
                    await.dismiss();
                }
            });
            await.show(activity.getFragmentManager(), "CheckPermissionDialog");
        } else {
            verifyAuth(activity);
        }
    }
    
    /**
     * Starts the verification SDK. While its result has not yet arrived, a loading dialog is shown
     * and the state is re-checked every 50 ms. Once a result of either kind arrives, the dialog
     * and the SDK's auth screen are dismissed and AccountManager.enterGame is called. If a result
     * is already known from an earlier call, enterGame runs immediately.
     */
    private void verifyAuth(final Activity activity){
        JVerificationInterface.init(activity, new RequestCallback() {
            @Override
            public void onResult(int i, Object o) {
                handleResult(i,(String) o);
            }
            public void handleResult(int i, String s) {
                Logger.logError("JVerificationInterfaceonResult"+s+"   "+i);
                // Result code 8000 counts as success and any other code as error; both end the
                // wait below, so a failed verification still continues to enterGame.
                if (i == 8000) {

                                            initState = InitState.INIT_SUCCESS;

                } else {
                                            initState = InitState.INIT_ERROR;
                }
            }
        });
        // The device id is stored again and the device reported before the wait starts.
        CacheManager.getInstance().put("HeaderUUID", DeviceIdUtils.getDeviceId(activity.getApplicationContext()));
        ReportManager.getInstance(activity).reportDevice();
        Logger.logError("JVerificationInterface1");
        if (initState == InitState.INITING) {
            loadingDialog = DialogUtils.createLoadingDialog(activity, "请稍后...");
            loadingDialog.show();

            CallbackDispatcher.getInstance().postDelayed(new Runnable() {

                @Override
                public void run() {
                    Logger.logError("JVerificationInterface2");
                    if (initState == InitState.INITING) {

                        // Re-posting the same Runnable keeps polling, with no limit, until the
                        // callback changes the state.
                        CallbackDispatcher.getInstance().postDelayed(this, 50);
                    } else {

                        Logger.logError("JVerificationInterface4");

                        loadingDialog.dismiss();
                        JVerificationInterface.dismissLoginAuthActivity();
                        AccountManager.getInstance(activity).enterGame(activity, true,false);
                    }
                }
            }, 50);
        } else {
            Logger.logError("JVerificationInterface3");

            AccountManager.getInstance(activity).enterGame(activity, true,false);
        }
    }
    /**
     * Holds the verification SDK's start-up outcome for verifyAuth's wait.
     */
    enum InitState{
        INITING, INIT_SUCCESS, INIT_ERROR
    }
    /**
     * Writes the role details onto the current sub-account, saves the account, and sends loginGame
     * with empty callbacks, so the game gets no result; without a logged-in sub-account, only a
     * toast is shown.
     */
    public void updateRoleData(final Activity activity, String serverId, String serverName, String roleName, String roleId, String roleLevel) {
        if (checkInit(activity)) {
            return;
        }

        UserInfo userInfo = AccountManager.getInstance(activity).getUserInfo();
        UserInfo.SubAccount user = userInfo == null ? null : userInfo.getCurrentSubAccount();
        if (user != null) {
            // 更新account信息
            user.setRoleData(roleId, roleName, roleLevel, serverId, serverName);
            // 更新全局
            AccountManager.getInstance(activity).saveUserInfo(userInfo);
            // 请求登录
            AccountManager.getInstance(activity).loginGame(new HttpCallback() {
                @Override
                public void onError(int status, String message) {
                }

                @Override
                public void onSuccess(int code, HttpResponse response) {
                }
            });

        } else {
            Toast.makeText(activity, "角色还没登录", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Proceeds only when ClickGuard.tryAcquire returns true. A logged-in user gets the dialog at
     * once; otherwise the login dialog is shown and, on success, the menu is requested before the
     * user center opens.
     */
    public void showUserCenter(final Activity activity) {
        if (checkInit(activity)) {
            return;
        }

        if (ClickGuard.tryAcquire()) {
            final UserInfo userInfo = AccountManager.getInstance(activity).getUserInfo();
            if (userInfo != null) {
                showUserCenterDialog(activity, userInfo);
            } else {
                showLogin(activity, new AccountManager.LoginCallback() {
                    @Override
                    public void onSuccess(UserInfo userInfo) {
                        requestMenu();
                        showUserCenterDialog(activity, userInfo);
                    }

                    @Override
                    public void onError(int status, String message) {
                    }
                });
            }
        }
    }

    private UserCenterDialog userCenterDialog;

    /**
     * Any dialog held from an earlier call is dismissed first, so this field tracks at most one
     * open user center.
     */
    private void showUserCenterDialog(final Activity activity, UserInfo userInfo) {
        if (userCenterDialog != null) {
            userCenterDialog.dismiss();
        }
        userCenterDialog = new UserCenterDialog();
        userCenterDialog.show(activity.getFragmentManager(), "UserCenterDialog");
    }

    /**
     * Returns an empty string, never null, when no user or sub-account is logged in.
     */
    public String getUid(Activity activity) {
        UserInfo userInfo = AccountManager.getInstance(activity).getUserInfo();
        return userInfo != null && userInfo.getCurrentSubAccount() != null ? userInfo.getCurrentSubAccount().id : "";
    }

    /**
     * Logs out in AccountManager, then runs logout, which hides the buttons, tells the game and
     * exits the sub-account.
     */
    public void clearSession() {
        AccountManager.getInstance(appContext).logout();
        logout();
    }

    /**
     * The item is cached under "payitem", and payCallback is replaced on each accepted call, so
     * only the latest payment's result reaches the game. Without a logged-in sub-account, the
     * login flow starts instead, passing null so the stored login callback is kept.
     */
    public void pay(Activity activity, String gameOrderId, int price, String itemCode, String itemName, IPayResultCallback callback) {
        if (checkInit(activity)) {
            return;
        }

        if (ClickGuard.tryAcquire()) {

            GameItem item = new GameItem();
            item.itemCode = itemCode;
            item.itemName = itemName;
            item.gameOrderId = gameOrderId;
            item.price = price;
            payCallback = callback;
            CacheManager.getInstance().put("payitem",item);


            UserInfo userInfo = AccountManager.getInstance(activity).getUserInfo();

            if (userInfo != null && userInfo.getCurrentSubAccount() != null) {
                GameChargeDialog dialog = new GameChargeDialog();
                dialog.show(activity.getFragmentManager(), "GameChargeDialog");
            } else {
                login(activity, null);
                Toast.makeText(activity, "请登录游戏", Toast.LENGTH_LONG).show();
            }
        }
    }

    private LoginDialog loginDialog;
    private LoginDialog accountDialog;

    /**
     * Remembers the activity for notifyLoginSuccess and dismisses any earlier login dialog before
     * showing a new one.
     */
    public void showLogin(final Activity activity, AccountManager.LoginCallback callback) {
        this.activity = activity;
        if (loginDialog != null) {
            loginDialog.dismiss();
        }
        loginDialog = new LoginDialog(callback, true);
        loginDialog.show(activity.getFragmentManager(), "LoginDialog");
    }


    /**
     * Shows the floating buttons on the last remembered activity, refreshes the menu and builds
     * the public UserInfo given to the game's login callback. The id, nickname and token come from
     * the sub-account, and the rest from the account.
     */
    public void notifyLoginSuccess(UserInfo.SubAccount user, cn.sy233.sdk.usercenter.model.UserInfo userInfo) {

        if (activity != null) {
            showFloating(activity);
        }

        requestMenu();

        if (loginCallback != null) {
            loginCallback.loginSuccess(
                    new cn.sy233.sdk.sdkcallback.UserInfo(
                            user.id,
                            userInfo.usericon,
                            user.nickname,
                            user.token,
                            userInfo.isAuth,
                            userInfo.birthday,
                            userInfo.resumeGame,
                            userInfo.other,
                            userInfo.age
                    )
            );
        }
    }

    public void notifyLoginError(int status, String message) {
        if (loginCallback != null) {
            loginCallback.loginError(status, message);
        }
    }



    /**
     * Hides both floating buttons, tells the game through onLogout and exits the current
     * sub-account.
     */
    public void logout() {
        hideFloating(activity);
        if (loginCallback != null) {
            loginCallback.onLogout();
        }


        logoutSubAccount();
    }

    /**
     * Same hand-off as notifyLoginSuccess, but it calls switchAccount and does not request the
     * menu.
     */
    public void notifySwitchAccount(UserInfo.SubAccount user, cn.sy233.sdk.usercenter.model.UserInfo userInfo) {

        if (activity != null) {
            showFloating(activity);
        }

        if (loginCallback != null) {
            loginCallback.switchAccount(new cn.sy233.sdk.sdkcallback.UserInfo(
                    user.id,
                    userInfo.usericon,
                    user.nickname,
                    user.token,
                    userInfo.isAuth,
                    userInfo.birthday,
                    userInfo.resumeGame,
                    userInfo.other,
                    userInfo.age
            ));
        }
    }

    public void notifyPayResult(int status, String message) {
        if (payCallback != null) {
            payCallback.payResult(status, message);
        }
    }

    /**
     * Returns true when the caller must stop, after a toast asking for init first.
     */
    private boolean checkInit(Activity activity) {
        if (!initialized) {
            Toast.makeText(activity, "请先调用sdk init方法", Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    /**
     * Builds both buttons once, guarded by floatingButton, so the speed button exists exactly when
     * the main one does. Each click listener keeps the activity passed here, not the one later
     * stored in the field.
     */
    private void createFloating(final Activity activity) {
        if (floatingButton == null) {
            floatingButton = new FloatBallWindow(activity, "SDK_FLOATING", ResourceUtils.getMipmapId(activity, "floating_button"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUserCenter(activity);
                }
            });
            speedFloatingButton = new FloatBallWindow(activity, "SPEED_FLOATING", ResourceUtils.getMipmapId(activity, "sy233_speed_floating"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SpeedModel speedModel = CacheManager.getInstance().get("speedConfig");
                    // A click shows a toast when the cached config is missing or disabled, names
                    // the blocked time window when isDisable returns one, and otherwise opens
                    // SpeedPopup; every click also refetches the config.
                    if (speedModel != null && speedModel.isEnable) {
                        SpeedModel.DisableTime disableData = speedModel.isDisable();
                        if (disableData != null) {
                            Toast.makeText(activity
                                    , speedModel.getDisableTime(disableData) + "时段禁止加速", Toast.LENGTH_SHORT).show();
                        } else {
                            new SpeedPopup(activity).show(activity.findViewById(android.R.id.content));
                        }
                    } else {
                        Toast.makeText(activity, "加速不可用", Toast.LENGTH_SHORT).show();
                    }
                    loadSpeedConfig();
                }
            });

            // Places the speed button at the right edge, vertically centred.
            speedFloatingButton.setGravityMode(Gravity.CENTER | Gravity.RIGHT);
        }
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean getVisible() {
        return visible;
    }

    /**
     * Exits the current sub-account through AccountManager when one is logged in; called from
     * logout and onDestroy.
     */
    public void logoutSubAccount() {
        AccountManager accountManager = AccountManager.getInstance(appContext);
        UserInfo userInfo = accountManager.getUserInfo();
        if (userInfo != null && userInfo.getCurrentSubAccount() != null) {
            accountManager.exitSubAccount(userInfo.getCurrentSubAccount());
        }
    }
    /**
     * Does nothing while no user is logged in. The speed button is shown only when the cached
     * speed config is enabled, while the main button is always scheduled.
     */
    public void showFloating(Activity activity) {
        this.activity = activity;
        UserInfo userInfo = AccountManager.getInstance(activity).getUserInfo();
        if (userInfo != null) {
            if (floatingButton == null) {
                createFloating(activity);
            }
            SpeedModel speedModel = CacheManager.getInstance().get("speedConfig");
            if (speedModel != null && speedModel.isEnable) {
                speedFloatingButton.scheduleShow();
            }
            floatingButton.scheduleShow();
        }
    }

    public void hideFloating(final Activity activity) {
        if (floatingButton != null) {
            floatingButton.removeFloat();
        }
        if (speedFloatingButton != null) {
            speedFloatingButton.removeFloat();
        }
    }

    /**
     * For activities reached before init: sets up the cache and managers but leaves initialized
     * false, so checkInit still blocks the public calls.
     */
    public void attach(Activity activity) {
        if (!initialized) {
            CacheManager.init(activity);
            bindContext(activity);
        }
        this.activity = activity;
    }

    /**
     * Paired with onPause: the floating buttons are shown and page timing started on resume, then
     * removed and the page end reported on pause.
     */
    public void onResume(Activity activity) {
        this.activity = activity;
        showFloating(activity);
        PageStats.markPageStart(activity);
    }

    public void onPause(Activity activity) {
        this.activity = activity;
        hideFloating(activity);
        PageStats.reportPageEnd(activity);
    }

    /**
     * Exits the sub-account and cancels SpeedManager's scheduled disable tasks.
     */
    public void onDestroy(Activity activity) {
        this.activity = activity;
        logoutSubAccount();
        SpeedManager.getInstance(activity).cancelDisableTasks();
    }
}
