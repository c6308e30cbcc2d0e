/*
 * Registers a weight-scale service and a battery service with the BLE profile base class, then
 * forwards each call to the matching service. The weight-scale calls look up characteristics by
 * UUID and write their client configuration descriptor to turn on notifications or indications.
 * The battery service is only queried for characteristics.
 */
package com.cydarix.nordicbleapp;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.samsung.bluetoothle.BluetoothLEClientChar;
import com.samsung.bluetoothle.BluetoothLEClientService;

import java.util.ArrayList;

public class BLEWeightScaleProfile extends BLEProfile {
	private static final String WS_Control_Point = "a026e003-0a7d-4ab3-97fa-f1500f9feb8b";
	public final String TAG = BLEWeightScaleProfile.class.getSimpleName();
	private static final String WS_Measurement = "00002b01-0000-1000-8000-00805f9b34fb";
	private WeightScaleService mWSService = null;
	private BatteryService mWSBatteryService=null;
	private Context mContext = null;

	public BLEWeightScaleProfile(Context context) {
		super(context);
		mContext = context;
		ArrayList<BluetoothLEClientService> services = new ArrayList<BluetoothLEClientService>();
		mWSService = new WeightScaleService(mContext);
		mWSBatteryService = new BatteryService();
		services.add(mWSService);
		services.add(mWSBatteryService);
		// Both services are registered in one call, so a single profile covers the scale and its
		// battery.
		registerLEProfile(services);
	}

	public void discoverWSCharByUuid(BluetoothDevice device, String uuid) {
		mWSService.discoverCharacteristics(device, uuid);
	}

	public void unregister() {
		unregisterLEProfile();
	}

	public void writeCCDForIndication(BluetoothDevice device) throws Exception {
		// Two bytes, low byte first, giving 0x0002, the client configuration descriptor value that
		// turns indications on.
		byte[] value = { 0x02, 0x00 };
		BluetoothLEClientChar charac = mWSService.getCharbyUUID(device, WS_Control_Point);
		charac.setClientConfigDesc(value);
		mWSService.writeClientConfigDesc(charac);
	}

	public void writeCCDForNotification(BluetoothDevice device) throws Exception {
		// 0x0001 in the same layout turns notifications on instead.
		byte[] value = { 0x01, 0x00 };
		BluetoothLEClientChar charac = mWSService.getCharbyUUID(device, WS_Measurement);
		charac.setClientConfigDesc(value);
		mWSService.writeClientConfigDesc(charac);
	}

	public void registerWatcher() {
		mWSService.registerWatcher();
	}

	public BluetoothLEClientChar getWSChar(BluetoothDevice device, String uuid) {
		return mWSService.getCharbyUUID(device, uuid);
	}

	public void unregisterWatcher() {
		mWSService.unregisterWatcher();
	}

	public BluetoothLEClientChar getBatteryChar(BluetoothDevice device, String uuid) {
		return mWSBatteryService.getCharbyUUID(device, uuid);
	}
}
