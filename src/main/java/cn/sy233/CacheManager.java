/*
 * Keeps key-value data in a HashMap mirrored into the PublicCache table through PublicCacheDao, so
 * reads are served from memory. The singleton must be created with init before getInstance returns
 * anything but null, and the constructor loads every stored record into the map. Writes update the
 * map first and persist only Serializable values, so other values live only in memory.
 */
package cn.sy233;

import android.content.Context;

import cn.sy233.sdk.publiccache.PublicCache;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CacheManager {
    private static CacheManager instance;
    private Context context;
    private PublicCacheDao dbHelper;
    private Map<String, PublicCache> cacheMap;

    /**
     * Only the first call's context is used; later calls return the existing instance unchanged.
     */
    public static synchronized CacheManager init(Context context) {
        if (instance == null) {
            instance = new CacheManager(context.getApplicationContext());
        }
        return instance;
    }

    public static synchronized CacheManager getInstance() {
        return instance;
    }

    private CacheManager(Context context) {
        this.context = context;
        cacheMap = new HashMap<String, PublicCache>();
        dbHelper = PublicCacheDao.getInstance(context);
        loadFromDisk();
    }
    /**
     * 从数据库读取所有自定义数据
     */
    private void loadFromDisk() {
        List<PublicCache> cacheList = dbHelper.queryAll(PublicCache.class);
        if(cacheList != null && cacheList.size() > 0){
            for(PublicCache cache : cacheList){
                // Records whose value came back null are deleted from storage rather than cached.
                if(cache.publicObj != null){
                    cacheMap.put(cache.key, cache);
                } else {
                    dbHelper.delete(cache);
                }
            }
        }
    }

    /**
     * 存放一条数据
     * @param key   key
     * @param value value
     */
    public void put(String key, Object value) {
        PublicCache cache = new PublicCache();
        cache.key = key;
        cache.publicObj = value;

        // When the key is already cached, a record carrying the key is passed to the DAO's delete
        // before the new one is inserted.
        if (cacheMap.containsKey(key)) {
            dbHelper.delete(cache);
        }
        cacheMap.put(key, cache);

        // A null value fails this test, so put(key, null) creates an entry only in memory;
        // getOrDefault then returns null for that key, not the default.
        if (value instanceof Serializable) {
            dbHelper.insert(cache);
        }
    }

    /**
     * 获取数据
     * @param key key
     * @param <T> 数据实体类型
     * @return 数据实体
     */
    public <T> T get(String key) {
        PublicCache cache = cacheMap.get(key);
        // The cast is unchecked: a caller asking for the wrong type gets a ClassCastException
        // where the result is assigned, not here.
        return cache == null ? null : (T) cache.publicObj;
    }

    /**
     * 获取数据，不存在时返回默认数据
     * @param key   key
     * @param def   默认数据
     * @param <T>   数据实体类型
     * @return      数据实体
     */
    public <T> T getOrDefault(String key, T def) {
        PublicCache cache = cacheMap.get(key);
        return cache != null ? (T) cache.publicObj : def;
    }

    /**
     * 移除某条数据
     * @param key key
     */
    public void remove(String key) {
        PublicCache cache = new PublicCache();
        cache.key = key;

        cacheMap.remove(key);
        dbHelper.delete(cache);
    }

    public void clear() {
        cacheMap.clear();
        dbHelper.deleteAll();
    }
}
