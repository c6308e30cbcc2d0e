/*
 * Runs each sensor screen against a bonded device described through the Host helpers. Each test
 * declares the device and its characteristics, connects with the screen's Connect button, then
 * checks the readings, images and values the screen writes. Most tests advance the looper by a few
 * seconds before sending a value. SCREENS drives the last tests over all eight screens at once.
 */
package com.cydarix.nordicbleapp;

import static com.cydarix.nordicbleapp.Host.background;
import static com.cydarix.nordicbleapp.Host.bytes;
import static com.cydarix.nordicbleapp.Host.image;
import static com.cydarix.nordicbleapp.Host.send;
import static com.cydarix.nordicbleapp.Host.sensor;
import static com.cydarix.nordicbleapp.Host.text;
import static com.cydarix.nordicbleapp.Host.uuid;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.SoundPool;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.bluetoothle.SensorStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Each sensor screen's job, from a bonded sensor to readings kept up to date. */
@RunWith(RobolectricTestRunner.class)
public class SensorScreensTest {

	/**
	 * Every single-screen test uses this one address, so the battery characteristic from setUp
	 * serves all of them.
	 */
	static final String ADDRESS = "00:11:22:33:44:55";
	static final int BATTERY = 0x180F;
	static final int BATTERY_LEVEL = 0x2A19;

	@Before
	public void setUp() {
		Host.bluetoothOn();
		// 0x5A is 90, shown as 90%. Each test declares its own device at this address after this.
		sensor(ADDRESS, BATTERY, BATTERY_LEVEL, 0x5A);
	}

	@Test
	public void heartRate() {
		BluetoothDevice device = Host.bonded(ADDRESS, "Heart Rate Sensor", 0x180D, BATTERY);
		// Flag 0x00 gives an 8-bit rate, 0x48 = 72, and body sensor location 0x01 is Chest.
		sensor(ADDRESS, 0x180D, 0x2A37, 0x00, 0x48);
		sensor(ADDRESS, 0x180D, 0x2A38, 0x01);
		BLEHRMActivity screen = Host.connect(BLEHRMActivity.class, HRMAndroidService.class, R.id.buttonConnect);
		// The device name Heart Rate Sensor is shown shortened.
		assertEquals("Heart Rate...", text(screen, R.id.textViewHrm));
		assertEquals("72", text(screen, R.id.textViewHrmValue));
		assertEquals("Chest", text(screen, R.id.textViewHrmPosition));
		assertEquals("90%", text(screen, R.id.textViewBatteryLevel));
		assertTrue(screen.mHRMMainService.isDeviceSupportBLS(device));
		assertEquals(R.drawable.disconnect_button, background(screen, R.id.buttonConnect));

		Host.idle(3000);
		send(ADDRESS, 0x2A37, 0x00, 0x50);
		assertEquals("80", text(screen, R.id.textViewHrmValue));

		screen.findViewById(R.id.buttonConnect).performClick();
		Host.idle(0);
		// Disconnecting resets the battery level text and turns the button back to Connect.
		assertEquals(screen.getString(R.string.battery_default_value), text(screen, R.id.textViewBatteryLevel));
		assertEquals(R.drawable.connect_button, background(screen, R.id.buttonConnect));

		shadowOf(device).setCreatedBond(true);
		screen.findViewById(R.id.buttonRemoveBond).performClick();
		Host.idle(3000);
		// After Remove Bond and 3 s of looper time, the device is no longer bonded and the header
		// shows its default text again.
		assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
		assertEquals(screen.getString(R.string.hrm_header_text), text(screen, R.id.textViewHrm));
	}

	@Test
	public void proximity() throws Exception {
		Host.bonded(ADDRESS, "Tag", 0x1803, 0x1802, BATTERY);
		sensor(ADDRESS, 0x1803, 0x2A06, 0x00);
		sensor(ADDRESS, 0x1802, 0x2A06, 0x00);
		// -70 lies between the -60 and -80 edges checked in ScreenRulesTest, so the screen shows
		// two bars.
		SensorStandIn.setRssi(ADDRESS, -70);
		BLEProximityActivity screen = Host.connect(BLEProximityActivity.class, ProximityAndroidService.class,
				R.id.buttonProximityConnect);
		// Connect writes 0x02. Both services were given characteristic 0x2A06, and lastWrite is
		// keyed only by address and characteristic, so this does not tell which service received
		// the write.
		assertArrayEquals(bytes(0x02), SensorStandIn.lastWrite(ADDRESS, uuid(0x2A06)));
		assertEquals("90%", text(screen, R.id.textViewProximityBatteryLevel));
		assertEquals(R.drawable.padlock_open, image(screen, R.id.imageViewLockStatus));
		assertEquals(R.drawable.rssi_2_bars, image(screen, R.id.imageViewProximityRssi));

		sensor(ADDRESS, 0x1802, 0x2A06, 0x00);
		screen.findViewById(R.id.buttonFindMe).performClick();
		assertArrayEquals(bytes(0x02), SensorStandIn.lastWrite(ADDRESS, uuid(0x2A06)));

		// Going out of range shows a dialog with the sensor's name, closes the padlock and plays
		// the low alert.
		SensorStandIn.setInRange(ADDRESS, false);
		Host.idle(0);
		assertTrue(Host.dialogTexts().contains("Tag is getting away"));
		assertEquals(R.drawable.padlock_closed, image(screen, R.id.imageViewLockStatus));
		// SoundManager keeps its SoundPool in a private static field, read here by reflection. The
		// shadow is told that the low alert has loaded before the play is checked.
		Field pool = SoundManager.class.getDeclaredField("mSoundPool");
		pool.setAccessible(true);
		shadowOf((SoundPool) pool.get(null)).notifyResourceLoaded(R.raw.low_alert, true);
		assertTrue(shadowOf((SoundPool) pool.get(null)).wasResourcePlayed(R.raw.low_alert));

		// Back in range, the padlock opens and the connection stays up.
		SensorStandIn.setInRange(ADDRESS, true);
		Host.idle(0);
		assertEquals(R.drawable.padlock_open, image(screen, R.id.imageViewLockStatus));
		assertEquals(R.drawable.disconnect_button, background(screen, R.id.buttonProximityConnect));
	}

	@Test
	public void thermometer() {
		Host.bonded(ADDRESS, "Thermo", 0x1809, BATTERY);
		// Flag 0x00, mantissa 0x00016d = 365 and exponent 0xFF = -1 give 36.50.
		sensor(ADDRESS, 0x1809, 0x2A1C, 0x00, 0x6D, 0x01, 0x00, 0xFF);
		BLETemperatureActivity screen = Host.connect(BLETemperatureActivity.class, TemperatureAndroidService.class,
				R.id.buttonTempConnect);
		assertEquals("36.50", text(screen, R.id.textViewTempValue));
		assertEquals("90%", text(screen, R.id.textViewTempBatteryLevel));

		Host.idle(2000);
		// 0x16e = 366 gives 36.60. The next sample has flag 0x01 and 0x3d1 = 977 with exponent -1,
		// which is 97.7 and is shown converted as 36.50.
		send(ADDRESS, 0x2A1C, 0x00, 0x6E, 0x01, 0x00, 0xFF);
		assertEquals("36.60", text(screen, R.id.textViewTempValue));
		send(ADDRESS, 0x2A1C, 0x01, 0xD1, 0x03, 0x00, 0xFF);
		assertEquals("36.50", text(screen, R.id.textViewTempValue));
	}

	@Test
	public void glucose() {
		Host.bonded(ADDRESS, "Glucose", 0x1808, BATTERY);
		// Both characteristics start empty; the screen only needs them to exist, to write to and
		// to notify from.
		sensor(ADDRESS, 0x1808, 0x2A18);
		sensor(ADDRESS, 0x1808, 0x2A52);
		BLEGlucoseActivity screen = Host.connect(BLEGlucoseActivity.class, GlucoseAndroidService.class,
				R.id.buttonGlucoseConnect);
		Host.idle(6000);
		screen.findViewById(R.id.ButtonGlucoseGetFirst).performClick();
		// Each button writes opcode 0x01 with an operator: 0x05 for the first record, 0x06 for the
		// last and 0x01 for all.
		assertArrayEquals(bytes(0x01, 0x05), SensorStandIn.lastWrite(ADDRESS, uuid(0x2A52)));
		screen.findViewById(R.id.ButtonGlucoseGetLast).performClick();
		assertArrayEquals(bytes(0x01, 0x06), SensorStandIn.lastWrite(ADDRESS, uuid(0x2A52)));
		screen.findViewById(R.id.ButtonGlucoseGetAll).performClick();
		assertArrayEquals(bytes(0x01, 0x01), SensorStandIn.lastWrite(ADDRESS, uuid(0x2A52)));

		// Sends two records, sequence 1 at 10:30 and sequence 2 at 11:00 on 14 May 2013. The
		// control point then answers 06 00 01 01, the success response that DecodersTest also
		// checks.
		send(ADDRESS, 0x2A18, 0x03, 0x01, 0x00, 0xDD, 0x07, 0x05, 0x0E, 0x0A, 0x1E, 0x00, 0x05, 0x00, 0x32, 0xB0, 0x11);
		send(ADDRESS, 0x2A18, 0x03, 0x02, 0x00, 0xDD, 0x07, 0x05, 0x0E, 0x0B, 0x00, 0x00, 0x00, 0x00, 0x5A, 0xB0, 0x12);
		send(ADDRESS, 0x2A52, 0x06, 0x00, 0x01, 0x01);
		ListView list = (ListView) screen.findViewById(R.id.ListViewGlucoseRecords);
		assertEquals(2, list.getAdapter().getCount());
		// A row shows only the sequence number and the base time.
		assertEquals("SEQ: 1 TIME: 14.05.13 10:30", rowText(list, 0));
		assertEquals("SEQ: 2 TIME: 14.05.13 11:00", rowText(list, 1));

		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(0);
		// Tapping a row starts GlucoseDetailsActivity for that record. Built from the started
		// intent, it shows every field, with sec added after the offset.
		Intent details = shadowOf(screen).getNextStartedActivity();
		GlucoseDetailsActivity record = Robolectric.buildActivity(GlucoseDetailsActivity.class, details).setup().get();
		assertEquals("50.00 mg/dl", text(record, R.id.textViewGlucoseConcentrationValue));
		assertEquals("1", text(record, R.id.textViewGlucoseSequenceValue));
		assertEquals("14.05.13 10:30", text(record, R.id.textViewGlucoseBasetimeValue));
		assertEquals("5 sec", text(record, R.id.textViewGlucoseTimeOffsetValue));
		assertEquals("Capillary Whole", text(record, R.id.textViewGlucoseSampleTypeValue));
		assertEquals("Finger", text(record, R.id.textViewGlucoseSampleLocationValue));
		assertEquals("n/a", text(record, R.id.textViewGlucoseStatusValue));

		// A record the sensor sends again is not listed twice.
		send(ADDRESS, 0x2A18, 0x03, 0x01, 0x00, 0xDD, 0x07, 0x05, 0x0E, 0x0A, 0x1E, 0x00, 0x05, 0x00, 0x32, 0xB0, 0x11);
		assertEquals(2, list.getAdapter().getCount());
	}

	static String rowText(ListView list, int position) {
		// getView with a null convertView builds a fresh row, so no layout pass is needed.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.textviewGlucoseRowText))
				.getText().toString();
	}

	@Test
	public void bloodPressure() {
		Host.bonded(ADDRESS, "BP", 0x1810, BATTERY);
		sensor(ADDRESS, 0x1810, 0x2A35);
		sensor(ADDRESS, 0x1810, 0x2A36);
		BLEBloodPressureActivity screen = Host.connect(BLEBloodPressureActivity.class,
				BloodPressureAndroidService.class, R.id.buttonBPConnect);
		assertEquals("90%", text(screen, R.id.textViewBPBatteryLevel));
		Host.idle(6000);
		// Flags 0x06 give mmHg, a time stamp and a pulse: 0x78 = 120, 0x50 = 80, 0x5D = 93, then
		// 14.05.13 10:30 and pulse 0x48 = 72.
		send(ADDRESS, 0x2A35, 0x06, 0x78, 0x00, 0x50, 0x00, 0x5D, 0x00, 0xDD, 0x07, 0x05, 0x0E, 0x0A, 0x1E, 0x00, 0x48, 0x00);
		assertEquals("120", text(screen, R.id.textViewBPSystolicValue));
		assertEquals("80", text(screen, R.id.textViewBPDiastolicValue));
		assertEquals("93", text(screen, R.id.textViewBPMeanAPValue));
		assertEquals("14.05.13", text(screen, R.id.textViewBPTimeStampDateValue));
		assertEquals("10:30", text(screen, R.id.textViewBPTimeStampTimeValue));
		assertEquals("72", text(screen, R.id.textViewBPPulseValue));

		// An intermediate cuff pressure of 0x96 = 150 mmHg takes over the systolic view and
		// changes its label.
		send(ADDRESS, 0x2A36, 0x00, 0x96, 0x00, 0xFF, 0x07, 0xFF, 0x07);
		assertEquals("150", text(screen, R.id.textViewBPSystolicValue));
		assertEquals(screen.getString(R.string.bp_pressure_label), text(screen, R.id.textViewBPSystolicLabel));
	}

	@Test
	public void cycling() throws Exception {
		// Cleared so that the first notification here starts from zero, whatever an earlier test
		// sent.
		Host.freshCyclingDecoder();
		Host.bonded(ADDRESS, "Bike", 0x1816, BATTERY);
		sensor(ADDRESS, 0x1816, 0x2A5B);
		BLECyclingActivity screen = Host.connect(BLECyclingActivity.class, CyclingAndroidService.class,
				R.id.buttonCSCConnect);
		assertEquals("90%", text(screen, R.id.textViewCSCBatteryLevel));
		Host.idle(4000);
		// The two samples carry wheel and crank data 1024 ticks, one second, apart. Two wheel
		// revolutions give 16.56, and one crank revolution gives 60 per minute.
		send(ADDRESS, 0x2A5B, 0x03, 0x64, 0x00, 0x00, 0x00, 0x00, 0x04, 0x32, 0x00, 0x00, 0x04);
		send(ADDRESS, 0x2A5B, 0x03, 0x66, 0x00, 0x00, 0x00, 0x00, 0x08, 0x33, 0x00, 0x00, 0x08);
		assertEquals("16.56", text(screen, R.id.textViewCSCSpeedValue));
		assertEquals("60", text(screen, R.id.textViewCSCCadenceValue));
		assertEquals("0.00", text(screen, R.id.textViewCSCDistanceValue));
	}

	@Test
	public void running() throws Exception {
		BluetoothDevice device = Host.bonded(ADDRESS, "Pod", 0x1814, BATTERY);
		sensor(ADDRESS, 0x1814, 0x2A53);
		sensor(ADDRESS, 0x1814, 0x2A55);
		BLERunningActivity screen = Host.connect(BLERunningActivity.class, RunningAndroidService.class,
				R.id.buttonRSCConnect);
		assertEquals("90%", text(screen, R.id.textViewRSCBatteryLevel));
		Host.idle(4000);
		// Flag 0x02 adds only the total distance. Speed 0x0200 = 2 m/s shows as 7.20, cadence 0x50
		// = 80, and 0x30d4 = 12500 tenths of a metre shows as 1.25.
		send(ADDRESS, 0x2A53, 0x02, 0x00, 0x02, 0x50, 0xD4, 0x30, 0x00, 0x00);
		assertEquals("7.20", text(screen, R.id.textViewRSCSpeedValue));
		assertEquals("80", text(screen, R.id.textViewRSCCadenceValue));
		assertEquals("1.25", text(screen, R.id.textViewRSCDistanceValue));
		// Called directly so that the indication descriptor write runs once more; the test passes
		// if it does not throw.
		screen.mAndroidService.writeCCDForIndication(device);
	}

	@Test
	public void weightScale() {
		Host.bonded(ADDRESS, "Scale", 0x1901, BATTERY);
		sensor(ADDRESS, 0x1901, 0x2B01);
		BLEWeightScaleActivity screen = Host.connect(BLEWeightScaleActivity.class, WeightScaleAndroidService.class,
				R.id.buttonWSConnect);
		assertEquals("90%", text(screen, R.id.textViewWSBatteryLevel));
		Host.idle(3000);
		// Flag byte 0x80 marks the weight stable, which raises the toast as well as showing 75.50.
		send(ADDRESS, 0x2B01, 0x80, 0xF3, 0x02, 0x00, 0x00);
		assertEquals("75.50", text(screen, R.id.textViewWSValue));
		assertEquals("Weight Value is stable", ShadowToast.getTextOfLatestToast());
	}

	/** Each sensor screen, its service, its Connect button and the view with the sensor's name. */
	static final Object[][] SCREENS = {
			{BLEHRMActivity.class, HRMAndroidService.class, R.id.buttonConnect, R.id.textViewHrm},
			{BLEProximityActivity.class, ProximityAndroidService.class, R.id.buttonProximityConnect, R.id.textViewProximity},
			{BLETemperatureActivity.class, TemperatureAndroidService.class, R.id.buttonTempConnect, R.id.textViewTemp},
			{BLEGlucoseActivity.class, GlucoseAndroidService.class, R.id.buttonGlucoseConnect, R.id.textViewGlucose},
			{BLEBloodPressureActivity.class, BloodPressureAndroidService.class, R.id.buttonBPConnect, R.id.textViewBP},
			{BLECyclingActivity.class, CyclingAndroidService.class, R.id.buttonCSCConnect, R.id.textViewCSC},
			{BLERunningActivity.class, RunningAndroidService.class, R.id.buttonRSCConnect, R.id.textViewRSC},
			{BLEWeightScaleActivity.class, WeightScaleAndroidService.class, R.id.buttonWSConnect, R.id.textViewWS}};

	@Test
	@SuppressWarnings("unchecked")
	public void sensorWithNoNameAndScreenLeftDuringSetUp() {
		// The sensor has no name yet and no battery level to read: each screen shows no name, and
		// is left while its descriptor writes or its next discovery are still to come.
		String address = "00:11:22:33:44:77";
		// One device offers every screen's service, so each screen accepts it. Only two screens'
		// characteristics exist, and the battery level from setUp belongs to the other address.
		Host.bonded(address, null, 0x180D, 0x1803, 0x1809, 0x1808, 0x1810, 0x1816, 0x1814, 0x1901, BATTERY);
		sensor(address, 0x180D, 0x2A37, 0x00, 0x48);
		sensor(address, 0x1803, 0x2A06, 0x00);
		for (Object[] row : SCREENS) {
			// connected is used instead of connect because its controller is needed to close the
			// screen.
			ActivityController<? extends Activity> screen = Host.connected((Class<? extends Activity>) row[0],
					(Class<? extends Service>) row[1], (Integer) row[2]);
			// A null device name is shown as empty text.
			assertEquals("", text(screen.get(), (Integer) row[3]));
			// The 7 s idle after destroy runs whatever the screen had posted, after the screen is
			// gone; none of it may throw.
			screen.pause().stop().destroy();
			Host.idle(7000);
		}
	}

	@Test
	public void sensorWithoutTheServiceIsRefused() {
		// A heart rate sensor, bonded from the picker, then connected on the thermometer screen.
		BluetoothDevice device = Host.device(ADDRESS, "HRM", 0x180D, BATTERY);
		sensor(ADDRESS, 0x180D, 0x2A37, 0x00, 0x48);
		TemperatureAndroidService service = Host.bindable(TemperatureAndroidService.class);
		BLETemperatureActivity screen = Robolectric.buildActivity(BLETemperatureActivity.class).setup().get();
		Host.idle(0);
		screen.findViewById(R.id.buttonTempConnect).performClick();
		// Lets the screen's createBond succeed.
		shadowOf(device).setCreatedBond(true);
		// The picker's result is given as RESULT_OK with the address, the same extra that
		// DeviceDiscoveryListActivity returns.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra(BluetoothDevice.EXTRA_DEVICE, ADDRESS));
		screen.findViewById(R.id.buttonTempConnect).performClick();
		Host.idle(0);
		// The device offers heart rate but not the thermometer service 0x1809. The second Connect
		// therefore shows Incorrect Sensor, and the service never connects.
		assertEquals("Incorrect Sensor", Host.dialogTexts().get(0));
		assertEquals(BluetoothProfile.STATE_DISCONNECTED, service.getProfileState());
	}
}
