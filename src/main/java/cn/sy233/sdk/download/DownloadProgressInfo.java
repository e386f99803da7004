/*
 * Packs one download's progress snapshot into a Parcel and back. The public fields are filled by
 * the constructor or by unmarshalling, and apkId is set separately by the sender. Both directions
 * must list the fields in the same order.
 */
package cn.sy233.sdk.download;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One progress report of a download: bytes done of the total and its status code
 * (201 running, 200 done, 193 paused, 198 started, other codes errors, see ErrorMessages).
 */
public class DownloadProgressInfo implements Parcelable {
    /**
     * Left null by the public constructor; DownloadThread assigns it right after building a
     * report.
     */
    public String apkId;
    public long mOverallTotal;
    public long mOverallProgress;
    /**
     * DownloadThread passes 0 here and for the speed.
     */
    public long mTimeRemaining;
    public float mCurrentSpeed;
    public int mStatus;

    public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining,
                                float currentSpeed, int status) {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
        mTimeRemaining = timeRemaining;
        mCurrentSpeed = currentSpeed;
        mStatus = status;
    }

    /**
     * Reads apkId, the three longs, the float and the int in exactly the order writeToParcel
     * writes them; reordering either side shifts every later field.
     */
    protected DownloadProgressInfo(Parcel in) {
        apkId = in.readString();
        mOverallTotal = in.readLong();
        mOverallProgress = in.readLong();
        mTimeRemaining = in.readLong();
        mCurrentSpeed = in.readFloat();
        mStatus = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(apkId);
        dest.writeLong(mOverallTotal);
        dest.writeLong(mOverallProgress);
        dest.writeLong(mTimeRemaining);
        dest.writeFloat(mCurrentSpeed);
        dest.writeInt(mStatus);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable unmarshalling looks up this static CREATOR field, which rebuilds an instance
     * through the protected Parcel constructor.
     */
    public static final Creator<DownloadProgressInfo> CREATOR = new Creator<DownloadProgressInfo>() {
        @Override
        public DownloadProgressInfo createFromParcel(Parcel source) {
            return new DownloadProgressInfo(source);
        }

        @Override
        public DownloadProgressInfo[] newArray(int size) {
            return new DownloadProgressInfo[size];
        }
    };

    @Override
    public String toString() {
        // Shows only the id, progress over total and status; time and speed are left out.
        return "DownloadProgressInfo{apkId=" + apkId + ", " + mOverallProgress + "/" + mOverallTotal
                + ", status=" + mStatus + '}';
    }
}
