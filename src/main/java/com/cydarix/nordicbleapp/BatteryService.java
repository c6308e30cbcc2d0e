/*
 * Wraps the battery service as a client service identified by its UUID. It adds named
 * pass-throughs to the base watcher registration and an empty value-change hook.
 */
package com.cydarix.nordicbleapp;

import com.samsung.bluetoothle.BluetoothLEClientChar;
import com.samsung.bluetoothle.BluetoothLEClientService;

public class BatteryService extends BluetoothLEClientService{
	public static String TAG = BatteryService.class.getSimpleName();
	public static String myUuid = "0000180f-0000-1000-8000-00805f9b34fb";
	/**
	 * Action name that the weight-scale screen's receiver checks alongside its refresh actions.
	 */
	public static final String BATTERY_REFRESH_CHAR = "com.cydarix.nordicbleapp.BatteryService.action.BATTERY_REFRESH_CHAR";
	public BatteryService() {
		super(myUuid);
	}

	public boolean registerBatteryWatcher() {
		return super.registerWatcher();
	}

	public boolean unregisterBatteryWatcher() {
		return super.unregisterWatcher();
	}

	public void onWatcherBatteryValueChanged(
			BluetoothLEClientChar characteristic) {
	}
}
