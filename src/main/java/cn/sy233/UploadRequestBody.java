/*
 * Wraps a request body so each chunk written to the network reports the running byte count;
 * content type and length come from the wrapped body.
 */
package cn.sy233;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class UploadRequestBody extends RequestBody {

    private final TransferProgressListener listener;
    private final RequestBody body;
    private BufferedSink bufferedSink;

    public UploadRequestBody(RequestBody body, TransferProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return body.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Each call builds a new counting sink, so a resent body reports progress from zero again.
        bufferedSink = Okio.buffer(wrapSink(sink));

        body.writeTo(bufferedSink);
        // Flush pushes the last buffered bytes through the counting sink; without it they would
        // stay in this buffer, unsent and uncounted.
        bufferedSink.flush();
    }

    private Sink wrapSink(Sink sink) {
        return new ForwardingSink(sink) {

            long bytesWritten = 0;
            long totalBytes = 0;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                if (totalBytes == 0) {
                    // The length is read on the first write; done becomes true once the count
                    // reaches it.
                    totalBytes = contentLength();
                }
                bytesWritten += byteCount;
                if (listener != null) {
                    listener.onProgress(bytesWritten, totalBytes, bytesWritten == totalBytes);
                }
            }
        };
    }

}
