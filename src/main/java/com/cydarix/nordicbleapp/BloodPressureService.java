/*
 * BLE client service bound to the blood pressure service UUID that turns library callbacks into
 * app-wide broadcasts. The intents carry no values, so receivers must read the characteristic
 * themselves afterwards.
 */
package com.cydarix.nordicbleapp;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.samsung.bluetoothle.BluetoothLEClientChar;
import com.samsung.bluetoothle.BluetoothLEClientService;

public class BloodPressureService extends BluetoothLEClientService {
	public static String TAG = "BloodPressureService";
	public static final String BP_NOTIFICATION = "com.cydarix.nordicbleapp.BloodPressureService.action.BP_NOTIFICATION";
	public static final String BP_INDICATION = "com.cydarix.nordicbleapp.BloodPressureService.action.BP_INDICATION";
	public static final String BP_REFRESH_CHAR = "com.cydarix.nordicbleapp.BloodPressureService.action.BP_REFRESH_CHAR";

	private static String myUuid = "00001810-0000-1000-8000-00805f9b34fb";
	private static String BPMUuid = "00002a35-0000-1000-8000-00805f9b34fb";
	private static String BPIUuid = "00002a36-0000-1000-8000-00805f9b34fb";

	private Context mContext = null;

	public BloodPressureService(Context cxt) {
		super(myUuid);
		mContext = cxt;
	}

	/**
	 * Forwards to the library class and returns its boolean result unchanged.
	 */
	public boolean registerWatcher() {
		return super.registerWatcher();
	}

	public boolean unregisterWatcher() {
		return super.unregisterWatcher();
	}

	@Override
	public void onWatcherValueChanged(BluetoothLEClientChar hChar) {
		Log.e(TAG, "onWatcherValueChanged");
		// Changes on 2a36 broadcast BP_NOTIFICATION and changes on 2a35 broadcast BP_INDICATION.
		// Any other characteristic is only logged.
		if (hChar.getCharUUID().equals(BPIUuid)) {
			Log.e(TAG, "Notification is received." + hChar.getCharVaule());
			Intent refreshGlucoseValues = new Intent(BP_NOTIFICATION);
			mContext.sendBroadcast(refreshGlucoseValues);
		} else if (hChar.getCharUUID().equals(BPMUuid)) {
			Log.e(TAG, "Indication is received." + hChar.getCharVaule());
			Intent refreshGlucoseValues = new Intent(BP_INDICATION);
			mContext.sendBroadcast(refreshGlucoseValues);
		}
	}

	@Override
	public void onDiscoverCharacteristics(BluetoothLEClientChar hChar) {
		// Fires on every discovery callback, without checking which characteristic hChar is.
		Intent refreshHrsValues = new Intent(BP_REFRESH_CHAR);
		mContext.sendBroadcast(refreshHrsValues);
	}
}
