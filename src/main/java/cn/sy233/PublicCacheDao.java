/*
 * Stores PublicCache rows in SQLite through CacheDbHelper, mapping objects to columns by
 * reflection over xUtils Column and Table annotations. One shared instance, built from the
 * application context, owns the helper. Writes turn each non-id annotated field into a
 * ContentValues entry, reads rebuild objects with cursorToObject, and createTableSql derives the
 * schema. All three use the same type table, so a new type must be added to each. List, Map and
 * plain Object fields are kept as Java-serialized blobs.
 */
package cn.sy233;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import org.xutils.db.annotation.Column;
import cn.sy233.sdk.publiccache.PublicCache;
import org.xutils.db.annotation.Table;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.List;

public class PublicCacheDao
{
	/**
	 * Static but assigned only in the constructor, so it exists only after the first getInstance.
	 */
	private static CacheDbHelper dbHelper;
	private static PublicCacheDao instance;
	
	/**
	 * Synchronized so concurrent first calls build a single instance; the application context
	 * keeps an Activity from being held, and later calls ignore their context.
	 */
	public synchronized static PublicCacheDao getInstance(Context context)
    {
        if (instance == null) {
            instance = new PublicCacheDao(context.getApplicationContext());
        }
        return instance;
    }
	
	private PublicCacheDao(Context context)
    {
        dbHelper = new CacheDbHelper(context);
    }
	
	public long insert(PublicCache cache)
    {
        // The id field is left out of the values, so the row id comes from the _id autoincrement
        // column.
        return dbHelper.insert(getTableName(PublicCache.class), toContentValues(cache));
    }
	
	public <T> List<T> queryAll(Class<T> clazz)
    {
        // The table name always comes from PublicCache; clazz is only passed on to the helper.
        return dbHelper.query(getTableName(PublicCache.class), null, null, null, null, null, null, clazz);
    }
	
	public boolean delete(PublicCache cache)
    {
        // Matches on the key column, so every row with that key is removed.
        return dbHelper.delete(getTableName(PublicCache.class), "key=?", new String[]{cache.key});
    }
	
	public boolean deleteAll()
    {
        return dbHelper.delete(getTableName(PublicCache.class), "", new String[]{});
    }
	
	/**
	 * Fields are matched by simple type name, so only exactly int, long, String, boolean, double,
	 * float, byte, byte[], Map, List and Object are written. Boxed types, subclasses such as
	 * HashMap, and anything else are skipped silently, and inherited fields are not read.
	 */
	private ContentValues toContentValues(Object object)
    {
        ContentValues values = new ContentValues();

        try {
            Field[] fields = object.getClass().getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                Column column = field.getAnnotation(Column.class);
                if (column != null && !column.isId()) {
                    String key = column.name();
                    String type = field.getType().getSimpleName();
                    // The int test stands apart from the chain below; an int field matches none of
                    // the later names, so it is written once.
                    if (type.equals("int"))
                        values.put(key, field.getInt(object));

                    if (type.equals("long"))
                        values.put(key, field.getLong(object));
                    else if (type.equals("String"))
                        values.put(key, (String) field.get(object));
                    else if (type.equals("boolean")) {
                        values.put(key, field.getBoolean(object));
                    } else if (type.equals("double")) {
                        values.put(key, field.getDouble(object));
                    } else if (type.equals("float"))
                        values.put(key, field.getFloat(object));
                    else if (type.equals("byte")) {
                        values.put(key, field.getByte(object));
                    } else if (type.equals("byte[]"))
                        values.put(key, (byte[]) field.get(object));
                    else if (type.equals("Map"))
                        values.put(key, serialize(field.get(object)));
                    else if (type.equals("List"))
                        values.put(key, serialize(field.get(object)));
                    else if (type.equals("Object"))
                        values.put(key, serialize(field.get(object)));
                }
            }
        } catch (IllegalArgumentException e) {
            // On a reflection failure the values collected so far are still returned.
            Logger.logDebug("makeContentValues:" + e.getMessage());
        } catch (IllegalAccessException e) {
            Logger.logDebug("makeContentValues:" + e.getMessage());
        }

        return values;
    }
	
	/**
	 * Values are read by column.name(), as writes and the schema use it. Returns null if any step
	 * throws, including when there is no no-arg constructor.
	 */
	public static Object cursorToObject(Cursor cursor, Class clazz)
    {
        Object result = null;
        try {
            result = clazz.newInstance();
            Field[] fields = clazz.getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                Column column = field.getAnnotation(Column.class);
                if (column != null) {
                    if (column.isId()) {
                        // The id is always read from _id and set with setLong, so the id field
                        // must accept a long; any other type throws and the method returns null.
                        field.setLong(result, cursor.getLong(cursor.getColumnIndex("_id")));
                    } else {
                        String key = column.name();
                        String type = field.getType().getSimpleName();
                        // getColumnIndex gives -1 for a column absent from the result set.
                        int index = cursor.getColumnIndex(key);
                        if (type.equals("int"))
                            field.setInt(result, cursor.getInt(index));

                        if (type.equals("long"))
                            field.setLong(result, cursor.getLong(index));
                        else if (type.equals("String"))
                            field.set(result, cursor.getString(index));
                        else if (type.equals("boolean")) {
                            // Booleans come back from the stored INTEGER, with any nonzero value
                            // read as true.
                            field.setBoolean(result, cursor.getInt(index) != 0);
                        } else if (type.equals("double")) {
                            field.setDouble(result, cursor.getDouble(index));
                        } else if (type.equals("float")) {
                            field.setFloat(result, cursor.getFloat(index));
                        } else if (type.equals("byte")) {
                            field.setByte(result, (byte) cursor.getInt(index));
                        } else if (type.equals("byte[]"))
                            field.set(result, cursor.getBlob(index));
                        else if (type.equals("List")) {
                            // A null or unreadable blob makes deserialize return null, and the
                            // field keeps whatever the no-arg constructor gave it.
                            Object value = deserialize(cursor.getBlob(index));
                            if (value != null)
                                field.set(result, value);
                        } else if (type.equals("Map")) {
                            Object value = deserialize(cursor.getBlob(index));
                            if (value != null)
                                field.set(result, value);
                        } else if (type.equals("Object")) {
                            Object value = deserialize(cursor.getBlob(index));
                            if (value != null)
                                field.set(result, value);
                        }
                    }
                }
            }
            return result;
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
	
	/**
	 * Returns "" when the class has no Table annotation. The trailing comma of the last column is
	 * swapped for ");".
	 */
	public static String createTableSql(Class clazz)
    {
        StringBuilder sql = new StringBuilder();

        String table = getTableName(clazz);
        if (TextUtils.isEmpty(table))
            return "";

        sql.append("CREATE TABLE IF NOT EXISTS " + table);
        sql.append("(");
        Field[] fields = clazz.getDeclaredFields();
        for (Field field :
                fields) {
            field.setAccessible(true);
            Column column = field.getAnnotation(Column.class);
            if (column != null) {
                if (column.isId()) {
                    // The id column is always named _id whatever column.name() says, matching the
                    // lookup in cursorToObject.
                    sql.append("_id INTEGER PRIMARY KEY autoincrement,");
                } else {
                    String key = column.name();
                    String type = field.getType().getSimpleName();
                    // Integral types and boolean become INTEGER, double and float REAL, String
                    // TEXT, and byte[] plus the serialized types BLOB; unmatched types get no
                    // column.
                    if (type.equals("int"))
                        sql.append(key + " INTEGER,");

                    if (type.equals("long"))
                        sql.append(key + " INTEGER,");
                    else if (type.equals("String"))
                        sql.append(key + " TEXT,");
                    else if (type.equals("boolean")) {
                        sql.append(key + " INTEGER,");
                    } else if (type.equals("double")) {
                        sql.append(key + " REAL,");
                    } else if (type.equals("float"))
                        sql.append(key + " REAL,");
                    else if (type.equals("byte")) {
                        sql.append(key + " INTEGER,");
                    } else if (type.equals("byte[]"))
                        sql.append(key + " BLOB,");
                    else if (type.equals("Map"))
                        sql.append(key + " BLOB,");
                    else if (type.equals("List"))
                        sql.append(key + " BLOB,");
                    else if (type.equals("Object"))
                        sql.append(key + " BLOB,");
                }
            }
        }

        // Example: an id field plus a String column named name on table t gives CREATE TABLE IF
        // NOT EXISTS t(_id INTEGER PRIMARY KEY autoincrement,name TEXT);
        sql.replace(sql.length() - 1, sql.length(), ");");

        return sql.toString();
    }
	
	/**
	 * Also used by createTableSql, where the empty result stops table creation.
	 */
	public static String getTableName(Class clazz)
    {
        Table table = (Table) clazz.getAnnotation(Table.class);
        if (table != null)
            return table.name();
        return "";
    }

    /**
     * Returns an empty array, never null, when writing fails, for example for an object that is
     * not Serializable, and that empty blob is what gets stored.
     */
    public static byte[] serialize(Object object)
    {
        byte[] bytes = new byte[0];
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
            bytes = baos.toByteArray();
            oos.close();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
            bytes = new byte[0];
        }
        return bytes;
    }

    /**
     * Returns null for null input, an empty or corrupt blob, or a class that cannot be loaded.
     */
    public static Object deserialize(byte[] bytes)
    {
        Object object = null;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            ObjectInputStream ois = new ObjectInputStream(bais);
            object = ois.readObject();
            bais.close();
            ois.close();
        } catch (Exception e) {
            e.printStackTrace();
            object = null;
        }
        return object;
    }
}
