/*
 * Bound Android service that runs one DownloadThread per apkId on a three-thread pool and stores
 * DownloadInfo rows through the xUtils DbManager. A client binds with a Messenger, which becomes
 * the sender for progress and info reports. startDownload merges the request with any stored row,
 * and cancel, resume and delete act on the apkId-to-thread map. A broadcast receiver re-polls
 * connectivity, and losing the network pauses every tracked thread. onCreate must run first,
 * because it creates the pool, the database handle and the thread map that the download methods
 * use.
 */
package cn.sy233.sdk.download.impl;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;

import cn.sy233.ClientMarshaller;
import cn.sy233.DatabaseFactory;
import org.xutils.DbManager;
import cn.sy233.DownloadClient;
import cn.sy233.DownloadController;
import cn.sy233.DownloadTarget;
import cn.sy233.Logger;
import cn.sy233.ServiceBinder;
import cn.sy233.ProgressUtils;
import cn.sy233.ServiceMarshaller;
import cn.sy233.sdk.download.DownloadProgressInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

import org.xutils.ex.DbException;

/**
 * Service that runs and tracks the downloads and reports them to the bound client.
 */
 public class DownloaderService extends CustomIntentService implements DownloadController {
     private static boolean sRunning;

    /**
     * we supply some extras with download requests
     */
    public static final String EXTRA_PENDING_NOTIFY = "EPN";

    /**
     * we supply some extras with download requests
     */
    public final static String EXTRA_PENDING_INTENT = "EPI";

    /**
     * we supply some extras with download requests
     */
    public final static String EXTRA_MESSENGER = "EMH";

    /**
     * we supply some extras with download requests
     */
    public final static String EXTRA_DOWNLOAD_INFO = "downloadInfo";

    /**
     * we supply some extras with download requests
     */
    public final static String EXTRA_PROGRESS_INFO = "progressInfo";

    /**
     * we supply some extras with download requests
     */
    public final static String EXTRA_APK_ID = "apkId";

    /**
     * we supply some extras with download requests
     */
    public final static String EXTRA_DOWNLOAD_STATE = "downloadState";

    public static final int CANNOT_RESUME_CODE = 493;
    public static final int FILE_ERROR_CODE = 496;
    public static final int NETWORK_OK = 1;
    public static final int NETWORK_UNAVAILABLE = 2;

    public static final int STATUS_PENDING = 1;
    public static final int STATUS_RUNNING = 2;
    public static final int STATUS_PAUSED = 3;
    public static final int STATUS_SUCCESS = 4;
    public static final int STATUS_FAILED = 5;
    public static final int STATUS_CANCELED = 6;
    public static final int STATUS_CANNOT_RESUME = 493;
    public static final int STATUS_WAITING_NETWORK = 189;
    public static final int STATUS_WAITING_WIFI = 190;
    public static final int STATUS_QUEUED = 191;
    public static final int STATUS_WAITING_RETRY = 192;
    public static final int STATUS_NO_NETWORK = 193;
    public static final int STATUS_TOO_MANY = 194;
    public static final int STATUS_OFFLINE = 195;
    public static final int STATUS_MEDIA_ERROR = 198;
    public static final int HTTP_OK = 200;
    public static final int HTTP_CREATED = 201;
    public static final int HTTP_ACCEPTED = 202;
    public static final int HTTP_NON_AUTH = 203;
    public static final int HTTP_NO_CONTENT = 204;
    public static final int STATUS_RESET = 205;
    public static final int HTTP_UNAVAILABLE = 489;
    public static final int STATUS_ABORTED = 490;
    public static final int STATUS_ERROR = 491;
    public static final int STATUS_FILE_ERROR = 492;

    public static String TAG = "DownloaderService";

    private static final float MIN_PROGRESS_STEP = 0.005f;

    private ThreadPoolExecutor mExecutor;
    private DbManager mDatabase;
    /**
     * Built at field initialisation from this service, so the endpoint returned by onBind exists
     * before onCreate runs.
     */
    private final ServiceBinder mMessengerHolder = ServiceMarshaller.newServiceBinder(this);
    private final Messenger mMessenger = mMessengerHolder.getMessenger();//服务端点
    /**
     * Both stay null until a client binds with EXTRA_MESSENGER or calls setClientMessenger; until
     * then every report is dropped.
     */
    private Messenger mClientMessenger;
    private DownloadClient mClient;

    private boolean mNetworkChanged, mConnected, mWifi;//网络状况

    private PendingIntent mNotifyIntent;

    /**
     * Keyed by apkId; entries stay after pause or cancel so resumeDownload can find them again.
     */
    private Map<String, DownloadThread> mDownloadThreads;//下载过的thread集合

    private BroadcastReceiver mReceiver;
    /**
     * Written only by getNetworkStatus, which sets STATUS_NO_NETWORK; nothing here resets it.
     */
    private int mStatus;
    private PendingIntent mRetryAlarmIntent;

    private ConnectivityManager mConnectivityManager;
    private WifiManager mWifiManager;

    public DownloaderService() {
        super("LVLDownloadService");
    }

    /**
     * Any 4xx or 5xx code: 404 gives true, 304 gives false.
     */
    public static boolean isHttpError(int status) {
        return status >= 400 && status < 600;
    }

    /**
     * Final means a 2xx success or a 4xx/5xx error; a 3xx redirect such as 301 gives false.
     */
    public static boolean isHttpFinal(int status) {
        return (status >= 200 && status < 300)
                || (status >= 400 && status < 600);
    }

    /**
     * A bind without a messenger extra keeps whatever client was set before.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d("LVLDL", "Service Bound");
        Messenger m = intent.getParcelableExtra(EXTRA_MESSENGER);
        if (m != null) {
            mClientMessenger = m;
            mClient = ClientMarshaller.newClientSender(mClientMessenger);
        }
        return mMessenger.getBinder();
    }

    /**
     * Compares the new connectivity with the last seen flags. For example, connected wifi followed
     * by no active network clears both flags and marks a change. Only a change with at least one
     * tracked thread acts on the threads.
     */
    void updateNetworkState() {
        boolean wasConnected, wasWifi;
        if (mConnectivityManager == null) {
            mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        if (mWifiManager == null) {
            mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        }

        if (mConnectivityManager == null) {
            Log.w("LVLDL", "couldn't get connectivity manager to poll network state");
        } else {
            wasWifi = mWifi;
            wasConnected = mConnected;

            NetworkInfo ni = mConnectivityManager.getActiveNetworkInfo();
            // With no active network both flags are cleared.
            if (ni == null) {
                mConnected = false;
                mWifi = false;
            } else {
                String type = ni.getTypeName();
                // Every type name other than "MOBILE" counts as wifi.
                mWifi = !type.equals("MOBILE");
                mConnected = ni.isConnected();

                Logger.logDebug("isWifi=" + wasWifi + "  mIsWifi=" + mWifi + "   isConnected=" + wasConnected + "   mIsConnected=" + mConnected);
            }
            mNetworkChanged = (wasWifi != mWifi) || (wasConnected != mConnected);
            //pause all
            if (mNetworkChanged && (null != mDownloadThreads) && (mDownloadThreads.size() > 0)) {
                // On disconnect each thread is paused, tagged PAUSE_BY_NETWORK and removed from
                // the pool queue.
                if (!mConnected) {
                    for (String id : mDownloadThreads.keySet()) {
                        mDownloadThreads.get(id).setPaused(true);
                        DownloadInfo downloadInfo = mDownloadThreads.get(id).getDownloadInfo();
                        downloadInfo.mControl = DownloadInfo.PAUSE_BY_NETWORK;
                        cancelDownload(downloadInfo.apkId);
                    }
                } else if (!mWifi) {
                    for (String id : mDownloadThreads.keySet()) {
                        if (mDownloadThreads.get(id).getDownloadInfo().mControl == DownloadInfo.PAUSE_BY_NETWORK) {
                            return;
                        }
                    }
                } else handleNetworkChange();
            }
        }
    }

    /**
     * Class-level lock guards the flag across threads and instances.
     */
    private static synchronized boolean isRunning() {
        return sRunning;
    }

    private static synchronized void setRunning(boolean running) {
        sRunning = running;
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * scheduleRetry uses this string as the component class name of the wake-up broadcast.
     */
    public String getReceiverClassName() {
        return "com.imnet.sy233";
    }

    /**
     * Sets the service up to be restarted "delay" milliseconds from now.
     */
    private void scheduleRetry(long delay) {
        // Example: a delay of 30000 makes the alarm fire 30 s after the current wall-clock time,
        // waking the device through RTC_WAKEUP.
        AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarms == null) {
            Log.e("LVLDL", "couldn't get alarm manager");
            return;
        }

        Log.v("LVLDL", "scheduling retry in " + delay + "ms");

        String className = getReceiverClassName();

        //设置intent广播
        Intent intent = new Intent("android.intent.action.DOWNLOAD_WAKEUP");
        intent.putExtra("EPI", mNotifyIntent);
        intent.setClassName(getPackageName(), className);
        // FLAG_ONE_SHOT lets the PendingIntent be sent only once; the field is kept so
        // cancelRetryAlarm can withdraw it.
        mRetryAlarmIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay,
                mRetryAlarmIntent);
    }

    /**
     * Does nothing when no alarm is pending; clearing the field makes a second call a no-op.
     */
    private void cancelRetryAlarm() {
        if (mRetryAlarmIntent != null) {
            AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            if (alarms == null) {
                Log.e("LVLDL", "couldn't get alarm manager");
                return;
            }

            alarms.cancel(mRetryAlarmIntent);
            mRetryAlarmIntent = null;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        //do nothing
    }

    /**
     * The receiver is unregistered before super so no broadcast reaches a dead service. shutdown
     * refuses new threads but lets already submitted ones finish.
     */
    @Override
    public void onDestroy() {
        Logger.logDebug("DownloaderService onDestroy");
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        NotificationManager mNotificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationMgr.cancelAll();
        mExecutor.shutdown();
        super.onDestroy();
    }

    /**
     * The network is polled before the thread map exists, so this first call finds a null map and
     * only seeds mConnected and mWifi.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mExecutor = new ScheduledThreadPoolExecutor(3);
        mDatabase = DatabaseFactory.getDatabase(this);

        updateNetworkState();

        // Register for changes in network connectivity state
        if (mReceiver == null) {
            mReceiver = new NetworkChangeReceiver(this);
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            // Wifi state broadcasts also trigger a re-poll, on top of connectivity changes.
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            registerReceiver(mReceiver, filter);
        }
        mDownloadThreads = new HashMap<>();
        Logger.logInfo("DownloaderServiceStart");

    }

    /**
     * Not calling super keeps started intents away from the base class, and START_NOT_STICKY stops
     * the system from recreating the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    /**
     * Relies on mConnected from the latest poll. It returns NETWORK_UNAVAILABLE (2) when
     * disconnected and records STATUS_NO_NETWORK.
     */
    public int getNetworkStatus() {
        int status = NETWORK_OK;
        if (!mConnected) {
            mStatus = STATUS_NO_NETWORK;
            status = NETWORK_UNAVAILABLE;
        }
        return status;
    }

    /**
     * The network is refreshed first. With no stored row, the request is saved, and a save error
     * is only printed while the download still goes ahead. With a stored row whose md5 matches,
     * that row and its progress are reused under the new URI. With a differing md5, the request is
     * used as given and the stored row is left unchanged.
     */
    @Override
    public void startDownload(DownloadInfo downloadInfo) {

        updateNetworkState();
        DownloadInfo d = loadDownloadInfo(downloadInfo.apkId);
        if (null == d) {
            try {
                mDatabase.save(downloadInfo);
            } catch (DbException e) {
                e.printStackTrace();
            }
        } else {
            if (d.md5.equals(downloadInfo.md5)) {
                d.mUri = downloadInfo.mUri;
                downloadInfo = d;
            }
        }
        DownloadTarget target = new DownloadTarget(this, downloadInfo.mFileName, downloadInfo.name, downloadInfo.apkId);
        DownloadThread downloadThread = new DownloadThread(downloadInfo, this, target);
        DownloadThread pendingThread = mDownloadThreads.get(downloadInfo.apkId);
        // A new thread replaces the entry only when none exists or the old one has finished or
        // stopped. Otherwise the fresh thread is discarded, so a second start of a running apkId
        // only logs.
        if ((null == pendingThread) || pendingThread.isFinished() || pendingThread.isStopped()) {
            mDownloadThreads.put(downloadInfo.apkId, downloadThread);
            mExecutor.execute(downloadThread);
        } else {
            Logger.logDebug("下载任务已存在");
        }
    }

    /**
     * remove only drops a thread still waiting in the queue; a running thread has to notice the
     * paused flag itself. The map entry stays for a later resume.
     */
    @Override
    public void cancelDownload(String apkId) {
        DownloadThread downloadThread = mDownloadThreads.get(apkId);
        if (null != downloadThread) {
            downloadThread.setPaused(true);
            mExecutor.remove(downloadThread);
        }
    }

    /**
     * With no tracked thread the stored row is restarted, and with no row either nothing happens.
     */
    @Override
    public void resumeDownload(String apkId) {
        DownloadThread downloadThread = mDownloadThreads.get(apkId);
        if (null == downloadThread) {
            DownloadInfo downloadInfo = loadDownloadInfo(apkId);
            if (null != downloadInfo) {
                startDownload(downloadInfo);
            }
        } else {
            downloadThread.setPaused(false);
            // A thread still queued or running carries on; only a stopped one runs again.
            if (downloadThread.isStopped()) {
                mExecutor.execute(downloadThread);
            }
        }
    }

    @Override
    public void handleNetworkChange() {
    }


    /**
     * Returns null both when no row exists and when the query throws.
     */
    public DownloadInfo loadDownloadInfo(String apkId) {
        DownloadInfo d = null;
        try {
            d = mDatabase.findById(DownloadInfo.class, apkId);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return d;
    }

    /**
     * remove DownloadInfo from database
     *
     * @param apkId
     */
    private void removeFromDatabase(String apkId) {
        try {
            mDatabase.deleteById(DownloadInfo.class, apkId);// delete history progress info from database
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancelling first stops further writes to the files. The stored row supplies the file name,
     * so without a row the map entry and files are left alone. Otherwise both the final file and
     * its ".tmp" sibling are deleted.
     */
    @Override
    public void deleteDownload(String apkId) {
        cancelDownload(apkId);
        DownloadInfo da = loadDownloadInfo(apkId);
        if (da != null) {
            mDownloadThreads.remove(apkId);
            removeFromDatabase(apkId);
            File save = new File(ProgressUtils.getDownloadFilePath(this, da.mFileName));
            if (save.exists()) {
                save.delete();
            }
            save = new File(getTempFilePath(da.mFileName));
            if (save.exists()) {
                save.delete();
            }
        }
    }

    /**
     * Example: for "a.apk" it is the download path of "a.apk" with ".tmp" appended.
     */
    public String getTempFilePath(String fileName) {
        return ProgressUtils.getDownloadFilePath(this, fileName) + ".tmp";
    }

    /**
     * Drops the map entry for this apkId so a later startDownload creates a fresh thread.
     */
    public void removeThread(DownloadInfo d) {
        mDownloadThreads.remove(d.apkId);
    }

    /**
     * Sends only when a client is bound and a thread is tracked for this apkId.
     */
    @Override
    public void reportDownloadInfo(String apkId) {
        DownloadThread downloadThread = mDownloadThreads.get(apkId);
        if (mClient != null && downloadThread != null) {
            mClient.onDownloadInfo(downloadThread.getDownloadInfo());
        }
    }

    public void reportProgress(DownloadProgressInfo info) {
        if (mClient != null) {
            mClient.onProgress(info);
        }
    }

    public int getStatus() {
        return mStatus;
    }

    public int getDefaultFlags() {
        return 1;
    }

    @Override
    protected boolean shouldRestart() {
        return false;
    }

    class NetworkChangeReceiver extends BroadcastReceiver {
        final Service service;

        NetworkChangeReceiver(Service service) {
            this.service = service;
        }

        /**
         * Re-polls the network on each broadcast; the receiver's service field is not consulted.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNetworkState();
        }
    }

    /**
     * The first call builds the client sender, and later calls swap the messenger inside the
     * existing sender.
     */
    @Override
    public void setClientMessenger(Messenger messenger) {
        mClientMessenger = messenger;
        if (null == mClient) {
            mClient = ClientMarshaller.newClientSender(messenger);
        } else {
            mClient.setMessenger(messenger);
        }
    }
}
