package com.cydarix.nordicbleapp;

public class HRMDecoder extends ParentDecoder {
	
	
	/**
	 * Extracts Heart Rate Value as integer
	 * @param heartRateMeasurementValue
	 * 		Heart Rate Data coming from device
	 * @return
	 * 		Heart Rate Value
	 */
	static int getHeartRateValue(short[] heartRateMeasurementValue)  {
		int retValue = -1;
		
		// Flag bit 0 clear means an 8-bit value at index 1. The array needs at least two entries,
		// or three when the bit is set, or an ArrayIndexOutOfBoundsException is thrown.
		if (isHeartRateInUINT16(heartRateMeasurementValue[0]) == false) {
			retValue = heartRateMeasurementValue[1];
		}
		else if(isHeartRateInUINT16(heartRateMeasurementValue[0])){
			// Little-endian: index 1 plus index 2 times 256. For example, 20 and 1 give 276.
			retValue = heartRateMeasurementValue[1] + (heartRateMeasurementValue[2] * 256);
		}
		
		return retValue;
	}
	
	/**
	 * Checks the flags field for the UINT16 heart rate format bit
	 * @param heartRateMeasurementFlagValue
	 * @return true if the heart rate value is in UINT16 format
	 */
	static boolean isHeartRateInUINT16(short heartRateMeasurementFlagValue) {
		// Only bit 0 of the flags is tested.
		return (heartRateMeasurementFlagValue & 0x01) != 0;
	}
	
	/**
	 * Decodes the body sensor location value
	 * @param bodySensorLocationCharacValue
	 * @return Body Sensor Location As String from 0-6 
	 */
	static String getBodySensorLocation(short bodySensorLocationCharacValue) {
		String retValue = null;
		
		/*
		 * Checks for Other Location ranging from 0 - 6
		 */
		if (bodySensorLocationCharacValue == 0) {
			retValue = "Other";
		} else if (bodySensorLocationCharacValue == 1) {
			retValue = "Chest";
		} else if (bodySensorLocationCharacValue == 2) {
			retValue = "Wrist";
		} else if (bodySensorLocationCharacValue == 3) {
			retValue = "Finger";
		} else if (bodySensorLocationCharacValue == 4) {
			retValue = "Hand";
		} else if (bodySensorLocationCharacValue == 5) {
			retValue = "Ear Lobe";
		} else if (bodySensorLocationCharacValue == 6) {
			retValue = "Foot";
		} else {
			// Values 7 and above, and negative values, all map to this text.
			retValue = "reserved for future use";
		}
		
		return retValue;
	}
}
