/*
 * Holds one decoded running reading as three display-ready strings for speed, cadence and
 * distance, and makes it Parcelable so it can travel in an Intent or a Bundle. Serialization
 * writes and reads the fields in one fixed order: speed, then cadence, then distance.
 */
package com.cydarix.nordicbleapp;

import android.os.Parcel;
import android.os.Parcelable;

public class RunningData implements Parcelable {

    /**
     * Each of the three fields may remain null, and writeString and readString carry a null value
     * through unchanged.
     */
    private String mSpeed = null;

    private String mCadence = null;

    private String mDistance = null;

    public RunningData() {
    }

    /**
     * CREATOR uses this constructor to rebuild an instance from a parcel.
     */
    public RunningData(Parcel in) {
        readFromPracel(in);
    }

    public void setSpeed(String Speed) {
        mSpeed = Speed;
    }

    public void setCadence(String Cadence) {
        mCadence = Cadence;
    }

    public void setDistance(String Distance) {
        mDistance = Distance;
    }

    public String getSpeed() {
        return mSpeed;
    }

    public String getCadence() {
        return mCadence;
    }

    public String getDistance() {
        return mDistance;
    }

    /**
     * The read order must match writeToParcel exactly, otherwise the values arrive in the wrong
     * fields.
     */
    private void readFromPracel(Parcel in) {
        mSpeed = in.readString();
        mCadence = in.readString();
        mDistance = in.readString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mSpeed);
        dest.writeString(mCadence);
        dest.writeString(mDistance);
    }

    public static final Parcelable.Creator<RunningData> CREATOR =
            new Parcelable.Creator<RunningData>() {
                @Override
                public RunningData createFromParcel(Parcel in) {
                    return new RunningData(in);
                }

                @Override
                public RunningData[] newArray(int size) {
                    return new RunningData[size];
                }
            };
}
