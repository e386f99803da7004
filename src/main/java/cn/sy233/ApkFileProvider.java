/*
 * Serves APK files from the app's external cache folder as content Uris, so another app such as
 * the package installer can read them. uriFor builds a Uri whose authority is the package name
 * plus ".apkprovider" and whose only path segment is the encoded file name. openFile resolves that
 * segment against getExternalCacheDir and opens the file read-only, whatever mode is asked. The
 * other provider calls store nothing.
 */
package cn.sy233;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lends the system installer an APK from the external cache folder: since Android 7 a file:// Uri
 * may not leave the app.
 */
public class ApkFileProvider extends ContentProvider {

    public static Uri uriFor(Context context, File file) {
        return Uri.parse("content://" + context.getPackageName() + ".apkprovider/" + Uri.encode(file.getName()));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(getContext().getExternalCacheDir(), uri.getLastPathSegment());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
