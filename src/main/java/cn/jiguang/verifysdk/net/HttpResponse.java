/*
 * Holds one reply's url, body text, status code and headers. The filler sets values through the
 * setters and readers get them back through the getters. Headers keep one value per name: a later
 * setHeader with the same name replaces the earlier value, and getHeader returns null for a name
 * never set.
 */
package cn.jiguang.verifysdk.net;

import java.util.HashMap;
import java.util.Map;

/**
 * What HttpUtils got back: the status code (or its own error code) and the body text.
 */
public class HttpResponse {
    private final String url;
    private String content;
    private int statusCode;
    private final Map<String, String> headers = new HashMap<>();

    public HttpResponse(String url) {
        this.url = url;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public String getHeader(String name) {
        return headers.get(name);
    }
}
