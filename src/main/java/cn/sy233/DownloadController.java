package cn.sy233;

import android.os.Messenger;

import cn.sy233.sdk.download.impl.DownloadInfo;

/**
 * The commands a client sends to the download service, over ServiceMarshaller.
 */
public interface DownloadController {
    void sendMessenger(Messenger messenger);

    void sendDownloadInfo(DownloadInfo downloadInfo);

    /**
     * Downloads are addressed by apkId, the same key DownloadTarget turns into its notification
     * id.
     */
    void resume(String apkId);

    void pause(String apkId);

    void cancel(String apkId);

    void remove(String apkId);

    void stopService();
}
