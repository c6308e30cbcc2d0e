/*
 * Holds one decoded glucose measurement as display-ready strings and lets it travel between
 * activities as a Parcelable. Setters fill the fields and getters read them back unchanged.
 * writeToParcel writes the eight fields in a fixed order, and CREATOR rebuilds an object through
 * the Parcel constructor, which reads them back in that same order.
 */
package com.cydarix.nordicbleapp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class is used to store Glucose Measurement values.
 *
 */
public class GlucoseMeasurementData implements Parcelable {

    /**
     * Every field is a String and stays null until its setter runs; Parcel writeString and
     * readString carry null values through unchanged.
     */
    private String mSeqNum = null;
    private String mBaseTime = null;
    private String mGlucoseConcentration = null;
    private String mGlucoseConcentrationUnit = null;
    private String mTimeOffset = null;
    private String mSampleType = null;
    private String mSampleLocation = null;
    private String mSensorStatus = null;

    public GlucoseMeasurementData() {
    }

    /**
     * Called by CREATOR to rebuild an instance from a parcel produced by writeToParcel.
     */
    public GlucoseMeasurementData(Parcel in) {
        readFromPracel(in);
    }

    public void setSequenceNumber(String seqNum) {
        mSeqNum = seqNum;
    }

    public void setBaseTime(String baseTime) {
        mBaseTime = baseTime;
    }

    public void setTimeOffset(String timeOffset) {
        mTimeOffset = timeOffset;
    }

    public void setGlucoseConcentration(String glucoseConcentration) {
        mGlucoseConcentration = glucoseConcentration;
    }

    public void setGlucoseConcentrationUnit(String glucoseConcentrationUnit) {
        mGlucoseConcentrationUnit = glucoseConcentrationUnit;
    }

    public void setSampleType(String sampleType) {
        mSampleType = sampleType;
    }

    public void setSampleLocation(String sampleLocation) {
        mSampleLocation = sampleLocation;
    }

    public void setSensorStatus(String sensorStatus) {
        mSensorStatus = sensorStatus;
    }

    public String getSequenceNumber() {
        return mSeqNum;
    }

    public String getBaseTime() {
        return mBaseTime;
    }

    public String getTimeOffset() {
        return mTimeOffset;
    }

    public String getGlucoseConcentration() {
        return mGlucoseConcentration;
    }

    public String getGlucoseConcentrationUnit() {
        return mGlucoseConcentrationUnit;
    }

    public String getSampleLocation() {
        return mSampleLocation;
    }

    public String getSampleType() {
        return mSampleType;
    }

    public String getSensorStatus() {
        return mSensorStatus;
    }

    /**
     * Reads must follow writeToParcel's order exactly, because a Parcel stores values by position,
     * not by name; here time offset comes before concentration and location before type. Swapping
     * two reads would put each value silently into the other's field.
     */
    private void readFromPracel(Parcel in) {
        mSeqNum = in.readString();
        mBaseTime = in.readString();
        mTimeOffset = in.readString();
        mGlucoseConcentration = in.readString();
        mGlucoseConcentrationUnit = in.readString();
        mSampleLocation = in.readString();
        mSampleType = in.readString();
        mSensorStatus = in.readString();
    }

    @Override
    public int describeContents() {
        // The content holds only strings and no file descriptors, so no special flags are
        // reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mSeqNum);
        dest.writeString(mBaseTime);
        dest.writeString(mTimeOffset);
        dest.writeString(mGlucoseConcentration);
        dest.writeString(mGlucoseConcentrationUnit);
        dest.writeString(mSampleLocation);
        dest.writeString(mSampleType);
        dest.writeString(mSensorStatus);
    }

    /**
     * Android unmarshals a Parcelable through a public static field named exactly CREATOR;
     * newArray only allocates an array of the requested size filled with nulls.
     */
    public static final Parcelable.Creator<GlucoseMeasurementData> CREATOR = new Parcelable.Creator<GlucoseMeasurementData>() {
        public GlucoseMeasurementData createFromParcel(Parcel in) {
            return new GlucoseMeasurementData(in);
        }

        public GlucoseMeasurementData[] newArray(int size) {
            return new GlucoseMeasurementData[size];
        }
    };

}
