/*
 * Carries download progress and download details between the download service and its client over
 * Android Messengers, in both directions. ClientStub binds the client to a service class, passing
 * the service its own Messenger in the bind intent. It then turns incoming MSG_PROGRESS and
 * MSG_DOWNLOAD_INFO messages back into calls on the wrapped DownloadClient. ClientSender does the
 * reverse: each DownloadClient call is packed into a Bundle under the matching EXTRA_ key and sent
 * to a remote Messenger. Both sides must agree on the codes and keys declared here.
 */
package cn.sy233;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import cn.sy233.sdk.download.DownloadProgressInfo;
import cn.sy233.sdk.download.impl.DownloadInfo;

public class ClientMarshaller {
    /**
     * Client side of the binding; the DownloadClient passed in receives the decoded messages, and
     * also onMessengerReady once the service connects.
     */
    static class ClientStub implements ServiceBinder {
        private Context context;

        private boolean bound;

        private Messenger serviceMessenger;

        private DownloadClient client = null;

        /**
         * The no-argument Handler uses the looper of the thread that builds the stub, so incoming
         * messages run on that thread; a message whose what value has no case here is ignored.
         */
        final Messenger messenger = new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Logger.logDebug("DownloaderClientMarshaller=>handleMessage");
                switch (msg.what) {
                    case MSG_PROGRESS:
                        // The parcelable is read under the same key ClientSender writes, so the
                        // two must stay in step.
                        client.onProgress((DownloadProgressInfo) msg.getData().getParcelable(EXTRA_PROGRESS_INFO));

                        break;
                    case MSG_DOWNLOAD_INFO:
                        client.onDownloadInfo((DownloadInfo) msg.getData().getParcelable(EXTRA_DOWNLOAD_INFO));
                        break;
                }
            }
        });
        /**
         * On connection the service binder is wrapped in a Messenger and handed to the client,
         * which is how DownloadManager learns the service is usable; a disconnect only drops that
         * Messenger and tells the client nothing.
         */
        private ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                serviceMessenger = new Messenger(service);
                client.onMessengerReady(serviceMessenger);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                serviceMessenger = null;
            }
        };
        private Class<?> serviceClass;

        public ClientStub(DownloadClient client, Class<?> serviceClass) {
            this.client = client;
            this.serviceClass = serviceClass;
        }

        @Override
        public void bindService(Context context) {
            this.context = context;
            Intent intent = new Intent(context, serviceClass);
            // The service gets this stub's Messenger through the intent, so it has an address for
            // its replies.
            intent.putExtra(EXTRA_MESSENGER, messenger);
            // bound records whether bindService accepted the request, so unbindService only
            // unbinds a connection that was actually requested.
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                Log.d("LVLDL", "Service Unbound");
            } else {
                this.bound = true;
            }
        }

        /**
         * Unbinds only after a successful bindService; the context is forgotten either way.
         */
        @Override
        public void unbindService(Context context) {
            if (bound) {
                context.unbindService(connection);
                this.bound = false;
            }
            this.context = null;
        }

        @Override
        public Messenger getMessenger() {
            return messenger;
        }
    }


    /**
     * Wraps a remote Messenger so that DownloadClient calls made on the service side reach a
     * ClientStub handler.
     */
    public static DownloadClient newClientSender(Messenger serviceMessenger) {
        return new ClientSender(serviceMessenger);
    }

    /**
     * Creates the stub that DownloadManager uses to bind to serviceClass and to receive its
     * callbacks.
     */
    public static ServiceBinder newClientBinder(DownloadClient client, Class<?> serviceClass) {
        return new ClientStub(client, serviceClass);
    }

    /**
     * Bundle key under which a Messenger travels, both in the bind intent and in
     * ServiceMarshaller's MSG_MESSENGER messages.
     */
    public static final String EXTRA_MESSENGER = "EMH";
    public static final String EXTRA_PROGRESS_INFO = "progressInfo";
    public static final String EXTRA_DOWNLOAD_INFO = "downloadInfo";
    public static final String EXTRA_DOWNLOAD_STATE = "downloadState";

    /**
     * What codes for client-bound messages, in a 600 range distinct from the 500 range
     * ServiceMarshaller uses for service-bound ones.
     */
    public static final int MSG_PROGRESS = 600;
    public static final int MSG_DOWNLOAD_INFO = 601;
    public static final int MSG_DOWNLOAD_STATE = 602;

    static class ClientSender implements DownloadClient {
        private Messenger messenger;

        /**
         * Each message carries its payload only in the data Bundle; a RemoteException, such as
         * from a dead remote process, is printed and the message is dropped.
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

        public ClientSender(Messenger messenger) {
            this.messenger = messenger;
        }

        @Override
        public void setMessenger(Messenger messenger) {
            this.messenger = messenger;
        }

        @Override
        public void onProgress(DownloadProgressInfo progressInfo) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(EXTRA_PROGRESS_INFO, progressInfo);
            sendMessage(MSG_PROGRESS, bundle);
        }

        @Override
        public void onDownloadInfo(DownloadInfo downloadInfo) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(EXTRA_DOWNLOAD_INFO, downloadInfo);
            sendMessage(MSG_DOWNLOAD_INFO, bundle);
        }

        /**
         * The sender keeps whatever Messenger it was built with or given through setMessenger.
         */
        @Override
        public void onMessengerReady(Messenger messenger) {

        }
    }
}
