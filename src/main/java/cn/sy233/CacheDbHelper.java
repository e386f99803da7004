/*
 * Backs the SDK's cache with a SQLite database whose tables are generated by PublicCacheDao from
 * the classes in tableClasses. Each insert, update, query and delete opens the database, runs one
 * operation and closes it again in finally, so no handle is kept between calls. Failures are
 * logged and turned into sentinel results (-1, false or null) rather than thrown, except in query,
 * which catches only ClassCastException. Raising DB_VERSION makes onUpgrade drop and recreate
 * every listed table.
 */
package cn.sy233;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import cn.sy233.sdk.publiccache.PublicCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 提供数据缓存表
 */
class CacheDbHelper extends SQLiteOpenHelper {
    /**
     * 待缓存的表class
     */
    public static final Class[] tableClasses = new Class[]{
            PublicCache.class
    };

    private static final String DB_NAME = "imnet_cache";
    /**
     * Any increase triggers onUpgrade, which drops every table in tableClasses, so all cached rows
     * are lost on an upgrade.
     */
    private static final int DB_VERSION = 2;
    private static String TAG = "DbHelper";

    public CacheDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * 创建数据库
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        for (Class tableClass : tableClasses) {
            String sql = PublicCacheDao.createTableSql(tableClass);
            db.execSQL(sql);
        }
    }


    /**
     * Upgrades do not migrate data: each known table is dropped, skipping classes with no table
     * name, and onCreate then rebuilds the current schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (Class tableClass : tableClasses) {
            String tableName = PublicCacheDao.getTableName(tableClass);
            if (!TextUtils.isEmpty(tableName)) {
                String sql = "DROP TABLE IF EXISTS " + tableName;
                db.execSQL(sql);
            }
        }
        onCreate(db);
    }

    /**
     * Returns the new row id, or -1 when opening or inserting fails; SQLiteDatabase.insert itself
     * also reports a failed insert as -1.
     */
    public long insert(String table, ContentValues values) {
        long result = -1;
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            result = db.insert(table, null, values);
            return result;
        } catch (Exception e) {
            Logger.logError(" ERROR : insert->" + table + e.getMessage());
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * Returns the number of rows changed, which is 0 when whereClause matches nothing, or -1 when
     * an exception is logged.
     */
    public long update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        long result = -1;
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            result = db.update(table, values, whereClause, whereArgs);
            return result;
        } catch (Exception e) {
            Logger.logError(" ERROR : update->" + table + " : " + e.getMessage());
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * Maps each row through PublicCacheDao.cursorToObject and drops rows it turns into null. The
     * list stays null until the first row arrives, so a query with no rows returns null, not an
     * empty list, and callers must null-check. Only ClassCastException is caught here; other
     * exceptions still propagate after the cursor and database are closed.
     */
    public List query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, Class clazz) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        List result = null;
        try {
            db = getReadableDatabase();
            cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
            while (cursor.moveToNext()) {
                if (result == null) {
                    // Sized from the cursor's row count, so the list does not grow while rows are
                    // added.
                    result = new ArrayList(cursor.getCount());
                }
                Object object = PublicCacheDao.cursorToObject(cursor, clazz);
                if (object != null) {
                    result.add(object);
                }
            }
        } catch (ClassCastException e) {
            Logger.logError(" ERROR : find->" + table + " : " + e.getMessage());
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * True means the delete ran without an exception, even when no row matched; the deleted row
     * count is discarded.
     */
    public boolean delete(String table, String whereClause, String[] whereArgs) {
        boolean result = false;
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            db.delete(table, whereClause, whereArgs);
            result = true;
        } catch (Exception e) {
            Logger.logError(" ERROR : delete->" + table + " : " + e.getMessage());
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }
}
