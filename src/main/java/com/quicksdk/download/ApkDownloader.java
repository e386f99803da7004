/*
 * Downloads a file over HTTP on a background thread into a timestamp-named temporary file inside a
 * per-product directory, then renames it to the requested name when the stream ends. Progress and
 * outcome reach the caller only as Handler messages: 2 once the total size is known, 3 after each
 * read, 5 on completion, 6 after a cancel, and 4 with the exception message on failure. The worker
 * thread writes the size fields, and the caller reads them through the getters.
 */
package com.quicksdk.download;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.quicksdk.ex.ExUtils;
import com.quicksdk.utility.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ApkDownloader {

	private static final String logTag = "BaseLib U";
	/**
	 * Keeps a second download from starting; it is set before the thread starts and cleared in the
	 * thread's finally block.
	 */
	private boolean downloading = false;
	private boolean cancelled = false;
	public String apkFileName = "";

	private Activity currentActivity;
	private Handler uiHandler;
	private String saveDir = "";
	private int totalSizeKb = 0;
	private int downloadedSizeKb = 0;

	public ApkDownloader(Activity activity, Handler handler) {
		currentActivity = activity;
		uiHandler = handler;
		// currentActivity must already be assigned, since prepareSaveDir may fall back to its
		// cache directory.
		saveDir = prepareSaveDir();
	}

	public final void startDownload(final String url, final String oriFileName) {
		if (downloading) {
			return;
		}
		downloading = true;

		new Thread() {
			public final void run() {
				InputStream stream = null;
				FileOutputStream fos = null;
				try {
					File targetFile = new File(saveDir, oriFileName);
					// Rejects names that resolve outside the save directory before any connection
					// is opened.
					if (!isInsideSaveDir(targetFile)) {
						throw new IOException("Invalid file name: " + oriFileName);
					}
					URL targetUrl = new URL(url);
					HttpURLConnection conn = (HttpURLConnection) targetUrl
							.openConnection();
					conn.setRequestProperty("Accept-Encoding", "identity");
					conn.connect();

					int contentLength = conn.getContentLength();
					// Integer division truncates, so 1,500,000 bytes gives 1464 KB, and an unknown
					// length of -1 gives 0.
					totalSizeKb = contentLength / 1024;
					uiHandler.sendMessage(uiHandler.obtainMessage(2));
					stream = conn.getInputStream();

					apkFileName = System.currentTimeMillis() + ".apk";
					File file = new File(saveDir, apkFileName);
					fos = new FileOutputStream(file);

					byte[] buf = new byte[512];
					int downloadedLen = 0;
					while (true) {
						int numread = stream.read(buf);
						downloadedLen += numread;
						downloadedSizeKb = downloadedLen / 1024;
						uiHandler.sendMessage(uiHandler.obtainMessage(3));

						if (numread <= 0) {
							// 下载完毕,
							file.renameTo(targetFile);
							uiHandler.sendEmptyMessage(5);
							break;
						}
						fos.write(buf, 0, numread);

						// 点击取消，下载中止
						if (cancelled) {
							// Cancellation is checked after each write, so at most one more buffer
							// is written before the loop stops.
							break;
						}
					}
					if (cancelled) {
						deleteApkFile();
						cancelled = false;
						uiHandler.sendEmptyMessage(6);
					}

					fos.close();
					stream.close();
				} catch (Exception e) {
					Log.e(logTag, "beginDownload ex");
					ExUtils.printThrowableInfo(e);
					uiHandler.sendMessage(uiHandler.obtainMessage(4,
							e.getMessage()));
					deleteApkFile();
				}finally{
					Log.d(logTag, "download finish");
					try {
						if (fos != null) fos.close();
						if (stream != null) stream.close();
					} catch (IOException e) {
						ExUtils.printThrowableInfo(e);
					}
					downloading = false;
				}
			}
		}.start();
	}

	public final void cancel() {
		cancelled = true;
	}

	private boolean isInsideSaveDir(File file) throws IOException {
		String base = new File(saveDir).getCanonicalPath();
		String path = file.getCanonicalPath();
		// Canonical paths resolve .. segments first, and appending the separator stops a sibling
		// such as abc2 from matching base abc.
		return path.startsWith(base + File.separator);
	}

	public final int getDownloadedSizeKb() {
		return downloadedSizeKb;
	}

	public final int getTotalSizeKb() {
		return totalSizeKb;
	}

	private void deleteApkFile() {
		File file = new File(saveDir, apkFileName);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Uses external storage when it is mounted and the activity's cache directory otherwise, under
	 * gameApk plus the product code, and creates any missing directories.
	 */
	public final String prepareSaveDir() {
		String dir = AppConfig.getInstance().getProductCode();
		dir = "/gameApk/" + dir;
		String root = "";
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			root = Environment.getExternalStorageDirectory() + dir;
		} else {
			root = currentActivity.getCacheDir() + dir;
		}
		File file = new File(root);
		if (!file.exists()) {
			file.mkdirs();
		}
		return root;
	}

}
