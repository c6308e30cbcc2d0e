package com.cydarix.nordicbleapp;

import java.text.DecimalFormat;

/**
 * All state is static, shared by every caller, and lasts for the whole process. A stored zero
 * means "no previous sample", so the first sample reports speed 0 and adds no distance.
 */
public class CyclingDecoder extends ParentDecoder {


	/**
	 * Distance in km is revolutions times 2.3 m divided by 1000.
	 */
	final static double WHEEL_CIRCUMFERENCE = 2.3; // 2300 mm in meters
	private static int mOldWheelRevolutions = 0;
	private static int mOldWheelEventTime = 0;
	private static double mDistance = 0.0;
	private static int mOldCrankRevolutions = 0;
	private static int mOldCrankEventTime = 0;

	static CyclingData decodeCSCValue(byte[] val) throws Exception {
		short[] cscValue = toShortArray(val);
		CyclingData cscData = new CyclingData();
		String cadence = null;
		boolean wheelRev = false;
		boolean crankRev = false;
		double CSCSpeed = 0.000000;
		int ExtraWheelRevolutions = 0;
		double deltaWheelTime = 0.000;
		DecimalFormat formatedCSC =null;

		if (null != cscValue) {

			short flags = cscValue[0];

			formatedCSC = new DecimalFormat("#0.00");

			wheelRev = (1 == (flags & 0x01)) ? true : false;
			crankRev = (2 == (flags & 0x02)) ? true : false;

			if (wheelRev) {
				// Wheel revolutions are read from elements 1-4 and the event time from elements
				// 5-6.
				int WheelRevolutions = ((cscValue[2] << 8) | (cscValue[3] << 16) | (cscValue[4] << 24) | cscValue[1])&0xFFFFFFFF;
				int WheelEventTime = ((cscValue[5] | (cscValue[6] << 8)) & 0xFFFF);

				if (0 != mOldWheelRevolutions) {
					ExtraWheelRevolutions = WheelRevolutions - mOldWheelRevolutions;
					mDistance += ((WHEEL_CIRCUMFERENCE * ExtraWheelRevolutions)/1000);
				}

				if (0 != mOldWheelEventTime) {
					// Event time counts in 1/1024 s and wraps at 16 bits. Speed is m/s times 3.6, e.g.
					// 2 revolutions over 1024 ticks gives 4.6 m/s, formatted as 16.56 km/h.
					deltaWheelTime = (((WheelEventTime - mOldWheelEventTime) & 0xFFFF)/1024.000);
				}
				if ((0 != ExtraWheelRevolutions) && (0 != deltaWheelTime))
					CSCSpeed = ((WHEEL_CIRCUMFERENCE * ExtraWheelRevolutions)/(deltaWheelTime))*(18.000/5.000);

				mOldWheelRevolutions = WheelRevolutions;
				mOldWheelEventTime = WheelEventTime;
				cscData.setSpeed(formatedCSC.format(CSCSpeed));
				cscData.setDistance(formatedCSC.format(mDistance));
			}
			else {
				cscData.setSpeed("n/a");
				cscData.setDistance("n/a");
			}
			// Crank data follows the wheel data at elements 7-10, or sits at 1-4 when wheel data is
			// absent: the crank count, then its event time.
			if (crankRev && wheelRev) {
				int CrankCount = ((cscValue[8] << 8) | cscValue[7]) & 0xFFFF;
				cadence = getCadence(CrankCount, ((cscValue[10] << 8) | cscValue[9]) & 0xFFFF);
				cscData.setCadence(cadence);
			} else if (crankRev){
				int CrankCount = ((cscValue[2] << 8) | cscValue[1]) & 0xFFFF;
				cadence = getCadence(CrankCount, ((cscValue[4] << 8) | cscValue[3]) & 0xFFFF);
				cscData.setCadence(cadence);
			} else {
				cscData.setCadence("n/a");
			}

		}
		else {
			cscData = null;
		}
		return cscData;
	}

	/**
	 * Crank revolutions per minute since the previous crank sample, 0 for the first one. Count and
	 * event time (1/1024 s) both wrap at 16 bits.
	 */
	private static String getCadence(int CrankCount, int CrankEventTime) {
		int cadence = 0;
		int deltaCrankTime = (CrankEventTime - mOldCrankEventTime) & 0xFFFF;
		if ((0 != mOldCrankEventTime) && (0 != deltaCrankTime))
			cadence = ((CrankCount - mOldCrankRevolutions) & 0xFFFF) * 60 * 1024 / deltaCrankTime;
		mOldCrankRevolutions = CrankCount;
		mOldCrankEventTime = CrankEventTime;
		return Integer.toString(cadence);
	}

}
