/*
 * Service-side counterpart of ClientMarshaller, carrying commands from the client to the download
 * service. ServiceSender turns each DownloadController call into a message with a 500-range code
 * and the task id or DownloadInfo in its Bundle, then sends it to the service's Messenger.
 * ServiceStub owns the Messenger the service exposes; its handler decodes those codes and calls
 * the same methods on the DownloaderService it wraps. MSG_MESSENGER carries the client's Messenger
 * under ClientMarshaller.EXTRA_MESSENGER, which gives the service a way to send progress back.
 */
package cn.sy233;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import cn.sy233.sdk.download.impl.DownloadInfo;
import cn.sy233.sdk.download.impl.DownloaderService;

public class ServiceMarshaller {
    /**
     * Receiving side; bindService and unbindService do nothing, as the stub only answers messages.
     */
    static class ServiceStub implements ServiceBinder {
        private DownloadController remote = null;

        /**
         * Handler tied to the looper of the thread that creates the stub; codes without a case are
         * ignored.
         */
        final Messenger messenger = new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Logger.logDebug("DownloaderServiceMarshaller=>handleMessage");
                switch (msg.what) {
                    case MSG_DOWNLOAD:
                        // Read under the same key that ServiceSender.sendDownloadInfo writes.
                        DownloadInfo downloadInfo = msg.getData().getParcelable(EXTRA_DOWNLOAD_INFO);
                        remote.sendDownloadInfo(downloadInfo);
                        break;
                    case MSG_RESUME:
                        remote.resume(msg.getData().getString(EXTRA_APK_ID));
                        break;
                    case MSG_PAUSE:
                        remote.pause(msg.getData().getString(EXTRA_APK_ID));
                        break;
                    case MSG_CANCEL:
                        remote.cancel(msg.getData().getString(EXTRA_APK_ID));
                        break;
                    case MSG_REMOVE:
                        remote.remove(msg.getData().getString(EXTRA_APK_ID));
                        break;
                    // Delivers the client's reply Messenger, which
                    // DownloadManager.onMessengerReady sends right after connecting.
                    case MSG_MESSENGER:
                        Messenger messenger = msg.getData().getParcelable(ClientMarshaller.EXTRA_MESSENGER);
                        remote.sendMessenger(messenger);
                        break;
                    case MSG_STOP:
                        remote.stopService();
                        break;
                }
            }
        });

        /**
         * Takes the concrete service but keeps it as a DownloadController, so only that
         * interface's methods are called.
         */
        public ServiceStub(DownloaderService remote) {
            this.remote = remote;
        }

        @Override
        public Messenger getMessenger() {
            return messenger;
        }

        @Override
        public void bindService(Context context) {

        }

        @Override
        public void unbindService(Context context) {

        }
    }


    /**
     * Wraps the Messenger from onServiceConnected so DownloadManager can call the service as if it
     * were a local DownloadController.
     */
    public static DownloadController newServiceSender(Messenger serviceMessenger) {
        return new ServiceSender(serviceMessenger);
    }
    public static ServiceBinder newServiceBinder(DownloaderService service) {
        return new ServiceStub(service);
    }

    /**
     * Same value as ClientMarshaller's EXTRA_DOWNLOAD_INFO, but the two travel in opposite
     * directions under different codes.
     */
    public static final String EXTRA_DOWNLOAD_INFO = "downloadInfo";
    public static final String EXTRA_APK_ID = "apkId";

    /**
     * What codes for service-bound commands, distinct from ClientMarshaller's 600 range.
     */
    public static final int MSG_DOWNLOAD = 500;
    public static final int MSG_RESUME = 501;
    public static final int MSG_PAUSE = 502;
    public static final int MSG_CANCEL = 503;
    public static final int MSG_REMOVE = 504;
    public static final int MSG_MESSENGER = 505;
    public static final int MSG_STOP = 506;

    static class ServiceSender implements DownloadController {

        private Messenger messenger;

        /**
         * A RemoteException is printed and the command is lost, with no retry.
         */
        private void sendMessage(int what, Bundle data) {
            Message msg = Message.obtain(null, what);
            msg.setData(data);

            try {
                messenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        /**
         * A Messenger is Parcelable, so it can travel inside the Bundle.
         */
        @Override
        public void sendMessenger(Messenger messenger) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(ClientMarshaller.EXTRA_MESSENGER, messenger);
            sendMessage(MSG_MESSENGER, bundle);
        }

        @Override
        public void sendDownloadInfo(DownloadInfo downloadInfo) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(EXTRA_DOWNLOAD_INFO, downloadInfo);
            sendMessage(MSG_DOWNLOAD, bundle);
        }

        /**
         * resume, pause, cancel and remove each carry only the task id, under EXTRA_APK_ID.
         */
        @Override
        public void resume(String apkId) {
            Bundle bundle = new Bundle();
            bundle.putString(EXTRA_APK_ID, apkId);
            sendMessage(MSG_RESUME, bundle);
        }

        @Override
        public void pause(String apkId) {
            Bundle bundle = new Bundle();
            bundle.putString(EXTRA_APK_ID, apkId);
            sendMessage(MSG_PAUSE, bundle);
        }

        /**
         * Sends an empty Bundle, as stopping takes no argument.
         */
        @Override
        public void stopService() {
            sendMessage(MSG_STOP, new Bundle());
        }

        @Override
        public void cancel(String apkId) {
            Bundle bundle = new Bundle();
            bundle.putString(EXTRA_APK_ID, apkId);
            sendMessage(MSG_CANCEL, bundle);
        }
        @Override
        public void remove(String apkId) {
            Bundle bundle = new Bundle();
            bundle.putString(EXTRA_APK_ID, apkId);
            sendMessage(MSG_REMOVE, bundle);
        }

        /**
         * messenger must be non-null before any call, since sendMessage uses it directly.
         */
        public ServiceSender(Messenger messenger) {
            this.messenger = messenger;
        }
    }
}
