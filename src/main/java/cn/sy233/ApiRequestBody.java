/*
 * Builds and runs API calls on OkHttp: RequestBuilder collects the URL, parameters, method and
 * mode, and build() produces an ApiRequestBody that is both the request body and the holder of the
 * finished Request. Each build generates a fresh cipher key, encrypts client info read from
 * CacheManager into a "token" header, and turns the parameters into a query string, a JSON body or
 * an encrypted data/sign form body. enqueueWithType sends the call, caches any "token" response
 * header and parses the reply into an HttpResponse. On 401 or 402 it runs an auto-login and
 * rebuilds the request from the retained builder, and it posts results and errors to the shared
 * HttpClient handler.
 */
package cn.sy233;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import cn.sy233.sdk.usercenter.model.GameInfo;
import cn.sy233.sdk.usercenter.model.UserInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequestBody extends RequestBody {

    private static final String EMPTY_KEY = "";
    public static final String EMPTY_STRING = "";
    public static final String METHOD_GET = "GET";

    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    public static final MediaType FORM_MEDIA_TYPE = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");


    /**
     * Body encodings that RequestBuilder uses for POST: MODE_JSON sends the parameters as a JSON
     * object, MODE_SIGNED sends encrypted data and sign fields, and MODE_RAW sends them as a
     * URL-encoded form.
     */
    public static int MODE_JSON = 1;
    public static int MODE_RAW = 2;
    public static int MODE_SIGNED = 3;

    private Request request;
    private byte[] bodyBytes;
    private Handler handler;
    private OkHttpClient client;
    /**
     * writeOffset stays 0 and bodyLength equals bodyBytes.length, so writeTo sends the whole array
     * and contentLength matches the bytes written.
     */
    private int writeOffset;
    private int bodyLength;
    private MediaType mediaType;
    /**
     * Copied from the builder in build(); when true, enqueueWithType keeps the response text in
     * rawBody instead of parsing it.
     */
    private boolean rawResponse = false;

    private RequestBuilder builder;
    /**
     * Auto-login limit, compared in enqueueWithType against the counter AccountManager.mode, which
     * is shared by every request.
     */
    private int maxRetry = 2;
    private int retryCount = 0;
    /**
     * Passed to AccountManager.getInstance in the 401/402 path; it is set only through
     * withContext.
     */
    private Context context;

    /**
     * Takes the shared HttpClient's handler and OkHttpClient when it is constructed, so setHandler
     * or setClient affect only bodies built afterwards. Null or empty content gives a zero-length
     * body; otherwise the text is encoded as UTF-8, falling back to the platform charset only if
     * that encoding is reported unsupported.
     */
    private ApiRequestBody(MediaType mediaType, String content) {
        this.mediaType = mediaType;

        HttpClient httpClient = HttpClient.getInstance();
        handler = httpClient.getHandler();
        client = httpClient.getClient();

        if (TextUtils.isEmpty(content)){
            bodyBytes = new byte[0];
        }else {
            try {
                bodyBytes = content.getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
                bodyBytes = content.getBytes();
                e.printStackTrace();
            }
        }

        this.writeOffset = 0;
        this.bodyLength = bodyBytes.length;
        Logger.logDebug(content);
    }

    public void setBuilder(RequestBuilder builder) {
        this.builder = builder;
    }

    @Override
    public MediaType contentType() {
        return mediaType;
    }

    @Override
    public long contentLength() {
        return bodyLength;
    }

    /**
     * Writes the stored bytes each time it is called, so OkHttp can replay the same body if it
     * resends the request.
     */
    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        sink.write(bodyBytes, writeOffset, bodyLength);
    }

    public Request getRequest() {
        return request;
    }

    public void setRequest(Request request) {
        this.request = request;
    }

    /**
     * Returns this so it can be chained after build(); the context is read only when a 401/402
     * reply triggers auto-login.
     */
    public ApiRequestBody withContext(Context ctx){
        this.context = ctx;
        return this;
    }

    /**
     * Runs the stored request synchronously on the caller's thread and returns the raw Response;
     * no parsing, token caching, retry or handler delivery happens here.
     */
    public Response execute() throws IOException {
        return client.newCall(request).execute();
    }

    /**
     * Same as enqueueWithType with no type, so a 200 reply with a null payload is delivered as
     * success rather than as error 1000.
     */
    public void enqueue(final HttpCallback callback) {
        enqueueWithType(callback, null);
    }

    public void enqueueWithType(final HttpCallback callback, final Class type) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.logDebug(""+e.getLocalizedMessage());
                // Every transport failure, including timeouts and cancellation, is reported as
                // code 404 with an empty message.
                deliverError(404, "", callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Reads the whole body into memory on the OkHttp thread; this consumes the body,
                // so it is read once and the string is reused below.
                String json = response.body().string();
                Logger.logDebug(json);
                try {
                    // A non-empty "token" response header replaces the cached token, which the
                    // next build() puts into the encrypted request header.
                    String authToken = response.header("token");
                    if (!TextUtils.isEmpty(authToken)){
                        CacheManager.getInstance().put("token", authToken);
                    }
                    HttpResponse result = new HttpResponse();
                    result.statusCode = response.code();
                    // In raw mode result.code is the HTTP status, so only HTTP 200 counts as
                    // success; otherwise the code, message and payload come from
                    // HttpResponse.parse of the JSON text.
                    if (rawResponse){
                        result.rawBody = json;
                        result.code = response.code();
                    } else {
                        result.parse(json, type);
                    }

                    // result.code is the application code from the parsed body (or the HTTP status
                    // in raw mode), while a successful delivery passes the HTTP status from
                    // result.statusCode.
                    if (result.code != 200){
                        // on 401/402 log in again and repeat the request, up to maxRetry times
                        if ((result.code == 401 || result.code == 402) && AccountManager.getInstance(null).mode < maxRetry){
                            // The counter is incremented before auto-login. Starting from 0, a
                            // first 401 sets it to 1 and retries, and a second sets it to 2 and
                            // retries. A third fails the mode < maxRetry test and takes the else
                            // branch, which resets it to 0 and reports the error.
                            AccountManager.getInstance(context).mode++;
                            AccountManager.getInstance(context).autoLogin(new AccountManager.LoginCallback() {
                                @Override
                                public void onSuccess(UserInfo user) {
                                    AccountManager.getInstance(context)
                                            .saveUserInfo(user);
                                    // Rebuilding through the retained builder generates a new key
                                    // and reads the token just cached; the new call is given the
                                    // same callback and type.
                                    builder.build().enqueueWithType(callback, type);
                                }

                                @Override
                                public void onError(int code, String message) {
                                    // A failed auto-login clears the session and reports code 401
                                    // with a fixed message, whatever code the server sent.
                                    AccountManager.getInstance(context).logout();
                                    deliverError(401, "需要重新登录", callback);
                                }
                            });
                        }else {
                            // Any other failing code, or running out of retries, resets the shared
                            // counter before reporting the server's code and message.
                            AccountManager.getInstance(context).mode = 0;
                            deliverError(result.code, result.message, callback);
                        }
                    } else {
                        // When a result type was requested, a 200 reply without a parsed payload
                        // is reported as error 1000; otherwise the whole HttpResponse goes to
                        // onSuccess with the HTTP status.
                        if (result.payload == null && type != null){
                            deliverError(1000, "", callback);
                        }else
                            deliverResult(result.statusCode, result, callback);
                    }

                } catch (Exception e) {
                    // Any exception while parsing or dispatching, including a failing
                    // HttpResponse.parse, becomes error 1000 with an empty message.
                    e.printStackTrace();
                    deliverError(1000, "", callback);
                }
            }
        });
    }


    /**
     * Copies each entry into a new JSONObject; an entry that put rejects with JSONException is
     * logged and skipped, and a null map gives an empty object.
     */
    public static JSONObject toJsonObject(Map<String, Object> params) {
        JSONObject result = new JSONObject();

        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                String k = entry.getKey();
                Object v = entry.getValue();
                try {
                    result.put(k, v);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Same conversion as toJsonObject but returns the text; a null or empty map yields "{}", so
     * the result is never an empty string.
     */
    public static String toJsonString(Map<String, Object> params) {
        JSONObject result = new JSONObject();

        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                String k = entry.getKey();
                Object v = entry.getValue();
                try {
                    result.put(k, v);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return result.toString();
    }

    /**
     * Joins entries as key=value pairs separated by & in the map's iteration order. With encode
     * set, both sides pass through URLEncoder, e.g. {q: "a b"} becomes q=a+b. In both modes a null
     * value is written as null, and the map itself must not be null.
     */
    private static String toQuery(Map<String, Object> params, boolean encode) {

        StringBuilder builder = new StringBuilder();
        boolean empty = true;

        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (empty) {
                empty = false;
            } else {
                builder.append("&");
            }

            if (encode){
                try {
                    builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                    builder.append("=");
                    builder.append(URLEncoder.encode(""+entry.getValue(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }else {
                builder.append(entry.getKey());
                builder.append("=");
                builder.append(entry.getValue());
            }

        }

        return builder.toString();

    }

    /**
     * Posts onError to the handler, the main looper unless HttpClient.setHandler replaced it, so
     * callbacks run on that thread rather than on OkHttp's; a null callback is ignored.
     */
    private synchronized void deliverError(final int code, final String message,
                                           final HttpCallback callback) {

        handler.post(new Runnable() {
            @Override
            public void run() {

                if (callback != null) {
                    callback.onError(code, message);
                }
            }
        });
    }

    /**
     * Success counterpart of deliverError, posted to the same handler so both outcomes arrive on
     * one thread in posting order.
     */
    private synchronized void deliverResult(final int code, final HttpResponse result, final HttpCallback callback) {

        handler.post(new Runnable() {
            @Override
            public void run() {

                if (callback != null) {
                    callback.onSuccess(code, result);
                }

            }
        });
    }

    /**
     * Serializes the map to JSON, encrypts it with DesedeCipher under key, encodes the bytes with
     * ByteEncoder and URL-encodes the result. Any exception yields an empty string, which build()
     * still sends as the token header value.
     */
    public static String encryptParams(Map<String, Object> param, byte[] key) {

        try {

            String data = toJsonString(param);

            String sign = "";
            if (!TextUtils.isEmpty(data)) {
                byte[] encrypted = DesedeCipher.encrypt(data.getBytes(), key);
                sign = ByteEncoder.encode(encrypted);

                sign = URLEncoder.encode(sign, "utf-8");

            }

            return sign;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return EMPTY_STRING;
    }

    /**
     * Returns a map with two fields that are already URL-encoded: data holds the encrypted JSON
     * built as in encryptParams, and sign holds the key encrypted through RsaCipher and encoded.
     * An exception after data is stored leaves a map with data only; an earlier one leaves it
     * empty.
     */
    public static Map<String, Object> signParams(Map<String, Object> param, byte[] key) {

        Map<String, Object> result = new HashMap<>();

        try {
            String data = toJsonString(param);

            String sign = "";
            if (!TextUtils.isEmpty(data)) {
                byte[] encrypted = DesedeCipher.encrypt(data.getBytes(), key);
                Logger.logDebug(""+data);
                data = URLEncoder.encode(ByteEncoder.encode(encrypted), "utf-8");
                result.put("data", data);
                sign = ByteEncoder.encode(RsaCipher.encryptWithPublicKey(key, ByteEncoder.decode("")));
                sign = URLEncoder.encode(sign, "utf-8");
                result.put("sign", sign);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;

    }

    /**
     * Mutable description of one call that can be built more than once, as the retry path does;
     * each build creates a new key, a fresh token header and a new ApiRequestBody.
     */
    public static final class RequestBuilder {
        private Map<String,Object> params;
        private String url;
        private Object tag;
        Map<String,String> headers;
        private MediaType mediaType = FORM_MEDIA_TYPE;
        /**
         * The defaults describe a signed POST with query appending on; get() changes only the
         * method, and mode is ignored for GET.
         */
        private int mode = MODE_SIGNED;
        private String method = "POST";
        private boolean appendQuery =true;
        private boolean rawResponse = false;

        public Map<String, Object> getParams() {
            return params;
        }

        public RequestBuilder setParams(Map<String, Object> params) {
            this.params = params;
            return this;
        }

        /**
         * Overwrites url, tag and params together, discarding earlier addParam or setParams
         * values; a source with null params is turned into an empty map by build().
         */
        public RequestBuilder fromSource(ParamSource object) {
            this.url = object.getUrl();
            this.tag = object.getTag();
            this.params = object.getParams();

            return this;
        }

        /**
         * Creates the map lazily; after setParams the caller's own map is modified in place.
         */
        public RequestBuilder addParam(String key, Object value) {
            if (params == null) {
                this.params = new HashMap<>();
            }
            this.params.put(key, value);
            return this;
        }
        public RequestBuilder setAppendQuery(boolean appendQuery) {
            this.appendQuery = appendQuery;
            return this;
        }

        public MediaType getMediaType() {
            return mediaType;
        }

        /**
         * Selects MODE_JSON, so build() sends the parameters as a JSON body with JSON_MEDIA_TYPE.
         */
        public RequestBuilder postForm() {
            method = "POST";
            mode = MODE_JSON;
            return this;
        }

        public RequestBuilder postSigned() {
            method = "POST";
            mode = MODE_SIGNED;
            return this;
        }

        public RequestBuilder get() {
            method = "GET";
            return this;
        }
        public RequestBuilder postRaw() {
            method = "POST";
            mode = MODE_RAW;
            return this;
        }

        public RequestBuilder setMediaType(MediaType mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public String getMethod() {
            return method;
        }

        public RequestBuilder setMethod(String method) {
            this.method = method;
            return this;
        }

        public RequestBuilder addHeader(String key, String value) {
            if (this.headers == null) {
                this.headers = new HashMap<>();
            }
            this.headers.put(key ,value);
            return this;
        }

        public String getUrl() {
            return url;
        }

        public RequestBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Object getTag() {
            return tag;
        }

        public RequestBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }
        public RequestBuilder setRawResponse(boolean rawResponse) {
            this.rawResponse = rawResponse;
            return this;
        }

        /**
         * url must be non-null. Completes the URL and reads token, HeaderUUID and gameInfo from
         * CacheManager. Generates a key, encrypts the header map into the "token" header and
         * creates the body by method and mode. Then attaches URL, tag and headers to an OkHttp
         * Request, which is stored in the returned body together with this builder.
         */
        public ApiRequestBody build() {
            StringBuilder urlBuilder = new StringBuilder(url);
            Request.Builder builder = new Request.Builder();

            if (!url.contains("http")){
                urlBuilder.insert(0, "http://");
            }

            if (params == null) {
                params = new HashMap<>();
            }

            // Each lookup falls back when CacheManager.getInstance() is null. uuid is always
            // added, token only when non-empty, and appKey and channelId only when gameInfo
            // exists.
            String token = CacheManager.getInstance()==null ? "" : CacheManager.getInstance().get("token");
            String uuid = CacheManager.getInstance()==null ? "" : CacheManager.getInstance().get("HeaderUUID");
            GameInfo gameInfo = CacheManager.getInstance()==null ? null : CacheManager.getInstance().get("gameInfo");
            // One key per build is shared by the header encryption and signParams; if generation
            // throws, the empty array is passed on.
            byte[] keyBytes = new byte[0];
            try {
                keyBytes = DesedeCipher.generateKey();
            } catch (Exception e) {
                e.printStackTrace();
            }

            HashMap<String,Object> headerParams = new HashMap<>();
            headerParams.put("uuid",uuid);
            if (!TextUtils.isEmpty(token)){
                headerParams.put("token", token);
            }
            if (gameInfo != null){
                headerParams.put("appKey", gameInfo.appKey);
                headerParams.put("channelId", gameInfo.channelId);
            }
            headerParams.put("",7);
            headerParams.put("gamePlatform", "android");
            Logger.logDebug("headerParams"+headerParams.keySet().toString());
            // client info goes encrypted in the "token" header
            String headerStr = encryptParams(headerParams,keyBytes);
            // Stored in this builder's headers map, so a later build() replaces the previous value
            // rather than adding a second token header.
            addHeader("token", headerStr);

            ApiRequestBody body;
            // Only GET and POST are handled by name; any other method string falls to default and
            // is sent as a GET without the query string.
            switch (method) {
                case "GET":
                    // Parameters go into the URL only for GET and only when appendQuery is set;
                    // the empty body is not attached to the request.
                    if (appendQuery && params != null && params.size()>0) {
                        urlBuilder.append("?").append(toQuery(params, true));
                    }
                    builder.get();
                    body = new ApiRequestBody(FORM_MEDIA_TYPE, EMPTY_STRING);
                    break;
                case "POST":
                    if (mode == MODE_JSON){
                        body = new ApiRequestBody(JSON_MEDIA_TYPE, toJsonString(params));
                    } else if (mode == MODE_SIGNED){
                        Map<String, Object> map = signParams(params, keyBytes);
                        // toQuery runs without encoding here because signParams already
                        // URL-encoded data and sign, so they are not encoded twice.
                        body = new ApiRequestBody(FORM_MEDIA_TYPE, toQuery(map,false));
                    }else {
                        // MODE_RAW, and any other mode value, sends the plain parameters as a
                        // URL-encoded form.
                        body = new ApiRequestBody(FORM_MEDIA_TYPE, toQuery(params,true));
                    }
                    builder.post(body);
                    break;
                default:
                    builder.get();
                    body = new ApiRequestBody(FORM_MEDIA_TYPE, EMPTY_STRING);
                    break;
            }

            builder.url(urlBuilder.toString());
            if (tag != null) {
                builder.tag(tag);
            }
            if (headers!=null) {
                // Headers.of replaces every header on the request builder with this map, which by
                // now always holds the token header.
                builder.headers(Headers.of(headers));
                Logger.logDebug("headers="+headers.toString());
            }

            Request request = builder.build();
            Logger.logDebug(urlBuilder.toString() + new String(body.bodyBytes));
            // Copied so enqueueWithType can choose raw or parsed handling; setBuilder keeps this
            // builder so a 401/402 retry can build the call again.
            body.rawResponse = rawResponse;
            body.setRequest(request);
            body.setBuilder(this);
            return body;
        }
    }

}
