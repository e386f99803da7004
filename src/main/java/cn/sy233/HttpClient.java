/*
 * Holds the process-wide OkHttpClient and a main-looper Handler, which ApiRequestBody and the
 * methods here use to send calls and post results. download resumes a file from a byte offset into
 * a directory while DownloadResponseBody reports progress. upload sends a multipart form of text
 * fields and files, wrapped in UploadRequestBody for progress. Both report through HttpCallback on
 * the handler, and cancelByTag cancels calls by their request tag.
 */
package cn.sy233;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpClient {

    public static final String AUTH_TOKEN_HEADER = "x-auth-token";
    public static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    public static final MediaType FORM_TYPE = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
    public static final String DEFAULT_BASE_URL = "";
    public static final String DEFAULT_PATH = "";

    /**
     * Created lazily by getInstance under a class lock.
     */
    private static HttpClient instance;

    private Handler handler;
    private OkHttpClient client;

    private HttpClient() {

        // 15-second connect, read and write timeouts; OkHttp may also retry on its own after a
        // connection failure.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(15000, TimeUnit.MILLISECONDS);
        builder.readTimeout(15000, TimeUnit.MILLISECONDS);
        builder.writeTimeout(15000, TimeUnit.MILLISECONDS);
        builder.retryOnConnectionFailure(true);

        client = builder.build();
        // A main-looper handler, so callbacks delivered through it run on the UI thread.
        handler = new Handler(Looper.getMainLooper());
    }

    public static HttpClient getInstance() {

        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Replacing the handler or client affects only later calls; ApiRequestBody instances copy both
     * when they are constructed.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public OkHttpClient getClient() {
        return client;
    }

    public void setClient(OkHttpClient client) {
        this.client = client;
    }

    /**
     * rangeStart is both the offset requested from the server and the position written in the
     * local file, which allows resuming: with rangeStart 1024 the header reads bytes=1024- and
     * writing starts at byte 1024. tag lets cancelByTag stop the download.
     */
    public void download(final String url, final String dir, final String tag, final long rangeStart,
                         final HttpCallback callback, final TransferProgressListener progressListener) {

        // Added only to a client derived for this call, so progress wrapping applies to downloads
        // and not to other requests.
        Interceptor interceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {

                Response originalResponse = chain.proceed(chain.request());
                return originalResponse.newBuilder()
                        .body(new DownloadResponseBody(originalResponse.body(), progressListener)).build();
            }
        };

        // newBuilder shares the base client's dispatcher and connection pool, so cancelByTag also
        // reaches downloads.
        OkHttpClient client = this.client.newBuilder().addInterceptor(interceptor).build();
        Request request = new Request.Builder().url(url).tag(tag)
                .header("RANGE", "bytes=" + rangeStart + "-").build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(404, "", callback);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // 206 is the usual answer to a range request and 200 a full response; every other
                // status, like transport and file errors, is reported as 404.
                if (response.code() != 200 && response.code() != 206) {
                    deliverError(404, "", callback);
                } else {
                    // filename
                    try {
                        // The local name comes from the URL's last path segment via fileNameOf.
                        File target = new File(dir, fileNameOf(url));
                        RandomAccessFile out = new RandomAccessFile(target.getAbsoluteFile(), "rw");
                        // Mode rw creates the file if it is missing and keeps existing bytes, so
                        // the seek lands after the part already stored.
                        out.seek(rangeStart);
                        IoUtils.copyToFile(response.body().byteStream(), out);

                        HttpResponse result = new HttpResponse();
                        // On success data holds the absolute file path, and the code is 200 even
                        // for a 206 reply.
                        result.data = target.getAbsolutePath();
                        deliverResult(200, result, callback);
                    } catch (IOException e) {
                        e.printStackTrace();
                        deliverError(404, "", callback);
                    }
                }
            }
        });
    }

    /**
     * Each FileInput becomes a form-data part named by its key, with a content type guessed from
     * its filename; files must not be null. Unlike download, the call goes through the base client
     * with no extra interceptor.
     */
    public void upload(final HttpCallback callback, final String url, final Map<String, String> parameters,
                       final List<FileInput> files, TransferProgressListener progressListener) {

        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        addFormFields(multipartBuilder, parameters);
        for(int i = 0; i < files.size(); i++) {
            FileInput fileInput = files.get(i);
            RequestBody fileRequestBody = RequestBody.create(MediaType.parse(mimeTypeOf(fileInput.filename)), fileInput.file);
            multipartBuilder.addFormDataPart(fileInput.key, fileInput.filename, fileRequestBody);
        }
        MultipartBody requestBody = multipartBuilder.build();
        UploadRequestBody body = new UploadRequestBody(requestBody, progressListener);
        Request request = new Request.Builder().url(url).post(body).build();
        this.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(404, "", callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                try {
                    // Only HTTP 200 succeeds, with the response text in data; other statuses pass
                    // the HTTP code and body text to onError.
                    if (response.code() == 200) {
                        HttpResponse result = new HttpResponse();
                        result.data = response.body().string();

                        deliverResult(response.code(), result, callback);
                    } else {
                        deliverError(response.code(), response.body().string(), callback);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    deliverError(404, "", callback);
                }
            }
        });
    }

    /**
     * Scans queued and running calls of the base client's dispatcher; tag must be non-null, and
     * matching uses equals, so any call with an equal tag is cancelled.
     */
    public void cancelByTag(Object tag) {

        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }

    }

    /**
     * Posts onError to the handler; a null callback is ignored.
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
     * Adds each entry as a form-data part with a Content-Disposition header and no content type; a
     * null or empty map adds nothing.
     */
    private void addFormFields(MultipartBody.Builder multipartBuilder, Map<String, String> parameters){
        if (parameters==null || parameters.isEmpty())
            return;
        Set<String> keys = parameters.keySet();
        for(String key : keys) {
            multipartBuilder.addPart(
                    Headers.of("Content-Disposition", "form-data; name=\"" + key + "\""),
                    RequestBody.create(null, parameters.get(key)));
        }

    }

    /**
     * Takes the text after the last slash, e.g. "host/files/game.apk" gives "game.apk", then
     * removes whatever matches pat and trims whitespace.
     */
    public String fileNameOf(String url){
        int index = url.lastIndexOf("/");
        if (index >= 0)
            url = url.substring(index+1, url.length());
        String pat = "";
        Pattern p = Pattern.compile(pat);
        Matcher m = p.matcher(url);
        return m.replaceAll("").trim();
    }

    /**
     * Looks the name up in the JDK's extension-based FileNameMap and falls back to
     * application/octet-stream for unknown extensions.
     */
    private String mimeTypeOf(String filename){
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        String contentType = fileNameMap.getContentTypeFor(filename);
        if (contentType == null)
            contentType = "application/octet-stream";
        return contentType;
    }

    /**
     * One file part for upload: key is the form field name, filename is sent to the server and
     * drives the MIME lookup, and file supplies the bytes.
     */
    public static class FileInput {
        public String key;
        public String filename;
        public File file;

        public FileInput(String key, String filename, File file) {
            this.key = key;
            this.filename = filename;
            this.file = file;
        }

        @Override
        public String toString() {
            return "FileInput{" +
                    "key='" + key + '\'' +
                    ", filename='" + filename + '\'' +
                    ", file=" + file +
                    '}';
        }
    }
}
