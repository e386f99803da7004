/*
 * Database row, keyed by gameId, describing an available update for a game or SDK package, with
 * download location, size, md5 and flags. The database layer maps the annotated fields to columns,
 * and copy() yields a detached record. Equality and hashing use only packageName and gameId, so
 * two records with different states or URLs still match.
 */
package cn.sy233.sdk.datamanager;

import cn.sy233.sdk.download.impl.DownloadInfo;

import java.io.Serializable;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "UpdateInfo")
public class UpdateInfo implements Serializable {

    @Column(name = "packageName")
    public String packageName = "";

    @Column(name = "downloadUrl")
    public String downloadUrl = "";

    @Column(name = "state")
    public int state;

    @Column(name = "fileSize")
    public long fileSize;

    @Column(name = "buildNo")
    public int buildNo;

    @Column(isId = true, name = "gameId")
    public String gameId = "";

    /**
     * Without a Column annotation the database layer does not store this; it lives only in memory.
     */
    public DownloadInfo downloadInfo;

    @Column(name = "gameName")
    public String gameName = "";

    @Column(name = "md5")
    public String md5 = "";

    @Column(name = "filePath")
    public String filePath = "";

    @Column(name = "versionDesc")
    public String versionDesc = "";

    @Column(name = "isSdk")
    public boolean isSdk = false;

    @Column(name = "isPatch")
    public boolean isPatch = false;

    @Column(name = "forceUpdate")
    public boolean forceUpdate = false;

    /**
     * Copies field by field; downloadInfo is a reference copy, so both records share one
     * DownloadInfo. buildNo, versionDesc and forceUpdate are not assigned and keep their defaults
     * in the copy.
     */
    public UpdateInfo copy() {
        UpdateInfo updateInfo = new UpdateInfo();
        updateInfo.packageName = this.packageName;
        updateInfo.downloadUrl = this.downloadUrl;
        updateInfo.state = this.state;
        updateInfo.fileSize = this.fileSize;
        updateInfo.gameId = this.gameId;
        updateInfo.downloadInfo = this.downloadInfo;
        updateInfo.gameName = this.gameName;
        updateInfo.md5 = this.md5;
        updateInfo.fileSize = this.fileSize;
        updateInfo.filePath = this.filePath;
        updateInfo.isSdk = this.isSdk;
        updateInfo.isPatch = this.isPatch;
        return updateInfo;
    }


    /**
     * Null-tolerant comparison of packageName and gameId: two nulls match, a null and a value do
     * not.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UpdateInfo that = (UpdateInfo) o;

        if (packageName != null ? !packageName.equals(that.packageName) : that.packageName != null)
            return false;
        if (gameId != null ? !gameId.equals(that.gameId) : that.gameId != null)
            return false;
        return !(packageName != null ? !packageName.equals(that.packageName) : that.packageName != null);

    }

    /**
     * Hashes the same fields that equals compares, so equal records land in the same hash bucket.
     */
    @Override
    public int hashCode() {
        int result = packageName != null ? packageName.hashCode() : 0;
        result = 31 * result + (gameId != null ? gameId.hashCode() : 0);
        result = 31 * result + (packageName != null ? packageName.hashCode() : 0);
        return result;
    }
}
