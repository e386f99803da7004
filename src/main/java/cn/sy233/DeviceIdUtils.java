/*
 * Resolves a device identifier by trying several sources in order. It first queries a content
 * provider. If that yields nothing, it reads a cached header UUID and the UTDID. When write access
 * to external storage is granted, it either reads an id from a file there or creates that file
 * holding the header UUID, or the UTDID if that is empty. The last fallback is the header UUID,
 * then the UTDID.
 */
package cn.sy233;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import com.ta.utdid2.device.UTDevice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DeviceIdUtils {
    public static String getDeviceId(Context context) {
        ContentResolver cr = context.getContentResolver();

        String deviceId = null;
        // A null cursor, an empty cursor or a RuntimeException from the query all leave deviceId
        // null, so the fallback path below runs.
        try {
            Uri uri = Uri.parse("content://com.imnet.sy233/uuid");
            Cursor cursor = cr.query(uri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    deviceId = cursor.getString(0);
                }
                cursor.close();
            }
        } catch (RuntimeException e) {
        }

        if (TextUtils.isEmpty(deviceId)) {
            String utdid = UTDevice.getUtdid(context);
            String deviceId4G = Settings.System.getString(context.getContentResolver(), "mqBRboGZkQPcAkyk");
            if (!TextUtils.isEmpty(deviceId4G)) {
                // the setting is read but not used as the device id
            }
            // The singleton is initialized here on demand so that the HeaderUUID lookup below has
            // an instance to read from.
            if(CacheManager.getInstance() == null){
                CacheManager.init(context);
            }
            String headerUUID = CacheManager.getInstance().get("HeaderUUID");
            boolean permission = true;
            // Below API 23, permission is granted at install time, so permission stays true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int permissionCheck = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                permission = (permissionCheck == PackageManager.PERMISSION_GRANTED);
                Logger.logDebug("checkSelfPermission" + permission);
            }
            if(permission) {
                try {
                    File saddle = new File(Environment.getExternalStorageDirectory(), "Android/system_ch");
                    // If the file exists, its contents become deviceId. If it doesn't, the file is
                    // created with the header UUID or UTDID, but deviceId stays empty for this
                    // call and the fallback below supplies the same value.
                    if (saddle.exists()) {
                        FileInputStream in = null;
                        try {
                            in = new FileInputStream(saddle);
                            deviceId = IoUtils.readUtf8String(in);
                        } finally {
                            IoUtils.closeStream(in);
                        }
                    } else {
                        FileOutputStream out = null;
                        try {
                            out = new FileOutputStream(saddle);
                            IoUtils.writeString(out, TextUtils.isEmpty(headerUUID) ? utdid : headerUUID);
                        } finally {
                            IoUtils.closeStream(out);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (TextUtils.isEmpty(deviceId)) {
                if(TextUtils.isEmpty(headerUUID)){
                    deviceId = utdid;
                }else{
                    deviceId = headerUUID;
                }
            }
        }
        return deviceId;
    }
}
