/*
 * Dialog that downloads an update and shows its progress. newInstance stores the UpdateInfo in the
 * fragment arguments. onCreate reads a copy and starts downloading at once for SDK updates or on
 * Wi-Fi; for game updates off Wi-Fi, onCreateView shows a confirmation and the OK button starts
 * the download. While downloading it listens to DownloadManager under the key "UpgradeDialog",
 * removed again in onDestroy, and a finished game download is handed to the installer before the
 * dialog closes.
 */
package cn.sy233;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.sy233.sdk.datamanager.UpdateInfo;
import cn.sy233.sdk.download.DownloadProgressInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpgradeDialog extends BaseDialog implements View.OnClickListener, ProgressListener {
    public static final String dataKey = "data";
    private UpdateInfo updateInfo;
    private ProgressBar progressBar;
    private DownloadManager downloader;
    private TextView progressText;

    private TextView cancelButton;
    private TextView okButton;

    private View buttonLayout;
    private TextView titleView;

    public static  UpgradeDialog newInstance(UpdateInfo upgradeInfo) {
        UpgradeDialog infoDialog = new UpgradeDialog();
        Bundle bundle = new Bundle();
        // Kept in the arguments bundle so a re-created fragment can read the same info.
        bundle.putSerializable(dataKey, upgradeInfo);
        infoDialog.setArguments(bundle);
        return infoDialog;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateInfo = ((UpdateInfo) getArguments().getSerializable(dataKey)).copy();
    // Off Wi-Fi, a game update waits for the user, who starts it from onClick.
    if(updateInfo.isSdk ||"WIFI".equals(DeviceUtils.getNetworkTypeName(activity))){
        startDownload();
    }
    }

    /**
     * Game updates need mounted external storage and are saved in the external cache directory
     * under the cleaned file name from the URL; SDK updates keep the filePath they already carry.
     * If storage is missing, the dialog shows a toast and closes without downloading.
     */
    private void startDownload() {
        downloader = DownloadManager.getInstance(getActivity());
        downloader.addProgressListener("UpgradeDialog", this);
        if (!updateInfo.isSdk) {
            String state = Environment.getExternalStorageState();
            if ( !Environment.MEDIA_MOUNTED.equals(state)) {
                showToast("未发现sdcard");
                dismiss();
                return;
            }
            String path = activity.getExternalCacheDir().getPath();
            updateInfo.filePath = path + "/" + cleanFileName(updateInfo.downloadUrl);
        }
        Logger.logDebug(updateInfo.filePath);
        downloader.startDownload(updateInfo);
    }


    @Override
    public boolean intercept() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(ResourceUtils.getLayoutId(getActivity(), "sy233upgrade_dialog"), null);
        //根布局
        setupView(rootView);
        titleView = (TextView) rootView.findViewById(ResourceUtils.getId(getActivity(), "sy233title"));
        progressBar = (ProgressBar) rootView.findViewById(ResourceUtils.getId(getActivity(), "sy233progress"));
        progressText = (TextView) rootView.findViewById(ResourceUtils.getId(getActivity(), "sy233tv_progress"));
        //取消和确定按钮
        buttonLayout = rootView.findViewById(ResourceUtils.getId(getActivity(), "sy233_ll_btlayout"));
        cancelButton = (TextView) rootView.findViewById(ResourceUtils.getId(getActivity(), "sy233_bt_cancel"));
        okButton = (TextView) rootView.findViewById(ResourceUtils.getId(getActivity(), "sy233bt_ok"));
      if(updateInfo.isSdk)titleView.setText("更新sdk");
      else{
          titleView.setText("更新游戏中...");
      }

        // For a game update off Wi-Fi, the title becomes a question and the buttons appear.
        // Otherwise buttonLayout keeps its visibility from the layout until a download stops.
        if (!updateInfo.isSdk &&!"WIFI".equals(DeviceUtils.getNetworkTypeName(activity))) {
            titleView.setText("游戏有新的版本，确定要下载吗？");
            progressText.setText("建议在WIFI环境下更新");
            buttonLayout.setVisibility(View.VISIBLE);
        }

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        return rootView;
    }


    @Override
    public void onProgressChanged(String key, int progress) {
        // Only reports whose key equals this update's gameId are handled.
        if (key.equals(updateInfo.gameId)) {

            // 下载信息
            DownloadProgressInfo progressInfo = updateInfo.downloadInfo.mProgressInfo;
            Logger.logDebug(updateInfo.downloadInfo.mProgressInfo.toString());
            if (progressBar != null) {
                // Totals are cast from long to int for the bar, while the text is formatted from
                // the full values.
                progressBar.setMax((int) progressInfo.mOverallTotal);
                progressBar.setProgress((int) progressInfo.mOverallProgress);
                String progressString = ProgressUtils.formatProgress(
                        progressInfo.mOverallProgress, progressInfo.mOverallTotal);
                progressText.setText(progressString);
            }
            // 200 means the download finished; any state other than 201 and 198 offers to resume
            if (progress == 200) {
                // A finished SDK download changes nothing here, and the dialog stays open.
                if (!updateInfo.isSdk) {
                    PayAppChecker.installApk(activity, updateInfo.filePath);
                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (progress != 201 && progress != 198) {
                buttonLayout.setVisibility(View.VISIBLE);
                okButton.setText("继续");

            }
        }
    }


    /**
     * Shows a toast and ends the process after 3000 ms; the delay is posted on progressBar, so the
     * view must already exist.
     */
    public void restartGame() {
        Toast.makeText(getActivity(), "升级完成，请重新打开游戏", Toast.LENGTH_LONG).show();
        progressBar.postDelayed(new Runnable() {
            public void run() {
                System.exit(0);
            }
        }, 3000);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // do nothing !!
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (downloader != null) {
            downloader.removeProgressListener("UpgradeDialog");
        }
    }

    /**
     * Returns the installed APK path for packageName, or null for an empty name or an unknown
     * package.
     */
    public static String getSourceDir(Context context, String packageName) {
        String dir = null;
        if (TextUtils.isEmpty(packageName)) {
            return dir;
        }
        try {
            PackageManager pm = context.getPackageManager();
            dir = pm.getApplicationInfo(packageName, 0).sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return dir;
    }

    /**
     * Keeps the text after the last slash, removes punctuation and spaces, then trims. Example:
     * "a/b/my game(1).apk" becomes "mygame1.apk".
     */
    private static String cleanFileName(String url) {
        int lastPosition = url.lastIndexOf("/");
        if (lastPosition >= 0) {
            url = url.substring(lastPosition + 1, url.length());
        }
        Pattern p = Pattern.compile("[`~!@#$%^&*()+=|{}':;',\\[\\]<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？ ]");
        Matcher m = p.matcher(url);
        return m.replaceAll("").trim();
    }

    @Override
    public String getDialogName() {
        return "UpgradeDialog";
    }

    /**
     * Any click other than cancel, including the resume button, restarts the download, hides the
     * buttons and sets the title to downloading.
     */
    @Override
    public void onClick(View view) {
        if (view == cancelButton) {
            dismiss();
            return;
        }
        startDownload();
        buttonLayout.setVisibility(View.GONE);
        titleView.setText("正在下载...");
    }
}
