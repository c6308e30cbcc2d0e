/*
 * Parcelable carrier for one cycling sample, with speed, cadence and distance kept as display
 * strings.
 */
package com.cydarix.nordicbleapp;

import android.os.Parcel;
import android.os.Parcelable;

public class CyclingData implements Parcelable {
	private String mSpeed;
	private String mCadence;
	private String mDistance;

	/**
	 * All fields stay null until a setter fills them.
	 */
	public CyclingData() {
		mSpeed = null;
		mCadence = null;
		mDistance = null;
	}

	public CyclingData(Parcel in) {
		readFromPracel(in);
	}

	public void setSpeed(String speed) {
		mSpeed = speed;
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
	 * The read order must match writeToParcel: speed, cadence, distance.
	 */
	private void readFromPracel(Parcel in) {
		mSpeed = in.readString();
		mCadence = in.readString();
		mDistance = in.readString();
	}
	/**
	 * Static creator that Android uses to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<CyclingData> CREATOR
	= new Parcelable.Creator<CyclingData>() {
		public CyclingData createFromParcel(Parcel in) {
			return new CyclingData(in);
		}

		public CyclingData[] newArray(int size) {
			return new CyclingData[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mSpeed);
		dest.writeString(mCadence);
		dest.writeString(mDistance);
	}

}
