/*
 * Receives every report DownloadManager gets, before it updates its task lists.
 */
package cn.sy233;

import cn.sy233.sdk.download.DownloadProgressInfo;

public interface ProgressCallback {

    void onProgress(DownloadProgressInfo progressInfo);
}
