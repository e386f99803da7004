/*
 * Turns the client's DownloadController calls into abstract download operations that a subclass
 * supplies. Each start command's intent runs through onHandleIntent on a thread of its own, named
 * by the constructor's name.
 */
package cn.sy233.sdk.download.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Messenger;

import cn.sy233.DownloadController;

/**
 * Base of DownloaderService: a bound service that answers the client's DownloadController
 * commands with its download operations.
 */
public abstract class CustomIntentService extends Service implements DownloadController {
    private final String name;

    public CustomIntentService(String name) {
        this.name = name;
    }

    protected abstract void onHandleIntent(Intent intent);

    protected boolean shouldRestart() {
        return false;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                onHandleIntent(intent);
            }
        }, name).start();
        // With shouldRestart true the system redelivers the last intent after killing the service;
        // the default false gives START_NOT_STICKY.
        return shouldRestart() ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }

    public abstract void startDownload(DownloadInfo downloadInfo);

    public abstract void cancelDownload(String apkId);

    public abstract void resumeDownload(String apkId);

    public abstract void handleNetworkChange();

    public abstract void deleteDownload(String apkId);

    public abstract void reportDownloadInfo(String apkId);

    public abstract void setClientMessenger(Messenger messenger);

    @Override
    public void sendMessenger(Messenger messenger) {
        setClientMessenger(messenger);
    }

    @Override
    public void sendDownloadInfo(DownloadInfo downloadInfo) {
        startDownload(downloadInfo);
    }

    @Override
    public void resume(String apkId) {
        resumeDownload(apkId);
    }

    /**
     * Pause and cancel both end in cancelDownload, so a paused download is stopped the same way a
     * cancelled one is; resume then goes through resumeDownload.
     */
    @Override
    public void pause(String apkId) {
        cancelDownload(apkId);
    }

    @Override
    public void cancel(String apkId) {
        cancelDownload(apkId);
    }

    @Override
    public void remove(String apkId) {
        deleteDownload(apkId);
    }

    @Override
    public void stopService() {
        stopSelf();
    }
}
