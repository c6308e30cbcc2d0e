package com.cydarix.nordicbleapp;

import android.util.Log;

import java.text.DecimalFormat;

/**
 * Decodes Glucose Measurement and indication packets that toShortArray has turned into short
 * arrays. Index 0 is the first byte received.
 */
public class GlucoseDecoder extends ParentDecoder {
	private static final String	TAG = "GlucoseDecoder";
	
	
	
	/**
	 * Get String representation of the Glucose Measurements-> Sample Type field
	 * @param key The Option field
	 * @return String representation of the Sample Type field or NULL if the field is outside range.
	 */
	static String getGlucoseTypeValue(int key) {
		// Any key not listed here, including 0 and 0x0B and above, gives null. Callers pass that
		// null on unchanged.
		String result = null;
		switch (key) {
		case 0x01:
			result = "Capillary Whole";
			break;
			
		case 0x02:
			result = "Capillary Plasma";
			break;
			
		case 0x03:
			result = "Venous Whole";
			break;
			
		case 0x04:
			result = "Venous Plasma";
			break;
			
		case 0x05:
			result = "Arterial Whole";
			break;
			
		case 0x06:
			result = "Arterial Plasma";
			break;
			
		case 0x07:
			result = "Undetermined Whole";
			break;
			
		case 0x08:
			result = "Undetermined Plasma";
			break;
			
		case 0x09:
			result = "Interstitial Fluid";
			break;
			
		case 0x0A:
			result = "Control Solution";
			break;
		}
		return result;
	}

	/**
	 * Get String representation of the Glucose Measurements-> Sample Location field
	 * @param key The Option field
	 * @return String representation of the Sample Location field or NULL if the field is outside range.
	 */
	static String getGlucoseLocationValue(int key) {
		// Only 1 to 4 and 0x0F have names. Keys 0 and 5 to 14 give null.
		String result = null;
		switch (key) {
		case 1:
			result = "Finger";
			break;
			
		case 2:
			result = "Alternate Site";
			break;
			
		case 3:
			result = "Earlobe";
			break;
			
		case 4:
			result = "Control";
			break;
		case 0x0f:
			result = "n/a";
			break;
		}
		return result;
	}
	
	/**
	 * Returns true only for exactly four entries equal to 0x06, 0x00, 0x01, 0x01, in that order.
	 * Any other length gives false and is logged.
	 */
	static boolean isIndicationValueSuccessful(byte[] values) throws Exception {
		boolean result = false;
		short[] glucoseIndicationSuccessValue = new short[4];
		short[] glucoseIndicationValue = toShortArray(values);
		/*
		 * Following represents the expected successful Indication value
		 * Arg1 - Op Code
		 * Arg2 - Null
		 * Arg3 - Response for Op Code
		 * Arg4 - Response code
		 * All arguments are of 8 bits
		 */
		glucoseIndicationSuccessValue[0] = 0x06;
		// Index 1 is never assigned, so it keeps the array default of 0 and matches the null
		// operand byte.
		glucoseIndicationSuccessValue[2] = 0x01;
		glucoseIndicationSuccessValue[3] = 0x01; 
		
		int length = glucoseIndicationValue.length;
		if(length == 4) {
			for(int i=0; i<length; i++) {
				if(glucoseIndicationValue[i] != glucoseIndicationSuccessValue[i]) {
					Log.e(TAG, "Indication value is unexpected" );
					return result;
				}
			}
			Log.e(TAG, "Indication value is successful" );
			result = true;
		} else {
			Log.e(TAG, "Indication length is unexpected");
		}
		return result;
	}

	/**
	 * Packet layout: flags at 0, then sequence number at 1-2 and year at 3-4, both little-endian.
	 * Month is at 5, day at 6, hour at 7 and minute at 8; index 9 is not read. The optional time
	 * offset is at 10-11, followed by the concentration and then the type/location byte. Returns
	 * null only when toShortArray gives null.
	 */
	static GlucoseMeasurementData decodeGlucoseMeasurementValue(byte[] value) throws Exception {
		short[] glucoseMeasurementValue = toShortArray(value);
		GlucoseMeasurementData result = null;
		
		/*
		 * Initialize all variables.
		 */
		//Time Offset Present bit
		boolean timeOffset = false;
		//GlucoseConcentrationTypeSampleLocationPresent bit
		boolean gcTypeSampleLocation = false;
		//Unit kg/l or mol/l
		boolean kgUnit = false; //false means moles unit
		// Flag bit 2 sets exactly one of kgUnit and molUnit, so one of the two conversion branches
		// below always runs.
		boolean molUnit = false;
		//Status Annunciation present bit
		boolean statusPresent = false; 
		
		int sequenceNo = 0;
		//Holds the full basetime
		String basetime = null;
		//Time offset
		int timeOffsetVal = 0;
		//concentration for the glucose level reading
		String gc_givenUnit = null;
		String gc_unit = null;
		//key for sample type
		int type = 0;
		//key for sample location
		int locationType = 0;
		
		//Check if received byte array is valid
		if(glucoseMeasurementValue != null) {
			/*********************************************/
			/* Detect which fields are present or not *
			/*********************************************/
			//Get control field flags
			short controlFlags = glucoseMeasurementValue[0];

			//Check if time fields are in the packet
			if((controlFlags & 0x01) == 0x01) {
				Log.e(TAG, "Time Offset Present");
				timeOffset = true;
			}
			//Check if glucose concentration type and sample location present
			if((controlFlags & 0x02) == 0x02) {
				Log.e(TAG, "Glucose Concentration, Type and Sample Location Present");
				gcTypeSampleLocation = true;
			}
			//Check if glucose measurement unit is kg/l or mol/l
			if((controlFlags & 0x04) == 0x04) {
				Log.e(TAG, "unit is mol/L");
				molUnit  = true;
			} else {
				Log.e(TAG, "unit is kg/L");
				kgUnit = true;
			}
			//Check Sensor status annunciation
			if((controlFlags & 0x08) == 0x08) {
				Log.e(TAG, "Sensor Status Present");
				statusPresent = true;
			}
			
			/********************************** 
			 * Get the values from the byte array *
			 **********************************/
			//Get sequence number
			sequenceNo = ((glucoseMeasurementValue[2] <<8) | glucoseMeasurementValue[1]) & 0xFFFF;
			Log.e(TAG, "Sequence No. " + sequenceNo );
			//Get full basetime
			int year =  ((glucoseMeasurementValue[4] <<8) | glucoseMeasurementValue[3]) & 0xFFFF;
			Log.e(TAG, "Basetime Year: " + year);
			// Built as "day.month.year hour:minute". Index 6 is the day and index 5 the month, so
			// they are read out of wire order.
			basetime = convertToTwodigits(Short.toString(glucoseMeasurementValue[6])) + "." + convertToTwodigits(Short.toString(glucoseMeasurementValue[5])) + "." + convertToTwodigits(Integer.toString(year)) 
			+ " " + convertToTwodigits(Short.toString(glucoseMeasurementValue[7])) + ":" + convertToTwodigits(Short.toString(glucoseMeasurementValue[8]));
			Log.e(TAG, "Full Basetime: " + basetime);
			//Get time offset if present
			if(timeOffset) {
				// Read only when flag bit 0 is set. Its two bytes move the concentration and type
				// fields two places later.
				timeOffsetVal = ((glucoseMeasurementValue[11] <<8) | glucoseMeasurementValue[10]) & 0xFFFF;
				Log.e(TAG, "TimeOffset :" + timeOffsetVal);
			}
			//Get Glucose concentration, Type and SampleLocation if present
			if(gcTypeSampleLocation && timeOffset) {
				/*
				 * Get the SFLOAT format. 
				 * 0x1234 SFLOAT value
				 * MSB part is 0x12.
				 * LSB part is 0x34.
				 * to get mantissa apply (0x requires for binary buffer)
				 * (0x[12] << 8) | 0x[34] && ((1 << 12) - 1) = e.g. 0x999
				 * to get exponent apply (0x requires for binary buffer)
				 * ((0x[12] >> 4) &((1 << 4) - 1)) - like this e.g. 0xf
				 * exponent is 4 bits signed value.
				 */
				int exp = ((glucoseMeasurementValue[13] >> 4) & ((1 << 4) - 1));
				// The 4-bit exponent is signed. Values 8 to 15 become -8 to -1, for example 0xB
				// gives (16 - 11) * -1 = -5.
				if(exp > 7) {
					exp = (16 - exp) * -1;
				}
				// The mantissa is the low 12 bits, and this code reads it as unsigned. Bytes 0x32
				// then 0xB0 give mantissa 0x032 = 50 and exponent -5.
				int mant = (((glucoseMeasurementValue[13] <<8) | glucoseMeasurementValue[12]) & ((1<<12)-1));
				Log.e(TAG, "Mantissa " + mant + " exp " + exp);
				// With mantissa 50 and exponent -5 this is 0.0005. In kg/L that becomes 0.0005 *
				// 10^5 = 50.00 mg/dl.
				float gc = (float) (mant * Math.pow(10, exp));
				//If unit is kg/l multiply by 10^5 
				if(kgUnit) {
					//Multiply by 10^5
					gc = (float) (gc * Math.pow(10, 5));
					gc_unit = "mg/dl";
				} else if(molUnit){
					//If unit is mol/l multiply by molgram conversion constant and 10^2
					gc_unit = "mg/dl";
					double MolToGramConversionConstant = 180.15588d;
					// For example, 0.005 mol/L * 180.15588 * 100 gives about 90.08 mg/dl.
					gc = (float) (gc * MolToGramConversionConstant * Math.pow(10, 2));
				}
				// Keeps two decimals and at least one integer digit, so 0.5 is formatted as
				// "0.50".
				DecimalFormat formattedGC = new DecimalFormat("#0.00");
				gc_givenUnit = formattedGC.format(gc);
				// The low nibble is the sample type and the high nibble the location. Byte 0x12
				// gives type 2 ("Capillary Plasma") and location 1 ("Finger").
				type = 0x0F & glucoseMeasurementValue[14] ;
				locationType = ((0xF0 & glucoseMeasurementValue[14])>>4) &0x0F;
			} else if(gcTypeSampleLocation) {
				/*
				 * Get the SFLOAT format. 
				 * 0x1234 SFLOAT value
				 * MSB part is 0x12.
				 * LSB part is 0x34.
				 * to get mantissa apply (0x requires for binary buffer)
				 * (0x[12] << 8) | 0x[34] && ((1 << 12) - 1) = e.g. 0x999
				 * to get exponent apply (0x requires for binary buffer)
				 * ((0x[12] >> 4) &((1 << 4) - 1)) - like this e.g. 0xf
				 * exponent is 4 bits signed value.
				 */
				int exp = ((glucoseMeasurementValue[11] >> 4) & ((1 << 4) - 1));
				// Same SFLOAT decoding as above, two bytes earlier because there is no time offset
				// field.
				if(exp > 7) {
					exp = (16 - exp)*-1;
				}
				int mant = (((glucoseMeasurementValue[11] <<8) | glucoseMeasurementValue[10]) & ((1<<12)-1));
				Log.e(TAG, "Mantissa " + mant + " exp " + exp);
				float gc = (float) (mant * Math.pow(10, exp));
				//If unit is kg/l multiply by 10^5 
				if(kgUnit) {
					//Multiply by 10^5
					gc = (float) (gc * Math.pow(10, 5));
					gc_unit = "mg/dl";
				} else if(molUnit){
					//If unit is mol/l multiply by molgram conversion constant and 10^2
					gc_unit = "mg/dl";
					double MolToGramConversionConstant = 180.15588d;
					gc = (float) (gc * MolToGramConversionConstant * Math.pow(10, 2));
				}
				DecimalFormat formattedGC = new DecimalFormat("#0.00");
				gc_givenUnit = formattedGC.format(gc);
				type = 0x0F & glucoseMeasurementValue[12] ;
				locationType = ((0xF0 & glucoseMeasurementValue[12])>>4) &0x0F;
			}

			Log.e(TAG, "SeqNo. " + sequenceNo + " BaseTime " + basetime + " TimeOffset "+ timeOffsetVal + " GC " + gc_givenUnit + " " +gc_unit );
			Log.e(TAG, "GlucoseType Key: " + type + " Value: " + getGlucoseTypeValue(type) + " GlucoseLocation: " + locationType + " Value: " +getGlucoseLocationValue(locationType) );
			
			
			GlucoseMeasurementData mgd = new GlucoseMeasurementData();
			
			mgd.setSequenceNumber(Integer.toString(sequenceNo));
			mgd.setBaseTime(basetime);
			//Set time offset value if present
			if(timeOffset) {
				mgd.setTimeOffset(Integer.toString(timeOffsetVal));
				
			} else {
				// Stored as "0" when there is no offset field, so the details screen shows "0
				// sec".
				mgd.setTimeOffset("0");
			}
			//Set glucose concentration, sample location and sample type.
			if(gcTypeSampleLocation) {
				mgd.setGlucoseConcentration(gc_givenUnit);
				// Codes missing from the lookup tables are stored as null.
				mgd.setSampleLocation(getGlucoseLocationValue(locationType));
				mgd.setSampleType(getGlucoseTypeValue(type));
			} else {
				mgd.setGlucoseConcentration("n/a");
				mgd.setSampleLocation("n/a");
				mgd.setSampleType("n/a");
			}
			// gc_unit is only set in the concentration branches, so it stays null when flag bit 1
			// is clear.
			mgd.setGlucoseConcentrationUnit(gc_unit);
			//Set sensor status
			if(statusPresent) {
				// The status bytes are not read. "0" is stored whenever the status flag is set.
				mgd.setSensorStatus(Integer.toString(0));
			} else {
				mgd.setSensorStatus("n/a");
			}
			//Setup glucose list parcel
			result = mgd;
		}
		
		return result;
	}
	
	
}
