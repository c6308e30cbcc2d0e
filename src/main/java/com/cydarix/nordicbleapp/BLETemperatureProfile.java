/*
 * Builds a single LE profile from a temperature client service and a battery client service,
 * registered together in the constructor. Each other method forwards to one of them by device and
 * characteristic UUID.
 */
package com.cydarix.nordicbleapp;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.samsung.bluetoothle.BluetoothLEClientChar;
import com.samsung.bluetoothle.BluetoothLEClientService;

import java.util.ArrayList;

public class BLETemperatureProfile extends BLEProfile{
public final String TAG = "BLETemperatureProfile";
	
	private static final String Temperature_Measurement = "00002a1c-0000-1000-8000-00805f9b34fb";
	private TemperatureService mTempService = null;
	private BatteryService mTempBatteryService = null;
	
	private Context mContext = null;

	public BLETemperatureProfile(Context context) {
		super(context);
		mContext = context;
		ArrayList<BluetoothLEClientService> tempServiceList = new ArrayList<BluetoothLEClientService>();
		mTempService = new TemperatureService(mContext);
		mTempBatteryService = new BatteryService();
		tempServiceList.add(mTempService);
		tempServiceList.add(mTempBatteryService);
		registerLEProfile(tempServiceList);
	}
	
	public void discoverTempCharByUuid(BluetoothDevice device, String charUUID)
	{
		mTempService.discoverCharacteristics(device,charUUID);
	}

	public void unregister(){
		unregisterLEProfile();
	}
	
	public void writeClientConfigDesc(BluetoothDevice device){
		// Client configuration value 0x0002 in little-endian order, which turns on indications for
		// Temperature Measurement. The characteristic must already be known for the device,
		// because the lookup result is used directly.
		byte[] value = {0x02,0x00};
		BluetoothLEClientChar clientChar = mTempService.getCharbyUUID(device, Temperature_Measurement);
		clientChar.setClientConfigDesc(value);
		mTempService.writeClientConfigDesc(clientChar);
	}
	
	public void registerWatcher() {
		mTempService.registerWatcher();
	}
	
	public BluetoothLEClientChar getTempChar(BluetoothDevice device, String charUUID) {
		return mTempService.getCharbyUUID(device, charUUID);
	}
	
	public void unregisterWatcher() {
		mTempService.unregisterWatcher();
		
	}
	public BluetoothLEClientChar getBatteryChar(BluetoothDevice device, String uuid) {
		return mTempBatteryService.getCharbyUUID(device, uuid);
	}
	
}
