/*
 * Drives the app's entry points through Robolectric: the main screen with Bluetooth on and off,
 * the Help menu, and the device picker opened from a sensor screen. The pick test follows one
 * device from discovery to a reading. The sensor screen asks for a device with request code 2, the
 * picker returns the address, the bond is made, and a second Connect reads the stored temperature.
 */
package com.cydarix.nordicbleapp;

import static com.cydarix.nordicbleapp.Host.sensor;
import static com.cydarix.nordicbleapp.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The start, Help, and picking a sensor. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void startShowsTheSensorButtonsAndTheDisclaimer() {
		Host.bluetoothOn();
		NordicMainActivity main = Robolectric.buildActivity(NordicMainActivity.class).setup().get();
		Host.idle(0);
		List<String> texts = new ArrayList<String>();
		// Reading from the content view leaves out the action bar, so only the eight button labels
		// remain, in layout order.
		Host.visibleTexts(main.findViewById(android.R.id.content), texts);
		assertEquals(Arrays.asList("Heart Rate", "Proximity", "Thermometer", "Glucose", "Cycling", "Blood Pressure",
				"Weight Scale", "Running"), texts);
		assertEquals(Arrays.asList("Disclaimer", "This application is only for demonstration purpose and not for medical use.",
				"OK"), Host.dialogTexts());

		int[] buttons = {R.id.buttonHrm, R.id.buttonProximity, R.id.buttonTemp, R.id.buttonGlucose, R.id.buttonBiking,
				R.id.buttonBP, R.id.buttonWeight, R.id.buttonRunning};
		Class<?>[] screens = {BLEHRMActivity.class, BLEProximityActivity.class, BLETemperatureActivity.class,
				BLEGlucoseActivity.class, BLECyclingActivity.class, BLEBloodPressureActivity.class,
				BLEWeightScaleActivity.class, BLERunningActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			// getNextStartedActivity removes the intent it returns, so each pass sees the screen
			// that its own button started.
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void refusingBluetoothClosesTheApp() {
		// Without bluetoothOn the adapter is off, so the main screen asks for Bluetooth to be
		// enabled.
		NordicMainActivity main = Robolectric.buildActivity(NordicMainActivity.class).setup().get();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertTrue(main.isFinishing());
	}

	@Test
	public void helpMenuOpensHelp() {
		Host.bluetoothOn();
		NordicMainActivity main = Robolectric.buildActivity(NordicMainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_help);
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Help is built from the intent the menu started, as Android would build it.
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
		assertEquals(help.getString(R.string.help_text), text(help, R.id.textViewHelpDesc1));
	}

	@Test
	public void pickASensorThenBondAndConnectIt() {
		Host.bluetoothOn();
		Host.bonded("00:11:22:33:44:01", "Old Band", 0x180D);
		BluetoothDevice found = Host.device("00:11:22:33:44:02", "Thermo", 0x1809);
		// Flag 0x00, mantissa 0x00016d = 365 and exponent -1 give 36.5, which the screen shows as
		// 36.50.
		sensor("00:11:22:33:44:02", 0x1809, 0x2A1C, 0x00, 0x6D, 0x01, 0x00, 0xFF);
		BLETemperatureActivity screen = Host.connect(BLETemperatureActivity.class, TemperatureAndroidService.class,
				R.id.buttonTempConnect);
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		// With no device chosen yet, Connect opens the picker for a result, using request code 2.
		assertEquals(2, request.requestCode);

		DeviceDiscoveryListActivity picker = Robolectric.buildActivity(DeviceDiscoveryListActivity.class,
				request.intent).setup().get();
		// The title reads scanning only because startDiscovery succeeded on the enabled adapter.
		assertEquals(picker.getString(R.string.scanning), text(picker, R.id.title_devices));
		picker.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found)
				.putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
		Host.idle(0);
		ListView list = (ListView) picker.findViewById(R.id.new_devices);
		// Lays out the list's rows so that getChildAt returns them.
		shadowOf(list).populateItems();
		List<String> oldBand = new ArrayList<String>();
		Host.visibleTexts(list.getChildAt(0), oldBand);
		// The bonded device has no RSSI, so its empty text is left out. The found device shows its
		// RSSI and no Paired mark, because that view is gone.
		assertEquals(Arrays.asList("Old Band", "00:11:22:33:44:01", "Paired"), oldBand);
		List<String> thermo = new ArrayList<String>();
		Host.visibleTexts(list.getChildAt(1), thermo);
		assertEquals(Arrays.asList("Thermo", "00:11:22:33:44:02", "-60 dBm"), thermo);

		shadowOf(list).performItemClick(1);
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// Lets createBond succeed, so the screen's bond request moves the device to BOND_BONDED.
		shadowOf(found).setCreatedBond(true);
		// The picker's own result code and intent are delivered to the sensor screen, as Android
		// does when the picker returns.
		shadowOf(screen).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals(BluetoothDevice.BOND_BONDED, found.getBondState());
		assertEquals("Thermo", text(screen, R.id.textViewTemp));

		// The second Connect finds a bonded device and connects instead of opening the picker.
		screen.findViewById(R.id.buttonTempConnect).performClick();
		Host.idle(0);
		assertEquals("36.50", text(screen, R.id.textViewTempValue));
	}

	@Test
	public void cancelledPickReturnsNothing() {
		Host.bluetoothOn();
		DeviceDiscoveryListActivity picker = Robolectric.buildActivity(DeviceDiscoveryListActivity.class).setup().get();
		picker.findViewById(R.id.btn_cancel).performClick();
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
		assertNull(shadowOf(picker).getResultIntent());
	}
}
