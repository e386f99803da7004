package cn.sy233;

import android.app.Application;
import android.content.Context;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

/**
 * The download database: one xUtils DbManager shared by DownloadManager (client side) and
 * DownloaderService, which read and write the same UpdateInfo and DownloadInfo rows.
 */
public class DatabaseFactory {
    private static DbManager database;

    /**
     * Synchronized so that early callers on the client and service side open one DbManager, not
     * two.
     */
    public static synchronized DbManager create(Context context) {
        if (database == null) {
            // x.Ext.init needs the Application, so any Context may be passed in.
            x.Ext.init((Application) context.getApplicationContext());
            try {
                database = x.getDb(new DbManager.DaoConfig().setDbName("sy233_download.db").setDbVersion(1));
            } catch (DbException e) {
                // The failure is rethrown unchecked. database stays null, so the next call tries
                // to open it again.
                throw new IllegalStateException("can't open the download database", e);
            }
        }
        return database;
    }

    public static DbManager getDatabase(Context context) {
        return create(context);
    }
}
