/*
 * Looks for a game or SDK update and shows UpgradeDialog when one is offered. checkUpdate hashes
 * the installed APK on a new thread and posts the MD5 to handler, whose looper comes from the
 * DownloadManager's handler. That handler sends the request, and the response callback posts the
 * chosen update back to it to open the dialog. A game update is preferred over an SDK update when
 * the response holds both.
 */
package cn.sy233;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.sy233.sdk.datamanager.UpdateInfo;
import cn.sy233.sdk.datamanager.UpdateInfoParser;

import com.alibaba.fastjson.JSON;

import java.io.File;

public class UpdateChecker {
    private static UpdateChecker instance;
    private DownloadManager downloader;
    private static final int MSG_SHOW_DIALOG = 1;
    private static final int MSG_CHECK_UPDATE = 2;
    private Handler handler;
    private Activity activity;

    public UpdateChecker(Activity activity) {
        this.activity = activity;
        this.downloader = DownloadManager.getInstance(this.activity);
        // Both message kinds are handled on the looper of the downloader's handler, so the dialog
        // is also shown from there.
        handler = new Handler(downloader.getHandler().getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MSG_SHOW_DIALOG:
                        UpgradeDialog upgradeDialog = UpgradeDialog.newInstance((UpdateInfo) msg.obj);
                        upgradeDialog.show(activity.getFragmentManager(), "UpgradeDialog");
                        break;
                    case MSG_CHECK_UPDATE:
                        requestUpdateInfo((String) msg.obj);
                        break;
                }
            }
        };
    }

    // 检查更新
    public void checkUpdate() {
        // Hashing runs off the calling thread; if the source directory is null or the file cannot
        // be read, the exception is printed and no request is sent.
        new Thread() {
            @Override
            public void run() {
                try {
                    String md5 = Md5Utils.fileMd5(new File(UpgradeDialog.getSourceDir(activity, activity.getPackageName())));
                    handler.sendMessage(handler.obtainMessage(MSG_CHECK_UPDATE, md5));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Returns 0 when the package info cannot be read.
     */
    private int getVersionCode() {
        int versionCode = 0;
        try {
            PackageManager manager = activity.getPackageManager();
            PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    // 请求更新数据
    private void requestUpdateInfo(final String md5) {
        new ApiRequestBody.RequestBuilder()
                .postSigned()
                .setUrl("https://api.gamesdk.example/api/update/getUpdateInfo")
                .addParam("sdkPackageName", "cn.imnet.appplugin")
                .addParam("sdkVersion", 100)
                .addParam("gamePackageName", activity.getPackageName())
                .addParam("gameVersion", getVersionCode())
                .addParam("gameMd5", md5)
                .build()
                .withContext(activity)
                .enqueue(new HttpCallback() {
                    @Override
                    public void onError(int errorCode, String msg) {
                        Logger.logDebug(msg);
                    }

                    @Override
                    public void onSuccess(int code, HttpResponse httpResponse) {
                        try {
                            UpdateInfoParser parser = JSON.parseObject(httpResponse.body, UpdateInfoParser.class);
                            // An update counts only when its download URL is non-empty.
                            if (parser.game != null && !TextUtils.isEmpty(parser.game.downloadUrl)) {
                                parser.game.isSdk = false;
                                // The id is the absolute hash of the download URL, and
                                // UpgradeDialog matches download progress keys against it.
                                // Math.abs leaves Integer.MIN_VALUE negative, so the id can then
                                // start with a minus sign.
                                parser.game.gameId = ("" + Math.abs(parser.game.downloadUrl.hashCode()));
                                handler.sendMessage(handler.obtainMessage(MSG_SHOW_DIALOG, parser.game));
                            } else if (parser.sdk != null && !TextUtils.isEmpty(parser.sdk.downloadUrl)) {
                                parser.sdk.isSdk = true;
                                parser.sdk.gameId = ("" + Math.abs(parser.sdk.downloadUrl.hashCode()));
                                parser.sdk.packageName = "cn.imnet.appplugin";
                                // SDK updates end with gameId "sdk", so their progress is matched
                                // under that key.
                                parser.sdk.gameId = "sdk";

                                handler.sendMessage(handler.obtainMessage(MSG_SHOW_DIALOG, parser.sdk));
                            } else {
                                Logger.logDebug("暂无更新");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }
}
