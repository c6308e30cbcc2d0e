package com.cydarix.nordicbleapp;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.samsung.bluetoothle.BluetoothLEClientChar;
import com.samsung.bluetoothle.BluetoothLEClientService;

import java.util.ArrayList;

/**
 * Groups the glucose service and a battery service into one profile. Both are registered with the
 * base class in the constructor, so later lookups go through these same two instances.
 */
public class BLEGlucoseProfile extends BLEProfile {
	public final String TAG = "BLEGlucoseProfile";

	private static final String Glucose_Measurement = "00002a18-0000-1000-8000-00805f9b34fb";

	private static final String Glucose_RACP = "00002a52-0000-1000-8000-00805f9b34fb";


	// Variable Declarations
	private GlucoseService mGlucoseService = null;
	private BatteryService mGlucoBatteryService = null;
	private Context mContext = null;

	public BLEGlucoseProfile(Context context) {
		super(context);
		this.mContext = context;
		ArrayList<BluetoothLEClientService> mGluProfileServices = new ArrayList<BluetoothLEClientService>();
		mGlucoseService = new GlucoseService(mContext);
		mGlucoBatteryService = new BatteryService();
		mGluProfileServices.add(mGlucoseService);
		mGluProfileServices.add(mGlucoBatteryService);
		// Registration happens once per instance; unregister() is the matching teardown.
		registerLEProfile(mGluProfileServices);
	}

	public void discoverGlucoCharByUuid(BluetoothDevice Device, String rfcommUuid) {
		mGlucoseService.discoverCharacteristics(Device, rfcommUuid);
	}

	public BluetoothLEClientChar getGlucoseChar(BluetoothDevice Device, String uuId) {
		return mGlucoseService.getCharbyUUID(Device, uuId);
	}

	public void unregister() {
		unregisterLEProfile();
	}

	/**
	 * Writes 0x0002 (little-endian) to the client configuration descriptor, the Bluetooth value
	 * that enables indications. If the lookup returns null, the next line throws
	 * NullPointerException.
	 */
	public void writeCCDForIndication(BluetoothDevice Device) throws Exception {
		byte[] cccdBytes = { 0x02, 0x00 };
		BluetoothLEClientChar glucoseMeasurementChar = mGlucoseService.getCharbyUUID(Device, Glucose_RACP);
		glucoseMeasurementChar.setClientConfigDesc(cccdBytes);
		mGlucoseService.writeClientConfigDesc(glucoseMeasurementChar);
	}

	public void writeCCDForNotification(BluetoothDevice Device)
			throws Exception {
		// 0x0001 (little-endian) in the client configuration descriptor enables notifications on
		// Glucose Measurement.
		byte[] cccdBytes10 = { 0x01, 0x00 };
		BluetoothLEClientChar glucoseMeasurementChar10 = mGlucoseService.getCharbyUUID(Device, Glucose_Measurement);
		glucoseMeasurementChar10.setClientConfigDesc(cccdBytes10);
		mGlucoseService.writeClientConfigDesc(glucoseMeasurementChar10);
	}

	/**
	 * The caller builds the whole RACP payload; it is written unchanged.
	 */
	public void writeRACP(BluetoothDevice Device, byte[] magnBytes) throws Exception {
		BluetoothLEClientChar c = mGlucoseService.getCharbyUUID(Device, Glucose_RACP);
		c.setCharValue(magnBytes);
		mGlucoseService.writeCharValue(c, 1);
	}

	public void registerWatcher() {
		mGlucoseService.registerWatcher();
	}

	public BluetoothLEClientChar getTempChar(BluetoothDevice Device, String Uuid) {
		return mGlucoseService.getCharbyUUID(Device, Uuid);
	}

	public void unregisterWatcher() {
		mGlucoseService.unregisterWatcher();
	}

	public BluetoothLEClientChar getBatteryChar(BluetoothDevice device, String batteryLevelUUID) {
		return mGlucoBatteryService.getCharbyUUID(device, batteryLevelUUID);
	}
}
