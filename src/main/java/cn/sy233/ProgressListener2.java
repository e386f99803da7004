package cn.sy233;

public interface ProgressListener2 {
    void onProgress(long progress, long total, boolean done);
}
