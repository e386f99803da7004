/*
 * Queues analytics events and error reports and uploads them in one signed request. addEvent and
 * addError each append to a pending queue and start a new thread running flushTask. That task
 * copies both queues, sorts events by type into four named JSON arrays, adds the device id and
 * cached token, and posts the lot. Only on success are the copied items removed, so a failed
 * upload leaves them for the next flush. reportLogin and reportDevice send their own requests
 * outside the queue; both cache the device id under "UUID" on success, which reportDevice checks
 * before sending device details.
 */
package cn.sy233;

import android.content.Context;
import android.os.Build;

import cn.sy233.sdk.usercenter.model.GameInfo;
import cn.sy233.sdk.usercenter.model.LoginModel;
import cn.sy233.sdk.usercenter.model.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportManager {
    private static ReportManager instance;
    private Context context;
    private static final String TAG = "ReportManager";

    /**
     * push adds at the head, so a copy lists the newest event first and each JSON array keeps that
     * order.
     */
    private ConcurrentLinkedDeque<ReportEvent> pendingEvents;
    private final List<ErrorEvent> pendingErrors = new CopyOnWriteArrayList<>();
    private Runnable flushTask;

    class ReportBatch {
        public JSONArray jsonArray = new JSONArray();
        public List<ReportEvent> events = new ArrayList<>();
        public String name;

        public ReportBatch(String n) {
            name = n;
        }
    }

    /**
     * The first call creates the instance; the context passed then is kept for its whole life and
     * later contexts are ignored.
     */
    public static synchronized ReportManager getInstance(Context context) {
        if (instance == null) {
            instance = new ReportManager(context);
        }
        return instance;
    }

    private ScheduledThreadPoolExecutor executor;

    private ReportManager(Context context) {
        this.context = context;
        pendingEvents = new ConcurrentLinkedDeque<>();
        executor = new ScheduledThreadPoolExecutor(1);
        flushTask = new Runnable() {
            @Override
            public void run() {
                // Returns without a request when both queues are empty, so flushes started after
                // everything is sent do nothing.
                if ((pendingEvents == null || pendingEvents.size() <= 0) && pendingErrors.isEmpty()) {
                    return;
                }

                ReportBatch opens = new ReportBatch("opens");
                ReportBatch activitys = new ReportBatch("activitys");
                ReportBatch pagers = new ReportBatch("pagers");
                ReportBatch events = new ReportBatch("events");
                // These copies fix what this upload covers; items queued while the request is in
                // flight stay pending. Two flushes started close together can copy the same items,
                // so those can be uploaded twice before either success removes them.
                final List<ReportEvent> sent = new ArrayList<>(pendingEvents);
                final List<ErrorEvent> sentErrors = new ArrayList<>(pendingErrors);
                dispatchEvents(sent, opens, activitys, pagers, events);
                Map<String, Object> values = new HashMap<>();
                values.put("uuid", DeviceIdUtils.getDeviceId(context));
                values.put("token", CacheManager.getInstance().getOrDefault("token", ""));
                // Every batch key and errors are always present in the body, as an empty array or
                // list when nothing of that kind is pending.
                putBatch(values, opens);
                putBatch(values, activitys);
                putBatch(values, pagers);
                putBatch(values, events);
                putErrors(values, sentErrors);
                // the events leave the queue once the server has them
                new ApiRequestBody.RequestBuilder().setUrl("https://api.gamesdk.example/sdk/rpt/events")
                        .postSigned().setParams(values).build().enqueue(new HttpCallback() {
                            @Override
                            public void onError(int errorCode, String msg) {
                            }

                            @Override
                            public void onSuccess(int code, HttpResponse httpResponse) {
                                // ReportEvent and ErrorEvent do not override equals, so removeAll
                                // drops exactly the copied objects by identity. This includes
                                // events of an unknown type that dispatchEvents left out of the
                                // body.
                                pendingEvents.removeAll(sent);
                                pendingErrors.removeAll(sentErrors);
                            }
                        });
            }

            private void putErrors(Map<String, Object> values, List<ErrorEvent> uploadData) {
                List<Map<String, Object>> errors = new ArrayList<>();
                for (Iterator<ErrorEvent> iter = uploadData.iterator(); iter.hasNext(); ) {
                    errors.add(buildErrorMap(iter.next()));
                }
                values.put("errors", errors);
            }

            private void putBatch(Map<String, Object> values, ReportBatch batch) {
                values.put(batch.name, batch.jsonArray);
            }
        };
    }

    /**
     * Each event goes to the batch for its type, 0 to 3; any other type is left out of the body
     * yet still counts as sent.
     */
    private void dispatchEvents(List<ReportEvent> events, ReportBatch opens, ReportBatch activitys, ReportBatch pagers, ReportBatch ereports) {
        for (Iterator<ReportEvent> iter = events.iterator(); iter.hasNext(); ) {
            ReportEvent event = iter.next();
            switch (event.type) {
                case 0:
                    opens.jsonArray.put(buildOpenJson(event));
                    opens.events.add(event);
                    break;
                case 1:
                    activitys.jsonArray.put(buildActivityJson(event));
                    activitys.events.add(event);
                    break;
                case 2:
                    pagers.jsonArray.put(buildPagerEntry(event));
                    pagers.events.add(event);
                    break;
                case 3:
                    ereports.jsonArray.put(buildEventJson(event));
                    ereports.events.add(event);
                    break;
                default:
                    break;
            }
        }
    }

    private JSONObject buildActivityJson(ReportEvent event) {
        JSONObject map = new JSONObject();
        try {
            map.put("activityName", event.activityName);
            map.put("duration", event.duration);
            map.put("packageName", context.getPackageName());
            map.put("time", event.time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * eventParams is converted by ApiRequestBody.toJsonObject; a JSONException stops the remaining
     * puts, so the object may be only partly filled.
     */
    private JSONObject buildEventJson(ReportEvent event) {
        JSONObject map = new JSONObject();
        try {
            map.put("eventParams", ApiRequestBody.toJsonObject(event.eventParams));
            map.put("time", event.time);
            map.put("eventId", event.eventId);
            map.put("eventDuration", event.eventDuration);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    private Map<String, Object> buildPagerEntry(ReportEvent event) {
        Map<String, Object> map = new HashMap<>();
        map.put("", "");
        return map;
    }

    private JSONObject buildOpenJson(ReportEvent event) {
        JSONObject map = new JSONObject();
        try {
            map.put("packageName", context.getPackageName());
            map.put("action", 1);
            map.put("time", event.time);
            map.put("activityName", event.activityName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Body for reportDevice: the app's package name, identifiers from DeviceIdUtils and
     * DeviceUtils, and Build fields describing the device and its OS.
     */
    private Map<String, Object> buildDeviceInfo() {
        Map<String, Object> map = new HashMap<>();
        map.put("uuid", DeviceIdUtils.getDeviceId(context));
        map.put("packageName", context.getPackageName());
        map.put("imei", DeviceUtils.getImei(context));
        map.put("imsi", DeviceUtils.getSubscriberId(context));
        map.put("model", Build.MODEL);
        map.put("mac", DeviceUtils.getMacAddress(context));
        map.put("systemVer", Build.VERSION.RELEASE);
        map.put("resolution", DeviceUtils.getScreenResolution(context));
        map.put("devInfo", Build.DEVICE);
        map.put("fingerprint", Build.FINGERPRINT);
        map.put("releId", Build.ID);
        map.put("product", Build.PRODUCT);
        map.put("serial", Build.SERIAL);
        map.put("radioVer", Build.getRadioVersion());
        map.put("releTime", Build.TIME);
        return map;
    }

    /**
     * Only time and message are sent; the other ErrorEvent fields stay local.
     */
    private Map<String, Object> buildErrorMap(ErrorEvent event) {
        Map<String, Object> map = new HashMap<>();
        map.put("time", event.time);
        map.put("errorMsg", event.errorMsg);
        return map;
    }

    /**
     * Each call starts its own thread, so a burst of adds starts as many flushes.
     */
    public void addEvent(ReportEvent event) {
        pendingEvents.push(event);
        flush();
    }

    public void addError(String err) {
        ErrorEvent event = new ErrorEvent();
        event.errorMsg = err;
        event.time = System.currentTimeMillis();
        pendingErrors.add(event);
        flush();
    }

    private void flush() {
        (new Thread(flushTask)).start();
    }


    /**
     * Sends one login event at once instead of queueing it, so a failed request is not retried.
     * The cached gameInfo, userInfo and its loginModel must be non-null, as each is dereferenced.
     * isGuest is 1 only for the guest login type, and id falls back to an empty string when there
     * is no current sub account.
     */
    public void reportLogin(final UserInfo userInfo) {
        ReportEvent event = new ReportEvent();
        GameInfo gameInfo = CacheManager.getInstance().get("gameInfo");
        String token = CacheManager.getInstance().getOrDefault("token", "");
        event.eventId = "550";

        Map<String, Object> params = new HashMap<>();
        if (userInfo.loginModel.loginType == LoginModel.GUEST_TYPE) {
            params.put("isGuest", 1);
        } else {
            params.put("isGuest", 0);
        }

        params.put("gameId", gameInfo.appKey);
        params.put("uid", userInfo.uid);
        UserInfo.SubAccount sub = userInfo.getCurrentSubAccount();
        if (sub != null) {
            params.put("id", sub.id);
        } else {
            params.put("id", "");
        }
        event.time = System.currentTimeMillis();
        event.eventParams = params;

        Map<String, Object> bodyParams = new HashMap<>();
        bodyParams.put("uuid", DeviceIdUtils.getDeviceId(context));
        bodyParams.put("token", token);
        JSONArray array = new JSONArray();
        // Uses the same JSON shape as queued custom events, under the events key.
        array.put(buildEventJson(event));
        bodyParams.put("events", array);
        ApiRequestBody.RequestBuilder builder = new ApiRequestBody.RequestBuilder()
                .setUrl("https://api.gamesdk.example/sdk/rpt/events").postSigned();
        builder.setParams(bodyParams);
        builder.build().enqueue(new HttpCallback() {
            @Override
            public void onError(int errorCode, String msg) {
            }

            @Override
            public void onSuccess(int code, HttpResponse httpResponse) {
                // Caching the device id here makes a later reportDevice skip its request.
                String uuid = DeviceIdUtils.getDeviceId(context);
                CacheManager.getInstance().put("UUID", uuid);
            }
        });
    }

    /**
     * Sends device details only when the current device id differs from the cached UUID, for
     * example on first run when the cache yields the empty default. A success here or in
     * reportLogin stores the id, so later calls send nothing until it changes.
     */
    public void reportDevice() {
        String uuid = CacheManager.getInstance().getOrDefault("UUID", "");
        if (!DeviceIdUtils.getDeviceId(context).equals(uuid)) {
            ApiRequestBody.RequestBuilder builder = new ApiRequestBody.RequestBuilder()
                    .setUrl("https://api.gamesdk.example/sdk/rpt/device").postSigned();
            builder.setParams(buildDeviceInfo());
            builder.build().enqueue(new HttpCallback() {
                @Override
                public void onError(int errorCode, String msg) {
                }

                @Override
                public void onSuccess(int code, HttpResponse httpResponse) {
                    String uuid = DeviceIdUtils.getDeviceId(context);
                    CacheManager.getInstance().put("UUID", uuid);
                }
            });
        }
    }
}
