package cn.sy233.sdk.publiccache;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * One key -> value row of the SDK's persistent cache (see CacheManager and PublicCacheDao).
 * Column names equal the field names; PublicCacheDao writes and reads by column name.
 */
@Table(name = "public_cache")
public class PublicCache {
    /**
     * Primary key of the row; rows are looked up by the key column.
     */
    @Column(name = "_id", isId = true)
    public long id;
    @Column(name = "key")
    public String key;
    @Column(name = "publicObj")
    public Object publicObj;
}
