/*
 * Binds the base client-service class to service 0x1803 through its full 128-bit UUID.
 */
package com.cydarix.nordicbleapp;

import com.samsung.bluetoothle.BluetoothLEClientService;

public class LinklossService extends BluetoothLEClientService{
	
	public static String TAG = "LinklossService";
	public static String myUuid = "00001803-0000-1000-8000-00805f9b34fb";
	
	public LinklossService(){
		super(myUuid);
	}

}
