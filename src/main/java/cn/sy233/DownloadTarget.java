/*
 * Describes one download. getFile maps its file name to a path through ProgressUtils, and
 * notifyProgress posts or replaces a low-importance progress notification titled with the
 * download's name.
 */
package cn.sy233;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * Where one download ends up, and the notification that shows its progress.
 */
public class DownloadTarget {
    private static final String CHANNEL_ID = "sy233_download";
    private final Context context;
    private final String fileName;
    private final String name;
    private final String apkId;

    public DownloadTarget(Context context, String fileName, String name, String apkId) {
        this.context = context;
        this.fileName = fileName;
        this.name = name;
        this.apkId = apkId;
    }

    public File getFile() {
        return new File(ProgressUtils.getDownloadFilePath(context, fileName));
    }

    public void notifyProgress(long current, long total, String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 a notification needs a channel. Creating a channel that already
            // exists adds nothing, so doing this on every progress update is harmless.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "下载", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(name)
                .setContentText(text)
                .setProgress((int) (total / 1024), (int) (current / 1024), total <= 0);
        // The id comes from apkId's hash, so each call for the same download replaces its earlier
        // notification rather than adding another.
        manager.notify(apkId.hashCode(), builder.build());
    }
}
