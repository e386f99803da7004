package cn.sy233.sdk.download.impl;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import cn.sy233.ProgressUtils;
import cn.sy233.sdk.download.DownloadProgressInfo;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * Persisted by the xUtils database as table DownloadInfo, keyed by apkId.
 */
@Table(name = "DownloadInfo")
public class DownloadInfo implements Parcelable {

    /**
     * When network is unabled, then pause the download, also set {@link #mControl} flag.
     */
    public static final int PAUSE_BY_NETWORK = 1111;

    /**
     * Written and read as a raw int in the parcel, not as a boolean.
     */
    @Column(name = "isAutoInstall")
    public int isAutoInstall;

    @Column(name = "isNotifaction")
    public boolean isNotifaction = true;

    @Column(name = "isSdk")
    public boolean isSdk = false;

    /**
     * The URI used to start the download.
     */
    @Column(name = "mUri")
    public String mUri;

    /**
     * The index of downloadInfo
     */
    @Column(name = "mIndex")
    public int mIndex;


    @Column(name = "mFileName")
    public String mFileName;


    /**
     * The ETag header in the http response sent by the server.
     */
    @Column(name = "mETag")
    public String mETag;


    /**
     * Total size of the download
     */
    @Column(name = "mTotalBytes")
    public long mTotalBytes;


    /**
     * Number of bytes downloaded so far
     */
    @Column(name = "mCurrentBytes")
    public long mCurrentBytes;


    /**
     * Base time from which the retry time is computed
     */
    @Column(name = "mLastMod")
    public long mLastMod;


    /**
     * Current status of the download
     */
    public int mStatus;


    /**
     * Current control of the download
     */
    @Column(name = "mControl")
    public int mControl;


    /**
     * Number of failed attempts, used to grow the retry delay
     */
    @Column(name = "mNumFailed")
    public int mNumFailed = 0;

    /**
     * Fixed retry delay added to {@link #mLastMod} when positive
     */
    @Column(name = "mRetryAfter")
    public int mRetryAfter;

    /**
     * Number of times an URL has been redirected
     */
    @Column(name = "mRedirectCount")
    public int mRedirectCount;


    /**
     * This downloadInfo's unique id
     */
    @Column(isId = true, name = "apkId")
    public String apkId;

    /**
     * Random fuzz added to the retry delay.
     */
    @Column(name = "mFuzz")
    public int mFuzz;

    @Column(name = "name")
    public String name;

    @Column(name = "md5")
    public String md5 = "";

    @Column(name = "packageName")
    public String packageName = "";


    /**
     * Clears progress, control and retry state so the download starts over.
     */
    public void resetDownload() {
        mCurrentBytes = 0;
        mETag = "";
        mLastMod = 0;
        mStatus = 0;
        mControl = 0;
        mNumFailed = 0;
        mRetryAfter = 0;
        mRedirectCount = 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change to one must be
     * mirrored in the other or every later field is misread. packageName and mProgressInfo are not
     * carried across a parcel.
     */
    public DownloadInfo(Parcel in) {
        this.mUri = in.readString();
        this.mIndex = in.readInt();
        this.mFileName = in.readString();
        this.mETag = in.readString();
        this.mTotalBytes = in.readLong();
        this.mCurrentBytes = in.readLong();
        this.mLastMod = in.readLong();
        this.mStatus = in.readInt();
        this.mControl = in.readInt();
        this.mNumFailed = in.readInt();
        this.mRetryAfter = in.readInt();
        this.mRedirectCount = in.readInt();
        this.apkId = in.readString();
        this.mFuzz = in.readInt();
        this.name = in.readString();
        this.md5 = in.readString();
        this.isAutoInstall = in.readInt();
        this.isNotifaction = in.readInt() == 1;
        this.isSdk = in.readInt() == 1;
    }

    public DownloadInfo() {
    }

    /**
     * Fuzz lies in 0..1000 and spreads the retry delays of downloads that fail together.
     */
    public DownloadInfo(String apkId, String saveFileName, String packageName, String md5) {
        mFuzz = ProgressUtils.random.nextInt(1001);
        this.mFileName = saveFileName;
        this.packageName = packageName;
        this.apkId = apkId;
        this.md5 = md5;
    }

    // time at which a failed download may be retried; grows exponentially with the failures
    public long restartTime(long now) {
        if (mNumFailed == 0) {
            return now;
        }
        if (mRetryAfter > 0) {
            return mLastMod + mRetryAfter;
        }
        return mLastMod + 30 * (1000 + mFuzz) *
                (1 << (mNumFailed - 1));
    }


    @Override
    public String toString() {
        return "DownloadInfo{" +
                "mUri='" + mUri + '\'' +
                ", mIndex=" + mIndex +
                ", mFileName='" + mFileName + '\'' +
                ", mETag='" + mETag + '\'' +
                ", mTotalBytes=" + mTotalBytes +
                ", mCurrentBytes=" + mCurrentBytes +
                ", mLastMod=" + mLastMod +
                ", mStatus=" + mStatus +
                ", mControl=" + mControl +
                ", mNumFailed=" + mNumFailed +
                ", mRetryAfter=" + mRetryAfter +
                ", mRedirectCount=" + mRedirectCount +
                ", apkId=" + apkId +
                ", mFuzz=" + mFuzz +
                '}';
    }

    /**
     * Go through this downloadInfo and log its current values.
     */
    public void logVerboseInfo() {
        Log.v("LVLDL", "Service adding new entry");
        Log.v("LVLDL", "FILENAME: " + mFileName);
        Log.v("LVLDL", "URI     : " + mUri);
        Log.v("LVLDL", "FILENAME: " + mFileName);
        Log.v("LVLDL", "CONTROL : " + mControl);
        Log.v("LVLDL", "STATUS  : " + mStatus);
        Log.v("LVLDL", "FAILED_C: " + mNumFailed);
        Log.v("LVLDL", "RETRY_AF: " + mRetryAfter);
        Log.v("LVLDL", "REDIRECT: " + mRedirectCount);
        Log.v("LVLDL", "LAST_MOD: " + mLastMod);
        Log.v("LVLDL", "TOTAL   : " + mTotalBytes);
        Log.v("LVLDL", "CURRENT : " + mCurrentBytes);
        Log.v("LVLDL", "ETAG    : " + mETag);
    }


    /**
     * Throws ClassCastException for another type and NullPointerException for null or a null mUri
     * or apkId. hashCode is not overridden to match.
     */
    @Override
    public boolean equals(Object o) {
        DownloadInfo other = (DownloadInfo) o;
        return this.mUri.equals(other.mUri) && this.apkId.equals(other.apkId);
    }

    /**
     * No file descriptors are written to the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mUri);
        dest.writeInt(this.mIndex);
        dest.writeString(this.mFileName);
        dest.writeString(this.mETag);
        dest.writeLong(this.mTotalBytes);
        dest.writeLong(this.mCurrentBytes);
        dest.writeLong(this.mLastMod);
        dest.writeInt(this.mStatus);
        dest.writeInt(this.mControl);
        dest.writeInt(this.mNumFailed);
        dest.writeInt(this.mRetryAfter);
        dest.writeInt(this.mRedirectCount);
        dest.writeString(this.apkId);
        dest.writeInt(this.mFuzz);
        dest.writeString(this.name);
        dest.writeString(this.md5);
        dest.writeInt(this.isAutoInstall);
        dest.writeInt(isNotifaction ? 1 : 0);
        dest.writeInt(isSdk ? 1 : 0);
    }

    /**
     * Not a column and not parceled; it lives only in memory.
     */
    public DownloadProgressInfo mProgressInfo;

    public static final Creator<DownloadInfo> CREATOR = new Creator<DownloadInfo>() {
        @Override
        public DownloadInfo createFromParcel(Parcel source) {
            return new DownloadInfo(source);
        }

        @Override
        public DownloadInfo[] newArray(int size) {
            return new DownloadInfo[size];
        }
    };
}
