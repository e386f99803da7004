/*
 * Runs the SDK payment flow. It places an order with the server, hands off to Alipay, to a
 * separate WeChat pay service app or to a WeChat H5 web page, then polls the server until the
 * trade settles and reports the outcome to the caller. A single shared instance registers itself
 * with CallbackDispatcher under "PayController", and most steps after an HTTP reply are sent back
 * to it as named events, which the @CallbackMethad methods handle. placeOrder stores the caller's
 * event names, callback key, trade number and WeChat order model in fields that later handlers
 * read, so only one payment is tracked at a time and a new order clears the previous one. WeChat
 * app payment goes through a service bound over a Messenger, whose readiness and result arrive
 * through onMessengerReady and handleResultCode.
 */
package cn.sy233;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Messenger;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import cn.sy233.sdk.WebviewActivity;
import cn.sy233.sdk.callback.CallbackMethad;
import cn.sy233.sdk.usercenter.model.AlipayModel;
import cn.sy233.sdk.usercenter.model.CouponModel;
import cn.sy233.sdk.usercenter.model.CouponParser;
import cn.sy233.sdk.usercenter.model.GameInfo;
import cn.sy233.sdk.usercenter.model.ParseStatu;
import cn.sy233.sdk.usercenter.model.UserBalance;
import cn.sy233.sdk.usercenter.model.UserInfo;
import cn.sy233.sdk.usercenter.model.WxPayModel;

import com.alipay.sdk.app.PayTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class PayController implements MessengerCallback {

    public static final String TAG = "PayController";
    /**
     * Code carried by the wxh5Result event when the user comes back from the H5 page; it starts
     * polling instead of counting as a failure.
     */
    public static final int CODE_H5_RETURN = -5;

    /**
     * Result codes from the WeChat pay service, turned into messages in handleResultCode. The code
     * -4 is also used there and when WeChat is missing.
     */
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_FAILURE = -1;
    public static final int CODE_CANCEL = -2;
    public static final int CODE_NOT_INSTALLED = -3;

    private static PayController instance;
    private Context context;

    private WxPayModel payModel;
    private ServiceBinder wxPayLauncher;
    private PayCallback payService;

    private String successEventName;
    private String errorEventName;
    private String callbackKey;
    private String tradeNo;
    private Dialog progressDialog;
    private int queryCount = 0;
    /**
     * Limit on polling rounds in handleWhileQuery. With a 2-second sleep after each round, a trade
     * has about five rounds, roughly ten seconds, to settle before it times out.
     */
    private final int MAX_QUERY_COUNT = 5;

    private PayController(Context context) {
        this.context = context;
        // This registration is what lets the dispatch(..., "PayController", ...) calls in this
        // class reach the annotated handlers.
        CallbackDispatcher.getInstance().register("PayController", this);
    }

    /**
     * The first call keeps the application context. Later calls replace it with whatever context
     * is passed, so the handlers that start activities or look up views use the most recent
     * caller's context.
     */
    public static synchronized PayController getInstance(Context context) {
        if (instance == null) {
            synchronized (PayController.class) {
                if (instance == null) {
                    instance = new PayController(context.getApplicationContext());
                }
            }
        } else {
            instance.setContext(context);
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /*
     **     查询余额
     */
    public void queryBalance(final String callbackKey, String serverId, String serverName, final int txPrice,
            final String successEvent, final String errorEvent) {
        // Sends serverId and serverName only when they are not empty, and always sends txPrice.
        // The reply, parsed as UserBalance, becomes the success event's data. This uses its own
        // event names and key, not the ones placeOrder stores.
        ApiRequestBody.RequestBuilder builder =
                new ApiRequestBody.RequestBuilder().postSigned().setUrl("https://api.gamepay.example/sdk/user/balance")
                        .setTag("https://api.gamepay.example/sdk/user/balance");
        if (!TextUtils.isEmpty(serverId)) {
            builder.addParam("serverId", serverId);
        }
        if (!TextUtils.isEmpty(serverName)) {
            builder.addParam("serverName", serverName);

        }
        builder.addParam("txPrice", txPrice);
        builder.build().enqueueWithType(new HttpCallback() {
            @Override
            public void onError(int code, String message) {

                CallbackDispatcher.getInstance()
                        .dispatch(errorEvent, callbackKey, true, code, message);

            }

            @Override
            public void onSuccess(int code, HttpResponse response) {

                CallbackDispatcher.getInstance().dispatch(successEvent, callbackKey, true, response.data);
            }
        }, UserBalance.class);
    }

    /**
     * Joins key=value& pairs in the map's sorted key order, skipping null or empty values and the
     * paysign and appKey entries. It then appends appKey=<key> and returns the uppercase MD5. For
     * example, {b=2, a=1, c=""} with key K signs the text a=1&b=2&appKey=K.
     */
    public static String sign(SortedMap<String, Object> map, String appKey) {
        StringBuffer bf = new StringBuffer();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value != null && !"".equals(value)) {
                if (!"paysign".equals(key) &&
                        !"appKey".equals(key)) {
                    bf.append(key + "=" + value + "&");
                }
            }
        }
        bf.append("appKey" + "=" + appKey);
        return Md5Utils.md5Text(bf.toString()).toUpperCase();
    }

    /**
     * 支付功能入口. 调用服务器接口下单, 再根据支付方式启动对应的支付流程.
     */
    public void placeOrder(final PayRequest request) {
        // Clears the trade state from any earlier payment. The handlers below read these fields,
        // so this must run before the new event names are stored.
        resetState();
        // Any pay service left bound by the previous payment is unbound before the new payment
        // starts.
        if (wxPayLauncher != null) {
            //尝试释放前一个服务
            wxPayLauncher.unbindService(context);
        }
        this.successEventName = request.successEvent;
        this.errorEventName = request.errorEvent;
        this.callbackKey = request.callbackTarget;

        // payType 1 is WeChat, 2 is Alipay and 0 means nothing is left to pay. Without WeChat no
        // order is placed, and the -4 wxpayError reaches the caller's error event, which was
        // stored just above, through handleWxpayError.
        if (request.payType == 1 && !PayAppChecker.isWeChatInstalled(context)) {
            CallbackDispatcher.getInstance()
                    .dispatch("wxpayError", "PayController", true, -4, "没有安装微信");
        } else {
            ApiRequestBody.RequestBuilder builder =
                    new ApiRequestBody.RequestBuilder().postSigned().setUrl("https://api.gamepay.example/sdk/user3rd/placeorder")
                            .setTag("https://api.gamepay.example/sdk/user3rd/placeorder");
            builder.addParam("type", request.type);

            // Only type 2 sends the sub account's zone and role, and only then is subAccount read
            // at all.
            if (request.type == 2) {
                builder.addParam("zoneName", ("" + request.subAccount.zoneName));
                builder.addParam("zoneId", ("" + request.subAccount.zoneId));
                builder.addParam("roleId", ("" + request.subAccount.roleId));
                builder.addParam("roleName", ("" + request.subAccount.roleName));
                builder.addParam("roleLevel", ("" + request.subAccount.roleLevel));
            }

            builder.addParam("itemName", request.itemName);
            builder.addParam("itemCode", request.itemCode);
            builder.addParam("gameOrderId", request.gameOrderId);
            builder.addParam("couponId", request.couponId);
            builder.addParam("yMoney", request.yMoney);
            builder.addParam("pGameMoney", request.pGameMoney);
            builder.addParam("id", request.orderId);
            builder.addParam("payType", request.payType);
            builder.addParam("txAmount", request.txAmount);
            builder.addParam("mMoney", request.mMoney);
            builder.addParam("vMoney", request.vMoney);
            builder.addParam("pMoney", request.pMoney);
            builder.addParam("amountPay", request.amountPay);
            builder.addParam("payPwd", request.payPwd);

            String token = CacheManager.getInstance().get("token");
            // Token and game info must already be cached, because gameInfo.appKey is read
            // directly.
            GameInfo gameInfo = CacheManager.getInstance().get("gameInfo");
            builder.addParam("token", token);
            builder.addParam("appKey", gameInfo.appKey);
            // The signature covers every non-empty parameter added so far except appKey, which
            // sign appends at the end. paysign is added last, so it is not part of its own input.
            builder.addParam("paysign",
                    sign(new TreeMap(builder.getParams()), gameInfo.appKey));

            builder.build().enqueueWithType(new HttpCallback() {
                @Override
                public void onError(int code, String message) {
                    CallbackDispatcher.getInstance()
                            .dispatch("getOrderNoError", "PayController", true, message); //回调到申请订单出错
                }

                @Override
                public void onSuccess(int code, HttpResponse response) {
                    setDialogVisible(false);
                    if (request.payType == 2) {
                        //支付宝支付
                        AlipayModel model = (AlipayModel) response.data;
                        tradeNo = model.tradeNo;

                        // Alipay is started through the startAlipay event, which receives the
                        // caller's activity and the order.
                        CallbackDispatcher.getInstance()
                                .dispatch("startAlipay", "PayController", false, request.activity, model);

                        queryPayStatus();

                    } else if (request.payType == 1) {   //微信支付
                        payModel = (WxPayModel) response.data;


                        // tradeType "wx" pays through the pay service app and "wxh5" through a web
                        // page. Any other value sets no tradeNo and starts neither.
                        if (payModel.tradeType.equals("wx")) { //微信
                            tradeNo = payModel.tradeNo;

                            CallbackDispatcher.getInstance().dispatchTo("startWxpay", "PayController", true);
                        } else if (payModel.tradeType.equals("wxh5")) {   //微信H5支付
                            tradeNo = payModel.tradeNo;
                            CallbackDispatcher.getInstance().dispatchTo("startWxh5pay", "PayController", true);
                        }
                        queryPayStatus();
                    } else if (request.payType == 0) {   //若无需支付,则直接返回成功

                        // When nothing is left to pay, success is reported at once, with no
                        // polling.
                        CallbackDispatcher.getInstance().dispatchTo(successEventName, callbackKey, true);
                    }

                }
            }, request.payType == 1 ? WxPayModel.class : AlipayModel.class);

        }
    }

    /**
     * 查询代金券列表
     */
    public void queryCoupons(final String callbackKey, final int couponUsedType,
            final int limitMoney, final int pageSize, final int pageNumber,
            final String successEvent, final String errorEvent) {

        // limitMoney is not sent to the server; it filters the returned list here.
        new ApiRequestBody.RequestBuilder()
                .addParam("pageSize", pageSize)
                .addParam("couponUsedType", couponUsedType)
                .addParam("pageNumber", pageNumber)
                .postSigned()
                .setUrl("https://api.gamepay.example/sdk/user3rd/couponlist")
                .setTag("https://api.gamepay.example/sdk/user3rd/couponlist")
                .build()
                .enqueueWithType(new HttpCallback() {
                    @Override
                    public void onError(int code, String message) {
                        CallbackDispatcher.getInstance().dispatch(errorEvent, callbackKey, true, code, message);
                    }

                    @Override
                    public void onSuccess(int code, HttpResponse response) {
                        CouponParser parser = (CouponParser) response.data;
                        List<CouponModel> list = new ArrayList<CouponModel>();
                        if (parser.couponList != null && parser.couponList.size() > 0) {
                            // With limitMoney 100, coupons whose limit is 0 or at most 100 are
                            // kept and one with limit 150 is dropped. limitMoney 0 keeps the whole
                            // list. A missing or empty list becomes an empty one, so the success
                            // data never carries a null couponList.
                            if (limitMoney != 0) {   //过滤
                                for (CouponModel model : parser.couponList) {
                                    if (model.limitMoney <= limitMoney || model.limitMoney == 0) {
                                        list.add(model);
                                    }
                                }
                            } else {
                                list = parser.couponList;
                            }
                        }
                        parser.couponList = list;
                        CallbackDispatcher.getInstance()
                                .dispatch(successEvent, callbackKey, true, parser);
                    }
                }, CouponParser.class);
    }

    /**
     * 余额支付请求
     */
    public void payBalance(String tradeNo, String payPwd) {
        // Reports through the event names and key stored by the last placeOrder. payPwd is sent
        // only when it is not empty.
        ApiRequestBody.RequestBuilder builder =
                new ApiRequestBody.RequestBuilder().postSigned().setUrl("https://api.gamepay.example/sdk/user/paybalance")
                        .setTag("https://api.gamepay.example/sdk/user/paybalance");
        builder.addParam("tradeNo", tradeNo);
        if (!TextUtils.isEmpty(payPwd)) {
            builder.addParam("payPwd", payPwd);
        }
        builder.build().enqueue(new HttpCallback() {
            @Override
            public void onError(int code, String message) {
                CallbackDispatcher.getInstance().dispatch(errorEventName, callbackKey, true, code, message);
            }

            @Override
            public void onSuccess(int code, HttpResponse response) {
                CallbackDispatcher.getInstance().dispatchTo(successEventName, callbackKey, true);
            }
        });
    }

    @CallbackMethad(id = "getOrderNoError")
    private void onGetOrderNoError(Object... datas) {
        // Any failure of the order request reaches the caller's error event with code 9009 and the
        // server's message.
        CallbackDispatcher.getInstance()
                .dispatch(errorEventName, callbackKey, true, 9009, datas[0]);
    }

    @CallbackMethad(id = "startAlipay")
    private void handleStartAlipay(Object... datas) {
        final Activity activity = (Activity) datas[0];
        final AlipayModel alipayModel = (AlipayModel) datas[1];
        // payV2 returns only after the Alipay flow ends. Only resultStatus 9000 becomes
        // alipaySuccess; any other status becomes alipayError with Alipay's memo text, and an
        // empty order body is treated as a failed order.
        PayTask payTask = new PayTask(activity);
        if (TextUtils.isEmpty(alipayModel.responseBody)) {
            CallbackDispatcher.getInstance()
                    .dispatch("alipayError", "PayController",
                            true, 9009, "下单失败");
        } else {
            Map<String, String> info = payTask.payV2(alipayModel.responseBody, true);
            int resultStatus = Integer.parseInt(info.get("resultStatus"));
            if (resultStatus == 9000) {
                CallbackDispatcher.getInstance()
                        .dispatch("alipaySuccess", "PayController",
                                true, resultStatus, "支付成功");
            } else {
                CallbackDispatcher.getInstance()
                        .dispatch("alipayError", "PayController",
                                true, resultStatus, info.get("memo"));
            }
        }
    }


    @CallbackMethad(id = "startWxpay")
    private void handleStartWxpay(Object... datas) {
        // Needs the separate pay service app. The launcher is created once and reused, and binding
        // it leads to onMessengerReady. Without the app, the copyApk event starts copying and
        // installing it, and the caller gets wxpayError -4.
        if (PayAppChecker.isPayAppInstalled(context)) {
            if (wxPayLauncher == null) {
                wxPayLauncher = WxPayLauncherFactory.create(this);
            }
            wxPayLauncher
                    .bindService(context);   //绑定支付服务
        } else {
            CallbackDispatcher.getInstance().dispatchTo("copyApk", "PayController",
                    true);
            CallbackDispatcher.getInstance().dispatch("wxpayError", "PayController",
                    true, -4, "没有安装收银台");
        }
    }

    @CallbackMethad(id = "startWxh5pay")
    private void handleStartWxh5pay(Object... datas) {
        // Hands the WeChat order to the web page through CacheManager under "payUrl". NEW_TASK is
        // needed because context may be the application context.
        CacheManager.getInstance().put("payUrl", payModel);

        Intent intent = new Intent(context, WebviewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @CallbackMethad(id = "copyApk")
    private void handleCopyApk(Object... data) {
        // Installation starts only if the copy succeeds.
        if (PayAppChecker.copyPayApk(context)) {
            CallbackDispatcher.getInstance()
                    .dispatchTo("startInstall", "PayController", true);
        }
    }

    @CallbackMethad(id = "startInstall")
    private void handleStartInstall(Object... data) {
        // Expects the copied package as sy233pay.apk in the external cache directory.
        File apkFile = new File(context.getExternalCacheDir(), "sy233pay.apk");
        PayAppChecker.installApk(context, apkFile.getAbsolutePath());
    }

    @CallbackMethad(id = "alipaySuccess")
    private void handleAlipaySuccess(Object... data) {
        // A success reported by the client is not final: the dialog is shown and the server is
        // polled for the actual trade status.
        setDialogVisible(true);
        CallbackDispatcher.getInstance().dispatchTo("whileQuery", "PayController", false);


    }

    @CallbackMethad(id = "alipayError")
    private void handleAlipayError(Object... datas) {
        // Forwards the received arguments to the caller's error event.
        CallbackDispatcher.getInstance().dispatch(errorEventName, callbackKey, true, datas);
    }

    @CallbackMethad(id = "wxh5Result")
    private void handleWxh5Result(Object... datas) {
        Logger.logDebug("PayController  支付反回" + datas[0]);
        int code = (int) datas[0];
        // -5 means the user came back from the page, so polling decides the outcome; any other
        // code is reported as a WeChat failure.
        if (code == CODE_H5_RETURN) {   //返回App,开始查询支付结果
            setDialogVisible(true);
            CallbackDispatcher.getInstance().dispatchTo("whileQuery", "PayController", false);
        } else {
            CallbackDispatcher.getInstance().dispatch("wxpayError", "PayController",
                    true, code, "支付失败");
        }

        if (payModel == null) {
            Toast.makeText(context, "已被回收？？？？", Toast.LENGTH_SHORT).show();
        }
    }

    @CallbackMethad(id = "wxpaySuccess")
    private void handleWxpaySuccess(Object... datas) {
        // As with Alipay, the service's success only starts server polling.
        setDialogVisible(true);
        CallbackDispatcher.getInstance().dispatchTo("whileQuery", "PayController", false);
    }

    @CallbackMethad(id = "wxpayError")
    private void handleWxpayError(Object... datas) {
        // Forwards the received arguments to the caller's error event.
        CallbackDispatcher.getInstance().dispatch(errorEventName, callbackKey, true, datas);
    }

    @Override
    public void onMessengerReleased(Messenger messenger) {
    }


    /**
     * 查询支付状态接口
     */
    private void queryPayStatus() {
        ApiRequestBody.RequestBuilder builder =
                new ApiRequestBody.RequestBuilder().postSigned().setUrl("https://api.gamepay.example/sdk/user/paystatus")
                        .setTag("https://api.gamepay.example/sdk/user/paystatus");
        builder.addParam("tradeNo", tradeNo);
        builder.build().enqueue(new HttpCallback() {
            @Override
            public void onError(int code, String message) {


            }

            @Override
            public void onSuccess(int code, HttpResponse response) {


            }
        });
    }

    /**
     * Shared between the polling loop and its HTTP callbacks: querying marks a request in flight,
     * and queryDone ends the loop.
     */
    boolean queryDone = false;
    boolean querying = false;

    /**
     * 开始轮询并回调
     */
    @CallbackMethad(id = "whileQuery")
    private void handleWhileQuery(Object... data) {
        // Blocks its thread until the trade settles. Each round sends one status request, spins
        // while that request is pending, then sleeps 2 seconds. Status 2 reports success, 1 keeps
        // polling, and 3 or any other value reports failure. A failed request only clears
        // querying, so the next round retries. After five rounds with no final status, the sixth
        // pass reports a timeout with CODE_FAILURE.
        queryDone = false;
        querying = false;
        queryCount = 0;
        while (!queryDone) {
            if (querying) {
                continue;   //等待上次查询完毕
            }
            queryCount++;
            if (queryCount > MAX_QUERY_COUNT) {
                CallbackDispatcher.getInstance().dispatch(errorEventName, callbackKey, true, CODE_FAILURE, "交易超时");
                return;
            }
            querying = true;
            ApiRequestBody.RequestBuilder builder =
                    new ApiRequestBody.RequestBuilder().postSigned()
                            .setUrl("https://api.gamepay.example/sdk/user/paystatus")
                            .setTag("https://api.gamepay.example/sdk/user/paystatus");
            builder.addParam("tradeNo", tradeNo);
            builder.build().enqueueWithType(new HttpCallback() {
                @Override
                public void onError(int code, String message) {
                    querying = false;
                }

                @Override
                public void onSuccess(int code, HttpResponse response) {
                    ParseStatu model = (ParseStatu) response.data;
                    if (model.status == 2) {
                        queryDone = true;
                        CallbackDispatcher.getInstance().dispatchTo(successEventName, callbackKey, true);
                    } else if (model.status == 1) {
                        //仍在处理中, 继续轮询
                    } else if (model.status == 3) {
                        queryDone = true;
                        CallbackDispatcher.getInstance().dispatch(errorEventName, callbackKey, true, model.status, "交易失败");
                    } else {
                        queryDone = true;
                        CallbackDispatcher.getInstance().dispatch(errorEventName, callbackKey, true, model.status, "交易失败");
                    }
                    querying = false;
                }
            }, ParseStatu.class);

            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Optional; without a dialog, setDialogVisible does nothing.
     */
    public void setDialog(Dialog dialog) {
        this.progressDialog = dialog;
    }

    private void setDialogVisible(boolean visible) {
        if (progressDialog != null) {
            if (visible) {
                // The dialog must contain a TextView with the resource id tipTextView, and its
                // text is replaced before the dialog is shown.
                TextView textView =
                        (TextView) progressDialog.findViewById(ResourceUtils.getId(context, "tipTextView"));
                textView.setText("查询支付结果");
                progressDialog.show();
            } else {
                progressDialog.hide();
            }
        }

    }

    @Override
    public void onMessengerReady(Messenger messenger) {

        // Called once the pay service is bound. It wraps the service's messenger as a PayCallback
        // and sends this side's messenger back to the service. If tradeNo is empty it unbinds and
        // reports a failed order; otherwise it asks the service to pay payModel.
        payService = WxPayServiceProxy.asPayCallback(messenger);  //生成 PayCallback
        payService.onMessengerReady(wxPayLauncher.getMessenger());
        if (TextUtils.isEmpty(payModel.tradeNo)) {
            wxPayLauncher.unbindService(context);
            CallbackDispatcher.getInstance()
                    .dispatch("wxpayError", "PayController", true,
                            CODE_FAILURE, "下单失败");
        } else {
            payService.handleWxPay(payModel);   //执行支付
        }
    }

    /**
     * 处理支付结果, 分发 wxpaySuccess 或 wxpayError
     */
    @Override
    public void handleResultCode(int code) {
        // The service is unbound first, whatever the code. Code 0 becomes wxpaySuccess, which
        // starts polling. Every other code becomes wxpayError with a message, for example -2 gives
        // the cancel text and unknown codes get the default one.
        wxPayLauncher.unbindService(context);
        String msg;
        switch (code) {
            case -4:
                msg = "请打开微信";
                break;
            case CODE_NOT_INSTALLED:
                msg = "未安装微信或未打开";
                break;
            case CODE_CANCEL:
                msg = "取消支付";
                break;
            case CODE_FAILURE:
                msg = "支付失败";
                break;
            case CODE_SUCCESS:
                msg = "支付成功";
                break;
            default:
                msg = "未知错误";
        }
        if (code == CODE_SUCCESS) {
            CallbackDispatcher.getInstance()
                    .dispatch("wxpaySuccess", "PayController", true, code, msg);
        } else {
            CallbackDispatcher.getInstance()
                    .dispatch("wxpayError", "PayController", true, code, msg);
        }
    }

    private void resetState() {
        // placeOrder sets the event names and callback key again right after this. wxPayLauncher
        // is kept so it can be unbound and reused.
        payService = null;
        successEventName = null;
        errorEventName = null;
        callbackKey = null;
        payModel = null;
        tradeNo = null;
    }


    /**
     * 下单请求实体.
     */
    public static class PayRequest {
        /**
         * Passed to Alipay's PayTask through the startAlipay event; read only when payType is 2.
         */
        public Activity activity;
        /**
         * 角色信息, type == 1情况下可以忽略
         */
        public UserInfo.SubAccount subAccount;
        /**
         * Only type 2 causes subAccount to be read and its zone and role to be sent.
         */
        public int type;
        public String itemCode = "";
        /***
         * 商品名称
         */
        public String itemName = "";
        /***
         * 游戏订单号
         */
        public String gameOrderId = "";
        /***
         * 代金券ID
         */
        public String couponId = "";

        /**
         * 订单号
         */
        public String orderId = "";

        /**
         * These amounts are sent unchanged, under the same names, as order parameters.
         */
        public int yMoney;
        /**
         * 1 is WeChat, 2 is Alipay and 0 means nothing to pay. It also chooses the model the order
         * reply is parsed into.
         */
        public int payType;
        public int txAmount;
        public int pGameMoney;
        public int mMoney;
        public int vMoney;
        public int pMoney;
        public int amountPay;

        /**
         * Sent with the order; the empty default is still sent, but sign leaves it out of the
         * signature.
         */
        public String payPwd = "";

        /**
         * 支付成功时回调的事件
         */
        public String successEvent;
        /***
         * 支付失败时回调的事件
         */
        public String errorEvent;
        /**
         * 接收回调的目标
         */
        public String callbackTarget;
    }
}
