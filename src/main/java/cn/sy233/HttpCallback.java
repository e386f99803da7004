/*
 * Success and failure callbacks, delivered through the client's handler.
 */
package cn.sy233;

public interface HttpCallback {
    void onSuccess(int code, HttpResponse result);
    void onError(int code, String message);
}
