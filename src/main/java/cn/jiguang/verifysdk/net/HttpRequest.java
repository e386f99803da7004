package cn.jiguang.verifysdk.net;

import android.net.Network;

import java.util.HashMap;
import java.util.Map;

/**
 * A request for HttpUtils. Timeouts below 0 keep the connection's defaults; a null network uses
 * the default route.
 */
public class HttpRequest {
    private final String url;
    private Network network;
    /**
     * The map is handed out by getHeaders(), and callers add headers to it directly.
     */
    private final Map<String, String> headers = new HashMap<>();
    /**
     * Both timeouts are -1, which is below 0, so the connection's defaults apply.
     */
    private int connectTimeout = -1;
    private int readTimeout = -1;

    public HttpRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public Network getNetwork() {
        return network;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }
}
