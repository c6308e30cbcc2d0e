/*
 * Groups a glucose service and a battery service into one BLE profile and passes both to
 * registerLEProfile when the object is built. The other methods forward to one of the two
 * services. Each looks a characteristic up by device and UUID on every call. Notifications on the
 * measurement characteristic and indications on the record access control point are turned on by
 * writing client configuration descriptor bytes. Requests for stored records are written to the
 * control point with writeRACP.
 */
package com.cydarix.nordicbleapp;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.samsung.bluetoothle.BluetoothLEClientChar;
import com.samsung.bluetoothle.BluetoothLEClientService;

import java.util.ArrayList;

public class BLEGlucoseProfile extends BLEProfile {
	public final String TAG = "BLEGlucoseProfile";

	/**
	 * Glucose Measurement (0x2A18), written out as a 128-bit UUID on the Bluetooth base UUID.
	 */
	private static final String Glucose_Measurement = "00002a18-0000-1000-8000-00805f9b34fb";

	/**
	 * Record Access Control Point (0x2A52), also on the Bluetooth base UUID.
	 */
	private static final String Glucose_RACP = "00002a52-0000-1000-8000-00805f9b34fb";


	// Variable Declarations
	private GlucoseService mGlucoseService = null;
	private BatteryService mGlucoBatteryService = null;
	private Context mContext = null;

	/**
	 * Both services are created and added to the list before registerLEProfile, so the profile is
	 * registered with both at once.
	 */
	public BLEGlucoseProfile(Context context) {
		super(context);
		this.mContext = context;
		ArrayList<BluetoothLEClientService> services = new ArrayList<BluetoothLEClientService>();
		mGlucoseService = new GlucoseService(mContext);
		mGlucoBatteryService = new BatteryService();
		services.add(mGlucoseService);
		services.add(mGlucoBatteryService);
		registerLEProfile(services);
	}

	public void discoverGlucoCharByUuid(BluetoothDevice device, String charUuid) {
		mGlucoseService.discoverCharacteristics(device, charUuid);
	}

	public BluetoothLEClientChar getGlucoseChar(BluetoothDevice device, String uuid) {
		return mGlucoseService.getCharbyUUID(device, uuid);
	}

	public void unregister() {
		unregisterLEProfile();
	}

	public void writeCCDForIndication(BluetoothDevice device) throws Exception {
		// Little-endian CCCD value 0x0002, which turns on indications for the RACP characteristic.
		byte[] cccdBytes = { 0x02, 0x00 };
		BluetoothLEClientChar racpChar = mGlucoseService.getCharbyUUID(device, Glucose_RACP);
		racpChar.setClientConfigDesc(cccdBytes);
		mGlucoseService.writeClientConfigDesc(racpChar);
	}

	public void writeCCDForNotification(BluetoothDevice device)
			throws Exception {
		// Little-endian CCCD value 0x0001, which turns on notifications for glucose measurements.
		byte[] cccdBytes = { 0x01, 0x00 };
		BluetoothLEClientChar glucoseMeasurementChar = mGlucoseService.getCharbyUUID(device, Glucose_Measurement);
		glucoseMeasurementChar.setClientConfigDesc(cccdBytes);
		mGlucoseService.writeClientConfigDesc(glucoseMeasurementChar);
	}

	public void writeRACP(BluetoothDevice device, byte[] racpValue) throws Exception {
		BluetoothLEClientChar c = mGlucoseService.getCharbyUUID(device, Glucose_RACP);
		c.setCharValue(racpValue);
		mGlucoseService.writeCharValue(c, 1);
	}

	public void registerWatcher() {
		mGlucoseService.registerWatcher();
	}

	/**
	 * Looks the UUID up in the glucose service, the same way getGlucoseChar does.
	 */
	public BluetoothLEClientChar getTempChar(BluetoothDevice device, String uuid) {
		return mGlucoseService.getCharbyUUID(device, uuid);
	}

	public void unregisterWatcher() {
		mGlucoseService.unregisterWatcher();
	}

	/**
	 * The only lookup that goes to the battery service instead of the glucose service.
	 */
	public BluetoothLEClientChar getBatteryChar(BluetoothDevice device, String batteryLevelUUID) {
		return mGlucoBatteryService.getCharbyUUID(device, batteryLevelUUID);
	}
}
