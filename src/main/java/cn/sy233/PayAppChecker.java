/*
 * Helpers around a companion payment app delivered as an asset: checking which packages are
 * installed, copying the bundled APK to external cache, and launching the system install or
 * uninstall screens. Each method is static and needs only a Context; copyPayApk writes the file
 * that installApk can then open by path.
 */
package cn.sy233;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PayAppChecker {

    /**
     * 检查支付APP是否已经安装且版本不低于3
     */
    public static boolean isPayAppInstalled(Context context) {
        boolean isInstalled = false;
        try {
            // A missing package throws NameNotFoundException, caught below, so the result stays
            // false. An installed package counts only with versionCode 3 or higher.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    "cn.sy233.pay", 0);
            if (packageInfo != null) {
                // 已安装
                isInstalled = 3 <= packageInfo.versionCode;
            } else {
                // 未安装
                isInstalled = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return isInstalled;
    }

    /**
     * 判断手机是否安装微信
     */
    public static boolean isWeChatInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean isInstalled = false;
        try {
            // This is the same lookup for another package, with no version requirement.
            PackageInfo packageInfo = pm.getPackageInfo("com.tencent.mm", 0);
            if (packageInfo != null) {
                // 已安装
                isInstalled = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return isInstalled;
    }

    /**
     * 复制Apk资源
     */
    public static boolean copyPayApk(Context context) {
        //得到应用的assets
        try (InputStream in = context.getAssets().open("sy233pay");
             OutputStream out = new FileOutputStream(new File(context.getExternalCacheDir(), "sy233pay.apk"))) {
            // Copies the bundled asset to sy233pay.apk in the external cache. Both streams close
            // automatically, and any I/O failure returns false.
            IoUtils.copyStream(in, out);
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
    public static void installApk(Context context, String filePath) {
        File file = new File(filePath);
        Intent i = new Intent();
        // A missing file is logged and nothing is launched.
        if (!file.exists()) {
            Logger.logError("installApkfailure, File does not exist");
            return;
        }
        // NEW_TASK lets a non-Activity context start the installer, and the read grant lets it
        // open the content URI from ApkFileProvider.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        i.setAction(Intent.ACTION_VIEW);
        i.setDataAndType(ApkFileProvider.uriFor(context, file), "application/vnd.android.package-archive");

        context.startActivity(i);
        Logger.logError("installApksuccess");
    }

    /**
     * 卸载APP
     * @param packageName
     */
    public static void uninstallApp(Context context, String packageName) {
        Uri packageUri = Uri.parse("package:"+packageName);
        // ACTION_DELETE with a package: URI opens the system uninstall prompt; it does not remove
        // the app by itself.
        Intent intent = new Intent(Intent.ACTION_DELETE,packageUri);
        context.startActivity(intent);

    }
}
