/*
 * BLE client service on UUID 00001816 that only signals changes. Every watched value change
 * broadcasts CSC_VALUES_REFRESH and every discovery callback broadcasts CSC_REFRESH_CHAR. No data
 * is attached, and no check is made of which characteristic fired.
 */
package com.cydarix.nordicbleapp;

import android.content.Context;
import android.content.Intent;

import com.samsung.bluetoothle.BluetoothLEClientChar;
import com.samsung.bluetoothle.BluetoothLEClientService;

public class CyclingService extends BluetoothLEClientService {

	public static String TAG = "CyclingService";
	public static final String CSC_VALUES_REFRESH = "com.cydarix.nordicbleapp.CyclingService.action.CSC_VALUES_REFRESH";
	public static final String CSC_REFRESH_CHAR = "com.cydarix.nordicbleapp.CyclingService.action.CSC_REFRESH_CHAR";

	private static String myUuid = "00001816-0000-1000-8000-00805f9b34fb";

	private Context mContext = null;

	public CyclingService(Context cxt) {
		super(myUuid);
		mContext = cxt;
	}

	/**
	 * Forwards to the library and returns its boolean result.
	 */
	public boolean registerWatcher() {
		return super.registerWatcher();
	}

	public boolean unregisterWatcher() {
		return super.unregisterWatcher();
	}

	@Override
	public void onWatcherValueChanged(BluetoothLEClientChar hChar) {

		// Receivers must read and decode the characteristic value themselves.
		Intent refreshHrsValues = new Intent(CSC_VALUES_REFRESH);
		mContext.sendBroadcast(refreshHrsValues);
	}

	@Override
	public void onDiscoverCharacteristics(BluetoothLEClientChar hChar) {
		Intent refreshHrsValues = new Intent(CSC_REFRESH_CHAR);
		mContext.sendBroadcast(refreshHrsValues);
	}
}
