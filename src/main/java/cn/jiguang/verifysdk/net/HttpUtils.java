/*
 * Sends HTTP GET and JSON POST requests and wraps each result in an HttpResponse holding the body
 * text, a status code and the Expires and Cache-Control headers. A request can be pinned to a
 * given Android Network, and it gets its custom headers and timeouts through applyRequestConfig.
 * I/O failures do not throw; they become fixed codes with short messages: 3004 for a bad URL, 2998
 * for general I/O, 3001 for a timeout and 3003 for an unknown host. HTTPS POSTs first rebuild the
 * shared static TLS context through initSslContext. Both request methods return null when given a
 * null request.
 */
package cn.jiguang.verifysdk.net;

import android.net.Network;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class HttpUtils {

    /**
     * Shared by all callers and replaced on every HTTPS POST by initSslContext; httpPost uses this
     * context's socket factory only when both fields are non-null.
     */
    public static SSLContext sslContext = null;
    public static TrustManager trustManager = null;

    private final static SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.ENGLISH);

    /**
     * httpGet 请求
     */
    public static HttpResponse httpGet(HttpRequest req) {
        HttpResponse resp = null;
        HttpURLConnection conn = null;
        BufferedReader reader = null;

        try {
            if (req != null) {
                // Created before the URL is parsed so that the catch blocks below have a response
                // to put an error code on.
                resp = new HttpResponse(req.getUrl());

                URL url = new URL(req.getUrl());
                Network network = req.getNetwork();
                // Network.openConnection exists only from API 21, so on older devices, or when no
                // network is given, the connection takes the default route.
                if (network != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    conn = (HttpURLConnection) network.openConnection(url);
                } else {
                    conn = (HttpURLConnection) url.openConnection();
                }
                // No request method is set, so the connection keeps its GET default.
                applyRequestConfig(req, conn);

                // For an HTTP error status getInputStream throws, so such replies end in the
                // IOException branch with code 2998 instead of their real status.
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line = null;
                StringBuilder sb = new StringBuilder();
                // readLine drops line endings, so each line gets a single \n back; a body "a\r\nb"
                // becomes "a\nb\n".
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }

                resp.setContent(sb.toString());
                // Status and headers are read only after the body, and only on success; on failure
                // the code set in the catch stands.
                fillResponse(conn, resp);
            }
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
            resp.setStatusCode(3004);
            resp.setContent("MalformedURLException");
        } catch (IOException e) {
            VerifyLog.noticeLog("HttpUtils", "httpGet e:" + e);
            // 2998 is the fallback; the checks below narrow it to 3001 for a timeout or 3003 for a
            // host that cannot be resolved.
            resp.setStatusCode(2998);
            resp.setContent("网络错误");
            if (e instanceof SocketTimeoutException) {
                resp.setStatusCode(3001);
                resp.setContent("请求超时");
            } else if (e instanceof UnknownHostException) {
                resp.setStatusCode(3003);
                resp.setContent("域名无效");
            }
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    VerifyLog.noticeLog("HttpUtils", "httpGet e:" + e);
                }
            }
            if (conn != null) {

                conn.disconnect();

            }
        }
        return resp;
    }

    /**
     * Posts reqJson as the body. Unlike httpGet, it reads the error stream on a non-200 status, so
     * the server's real status and error body reach the caller. Any non-I/O failure becomes code
     * -1, and this includes a null reqJson.
     */
    public static HttpResponse httpPost(HttpRequest req, String reqJson) {
        HttpResponse resp = null;
        HttpURLConnection conn = null;
        OutputStream os = null;
        BufferedReader reader = null;

        try {
            if (req != null) {
                resp = new HttpResponse(req.getUrl());

                URL url = new URL(req.getUrl());
                Network network = req.getNetwork();
                if (network != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    conn = (HttpURLConnection) network.openConnection(url);
                } else {
                    conn = (HttpURLConnection) url.openConnection();
                }

                // Only HTTPS connections get the TLS setup, and the context is rebuilt on each
                // such call rather than kept from an earlier one.
                if (conn instanceof HttpsURLConnection) {
                    initSslContext();
                    if (sslContext != null && trustManager != null) {
                        ((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
                    }
                }

                // Set before applyRequestConfig, so a request header with the same name replaces
                // these defaults.
                conn.setRequestProperty("Charset", "UTF-8");
                conn.setRequestProperty("content-type", "application/json;charset=UTF-8");

                applyRequestConfig(req, conn);
                // The method and output mode must be set before getOutputStream, which opens the
                // request.
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                os = conn.getOutputStream();
                // String.getBytes uses the platform default charset, which is UTF-8 on Android,
                // matching the declared content type.
                os.write(reqJson.getBytes());
                // This call sends the request and waits for the status line; a 200 reads the
                // normal stream and any other code reads the error stream.
                if (conn.getResponseCode() == 200) {
                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                } else {
                    reader = new BufferedReader(new InputStreamReader(conn.getErrorStream(), "UTF-8"));
                }

                String line = null;
                StringBuilder sb = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }

                resp.setContent(sb.toString());
                resp.setStatusCode(conn.getResponseCode());
                resp.setHeader("expires", conn.getHeaderField("Expires"));
                resp.setHeader("cache-control", conn.getHeaderField("Cache-Control"));
            }
        } catch (MalformedURLException ex) {
            resp.setStatusCode(3004);
            resp.setContent("MalformedURLException");
        } catch (IOException e) {
            VerifyLog.noticeLog("HttpUtils", "httpPost e:" + e);
            resp.setStatusCode(2998);
            resp.setContent("网络错误");
            if (e instanceof SocketTimeoutException) {
                resp.setStatusCode(3001);
                resp.setContent("请求超时");
            } else if (e instanceof UnknownHostException) {
                resp.setStatusCode(3003);
                resp.setContent("域名无效");
            }
        } catch (Throwable e) {
            // Catches every other failure, such as a runtime exception, so httpPost does not throw
            // for a non-null request.
            resp.setStatusCode(-1);
            resp.setContent("unknown network error");
            VerifyLog.debugLog("HttpUtils", "[httpPost] unknown error. e = " + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    VerifyLog.noticeLog("HttpUtils", "httpPost e:" + e);
                }
            }
            if (conn != null) {

                conn.disconnect();

            }
        }
        return resp;
    }

    /**
     * Builds a TLS context from the platform's default trust managers; the null KeyStore makes the
     * factory use the system CA store. trustManager keeps only the first manager and is checked
     * only for being non-null. Failures are passed to noticeLog and not rethrown.
     */
    public static void initSslContext() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            TrustManager[] managers = tmf.getTrustManagers();
            trustManager = (managers != null && managers.length > 0) ? managers[0] : null;
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, managers, null);
        } catch (NoSuchAlgorithmException e) {
            VerifyLog.noticeLog("HttpUtils", "createSSLConnection e:" + e);
        } catch (KeyStoreException e) {
            VerifyLog.noticeLog("HttpUtils", "createSSLConnection e:" + e);
        } catch (KeyManagementException e) {
            VerifyLog.noticeLog("HttpUtils", "createSSLConnection e:" + e);
        }
    }


    /**
     * apply HttpRequest configurations
     */
    private static void applyRequestConfig(HttpRequest req, HttpURLConnection conn) {
        if (req != null && conn != null) {
            // 设置请求头
            setRequestHeaders(req.getHeaders(), conn);
            // A negative timeout leaves the connection's default in place, while 0 is passed
            // through and means no timeout for HttpURLConnection.
            if (req.getConnectTimeout() >= 0) {
                conn.setConnectTimeout(req.getConnectTimeout());
            }
            if (req.getReadTimeout() >= 0) {
                conn.setReadTimeout(req.getReadTimeout());
            }
        }
    }

    /**
     * Header keys are stored in lower case whatever spelling the server used, and a missing header
     * is stored as null.
     */
    private static void fillResponse(HttpURLConnection conn, HttpResponse resp) throws IOException {
        if (resp != null && conn != null) {
            resp.setStatusCode(conn.getResponseCode());
            resp.setHeader("expires", conn.getHeaderField("Expires"));
            resp.setHeader("cache-control", conn.getHeaderField("Cache-Control"));
        }
    }

    /**
     * 设置请求头，跳过键为空白的项
     */
    public static void setRequestHeaders(Map<String, String> hostKvHeader, HttpURLConnection conn) {
        // Does nothing for a null or empty map or a null connection.
        if (hostKvHeader != null && hostKvHeader.size() != 0 && conn != null) {
            for (Map.Entry<String, String> entry : hostKvHeader.entrySet()) {
                // Keys that are null or only whitespace, such as " ", are skipped; values are
                // passed as given.
                if (!StringUtils.isBlank(entry.getKey())) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
        }
    }
}
