/*
 * Receives the bytes so far, the expected total and a finished flag.
 */
package cn.sy233;

public interface TransferProgressListener {
    void onProgress(long progress, long total, boolean done);
}
