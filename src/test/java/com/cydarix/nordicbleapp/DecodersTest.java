/*
 * Checks the static decoders against fixed sample values, one test per sensor kind. hex does not
 * turn the text into bytes, so each decoder receives the characters of the text. Each assertion
 * pins the string a screen would show, including the "n/a" and null results for fields that the
 * flags leave out. The cycling test resets the decoder first, because speed and cadence depend on
 * the previous call.
 */
package com.cydarix.nordicbleapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The decoders' rules; values arrive as the lowercase hex text that the SDK hands over. */
@RunWith(RobolectricTestRunner.class)
public class DecodersTest {

	static byte[] hex(String value) {
		// Only spaces are removed, and the result is the text's characters in the platform
		// charset, so "1a ff" yields four bytes, not two.
		return value.replace(" ", "").getBytes();
	}

	@Test
	public void parentDecoder() throws Exception {
		// Each hex pair becomes one unsigned value: 1a is 26, and ff is 255 rather than -1.
		assertArrayEquals(new short[] {26, 255, 9}, ParentDecoder.toShortArray(hex("1aff09")));
		// Years are cut to their last two digits and single digits get a leading zero; this is how
		// 2013 becomes the 13 in the glucose base times below.
		assertEquals("13", ParentDecoder.convertToTwodigits("2013"));
		assertEquals("07", ParentDecoder.convertToTwodigits("7"));
		assertNull(ParentDecoder.convertToTwodigits(null));
	}

	@Test
	public void heartRate() {
		assertEquals(72, HRMDecoder.getHeartRateValue(new short[] {0x00, 72}));
		// Flag 0x01 selects a 16-bit little-endian value: 0x14 + 0x01 * 256 = 276.
		assertEquals(276, HRMDecoder.getHeartRateValue(new short[] {0x01, 0x14, 0x01}));
		assertEquals("Chest", HRMDecoder.getBodySensorLocation((short) 1));
		assertEquals("Foot", HRMDecoder.getBodySensorLocation((short) 6));
		assertEquals("reserved for future use", HRMDecoder.getBodySensorLocation((short) 7));
	}

	@Test
	public void temperatureAndWeight() throws Exception {
		// Mantissa 0x000e42 is 3650 and exponent 0xfe is -2, giving 36.50. The second sample has
		// flag 0x01 and 0x0003d1 = 977 with exponent -1, that is 97.7 in Fahrenheit, which is
		// again 36.50.
		assertEquals("36.50", TemperatureDecoder.decodeTempValue(hex("00 420e00 fe")));
		assertEquals("36.50", TemperatureDecoder.decodeTempValue(hex("01 d10300 ff")));
		assertEquals("75.50", WeightScaleDecoder.decodeWSValue(hex("80 f30200 00")));
		assertEquals("75.00", WeightScaleDecoder.decodeWSValue(hex("01 720600 00")));
		assertTrue(WeightScaleDecoder.isWeightStabilized(hex("80 f30200 00")));
		assertFalse(WeightScaleDecoder.isWeightStabilized(hex("01 720600 00")));
	}

	@Test
	public void glucoseMeasurement() throws Exception {
		// Flags 0x03 add the time offset and the concentration. The fields are sequence 1, year
		// 0x07dd = 2013, 14 May, 10:30, offset 5, then 0xb032, which is mantissa 50 with exponent
		// -5, shown as 50.00 mg/dl.
		GlucoseMeasurementData withOffset = GlucoseDecoder.decodeGlucoseMeasurementValue(
				hex("03 0100 dd07 05 0e 0a 1e 00 0500 32b0 11"));
		assertEquals("1", withOffset.getSequenceNumber());
		assertEquals("14.05.13 10:30", withOffset.getBaseTime());
		assertEquals("5", withOffset.getTimeOffset());
		assertEquals("50.00", withOffset.getGlucoseConcentration());
		assertEquals("mg/dl", withOffset.getGlucoseConcentrationUnit());
		assertEquals("n/a", withOffset.getSensorStatus());

		// mol/L, no time offset, status present: 0.005 mol/L is 90.08 mg/dl.
		GlucoseMeasurementData molar = GlucoseDecoder.decodeGlucoseMeasurementValue(
				hex("0e 0300 dd07 05 0e 0a 1e 00 05d0 4a"));
		// Without the time-offset flag, the offset reads 0, not n/a.
		assertEquals("0", molar.getTimeOffset());
		assertEquals("90.08", molar.getGlucoseConcentration());
		assertEquals("Control Solution", molar.getSampleType());
		assertEquals("Control", molar.getSampleLocation());
		assertEquals("0", molar.getSensorStatus());

		GlucoseMeasurementData absent = GlucoseDecoder.decodeGlucoseMeasurementValue(
				hex("00 0400 dd07 05 0e 0a 1e 00"));
		// With flags 0 the record ends after the base time, so every optional field is n/a, except
		// the unit, which stays null.
		assertEquals("n/a", absent.getGlucoseConcentration());
		assertEquals("n/a", absent.getSampleType());
		assertEquals("n/a", absent.getSampleLocation());
		assertNull(absent.getGlucoseConcentrationUnit());
	}

	@Test
	public void glucoseIndicationAndTables() throws Exception {
		// The fourth byte 01 marks success and 02 fails; a value one byte short also gives false
		// instead of throwing.
		assertTrue(GlucoseDecoder.isIndicationValueSuccessful(hex("06000101")));
		assertFalse(GlucoseDecoder.isIndicationValueSuccessful(hex("06000102")));
		assertFalse(GlucoseDecoder.isIndicationValueSuccessful(hex("060001")));
		assertNull(GlucoseDecoder.getGlucoseTypeValue(0));
		assertEquals("Capillary Whole", GlucoseDecoder.getGlucoseTypeValue(1));
		assertEquals("Control Solution", GlucoseDecoder.getGlucoseTypeValue(0x0A));
		assertNull(GlucoseDecoder.getGlucoseTypeValue(0x0B));
		assertNull(GlucoseDecoder.getGlucoseLocationValue(0));
		assertEquals("Control", GlucoseDecoder.getGlucoseLocationValue(4));
		assertNull(GlucoseDecoder.getGlucoseLocationValue(5));
		assertEquals("n/a", GlucoseDecoder.getGlucoseLocationValue(0x0F));
	}

	@Test
	public void bloodPressure() throws Exception {
		// Flag 0x01 means kPa, and each value is multiplied by 7.5 to give mmHg: 0x10 = 16 gives
		// 120, 10 gives 75 and 12 gives 90. The time and pulse flags are clear, so both are n/a.
		BloodPressureData kPa = BloodPressureDecoder.decodeBPValue(hex("01 1000 0a00 0c00"));
		assertEquals("120", kPa.getSystolic());
		assertEquals("75", kPa.getDiastolic());
		assertEquals("90", kPa.getMAP());
		assertEquals("n/a", kPa.getDate());
		assertEquals("n/a", kPa.getPulse());

		BloodPressureData pulseOnly = BloodPressureDecoder.decodeBPValue(hex("04 7800 5000 5d00 4800"));
		assertEquals("n/a", pulseOnly.getTime());
		assertEquals("72", pulseOnly.getPulse());

		assertEquals("150", BloodPressureDecoder.decodeCuffPressureValue(hex("01 1400 ff07 ff07")));
	}

	@Test
	public void cyclingAndRunning() throws Exception {
		Host.freshCyclingDecoder();
		CyclingData first = CyclingDecoder.decodeCSCValue(hex("01 64000000 0004"));
		assertEquals("0.00", first.getSpeed());
		assertEquals("0.00", first.getDistance());
		assertEquals("n/a", first.getCadence());
		CyclingData crankOnly = CyclingDecoder.decodeCSCValue(hex("02 3200 0004"));
		assertEquals("0", crankOnly.getCadence());
		assertEquals("n/a", crankOnly.getSpeed());
		// Event times count 1/1024 s in 16 bits and wrap: each pair below is 1 s apart.
		CyclingDecoder.decodeCSCValue(hex("02 3400 00fe"));
		// Crank revolutions rise by two, from 0x34 to 0x36, while the time wraps from 0xfe00 to
		// 0x0200, which is 1024 ticks later. Two per second is 120 per minute. The wheel pair that
		// follows likewise gains two revolutions in one second, which gives 16.56.
		assertEquals("120", CyclingDecoder.decodeCSCValue(hex("02 3600 0002")).getCadence());
		CyclingDecoder.decodeCSCValue(hex("01 66000000 00fe"));
		assertEquals("16.56", CyclingDecoder.decodeCSCValue(hex("01 68000000 0002")).getSpeed());

		// Speed 0x0200 in 1/256 m/s is 2 m/s, which is 7.20 km/h, and cadence 0x50 is 80. Flags
		// 0x03 add stride 0x64 and a total distance of 0x30d4 = 12500 tenths of a metre, which is
		// 1.25 km.
		RunningData stride = RunningDecoder.decodeRSCValue(hex("03 0002 50 6400 d4300000"));
		assertEquals("7.20", stride.getSpeed());
		assertEquals("80", stride.getCadence());
		assertEquals("1.25", stride.getDistance());
		assertEquals("n/a", RunningDecoder.decodeRSCValue(hex("00 0002 50")).getDistance());
	}
}
