/*
 * Combines a heart rate service and a battery service into one LE client profile and registers
 * both with the stack when it is built. Each public method forwards a per-device request to one of
 * the two services: discovering characteristics, looking them up by UUID, writing their client
 * configuration descriptors, and starting or stopping watchers. A characteristic should be
 * discovered before it is looked up or has its descriptor written. Connection and discovery events
 * are broadcast by the base class.
 */
package com.cydarix.nordicbleapp;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.samsung.bluetoothle.BluetoothLEClientChar;
import com.samsung.bluetoothle.BluetoothLEClientService;
import com.samsung.bluetoothle.BluetoothLENamespace;

import java.util.ArrayList;

public class BLEHRMProfile extends BLEProfile {

	public final String TAG = "BLEHRMProfile";
	/**
	 * Expands the 16-bit Heart Rate Measurement UUID into the 128-bit string form that the lookups
	 * use.
	 */
	private static final String Heartrate_Measurement = BluetoothLENamespace
			.toUuid128StringFormat(0x2A37);
	private static final String BatteryLevel_UUID = "00002a19-0000-1000-8000-00805f9b34fb";
	private Context mContext;

	/**
	 * Heart rate services
	 */
	private HeartRateService mHRService = null;
	private BatteryService mHRBatteryService = null;

	public BLEHRMProfile(Context context) {
		super(context);
		mContext = context;
		ArrayList<BluetoothLEClientService> services = new ArrayList<BluetoothLEClientService>();
		mHRService = new HeartRateService(mContext);
		mHRBatteryService = new BatteryService();
		services.add(mHRService);
		services.add(mHRBatteryService);
		// Both services are registered here, so methods like getCharbyUUID on either service can
		// be called once the constructor returns.
		registerLEProfile(services);
	}

	/**
	 * Returns true only when the lookup finds the battery level characteristic; a null result or
	 * any exception means unsupported.
	 */
	public boolean isDeviceSupportBLS(BluetoothDevice device) {
		try {
			BluetoothLEClientChar batteryLevel = mHRBatteryService.getCharbyUUID(device, BatteryLevel_UUID);
			if (batteryLevel != null) {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	public void discoverHrsCharByUuid(BluetoothDevice device, String charUUID) {
		mHRService.discoverCharacteristics(device, charUUID);
	}

	public void unregister() {
		unregisterLEProfile();
	}

	public void writeClientConfigDesc(BluetoothDevice device) {
		// In the client configuration descriptor, 0x0001 is sent little-endian as bytes 01 00 and
		// turns notifications on.
		byte[] value = { 0x01, 0x00 };
		BluetoothLEClientChar heartRateMeasurement = mHRService.getCharbyUUID(device, Heartrate_Measurement);
		// Uses the lookup result without a null check, so call this only after the heart rate
		// characteristics have been discovered.
		heartRateMeasurement.setClientConfigDesc(value);
		mHRService.writeClientConfigDesc(heartRateMeasurement);
	}

	public void writeClientBatteryConfigDesc(BluetoothDevice device) {
		byte[] value = { 0x01, 0x00 };
		BluetoothLEClientChar batteryLevel = mHRBatteryService.getCharbyUUID(device, BatteryLevel_UUID);
		// Uses the same 01 00 value as the heart rate write, so battery level changes arrive as
		// notifications.
		batteryLevel.setClientConfigDesc(value);
		mHRBatteryService.writeClientConfigDesc(batteryLevel);
	}

	public void registerWatcher() {
		mHRService.registerWatcher();
	}

	public void registerBatteryWatcher() {
		mHRBatteryService.registerBatteryWatcher();
	}

	public BluetoothLEClientChar getHrsChar(BluetoothDevice device, String charUUID) {
		return mHRService.getCharbyUUID(device, charUUID);
	}

	public void unregisterWatcher() {
		mHRService.unregisterWatcher();
	}

	public void discoverBatteryServiceChars(BluetoothDevice device) {
		mHRBatteryService.discoverCharacteristics(device);
	}

	public BluetoothLEClientChar getBatteryChar(BluetoothDevice device, String charUUID) {
		return mHRBatteryService.getCharbyUUID(device, charUUID);
	}
}
