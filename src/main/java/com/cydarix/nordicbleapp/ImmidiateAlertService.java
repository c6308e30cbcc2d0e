/*
 * Binds the base client-service class to service 0x1802 through its full 128-bit UUID.
 */
package com.cydarix.nordicbleapp;

import com.samsung.bluetoothle.BluetoothLEClientService;

public class ImmidiateAlertService extends BluetoothLEClientService{
	
	public static String TAG = "ImmidiateAlertService";
	public static String myUuid ="00001802-0000-1000-8000-00805f9b34fb";
	
	public ImmidiateAlertService(){
		super(myUuid);
	}

}
