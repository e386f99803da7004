/*
 * On API 23 and above, checks write-storage and read-phone-state permissions when the view is
 * created. It requests any missing ones with request code 3333; if both are already held, it
 * reports onGranted 100 ms later. The first denied result ends the handling. If no rationale
 * should be shown, a settings prompt appears; otherwise onDenied is reported. If every result is
 * granted, onGranted is reported. Below API 23 this class fires no callback.
 */
package cn.sy233;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class CheckPermissionDialog extends BaseDialog {


    /**
     * May be null; each use checks it. The delayed grant reads it when the Runnable runs, not when
     * it is posted.
     */
    private PermissionCallback callback;

    public void setCallback(PermissionCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = activity
                    .checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int permissionPhone = activity
                    .checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            List<String> permissions = new ArrayList<>();
            // A negative check result (PERMISSION_DENIED) marks the permission as missing.
            if (permissionCheck < 0) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (permissionPhone < 0) {
                permissions.add(Manifest.permission.READ_PHONE_STATE);
            }
            if (permissions.size() > 0) {
                // Copies the missing permissions into the array that requestPermissions needs.
                String[] ps = new String[permissions.size()];
                for (int i = 0; i < permissions.size(); i++) {
                    ps[i] = permissions.get(i);
                }
                requestPermissions(ps, 3333);
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onGranted();
                        }
                    }
                }, 100);

            }

            // Logs only the storage check result.
            Logger.logDebug("checkSelfPermission" + permissionCheck);
        }
        // The view comes from BaseDialog; this class adds no layout of its own.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public String getDialogName() {
        return "CheckPermissionDialog";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (requestCode == 3333) {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        // When no rationale should be shown, the settings prompt appears; onDenied
                        // is then reported only after its button is tapped.
                        if (!shouldShowRequestPermissionRationale(permissions[i])) {
                            showSettingsDialog();
                            return;
                        }

                        if (callback != null) {
                            callback.onDenied();
                        }
                        return;
                    }
                }
                if (callback != null) {
                    callback.onGranted();
                }
            }
        }
    }

    private void showSettingsDialog() {
        // The cancel label is null and the dialog is not cancelable, so the "设置" button is the way
        // out.
        Dialog dialog = DialogUtils.createCustomDialog(activity, "为了游戏正常使用，请您前往设置赋予 (获取手机信息,读写手机存储权限) ", null, "设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the app settings and then reports onDenied, whatever the user later
                // changes there.
                openAppSettings();
                if (callback != null) {
                    callback.onDenied();
                }
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    protected void openAppSettings() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Targets this app's own details page through a "package" URI.
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    public interface PermissionCallback {
        void onGranted();

        void onDenied();
    }

}
