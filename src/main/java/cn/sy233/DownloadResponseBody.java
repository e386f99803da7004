/*
 * Wraps an OkHttp response body so each read reports the running byte count to a
 * TransferProgressListener. The wrapped source is created once and cached, so the total carries
 * over across calls to source() and every read goes through the counter.
 */
package cn.sy233;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class DownloadResponseBody extends ResponseBody {

    private final TransferProgressListener listener;
    private final ResponseBody body;
    private BufferedSource bufferedSource;

    public DownloadResponseBody(ResponseBody body, TransferProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() {
        return body.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(wrapSource(body.source()));
        }
        return bufferedSource;
    }

    private Source wrapSource(Source source) {
        return new ForwardingSource(source) {

            // Counts bytes actually read; the -1 end-of-stream marker adds nothing.
            long totalRead = 0;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long bytesRead = super.read(sink, byteCount);
                totalRead += bytesRead != -1 ? bytesRead : 0;
                if (listener != null) {
                    // The total is the wrapped body's length, which is -1 when unknown; done is
                    // true only on the read that reaches end of stream.
                    listener.onProgress(totalRead, body.contentLength(), bytesRead == -1);
                }
                return bytesRead;
            }
        };
    }

}
