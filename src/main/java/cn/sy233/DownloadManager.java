/*
 * Keeps the app's download tasks and drives a download service reached through a bound Messenger.
 * Each operation is wrapped in a ServiceAction and posted to a main-looper Handler. The first
 * action binds the service, and a ServiceWaitTask on the thread pool polls until onMessengerReady
 * sets service; then that action and any that queued meanwhile run on the main thread. Reports
 * come back through onProgress, which sets the task's state in every list, persists it and unbinds
 * once no pending task remains. Tasks are loaded from the database at construction, and the lists
 * may share the same UpdateInfo objects.
 */
package cn.sy233;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Toast;

import cn.sy233.sdk.datamanager.UpdateInfo;
import cn.sy233.sdk.download.DownloadProgressInfo;
import cn.sy233.sdk.download.impl.DownloadInfo;
import cn.sy233.sdk.download.impl.DownloaderService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

import org.xutils.DbManager;
import org.xutils.ex.DbException;

/**
 * Serves as the DownloadClient that ClientStub calls back; the stub is built in startService on
 * the main handler, so its callbacks also arrive on the main thread.
 */
public class DownloadManager implements DownloadClient {

    public static final int MSG_UPDATE_CATEGORY = 11;
    public static int ACTION_PAUSE = 2;
    public static int ACTION_CANCEL = 3;
    /**
     * Single instance, created from the application context so it does not hold on to an activity.
     */
    private static DownloadManager instance;
    private static final int MSG_START_SERVICE = 16;
    private static final int MSG_RUN_PENDING = 17;
    /**
     * Tasks not yet finished, newest at the front; onProgress unbinds the service when this list
     * becomes empty.
     */
    private List<UpdateInfo> pendingTasks;
    /**
     * Tasks in state 200; updateTasks inserts them at index 0 and skips a package already present.
     */
    private List<UpdateInfo> completedTasks;
    /**
     * Task lists keyed by category; startDownload files each started task under
     * MSG_UPDATE_CATEGORY, and addTasks appends without removing duplicates.
     */
    private SparseArray<List<UpdateInfo>> tasksByCategory;
    /**
     * Scratch list rebuilt on every updateTasks call with the category tasks that reached state
     * 200.
     */
    private List<UpdateInfo> readyTasks;
    /**
     * Actions that arrived while a bind was still connecting; they are reposted in arrival order
     * once the first action has run.
     */
    private List<ServiceAction> waitingActions = new ArrayList<>();
    private Context context;
    /**
     * Sender to the service's Messenger; null until onMessengerReady and again after
     * unbindService, and the handler and ServiceWaitTask both decide what to do by testing it.
     */
    DownloadController service;
    private ThreadPoolExecutor executor;
    private Handler handler;
    private Map<String, ProgressListener> progressListeners;
    private DbManager dbManager;
    private ProgressCallback progressCallback;
    /**
     * Non-null from startService until unbindService; a non-null binder with a null service means
     * a bind is still connecting.
     */
    private ServiceBinder binder;

    private DownloadManager(Context context) {
        this.pendingTasks = new ArrayList<>();
        this.completedTasks = new ArrayList<>();
        this.tasksByCategory = new SparseArray<>();
        this.readyTasks = new ArrayList<>();
        this.context = context;
        // The pool runs both the ServiceWaitTask polling and saveState's database writes.
        executor = new ScheduledThreadPoolExecutor(3);
        // Posted actions and their list changes all run on the main looper, in order with the
        // service callbacks that arrive there too.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MSG_START_SERVICE:
                        ServiceAction action = (ServiceAction) msg.obj;
                        // A null binder means nothing is bound, so the first request binds and
                        // later ones run at once. A request that arrives after binding but before
                        // the messenger comes back waits and follows the first one in order.
                        if (binder == null) {
                            startService(action);
                        } else if (service == null) {
                            waitingActions.add(action);
                        } else {
                            if (action != null) action.onServiceReady(service);
                        }
                        break;
                    // Sent by ServiceWaitTask once its wait for the messenger ends.
                    case MSG_RUN_PENDING:
                        action = (ServiceAction) msg.obj;
                        // Unbound again before this ran: the action binds anew.
                        if (service == null) {
                            postAction(action);
                            break;
                        }
                        // The first action runs before the queued ones, which are reposted rather
                        // than run here, so each passes the MSG_START_SERVICE check again.
                        if (action != null) action.onServiceReady(service);
                        for (ServiceAction waiting : waitingActions) postAction(waiting);
                        waitingActions.clear();
                        break;
                }
            }
        };
        // Loading touches only dbManager and the task lists, so it can run before
        // progressListeners is created.
        loadFromDatabase();
        progressListeners = new HashMap<>();
    }

    /**
     * Synchronized so that two threads arriving first cannot build two managers.
     */
    public static synchronized DownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadManager(context.getApplicationContext());
        }
        return instance;
    }

    public Handler getHandler() {
        return handler;
    }

    public ThreadPoolExecutor getExecutor() {
        return executor;
    }

    /**
     * Every operation goes through here, so it is judged by MSG_START_SERVICE on the main thread,
     * whichever thread called.
     */
    private void postAction(ServiceAction action) {
        handler.sendMessage(handler.obtainMessage(MSG_START_SERVICE, action));
    }

    public interface ServiceAction {
        void onServiceReady(DownloadController service);
    }

    /**
     * A fresh binder is made each time, since unbindService drops the old one; the action is not
     * run here but handed to a ServiceWaitTask, which returns it through MSG_RUN_PENDING.
     */
    private void startService(final ServiceAction action) {
        binder = ClientMarshaller.newClientBinder(this, DownloaderService.class);
        binder.bindService(context);
        executor.execute(new ServiceWaitTask(action));
    }

    /**
     * Waits on the executor so the main thread, where onServiceConnected is delivered, is never
     * blocked by the polling.
     */
    public class ServiceWaitTask implements Runnable {
        private ServiceAction action;

        public ServiceWaitTask(ServiceAction action) {
            this.action = action;
        }

        @Override
        public void run() {
            // Poll until the service connection has delivered its messenger, or until the binding
            // is dropped before this saw it; MSG_RUN_PENDING then binds anew.
            while (service == null && binder != null) {
                try {
                    // Checks every 100 ms; an interrupt is printed and the loop goes on.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            handler.sendMessage(handler.obtainMessage(MSG_RUN_PENDING, action));
        }
    }

    /**
     * Reverses the order findAll returns. Rows in state 200 go to completedTasks and rows in state
     * 202 are left out; every other row goes to pendingTasks. When a DownloadInfo row with the
     * same id exists, such a task is set to 193 and given progress built from that row's byte
     * counts. A DbException stops the load and keeps what was read so far.
     */
    private void loadFromDatabase() {
        dbManager = DatabaseFactory.create(context);
        try {
            List<UpdateInfo> savedTasks = dbManager.findAll(UpdateInfo.class);
            if (savedTasks != null) {
                Collections.reverse(savedTasks);
                if (savedTasks.size() > 0) {
                    for (UpdateInfo updateInfo : savedTasks) {
                        if (updateInfo.state == 200) {
                            completedTasks.add(updateInfo);
                        } else if (updateInfo.state != 202) {
                            final DownloadInfo downloadInfo = dbManager.findById(DownloadInfo.class, updateInfo.gameId);
                            if (downloadInfo != null) {
                                updateInfo.state = 193;
                                DownloadProgressInfo progressInfo = new DownloadProgressInfo(downloadInfo.mTotalBytes,
                                        downloadInfo.mCurrentBytes, 0, 0, updateInfo.state);
                                progressInfo.apkId = updateInfo.gameId;
                                downloadInfo.mProgressInfo = progressInfo;
                                updateInfo.downloadInfo = downloadInfo;
                            }
                            pendingTasks.add(updateInfo);
                        }
                    }
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh DownloadInfo from the task, replacing any earlier one, so the service
     * receives the task's URL, size and install flags; SDK tasks get isAutoInstall 0 and no
     * notification, all others 1 and a notification. The task goes to the front of pendingTasks
     * unless already there, leaves completedTasks, is saved and filed under MSG_UPDATE_CATEGORY.
     * updateTasks then spreads state 198 to every list before the info is sent to the service.
     */
    public void startDownload(final UpdateInfo updateInfo) {
        postAction(new ServiceAction() {
            @Override
            public void onServiceReady(DownloadController service) {
                final DownloadInfo downloadInfo = new DownloadInfo(updateInfo.gameId, updateInfo.filePath, updateInfo.packageName, updateInfo.md5);
                downloadInfo.name = updateInfo.gameName;
                downloadInfo.mUri = updateInfo.downloadUrl;
                downloadInfo.mTotalBytes = updateInfo.fileSize;
                downloadInfo.isAutoInstall = updateInfo.isSdk ? 0 : 1;
                downloadInfo.isNotifaction = !updateInfo.isSdk;
                downloadInfo.isSdk = updateInfo.isSdk;
                updateInfo.downloadInfo = downloadInfo;
                updateInfo.state = 198;
                DownloadProgressInfo progressInfo = new DownloadProgressInfo(updateInfo.fileSize, 0, 0, 0, updateInfo.state);
                if (updateInfo.downloadInfo != null) {
                    progressInfo.mOverallProgress = updateInfo.downloadInfo.mCurrentBytes;
                }
                progressInfo.apkId = updateInfo.gameId;
                if (!pendingTasks.contains(updateInfo)) {
                    pendingTasks.add(0, updateInfo);
                }
                completedTasks.remove(updateInfo);
                try {
                    dbManager.save(updateInfo);
                } catch (DbException e) {
                    e.printStackTrace();
                }
                addTask(MSG_UPDATE_CATEGORY, updateInfo);
                updateTasks(progressInfo);
                DownloadManager.this.service.sendDownloadInfo(downloadInfo);
            }
        });
    }

    /**
     * Sends directly without posting, so service must already be set.
     */
    public void sendDownloadInfo(DownloadInfo downloadInfo) {
        service.sendDownloadInfo(downloadInfo);
    }

    /**
     * States 198 and 201 become 193 before the resume is sent; any other state is kept and
     * reported as it is. The report also goes through onProgress, so the callback and listeners
     * see it, and onProgress may unbind if pendingTasks is empty.
     */
    public void resumeDownload(final UpdateInfo updateInfo) {
        postAction(new ServiceAction() {
            @Override
            public void onServiceReady(DownloadController service) {
                if (updateInfo.state == 198
                        || updateInfo.state == 201
                ) {
                    updateInfo.state = 193;
                }
                DownloadManager.this.service.resume(updateInfo.gameId);
                DownloadProgressInfo progressInfo = new DownloadProgressInfo(updateInfo.fileSize, 0, 0, 0, updateInfo.state);
                if (updateInfo.downloadInfo != null) {
                    progressInfo.mOverallTotal = updateInfo.downloadInfo.mTotalBytes;
                    progressInfo.mOverallProgress = updateInfo.downloadInfo.mCurrentBytes;
                }
                progressInfo.apkId = updateInfo.gameId;
                updateTasks(progressInfo);
                onProgress(progressInfo);
            }
        });
    }

    /**
     * Removes the task from both lists and deletes its database row before reporting, so
     * updateTasks then reaches only its copies in tasksByCategory. State 202 is kept and every
     * other state becomes 0. Byte counts are copied from downloadInfo when present, and an empty
     * pendingTasks afterwards makes onProgress unbind.
     */
    public void cancelDownload(final UpdateInfo updateInfo) {
        postAction(new ServiceAction() {
            @Override
            public void onServiceReady(DownloadController service) {
                pendingTasks.remove(updateInfo);
                completedTasks.remove(updateInfo);
                DownloadManager.this.service.cancel(updateInfo.gameId);
                try {
                    dbManager.deleteById(UpdateInfo.class, updateInfo.gameId);
                } catch (DbException e) {
                    e.printStackTrace();
                }
                if (updateInfo.state != 202) {
                    updateInfo.state = 0;
                }
                DownloadProgressInfo progressInfo = new DownloadProgressInfo(0, 0, 0, 0, updateInfo.state);
                if (updateInfo.downloadInfo != null) {
                    progressInfo.mOverallTotal = updateInfo.downloadInfo.mTotalBytes;
                    progressInfo.mOverallProgress = updateInfo.downloadInfo.mCurrentBytes;
                }
                progressInfo.apkId = updateInfo.gameId;
                updateTasks(progressInfo);
                onProgress(progressInfo);
            }
        });
    }

    /**
     * Not posted, so it needs a bound service.
     */
    public void stopService() {
        service.stopService();
    }

    /**
     * Works on a copy so that removing from updateInfos inside the loop does not break iteration.
     * ACTION_CANCEL with unbind cancels each task and drops it from updateInfos; ACTION_PAUSE
     * pauses it.
     */
    public void applyActionToTasks(List<UpdateInfo> updateInfos, int action, boolean unbind) {
        List<UpdateInfo> toApply = new ArrayList<UpdateInfo>();
        toApply.addAll(updateInfos);
        for (final UpdateInfo updateInfo : toApply) {
            // ACTION_CANCEL with unbind false does nothing.
            if (action == ACTION_CANCEL) {
                if (unbind) {
                    cancelDownload(updateInfo);
                    // The caller's list loses the task at once, while the cancel itself runs later
                    // on the main thread.
                    updateInfos.remove(updateInfo);
                }
            } else if (action == ACTION_PAUSE) {
                // Each pause is posted on its own, so it may start or wait for a bind like any
                // other action.
                postAction(new ServiceAction() {
                    @Override
                    public void onServiceReady(DownloadController service) {
                        DownloadManager.this.service.pause(updateInfo.gameId);
                    }
                });
            }
        }
        toApply.clear();
    }

    /**
     * Returns the live list rather than a copy, so changes made by the caller reach the manager.
     */
    public List<UpdateInfo> getPendingTasks() {
        return pendingTasks;
    }

    public List<UpdateInfo> getCompletedTasks() {
        return completedTasks;
    }

    /**
     * One listener per apkId key; adding again under the same key replaces the earlier one.
     */
    public void addProgressListener(String apkId, ProgressListener progressListener) {
        progressListeners.put(apkId, progressListener);
    }

    public void removeProgressListener(String apkId) {
        progressListeners.remove(apkId);
    }

    public void setProgressCallback(ProgressCallback progressCallback) {
        this.progressCallback = progressCallback;
    }

    /**
     * Every registered listener hears about every task, whatever key it was added under; the key
     * only serves removal.
     */
    public void notifyProgressListeners(String apkId, int progress) {
        for (String pkg : progressListeners.keySet()) {
            progressListeners.get(pkg).onProgressChanged(apkId, progress);
        }
    }

    /**
     * Applies one report to every list that may hold the matching task, then moves category tasks
     * that reached 200 out of pendingTasks and to the front of completedTasks, unless
     * completedTasks already has their package. Example: a report with apkId "7" and status 200
     * sets each task with gameId "7" to 200; the copy in a category is then removed from
     * pendingTasks and inserted at index 0 of completedTasks. Only tasks found in tasksByCategory
     * are moved.
     */
    private void updateTasks(DownloadProgressInfo progressInfo) {
        readyTasks.clear();
        for (int i = 0; i < tasksByCategory.size(); i++) {
            int key = tasksByCategory.keyAt(i);
            for (UpdateInfo updateInfo : tasksByCategory.get(key)) {
                applyProgress(progressInfo, updateInfo);
                if (updateInfo.state == 200) {
                    readyTasks.add(updateInfo);
                }
            }
        }
        for (UpdateInfo updateInfo : pendingTasks) {
            applyProgress(progressInfo, updateInfo);
        }
        for (UpdateInfo updateInfo : completedTasks) {
            applyProgress(progressInfo, updateInfo);
        }
        for (UpdateInfo updateInfo : readyTasks) {
            pendingTasks.remove(updateInfo);
            if (!containsPackage(completedTasks, updateInfo.packageName)) {
                completedTasks.add(0, updateInfo);
            }
        }
    }

    /**
     * Scans the whole list and is true when any entry's packageName equals the given one; an empty
     * list gives false.
     */
    private boolean containsPackage(List<UpdateInfo> completeTasks, String packageName) {
        boolean result = false;
        for (UpdateInfo updateInfo : completeTasks) {
            result = updateInfo.packageName.equals(packageName) ? true : result;
        }
        return result;
    }

    /**
     * Matches by gameId. A matching task without downloadInfo gets one built from its own fields
     * so the report can be attached, and each match queues a state save.
     */
    private void applyProgress(DownloadProgressInfo progressInfo, UpdateInfo updateInfo) {
        if (progressInfo.apkId.equals(updateInfo.gameId)) {
            updateInfo.state = progressInfo.mStatus;
            Logger.logInfo(updateInfo.toString());
            if (updateInfo.downloadInfo == null) {
                updateInfo.downloadInfo = new DownloadInfo(
                        updateInfo.gameId, updateInfo.filePath, updateInfo.packageName, updateInfo.md5
                );
                updateInfo.downloadInfo.name = updateInfo.gameName;
                updateInfo.downloadInfo.mUri = updateInfo.downloadUrl;
            }
            updateInfo.downloadInfo.mProgressInfo = progressInfo;
            saveState(updateInfo);
        }
    }

    /**
     * Writes only the state column, on the executor, so the main thread does not wait on the
     * database; failures are printed and dropped.
     */
    public void saveState(final UpdateInfo updateInfo) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    dbManager.update(updateInfo, "state");
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * With no stored report, builds one from the file size with zero progress; otherwise reuses
     * the stored object and overwrites its status with the task's state, changing that shared
     * object.
     */
    private DownloadProgressInfo buildProgressInfo(UpdateInfo updateInfo) {
        DownloadProgressInfo progressInfo;
        if (updateInfo.downloadInfo == null || updateInfo.downloadInfo.mProgressInfo == null) {
            progressInfo = new DownloadProgressInfo(
                    updateInfo.fileSize,
                    0,
                    0,
                    0,
                    updateInfo.state
            );
            progressInfo.apkId = updateInfo.gameId;
        } else {
            progressInfo = updateInfo.downloadInfo.mProgressInfo;
            progressInfo.mStatus = updateInfo.state;
        }
        return progressInfo;
    }

    /**
     * Returns null when no row matches or the lookup throws.
     */
    public DownloadInfo queryDownloadInfo(String apkId) {
        DownloadInfo downloadInfo = null;
        try {
            downloadInfo = dbManager.findById(DownloadInfo.class, apkId);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return downloadInfo;
    }

    @Override
    public void setMessenger(Messenger messenger) {

    }

    /**
     * Null input is ignored. A new category gets its own copy of the list, so later changes to the
     * caller's list do not reach it; items are appended, duplicates included.
     */
    public void addTasks(int category, List<UpdateInfo> updateInfos) {
        if (updateInfos != null) {
            List<UpdateInfo> updates = tasksByCategory.get(category);
            if (updates != null) {
                updates.addAll(updateInfos);
            } else {
                List<UpdateInfo> temp = new ArrayList<>();
                temp.addAll(updateInfos);
                tasksByCategory.put(category, temp);
            }
        }
    }

    public void addTask(int category, UpdateInfo updateInfo) {
        List<UpdateInfo> temp = new ArrayList<>();
        temp.add(updateInfo);
        addTasks(category, temp);
    }

    /**
     * Called by ClientStub for each report from the service, and directly by resumeDownload and
     * cancelDownload.
     */
    @Override
    public void onProgress(DownloadProgressInfo progressInfo) {
        if (progressCallback != null)
            progressCallback.onProgress(progressInfo);
        Logger.logInfo(progressInfo.toString());
        // Status 200 triggers a DownloadInfo lookup; 202 and the states listed after default pass
        // through unchanged, since case order does not matter in a switch.
        switch (progressInfo.mStatus) {
            case 200:
                queryDownloadInfo(progressInfo.apkId);
                break;
            case 202:
                break;
            default:
                // Any other status is an error: show its text and fall back to the running state
                final String error = ErrorMessages.getMessage(progressInfo.mStatus);
                if (!TextUtils.isEmpty(error)) {
                    Toast.makeText(context.getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                }
                progressInfo.mStatus = 193;
                break;
            case 0:
            case 193:
            case 198:
            case 201:
            case 204:
                break;

        }
        updateTasks(progressInfo);
        // Unbinds as soon as no pending task is left, which also clears service; the next request
        // has to bind again. A binding that is still connecting for a request is left alone.
        if (pendingTasks.size() == 0 && service != null) {
            unbindService();
        }
        // Listeners receive the status, after any rewrite to 193, as their progress argument.
        notifyProgressListeners(progressInfo.apkId, progressInfo.mStatus);
    }

    @Override
    public void onDownloadInfo(DownloadInfo downloadInfo) {

    }

    /**
     * Called from ClientStub's onServiceConnected. Setting service ends ServiceWaitTask's poll,
     * and the stub's Messenger is sent so the service can report back; binder must still be set
     * here.
     */
    @Override
    public void onMessengerReady(Messenger messenger) {
        service = ServiceMarshaller.newServiceSender(messenger);
        service.sendMessenger(binder.getMessenger());
    }

    /**
     * Pauses every task in both lists; the unbind flag only matters for ACTION_CANCEL.
     */
    public void pauseAll() {
        applyActionToTasks(pendingTasks, ACTION_PAUSE, true);
        applyActionToTasks(completedTasks, ACTION_PAUSE, true);
    }
    /**
     * Removes the task only from these two lists; its database row and any category list keep it.
     */
    public void removeTask(UpdateInfo info){
        completedTasks.remove(info);
        pendingTasks.remove(info);
    }

    /**
     * The cancels are only posted, while the clearing of listeners and lists and the unbinding
     * happen immediately in this call.
     */
    public void cancelAll() {
        applyActionToTasks(pendingTasks, ACTION_CANCEL, true);
        progressListeners.clear();
        completedTasks.clear();
        pendingTasks.clear();
        unbindService();
    }

    /**
     * Clears service and binder, so a waiting task hands its action back to bind anew.
     */
    private void unbindService() {
        if (binder != null) {
            binder.unbindService(context);
            service = null;
            binder = null;
        }
    }
}
