/*
 * Run checks the network, asks for the rest of the file with a Range header sized from the temp
 * file, and streams the body into that file. While streaming it saves the byte counts to the
 * database and reports progress through the service about every half percent. Every early end goes
 * through stop, which marks the thread stopped, saves and reports the status. Success sets
 * finished, saves, removes the thread from the service and reports 200. The flags are volatile, so
 * calls from other threads see them.
 */
package cn.sy233.sdk.download.impl;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import cn.sy233.DatabaseFactory;
import cn.sy233.DownloadTarget;
import cn.sy233.ErrorMessages;
import cn.sy233.HttpClient;
import cn.sy233.Md5Utils;
import cn.sy233.ProgressUtils;
import cn.sy233.sdk.download.DownloadProgressInfo;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches one DownloadInfo into its temp file, resuming from the bytes already there, checks the
 * MD5 and moves the file to its target. It may run again after a pause.
 */
class DownloadThread implements Runnable {
    /**
     * Fraction of the total between two progress reports: with 200,000,000 total bytes a report is
     * due every 1,000,000 bytes; with a total of 0 the threshold is 0 and every buffer is
     * reported.
     */
    private static final float MIN_PROGRESS_STEP = 0.005f;
    private final DownloadInfo info;
    private final DownloaderService service;
    private final DownloadTarget target;
    /**
     * Checked before each read, so after setPaused(true) from another thread at most the buffer
     * already being read is written.
     */
    private volatile boolean paused;
    private volatile boolean finished;
    private volatile boolean stopped;

    DownloadThread(DownloadInfo info, DownloaderService service, DownloadTarget target) {
        this.info = info;
        this.service = service;
        this.target = target;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public DownloadInfo getDownloadInfo() {
        return info;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isStopped() {
        return stopped;
    }

    @Override
    public void run() {
        stopped = false;
        if (service.getNetworkStatus() != DownloaderService.NETWORK_OK) {
            stop(DownloaderService.STATUS_NO_NETWORK);
            return;
        }
        File temp = new File(service.getTempFilePath(info.mFileName));
        temp.getParentFile().mkdirs();
        // Never resume past what is on disk: a saved count of 5000 with a 3000-byte file resumes
        // at 3000.
        info.mCurrentBytes = Math.min(info.mCurrentBytes, temp.length());
        // Identity encoding keeps the content length and offsets in raw file bytes, which Range
        // and the resume count rely on.
        Request.Builder request = new Request.Builder().url(info.mUri).header("Accept-Encoding", "identity");
        if (info.mCurrentBytes > 0) {
            request.header("Range", "bytes=" + info.mCurrentBytes + "-");
        }
        try (Response response = HttpClient.getInstance().getClient().newCall(request.build()).execute();
             RandomAccessFile out = new RandomAccessFile(temp, "rw")) {
            // 200 means the server sent the whole file despite any Range, so writing restarts at
            // 0; any code other than 200 or 206 is an error.
            if (response.code() == DownloaderService.HTTP_OK) {
                info.mCurrentBytes = 0;
            } else if (response.code() != 206) {
                stop(DownloaderService.STATUS_ERROR);
                return;
            }
            // contentLength is -1 when unknown, and then the earlier total is kept.
            long length = response.body().contentLength();
            if (length >= 0) {
                info.mTotalBytes = info.mCurrentBytes + length;
            }
            info.mETag = response.header("ETag");
            // Cuts off bytes past the resume point, so a 200 answer empties the file before
            // writing.
            out.setLength(info.mCurrentBytes);
            out.seek(info.mCurrentBytes);
            InputStream in = response.body().byteStream();
            byte[] buffer = new byte[8192];
            long reported = info.mCurrentBytes;
            int read;
            while (!paused && (read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                info.mCurrentBytes += read;
                if (info.mCurrentBytes - reported >= info.mTotalBytes * MIN_PROGRESS_STEP) {
                    reported = info.mCurrentBytes;
                    save();
                    report(201);
                }
            }
        } catch (IOException e) {
            stop(496);
            return;
        }
        // A pause keeps the temp file and the saved count, so the next run resumes with a Range
        // request.
        if (paused) {
            stop(193);
            return;
        }
        // Checked only when an MD5 is known; on mismatch the file is deleted and the info reset,
        // so the next attempt starts from zero.
        if (!TextUtils.isEmpty(info.md5) && !info.md5.equalsIgnoreCase(Md5Utils.fileMd5(temp))) {
            temp.delete();
            info.resetDownload();
            stop(493);
            return;
        }
        File file = target.getFile();
        // Any old file at the target is removed first so it cannot block the rename.
        file.delete();
        if (!temp.renameTo(file)) {
            stop(DownloaderService.STATUS_FILE_ERROR);
            return;
        }
        finished = true;
        save();
        service.removeThread(info);
        report(200);
    }

    private void stop(int status) {
        stopped = true;
        save();
        report(status);
    }

    /**
     * Only the byte counts and the ETag are persisted; a failed write is printed and the download
     * carries on.
     */
    private void save() {
        try {
            DatabaseFactory.getDatabase(service).update(info, "mCurrentBytes", "mTotalBytes", "mETag");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the info's status and sends a snapshot through the service. When notification is on, it
     * shows formatted progress for 200 and 201, or the ErrorMessages text for other statuses.
     */
    private void report(int status) {
        info.mStatus = status;
        DownloadProgressInfo progressInfo = new DownloadProgressInfo(info.mTotalBytes, info.mCurrentBytes, 0, 0, status);
        progressInfo.apkId = info.apkId;
        service.reportProgress(progressInfo);
        if (info.isNotifaction) {
            String text = status == 200 || status == 201
                    ? ProgressUtils.formatProgress(info.mCurrentBytes, info.mTotalBytes)
                    : ErrorMessages.getMessage(status);
            target.notifyProgress(info.mCurrentBytes, info.mTotalBytes, text);
        }
    }
}
