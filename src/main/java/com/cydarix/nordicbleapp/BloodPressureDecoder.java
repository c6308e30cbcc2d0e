/*
 * Decodes blood pressure payloads into rounded mmHg strings. The bytes pass through toShortArray,
 * and the flags element selects the units and the optional fields. Each pressure is read as a
 * 16-bit SFLOAT by convertSFloatToFloat.
 */
package com.cydarix.nordicbleapp;

public class BloodPressureDecoder extends ParentDecoder {

	public BloodPressureDecoder() {
	}

	static String decodeCuffPressureValue(byte[] val) throws Exception {
		short[] MeasuredData = toShortArray(val);
		float CuffPressure = 0;
		boolean kPa = false;
		String cuffPressureValue = null;

		if (null != MeasuredData) {
			// MeasuredData [0] = Flag, MSB[8-11] = Exponent, LSB[0-7]SB =
			// Mantissa
			short flags = MeasuredData[0];
			// When flag bit 0 is set the value is in kPa, and it is scaled by 7.5 to mmHg; for
			// example, 16.0 kPa gives 120.
			kPa = (1 == (flags & 0x01)) ? true : false;

			CuffPressure = convertSFloatToFloat(MeasuredData[2], MeasuredData[1]);
			if (kPa) {
				CuffPressure = (float) (CuffPressure * 7.500);
			}
			cuffPressureValue = Integer.toString(Math.round(CuffPressure));
		}
		// Returns null when toShortArray yields null.
		return cuffPressureValue;
	}

	static BloodPressureData decodeBPValue(byte[] val) throws Exception {
		short[] MeasuredData = toShortArray(val);
		float Systolic = 0, Diastolic = 0, MAP = 0, Pulse = 0;
		boolean kPa = false;
		boolean timestamp = false;
		boolean pulserate = false;
		BloodPressureData bpValue = null;
		String TimeStamp = null;

		if (null != MeasuredData) {
			// MeasuredData [0] = Flag, MSB[8-11] = Exponent, LSB[0-7]SB =
			// Mantissa
			short flags = MeasuredData[0];
			// Bits 0, 1 and 2 of the flags mean, in turn, kPa units, a timestamp present and a
			// pulse rate present.
			kPa = (1 == (flags & 0x01)) ? true : false;
			timestamp = (2 == (flags & 0x02)) ? true : false;
			pulserate = (4 == (flags & 0x04)) ? true : false;

			Systolic = convertSFloatToFloat(MeasuredData[2], MeasuredData[1]);
			Diastolic = convertSFloatToFloat(MeasuredData[4], MeasuredData[3]);
			MAP = convertSFloatToFloat(MeasuredData[6], MeasuredData[5]);
			if (kPa) {
				Systolic = (float) (Systolic * 7.500);
				Diastolic = (float) (Diastolic * 7.500);
				MAP = (float) (MAP * 7.500);
			}
			if (timestamp) {
				// The year spans two elements, low byte first: 0xDC at element 7 and 0x07 at
				// element 8 give 2012.
				int year = (((MeasuredData[8] << 8) & 0xFFFF) | MeasuredData[7]);

				year = year & 0xFFFF;
				// Built as day.month.year hour:minute; element 13 is not read.
				TimeStamp = convertToTwodigits(Short.toString(MeasuredData[10])) + "."
						+ convertToTwodigits(Short.toString(MeasuredData[9])) + "."
						+ convertToTwodigits(Integer.toString(year)) + " "
						+ convertToTwodigits(Short.toString(MeasuredData[11])) + ":"
						+ convertToTwodigits(Short.toString(MeasuredData[12]));
			}

			// A timestamp takes elements 7 to 13, so the pulse moves from 7-8 to 14-15. The pulse
			// is never scaled by the kPa factor.
			if (pulserate && timestamp) {
				Pulse = convertSFloatToFloat(MeasuredData[15], MeasuredData[14]);
			} else if (pulserate) {
				Pulse = convertSFloatToFloat(MeasuredData[8], MeasuredData[7]);
			} else {
				Pulse = 0;
			}
			bpValue = new BloodPressureData();
			bpValue.setSystolic(Integer.toString(Math.round(Systolic)));
			bpValue.setDiastolic(Integer.toString(Math.round(Diastolic)));
			bpValue.setMAP(Integer.toString(Math.round(MAP)));
			if (timestamp) {
				// The fixed split at offsets 8 and 9 assumes each part of TimeStamp is exactly two
				// characters.
				bpValue.setDate(TimeStamp.substring(0,8));
				bpValue.setTime(TimeStamp.substring(9));

			}
			else {
				bpValue.setDate("n/a");
				bpValue.setTime("n/a");
			}
			if (pulserate) {
				bpValue.setPulse(Integer.toString(Math.round(Pulse)));
			}
			else {
				bpValue.setPulse("n/a");
			}
		}
		return bpValue;
	}

	static float convertSFloatToFloat(short upper, short lower) {
		int  mantissa = upper & 0xFF;
		mantissa = mantissa<<8;
		mantissa = mantissa | lower;
		// Keeps the low 12 bits as an unsigned mantissa, while the top nibble of upper holds the
		// exponent.
		mantissa = mantissa&0x0FFF;

		int exponent = (upper >> 4)&0x000F;
		// Exponent nibbles 8 to 15 become -8 to -1. For example, upper 0xF0 and lower 0x7B give
		// 123 × 10^-1 = 12.3.
		if(exponent > 7)
		{
		exponent = 16 - exponent;
		exponent = exponent * -1;
		}

		float realVal = (float) (mantissa * Math.pow(10, exponent));
		return realVal;
	}

}
