/*
 * Parcelable holder for one blood pressure reading, so it can travel in an Intent or Bundle. All
 * six fields are kept as display strings. writeToParcel and readFromPracel must handle the fields
 * in the same order.
 */
package com.cydarix.nordicbleapp;

import android.os.Parcel;
import android.os.Parcelable;

public class BloodPressureData implements Parcelable {
	private String mSystolic;
	private String mDiastolic;
	private String mMAP;
	private String mDate;
	private String mTime;
	private String mPulse;

	/**
	 * Every field stays null until a setter fills it, and null strings survive a round trip
	 * through the Parcel.
	 */
	public BloodPressureData() {
		mSystolic = null;
		mDiastolic = null;
		mMAP = null;
		mDate = null;
		mTime = null;
		mPulse = null;
	}

	public BloodPressureData(Parcel in) {
		readFromPracel(in);
	}

	public void setSystolic(String Systolic) {
		mSystolic = Systolic;
	}

	public void setDiastolic(String Diastolic) {
		mDiastolic = Diastolic;
	}

	public void setMAP(String MAP) {
		mMAP = MAP;
	}

	public void setDate(String TimeStamp) {
		mDate = TimeStamp;
	}

	public void setTime(String TimeStamp) {
		mTime = TimeStamp;
	}

	public void setPulse(String Pulse) {
		mPulse = Pulse;
	}

	public String getSystolic() {
		return mSystolic;
	}

	public String getDiastolic() {
		return mDiastolic;
	}

	public String getMAP() {
		return mMAP;
	}

	public String getDate() {
		return mDate;
	}

	public String getTime() {
		return mTime;
	}

	public String getPulse() {
		return mPulse;
	}

	/**
	 * The order must match writeToParcel exactly: systolic, diastolic, MAP, date, time, pulse.
	 * Reordering one side makes values land in the wrong fields.
	 */
	private void readFromPracel(Parcel in) {
		mSystolic = in.readString();
		mDiastolic = in.readString();
		mMAP = in.readString();
		mDate = in.readString();
		mTime = in.readString();
		mPulse = in.readString();
	}
	/**
	 * Android rebuilds parcels through this static field, and createFromParcel goes through the
	 * Parcel constructor.
	 */
	public static final Parcelable.Creator<BloodPressureData> CREATOR
	= new Parcelable.Creator<BloodPressureData>() {
		public BloodPressureData createFromParcel(Parcel in) {
			return new BloodPressureData(in);
		}

		public BloodPressureData[] newArray(int size) {
			return new BloodPressureData[size];
		}
	};

	public int describeContents() {
		// Zero flags, because no file descriptors are written.
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mSystolic);
		dest.writeString(mDiastolic);
		dest.writeString(mMAP);
		dest.writeString(mDate);
		dest.writeString(mTime);
		dest.writeString(mPulse);
	}
}
