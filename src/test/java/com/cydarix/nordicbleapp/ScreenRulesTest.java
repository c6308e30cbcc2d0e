/*
 * Checks three rules the sensor screens depend on. The first matches a 16-bit service code against
 * a device's advertised UUIDs. The second has a glucose record keep every field through a Parcel.
 * The third finds the RSSI edges at which the proximity screen changes its bar image.
 */
package com.cydarix.nordicbleapp;

import static com.cydarix.nordicbleapp.Host.image;
import static com.cydarix.nordicbleapp.Host.sensor;
import static com.cydarix.nordicbleapp.Host.uuid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;

import com.samsung.bluetoothle.SensorStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the screens that the sensor jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRulesTest {

	@Test
	public void remoteDeviceServiceMatch() {
		// Built with new rather than through Robolectric; the method checked is called on this
		// bare instance.
		ParentActivity screen = new ParentActivity();
		Parcelable[] uuids = {ParcelUuid.fromString(uuid(0x180D)), ParcelUuid.fromString(uuid(0x180F))};
		assertTrue(screen.isRemoteDeviceSupportsService(uuids, 0x180F));
		assertFalse(screen.isRemoteDeviceSupportsService(uuids, 0x1809));
		// A null UUID array counts as no match rather than an error.
		assertFalse(screen.isRemoteDeviceSupportsService(null, 0x180D));
	}

	@Test
	public void glucoseRecordSurvivesAParcel() {
		GlucoseMeasurementData record = new GlucoseMeasurementData();
		record.setSequenceNumber("1");
		record.setBaseTime("14.05.13 10:30");
		record.setTimeOffset("5");
		record.setGlucoseConcentration("50.00");
		record.setGlucoseConcentrationUnit("mg/dl");
		record.setSampleType("Capillary Whole");
		record.setSampleLocation("Finger");
		record.setSensorStatus("n/a");
		Parcel parcel = Parcel.obtain();
		record.writeToParcel(parcel, 0);
		// The parcel must be rewound before reading, or createFromParcel would start at the end of
		// the written data.
		parcel.setDataPosition(0);
		GlucoseMeasurementData copy = GlucoseMeasurementData.CREATOR.createFromParcel(parcel);
		assertEquals("1", copy.getSequenceNumber());
		assertEquals("14.05.13 10:30", copy.getBaseTime());
		assertEquals("5", copy.getTimeOffset());
		assertEquals("50.00", copy.getGlucoseConcentration());
		assertEquals("mg/dl", copy.getGlucoseConcentrationUnit());
		assertEquals("Capillary Whole", copy.getSampleType());
		assertEquals("Finger", copy.getSampleLocation());
		assertEquals("n/a", copy.getSensorStatus());
	}

	@Test
	public void proximitySignalBarsAtTheirEdges() {
		String address = "00:11:22:33:44:66";
		Host.bluetoothOn();
		Host.bonded(address, "Tag", 0x1803, 0x1802);
		sensor(address, 0x1803, 0x2A06, 0x00);
		sensor(address, 0x1802, 0x2A06, 0x00);
		BLEProximityActivity screen = Host.connect(BLEProximityActivity.class, ProximityAndroidService.class,
				R.id.buttonProximityConnect);
		// Each pair is an RSSI and its expected image: -59 still gives three bars, -60 gives two,
		// -80 gives one and -100 gives none.
		int[][] edges = {{-59, R.drawable.rssi_3_bars}, {-60, R.drawable.rssi_2_bars},
				{-80, R.drawable.rssi_1_bar}, {-100, R.drawable.rssi_0_bars}};
		for (int[] edge : edges) {
			SensorStandIn.setRssi(address, edge[0]);
			// Each new RSSI gets 3 s of looper time to be read and shown before the image is
			// checked.
			Host.idle(3000);
			assertEquals("RSSI " + edge[0], edge[1], image(screen, R.id.imageViewProximityRssi));
		}
	}
}
