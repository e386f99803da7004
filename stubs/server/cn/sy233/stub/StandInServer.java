// Stand-in for the SDK's servers (api.gamesdk.example, api.gamepay.example, api.sdk-platform.example,
// api.sdk.example): one in-process HTTP server on 127.0.0.1 that answers each path the SDK calls with
// the envelope {"code", "message", "data"} HttpResponse.parse reads. Requests are signed with blanked
// keys and can't be read, so it answers by path; its state (accounts' sub-accounts, claimed gifts,
// payment status, configs) changes as the SDK calls it. fail(path, code, message) makes a path answer
// with an error, times(n) of them.
package cn.sy233.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.sy233.HttpClient;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class StandInServer extends Dispatcher {
    public static final int PAGE_SIZE = 10;
    /** A 4x4 teal PNG, served for every image path. */
    private static final byte[] ICON = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEUlEQVR4nGNQOHQGjhiI4wAAsFIa4UALkl4AAAAASUVORK5CYII=");
    private final MockWebServer server = new MockWebServer();
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, Object[]> failures = new HashMap<>();

    /** The account the login paths answer with, and its sub-accounts. */
    public final JSONObject user = new JSONObject();
    public final JSONArray subAccounts = new JSONArray();
    public JSONObject bulletin = new JSONObject();
    public JSONObject speedConfig = new JSONObject();
    public JSONObject updateInfo = new JSONObject();
    public JSONObject balance = new JSONObject();
    /** What the payment status path answers: 1 pending, 2 paid, 3 failed. Orders stay
     *  pending (unpaid) until a test sets another status itself. */
    public int payStatus = 1;
    /** "wx", "wxh5" or "ali" orders. */
    public String wxTradeType = "wx";
    public int couponCount = 12;
    public int giftCount = 3;
    public int recordCount = 12;
    public byte[] downloadFile = new byte[0];
    /** The next download breaks off halfway through its body. */
    public boolean breakNextDownload;
    /** The Range header of the latest download request, null without one. */
    public volatile String lastRange;
    private int nextId = 2001;

    public StandInServer() {
        user.put("uid", "10001");
        user.put("uName", "player01");
        user.put("token", "t-10001");
        user.put("nickname", "player01");
        user.put("outUserId", "233001");
        user.put("isLoginPwd", true);
        user.put("disVal", 100);
        JSONObject sub = new JSONObject();
        sub.put("id", "1001");
        sub.put("nickname", "小号1");
        sub.put("token", "st-1001");
        sub.put("status", 1);
        subAccounts.add(sub);
        bulletin.put("newsId", "n1");
        bulletin.put("newsName", "公告");
        bulletin.put("newsContents", "欢迎来到游戏");
        speedConfig.put("isEnable", false);
        balance.put("pMoney", 500);
        balance.put("vMoney", 1000);
        balance.put("pGameMoney", 0);
        balance.put("isPayPwd", false);
        balance.put("totalcoupon", couponCount);
        balance.put("disDec", "");
        balance.put("disVal", 100);
    }

    /** Starts the server and points the SDK's HTTP client at it. */
    public StandInServer start() throws IOException {
        server.setDispatcher(this);
        server.start(0);
        final int port = server.getPort();
        HttpClient.getInstance().setClient(HttpClient.getInstance().getClient().newBuilder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        // Every request the SDK's client makes, to any host, goes over plain HTTP
                        // to this local server instead of over HTTPS to the host its URL names.
                        HttpUrl url = request.url().newBuilder().scheme("http").host("127.0.0.1").port(port).build();
                        return chain.proceed(request.newBuilder().url(url).build());
                    }
                }).build());
        return this;
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    public int port() {
        return server.getPort();
    }

    /** The full URL of a path on this server, as the SDK's client reaches it. */
    public String url(String path) {
        return "https://api.gamesdk.example" + path;
    }

    /** Paths called so far, in order. */
    public List<String> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    public int count(String path) {
        int n = 0;
        for (String call : calls()) {
            if (call.equals(path)) {
                n++;
            }
        }
        return n;
    }

    public void fail(String path, int code, String message) {
        fail(path, code, message, Integer.MAX_VALUE);
    }

    public synchronized void fail(String path, int code, String message, int times) {
        failures.put(path, new Object[]{code, message, times});
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        calls.add(path);
        synchronized (this) {
            Object[] failure = failures.get(path);
            if (failure != null) {
                int left = (Integer) failure[2] - 1;
                if (left <= 0) {
                    failures.remove(path);
                } else {
                    failure[2] = left;
                }
                return envelope((Integer) failure[0], (String) failure[1], null);
            }
        }
        if (path.startsWith("/download/")) {
            return download(request.getHeader("Range"));
        }
        if (path.startsWith("/upload/")) {
            JSONObject received = new JSONObject();
            received.put("received", request.getBodySize());
            return envelope(200, "ok", received);
        }
        if (path.startsWith("/img/")) {
            return new MockResponse().setBody(new Buffer().write(ICON));
        }
        Object data = answer(path);
        if (data == null) {
            return new MockResponse().setResponseCode(404);
        }
        return envelope(200, "ok", data);
    }

    /** The file from the byte a "bytes=N-" range asks for (206), else whole (200). */
    private synchronized MockResponse download(String range) {
        lastRange = range;
        // Only the start of the range is read, so a request for bytes=100-199 still gets
        // everything from byte 100 to the end of the file, where an HTTP server would send only
        // bytes 100 to 199.
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D*(\\d+)-.*", "$1"));
        // The 206 answer carries no Content-Range header, which an HTTP server sends with a
        // partial body, so a client learns the offset only from the range it asked for.
        MockResponse response = new MockResponse().setResponseCode(range == null ? 200 : 206)
                .setBody(new Buffer().write(downloadFile, from, downloadFile.length - from));
        if (breakNextDownload) {
            breakNextDownload = false;
            response.setSocketPolicy(okhttp3.mockwebserver.SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
        }
        return response;
    }

    private MockResponse envelope(int code, String message, Object data) {
        JSONObject body = new JSONObject();
        body.put("code", code);
        body.put("message", message);
        body.put("data", data);
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toJSONString());
    }

    private synchronized Object answer(String path) {
        JSONObject data = new JSONObject();
        switch (path) {
            case "/sdk/user/login":
                JSONObject login = (JSONObject) user.clone();
                login.put("son", subAccounts);
                return login;
            case "/sdk/user/son/add":
                JSONObject sub = new JSONObject();
                sub.put("id", String.valueOf(nextId++));
                sub.put("nickname", "小号" + (subAccounts.size() + 1));
                sub.put("token", "st-" + sub.getString("id"));
                sub.put("status", 1);
                subAccounts.add(sub);
                return sub;
            case "/sdk/user/sendsmscode":
                data.put("session", "s-" + nextId++);
                return data;
            case "/sdk/user/realname":
                data.put("birthday", "1990-01-01");
                data.put("age", 36);
                return data;
            case "/sdk/user/customer":
                data.put("tel", "400-000-0233");
                data.put("cQQ", "800233");
                data.put("qqUrl", "");
                data.put("cTime", "9:00-18:00");
                return data;
            case "/sdk/user/records":
                return records();
            case "/sdk/user/sdkmenu":
                JSONArray menu = new JSONArray();
                String[] names = {"钱包", "礼包", "账号安全", "客服"};
                for (int i = 0; i < names.length; i++) {
                    JSONObject item = new JSONObject();
                    item.put("name", names[i]);
                    item.put("id", i < 3 ? i + 2 : 6);
                    item.put("sort", i + 1);
                    item.put("iconpath", url("/img/menu" + i + ".png"));
                    item.put("iscanguest", i == 3);
                    item.put("url", i == 3 ? "https://api.sdk.example/service.html" : "");
                    menu.add(item);
                }
                data.put("menu", menu);
                return data;
            case "/sdk/user3rd/requestgamenewsurl":
                data.put("url", "https://api.sdk.example/news.html");
                data.put("bUnRead", false);
                return data;
            case "/sdk/game/getFastMode":
                return speedConfig;
            case "/sdk/game/bulletin":
                return bulletin;
            case "/api/update/getUpdateInfo":
                return updateInfo;
            case "/sdk/game/gifts":
                return gifts();
            case "/sdk/game/giftreceive":
                data.put("giftCode", "GIFT-" + nextId++);
                return data;
            case "/sdk/user/balance":
                return balance;
            case "/sdk/user3rd/couponlist":
                return coupons();
            case "/sdk/user3rd/placeorder":
                data.put("tradeNo", "T" + nextId++);
                data.put("tradeType", wxTradeType);
                data.put("appId", "wx-app");
                data.put("responseBody", "alipay_order=" + data.getString("tradeNo"));
                data.put("mwwebUrl", "https://api.gamepay.example/h5pay.html");
                data.put("referer", "https://api.gamepay.example");
                return data;
            case "/sdk/user/paystatus":
                data.put("status", payStatus);
                return data;
            case "/sdk/user/register":
            case "/sdk/user/sendcode":
            case "/sdk/user/checksmscode":
            case "/sdk/user/bind":
            case "/sdk/user/password":
            case "/sdk/user/paypassword":
            case "/sdk/user/son/update":
            case "/sdk/user/son/exit":
            case "/sdk/user/logingame":
            case "/sdk/user/paybalance":
            case "/sdk/rpt/device":
            case "/sdk/rpt/events":
                return data;
            default:
                return null;
        }
    }

    /** Pages are not readable from the request, so every page answers with the same list. */
    private JSONObject records() {
        JSONArray items = new JSONArray();
        for (int i = 0; i < Math.min(recordCount, PAGE_SIZE); i++) {
            JSONObject item = new JSONObject();
            item.put("txNumber", "TX" + i);
            item.put("itemName", "道具" + i);
            item.put("txTypes", i % 2 == 0 ? 1 : 2);
            item.put("txPayType", i % 2 == 0 ? 1 : 2);
            item.put("amount", 600);
            item.put("txPrice", 600);
            item.put("time", "2026-12-0" + (1 + i % 9) + " 10:00");
            item.put("gameOrderId", "G" + i);
            items.add(item);
        }
        JSONObject data = new JSONObject();
        data.put("itemList", items);
        return data;
    }

    private JSONObject gifts() {
        JSONArray items = new JSONArray();
        for (int i = 0; i < giftCount; i++) {
            JSONObject gift = new JSONObject();
            String id = "g" + i;
            gift.put("giftId", id);
            gift.put("giftName", "礼包" + i);
            gift.put("giftDetail", "钻石x" + (i + 1) * 10);
            gift.put("giftUsage", "游戏内兑换");
            gift.put("expireData", 1893456000000L);
            gift.put("giftCount", 100);
            gift.put("giftRemain", 100 - i);
            gift.put("giftIcon", url("/img/" + id + ".png"));
            items.add(gift);
        }
        JSONObject data = new JSONObject();
        data.put("gifts", items);
        return data;
    }

    private JSONObject coupons() {
        JSONArray items = new JSONArray();
        for (int i = 0; i < Math.min(couponCount, PAGE_SIZE); i++) {
            JSONObject coupon = new JSONObject();
            coupon.put("couponId", "c" + i);
            coupon.put("couponName", "满减券" + i);
            coupon.put("couponType", 2);
            coupon.put("reduceMoney", 100 * (i + 1));
            coupon.put("limitMoney", 500 * i);
            coupon.put("limitTime", "2027-01-01");
            items.add(coupon);
        }
        JSONObject data = new JSONObject();
        data.put("couponList", items);
        data.put("couponTotal", couponCount);
        return data;
    }
}
