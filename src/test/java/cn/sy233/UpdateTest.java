/*
 * Drives the SDK's update flow end to end under Robolectric. A local test server from SdkTestCase
 * answers the update check and serves one random payload for every download. Each test starts the
 * SDK, waits for the upgrade dialog, and checks what was downloaded, shown or stored. The @Before
 * method sets a mobile network and mounted external storage, and binds a real DownloaderService so
 * the download manager can reach it. Helpers switch to Wi-Fi, offer a game update with a chosen
 * MD5, or rebuild the DownloadManager singleton so it reads saved tasks; later tests drive
 * HttpClient, the service's worker pool and ApkDownloader directly.
 */
package cn.sy233;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.quicksdk.download.ApkDownloader;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import cn.sy233.sdk.download.impl.DownloaderService;

public class UpdateTest extends SdkTestCase {
    /**
     * Served as every download and compared byte for byte after each one, so a missing or
     * misplaced byte shows up. Its 300 * 1024 bytes are also why ApkDownloader reports 300 KB
     * below.
     */
    private final byte[] apk = new byte[300 * 1024];

    /** Android binds the download service: here the host test plays that part. */
    @Before
    public void bindableDownloadService() throws Exception {
        // Starting on mobile data is the default; tests that need Wi-Fi call onWifi after this
        // runs.
        network(ConnectivityManager.TYPE_MOBILE, "MOBILE");
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // The fixed seed 7 gives the same payload on every run, so a failure can be reproduced.
        new Random(7).nextBytes(apk);
        server.downloadFile = apk;
        // Building the service through Robolectric runs its onCreate. Its binder is then
        // registered, so a bindService for this component receives this instance instead of
        // nothing.
        DownloaderService service = Robolectric.buildService(DownloaderService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, DownloaderService.class), service.onBind(new Intent()));
    }

    /**
     * Computes the MD5 with the SDK's own Md5Utils on a temp file, so the expected value is
     * produced exactly the way the SDK checks it.
     */
    private String md5(byte[] bytes) throws Exception {
        File file = File.createTempFile("apk", ".bin");
        Files.write(file.toPath(), bytes);
        return Md5Utils.fileMd5(file);
    }

    /**
     * Adds a game entry to the server's update reply. The size is the payload length so progress
     * totals match, and the given md5 decides whether the finished file passes the check.
     */
    private void offerGameUpdate(String md5) {
        JSONObject game = new JSONObject();
        game.put("downloadUrl", server.url("/download/game.apk"));
        game.put("fileSize", apk.length);
        game.put("md5", md5);
        game.put("gameName", "游戏");
        game.put("packageName", "com.example.game");
        server.updateInfo.put("game", game);
    }

    /** The active network, named as a device names it. */
    private void network(int type, String name) {
        // The shadow factory takes only the numeric type, so the type name is written into the
        // private field by reflection afterwards.
        NetworkInfo info = org.robolectric.shadows.ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        org.robolectric.util.ReflectionHelpers.setField(info, "mTypeName", name);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // From here on, this is the active network the SDK reads through ConnectivityManager.
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    private void onWifi() {
        network(ConnectivityManager.TYPE_WIFI, "WIFI");
    }

    /**
     * Path where a finished game update is expected to land, in the external cache directory.
     */
    private File downloaded() {
        return new File(activity.getExternalCacheDir(), "game.apk");
    }

    /** A game update refused by its MD5 and kept as a pending task. */
    private void refusedByItsMd5() throws Exception {
        // On Wi-Fi the download starts without a tap, so the MD5 check is reached without pressing
        // any button; the hex value given cannot match the random payload.
        onWifi();
        offerGameUpdate("0123456789abcdef0123456789abcdef");
        startAndWaitForDialog();
        // Waits for the checksum-failure toast, then idles so the task state settles before
        // callers inspect it.
        until(() -> "文件校验失败".equals(ShadowToast.getTextOfLatestToast()));
        idleFor(200);
    }

    /** A new DownloadManager, as the next start makes one, loading the saved tasks. */
    private DownloadManager reloadedManager() throws Exception {
        // Clearing the private static singleton makes getInstance build a fresh manager, which
        // loads its tasks from storage the way the next app start would.
        Field instance = DownloadManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return DownloadManager.getInstance(activity);
    }

    /** Keeps the pool's one thread busy until the latch is counted down. */
    private java.util.concurrent.CountDownLatch occupy(java.util.concurrent.ThreadPoolExecutor pool) {
        // Each call submits one task that blocks on the returned latch. The caller must count it
        // down, or that pool thread stays blocked for the rest of the run. An interrupt ends the
        // task with a RuntimeException.
        java.util.concurrent.CountDownLatch hold = new java.util.concurrent.CountDownLatch(1);
        pool.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        return hold;
    }

    /**
     * initSdk triggers the update check. The short idle after the dialog appears lets its views
     * finish setting up before assertions read them.
     */
    private void startAndWaitForDialog() throws Exception {
        initSdk();
        until(() -> shown("UpgradeDialog") != null);
        idleFor(100);
    }

    @Test
    public void updateCheckAtInitShowsTheDialogOnlyWhenTheServerNamesAnUpdate() throws Exception {
        // No update is offered in this test, so once the check has reached the server and half a
        // second has passed, no dialog may exist.
        initSdk();
        until(() -> server.count("/api/update/getUpdateInfo") == 1);
        idleFor(500);
        assertNull(shown("UpgradeDialog"));
    }

    @Test
    public void sdkUpdateDownloadsAtOnce() throws Exception {
        // Only an sdk entry, with no md5. Even on the default mobile network, it downloads without
        // any confirmation.
        JSONObject sdk = new JSONObject();
        sdk.put("downloadUrl", server.url("/download/sdk.apk"));
        sdk.put("fileSize", apk.length);
        server.updateInfo.put("sdk", sdk);
        startAndWaitForDialog();
        assertEquals("更新sdk", ((TextView) view("UpgradeDialog", "sy233title")).getText().toString());
        // it ends when the download has stopped (193), so no late report of it reaches the next test
        List<cn.sy233.sdk.datamanager.UpdateInfo> pending = DownloadManager.getInstance(activity).getPendingTasks();
        // The list is fetched once and then polled, so this wait relies on the manager updating
        // the same list and task objects in place.
        until(() -> server.count("/download/sdk.apk") == 1 && !pending.isEmpty() && pending.get(0).state == 193);
    }

    @Test
    public void onMobileDataTheDialogAsksThenDownloadsWithProgressAndInstalls() throws Exception {
        // Correct MD5 on mobile data: the dialog warns and shows its buttons, and nothing is
        // fetched until the player taps OK.
        offerGameUpdate(md5(apk));
        startAndWaitForDialog();
        assertEquals("建议在WIFI环境下更新", ((TextView) view("UpgradeDialog", "sy233tv_progress")).getText().toString());
        assertEquals(View.VISIBLE, view("UpgradeDialog", "sy233_ll_btlayout").getVisibility());
        assertEquals(0, server.count("/download/game.apk"));
        tap("UpgradeDialog", "sy233bt_ok");
        until(() -> shown("UpgradeDialog") == null);
        // The dialog closes only after the download passed its MD5 check. The file must equal the
        // payload, and the install intent carries the APK MIME type.
        assertArrayEquals(apk, Files.readAllBytes(downloaded().toPath()));
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void onMobileDataThePlayerCanDeclineTheUpdate() throws Exception {
        offerGameUpdate(md5(apk));
        startAndWaitForDialog();
        // Declining closes the dialog, and the download endpoint is never requested.
        tap("UpgradeDialog", "sy233_bt_cancel");
        idleFor(500);
        assertNull(shown("UpgradeDialog"));
        assertEquals(0, server.count("/download/game.apk"));
    }

    @Test
    public void onWifiAGameUpdateDownloadsAtOnce() throws Exception {
        onWifi();
        offerGameUpdate(md5(apk));
        startAndWaitForDialog();
        // No tap is needed: on Wi-Fi the dialog closes by itself once the file has been written.
        until(() -> shown("UpgradeDialog") == null && downloaded().exists());
        assertArrayEquals(apk, Files.readAllBytes(downloaded().toPath()));
    }

    @Test
    public void aBrokenDownloadResumesFromTheBytesAlreadyThere() throws Exception {
        onWifi();
        offerGameUpdate(md5(apk));
        // The server cuts the first transfer short, so the SDK must later ask for the rest with a
        // Range header.
        server.breakNextDownload = true;
        startAndWaitForDialog();
        // The OK button switching to continue marks the paused state that follows the
        // network-error toast.
        until(() -> "继续".equals(((TextView) view("UpgradeDialog", "sy233bt_ok")).getText().toString()));
        assertEquals("网络错误", ShadowToast.getTextOfLatestToast());
        String progress = ((TextView) view("UpgradeDialog", "sy233tv_progress")).getText().toString();
        // Even after a partial transfer, the total after the slash is the full payload size as
        // formatted by FileSizeUtils.
        assertTrue(progress, progress.endsWith("/" + FileSizeUtils.formatSize(apk.length)));

        tap("UpgradeDialog", "sy233bt_ok");
        until(() -> shown("UpgradeDialog") == null);
        // The resumed request starts at a non-zero offset, so bytes already on disk were kept. The
        // full comparison then shows both parts were joined in the right order.
        assertTrue(server.lastRange, server.lastRange.matches("bytes=[1-9]\\d*-"));
        assertArrayEquals(apk, Files.readAllBytes(downloaded().toPath()));
    }

    @Test
    public void aFileWithTheWrongMd5IsRefusedAndKeptAsATask() throws Exception {
        refusedByItsMd5();
        // After the refusal the dialog offers to continue, and the rejected file is not left at
        // the APK path.
        assertEquals("继续", ((TextView) view("UpgradeDialog", "sy233bt_ok")).getText().toString());
        assertTrue(!downloaded().exists());

        // Reloading the manager shows the task was persisted and not only held in memory: exactly
        // one task comes back, with the game's package name.
        List<String> reloaded = new ArrayList<>();
        for (cn.sy233.sdk.datamanager.UpdateInfo info : reloadedManager().getPendingTasks()) {
            reloaded.add(info.packageName);
        }
        assertEquals(Collections.singletonList("com.example.game"), reloaded);
    }

    @Test
    public void httpClientDownloadResumesAtTheOffsetAndUploadReportsItsLength() throws Exception {
        File dir = activity.getCacheDir();
        File part = new File(dir, "file.bin");
        // The first 1000 payload bytes form a partial file. Since download is told 1000 bytes
        // exist, it must request bytes=1000- and append the rest.
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(apk, 0, 1000);
        }
        // done[0] gets the error code on failure or the response data on success; waiting for
        // non-null covers both outcomes.
        final Object[] done = new Object[1];
        final long[] seen = new long[2];
        HttpCallback callback = new HttpCallback() {
            @Override
            public void onError(int code, String message) {
                done[0] = code;
            }

            @Override
            public void onSuccess(int code, HttpResponse response) {
                done[0] = response.data;
            }
        };
        HttpClient.getInstance().download(server.url("/download/file.bin"), dir.getPath(), "t", 1000, callback,
                (current, total, finished) -> seen[0] = current);
        until(() -> done[0] != null);
        // On success, the response data is the absolute path of the completed file.
        assertEquals(part.getAbsolutePath(), done[0]);
        assertEquals("bytes=1000-", server.lastRange);
        assertArrayEquals(apk, Files.readAllBytes(part.toPath()));
        // The progress value counts only bytes fetched by this request: 307200 - 1000 = 306200,
        // not the whole file.
        assertEquals(apk.length - 1000, seen[0]);

        // The same callback is reused, so done is reset and the next wait sees only the upload's
        // result.
        done[0] = null;
        List<HttpClient.FileInput> files = new ArrayList<>();
        files.add(new HttpClient.FileInput("file", "file.bin", part));
        HttpClient.getInstance().upload(callback, server.url("/upload/avatar"), Collections.singletonMap("uid", "1"),
                files, (current, total, finished) -> {
                    seen[0] = total;
                    seen[1] = finished ? 1 : seen[1];
                });
        until(() -> done[0] != null);
        // The multipart total exceeds the file size because it also carries the uid form field and
        // the part headers.
        assertTrue(seen[0] > apk.length);
        assertEquals(1, seen[1]);
        // The server echoes how many bytes it received. That must equal the total passed to
        // progress, so the reported length is the real body length.
        assertEquals(seen[0], JSONObject.parseObject((String) done[0]).getJSONObject("data").getLongValue("received"));

        // a reply that breaks off is an error, not a wait without end
        done[0] = null;
        // The same break flag makes this reply stop early. The callback must receive an error
        // code, 404 here, rather than wait forever.
        server.breakNextDownload = true;
        HttpClient.getInstance().upload(callback, server.url("/download/reply"), null, files, null);
        until(() -> done[0] != null);
        assertEquals(404, done[0]);

        // a retried body goes to the new sink
        UploadRequestBody body = new UploadRequestBody(okhttp3.RequestBody.create(null, "abc"), null);
        // The first write goes to a throwaway buffer; the second must still produce the whole
        // body. The null listener also shows the body works without progress reporting.
        body.writeTo(new okio.Buffer());
        okio.Buffer retry = new okio.Buffer();
        body.writeTo(retry);
        assertEquals("abc", retry.readUtf8());
    }

    @Test
    public void batchActionsPauseAndCancelAndRequestsWaitForTheConnection() throws Exception {
        // Leaves one persisted game task. The reloaded manager has not yet connected to the
        // service, which the next two calls depend on.
        refusedByItsMd5();
        DownloadManager manager = reloadedManager();
        cn.sy233.sdk.datamanager.UpdateInfo task = manager.getPendingTasks().get(0);

        // both arrive before the new binding connects
        manager.resumeDownload(task);
        manager.pauseAll();
        // Both queued calls take effect once the binding connects. The resume causes a second
        // request for game.apk, and the pause leaves the task at 193.
        until(() -> server.count("/download/game.apk") == 2 && task.state == 193);
        idleFor(500);
        // Pausing keeps the task in the pending list.
        assertEquals(Collections.singletonList(task), manager.getPendingTasks());

        // the paused download's last report lands after the new binding connects and before the
        // cancel waiting for it has seen the connection
        java.util.concurrent.CountDownLatch[] busy = {occupy(manager.getExecutor()),
                occupy(manager.getExecutor()), occupy(manager.getExecutor())};
        // With the executor held by three blocking tasks, cancelAll is issued. A late state-193
        // report for the task's game id is fed in before any latch is released.
        manager.cancelAll();
        idleFor(100);
        cn.sy233.sdk.download.DownloadProgressInfo late = new cn.sy233.sdk.download.DownloadProgressInfo(0, 0, 0, 0, 193);
        late.apkId = task.gameId;
        manager.onProgress(late);
        for (java.util.concurrent.CountDownLatch hold : busy) hold.countDown();
        // A null result counts as empty. Passing means the late report did not bring the stored
        // row back, no third download began, and the in-memory list is empty too.
        until(() -> {
            List<?> rows = DatabaseFactory.create(activity).findAll(cn.sy233.sdk.datamanager.UpdateInfo.class);
            return rows == null || rows.isEmpty();
        });
        idleFor(500);
        assertEquals(2, server.count("/download/game.apk"));
        assertTrue(manager.getPendingTasks().isEmpty());
    }

    @Test
    public void theServiceRunsOneWorkerPerDownloadAndPausesItWhenTheNetworkGoes() throws Exception {
        // A separate service whose private executor is swapped by reflection for a one-thread
        // pool. That thread is blocked first, so start and resume for the same id are both issued
        // before any worker runs.
        DownloaderService service = Robolectric.buildService(DownloaderService.class).create().get();
        java.util.concurrent.ThreadPoolExecutor pool = new java.util.concurrent.ThreadPoolExecutor(1, 1, 0,
                java.util.concurrent.TimeUnit.SECONDS, new java.util.concurrent.LinkedBlockingQueue<Runnable>());
        Field executor = DownloaderService.class.getDeclaredField("mExecutor");
        executor.setAccessible(true);
        executor.set(service, pool);
        java.util.concurrent.CountDownLatch hold = occupy(pool);
        cn.sy233.sdk.download.impl.DownloadInfo info = new cn.sy233.sdk.download.impl.DownloadInfo("a", "a.apk", "com.a", md5(apk));
        info.mUri = server.url("/download/a.apk");
        service.startDownload(info);
        service.resumeDownload("a");
        hold.countDown();
        until(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        Thread.sleep(200);
        // Only one request reaches the server: starting and resuming a produced a single worker.
        assertEquals(1, server.count("/download/a.apk"));

        // the network goes while a download waits its turn: it is paused
        java.util.concurrent.CountDownLatch hold2 = occupy(pool);
        cn.sy233.sdk.download.impl.DownloadInfo next = new cn.sy233.sdk.download.impl.DownloadInfo("b", "b.apk", "com.b", "");
        next.mUri = server.url("/download/b.apk");
        service.startDownload(next);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Clearing the active network and broadcasting the change makes the service pause the
        // still-queued worker for b. That worker is read by id from the service's private map.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleFor(100);
        Object worker = ((java.util.Map<?, ?>) field(service, "mDownloadThreads")).get("b");
        assertEquals(true, field(worker, "paused"));
        hold2.countDown();

        // nothing to report for a download it does not hold
        service.reportDownloadInfo("none");
    }

    @Test
    public void apkDownloaderSavesIntoItsFolderAndRefusesNamesOutsideIt() throws Exception {
        // Each message is copied with Message.obtain, because the looper recycles the original
        // after handleMessage returns. The list is synchronized because the test thread reads it
        // while the main looper adds to it.
        final List<Message> messages = Collections.synchronizedList(new ArrayList<Message>());
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        };
        ApkDownloader downloader = new ApkDownloader(activity, handler);
        downloader.startDownload("http://127.0.0.1:" + server.port() + "/download/host.apk", "host.apk");
        until(() -> messages.size() > 0 && messages.get(messages.size() - 1).what == 5);
        assertEquals(2, messages.get(0).what);
        // 300 because the payload is 300 * 1024 bytes.
        assertEquals(300, downloader.getTotalSizeKb());
        // prepareSaveDir names the folder the downloader writes into, and the file there must
        // equal the payload.
        File saved = new File(downloader.prepareSaveDir(), "host.apk");
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));

        messages.clear();
        // A name with ../ would leave that folder. It is reported through the handler, with what 4
        // and a message starting Invalid file name, instead of being written.
        new ApkDownloader(activity, handler).startDownload("http://127.0.0.1:" + server.port() + "/download/host.apk", "../escape.apk");
        until(() -> messages.size() > 0);
        assertEquals(4, messages.get(0).what);
        assertTrue(((String) messages.get(0).obj).startsWith("Invalid file name"));
    }
}
