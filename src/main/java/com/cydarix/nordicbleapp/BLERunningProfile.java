/*
 * Groups a running-sensor GATT service and a battery service into one LE profile, and forwards
 * characteristic lookups, CCD writes and watcher registration to them. The constructor creates and
 * registers both services, so every other method works on those instances; unregister undoes the
 * registration.
 */
package com.cydarix.nordicbleapp;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.samsung.bluetoothle.BluetoothLEClientChar;
import com.samsung.bluetoothle.BluetoothLEClientService;

import java.util.ArrayList;

public class BLERunningProfile extends BLEProfile {

	private RunningService mRSService = null;
	private BatteryService mRSBatteryService = null;
	private static final String RSC_Measurement = "00002a53-0000-1000-8000-00805f9b34fb";
	private static final String RSC_Control_Point = "00002a55-0000-1000-8000-00805f9b34fb";
	public final String TAG = "BLERunningProfile";
	private Context mContext = null;

	public BLERunningProfile(Context context) {
		super(context);
		mContext = context;
		ArrayList<BluetoothLEClientService> services = new ArrayList<BluetoothLEClientService>();
		mRSService = new RunningService(mContext);
		mRSBatteryService = new BatteryService();
		services.add(mRSService);
		services.add(mRSBatteryService);
		// Both services are registered together, so battery and running characteristics come from
		// one profile.
		registerLEProfile(services);
	}

	public void discoverRSCCharByUuid(BluetoothDevice device, String uuid) {
		mRSService.discoverCharacteristics(device, uuid);
	}

	public void unregister() {
		unregisterLEProfile();
	}

	public void writeCCDForIndication(BluetoothDevice device) throws Exception {
		// Written as a little-endian 16-bit client configuration value of 2.
		byte[] ccd = { 0x02, 0x00 };
		// The looked-up characteristic is used unchecked, so a missing one throws a
		// NullPointerException out of this method, as it does in writeCCDForNotification.
		BluetoothLEClientChar controlPointChar = mRSService.getCharbyUUID(device, RSC_Control_Point);
		controlPointChar.setClientConfigDesc(ccd);
		mRSService.writeClientConfigDesc(controlPointChar);
	}

	public void writeCCDForNotification(BluetoothDevice device) throws Exception {
		Log.e(TAG, "writeCCDForNotification() is called");
		byte[] ccd = { 0x01, 0x00 };// 1 for notification and 2
													// for indication
		BluetoothLEClientChar rscMeasureChar = mRSService.getCharbyUUID(device, RSC_Measurement);
		Log.e(TAG, "writeClientConfig path: " + rscMeasureChar.getCharPath());
		Log.e(TAG, "writeClientConfig uuid: " + rscMeasureChar.getCharUUID());
		rscMeasureChar.setClientConfigDesc(ccd);
		// Sets the descriptor value on the characteristic first, then asks the service to write
		// it.
		mRSService.writeClientConfigDesc(rscMeasureChar);
	}

	public void registerWatcher() {
		mRSService.registerWatcher();
	}

	public BluetoothLEClientChar getRSCChar(BluetoothDevice device, String uuid) {
		return mRSService.getCharbyUUID(device, uuid);
	}

	public void unregisterWatcher() {
		mRSService.unregisterWatcher();
	}

	public BluetoothLEClientChar getBatteryChar(BluetoothDevice device, String uuid) {

		// Battery lookups go only to the battery service; getRSCChar searches only the running
		// service.
		return mRSBatteryService.getCharbyUUID(device, uuid);
	}

}
