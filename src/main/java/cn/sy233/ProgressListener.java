/*
 * Told by DownloadManager of a task's apkId and current status code after each report.
 */
package cn.sy233;

public interface ProgressListener {
    void onProgressChanged(String apkId, int progress);
}
