package cn.sy233;

import android.content.Context;

import java.io.File;
import java.util.Random;

/**
 * Where downloads are written, and how their progress reads.
 */
public class ProgressUtils {
    public static Random random = new Random();

    public static String getDownloadDir(Context context) {
        File dir = new File(context.getFilesDir(), "download");
        // Called on every lookup so the folder exists before a write. Its result is ignored, since
        // it is false when the folder is already there.
        dir.mkdirs();
        return dir.getPath();
    }

    /**
     * An absolute file name is kept as it is; a bare name goes into the download folder.
     */
    public static String getDownloadFilePath(Context context, String fileName) {
        // Absolute means starting with the separator: "/x/a.apk" stays as it is, while "a.apk"
        // goes under files/download.
        if (fileName.startsWith(File.separator)) {
            return fileName;
        }
        return getDownloadDir(context) + File.separator + fileName;
    }

    /**
     * For example 1572864 of 20971520 bytes gives "1.5 M/20.0 M".
     */
    public static String formatProgress(long progress, long total) {
        return FileSizeUtils.formatSize(progress) + "/" + FileSizeUtils.formatSize(total);
    }
}
