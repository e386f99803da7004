package cn.sy233;

import android.os.Messenger;

import cn.sy233.sdk.download.DownloadProgressInfo;
import cn.sy233.sdk.download.impl.DownloadInfo;

/**
 * What the download service reports to its client (DownloadManager), over ClientMarshaller.
 */
public interface DownloadClient {
    void setMessenger(Messenger messenger);

    void onProgress(DownloadProgressInfo progressInfo);

    /**
     * Carries a whole DownloadInfo row, the same type stored in the shared download database.
     */
    void onDownloadInfo(DownloadInfo downloadInfo);

    void onMessengerReady(Messenger messenger);
}
