/*
 * Bundles a blood-pressure service and a battery service into one LE profile that is registered as
 * soon as the object is built. Callers then discover characteristics on a device, look them up by
 * UUID, and turn on updates by writing the client configuration descriptor. The measurement
 * characteristic gets indications and intermediate cuff pressure gets notifications.
 * registerWatcher and unregisterWatcher start and stop delivery through the blood-pressure
 * service, and unregister drops the whole profile.
 */
package com.cydarix.nordicbleapp;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.samsung.bluetoothle.BluetoothLEClientChar;
import com.samsung.bluetoothle.BluetoothLEClientService;

import java.util.ArrayList;

public class BLEBloodPressureProfile extends BLEProfile {
	public final String TAG = "BLEBloodPressureProfile";
	private BloodPressureService mBPService = null;
	private BatteryService mBPBatteryService =null;
	private Context mContext = null;

	private static final String Intermediate_Cuff_Pressure = "00002a36-0000-1000-8000-00805f9b34fb";
	private static final String BP_Measurement = "00002a35-0000-1000-8000-00805f9b34fb";

	/**
	 * Both services exist before registerLEProfile runs, so every other method can use them right
	 * after construction.
	 */
	public BLEBloodPressureProfile(Context context) {
		super(context);	
		mContext = context;
		ArrayList<BluetoothLEClientService> services = new ArrayList<BluetoothLEClientService>();
		mBPService = new BloodPressureService(mContext);
		mBPBatteryService = new BatteryService();
		services.add(mBPService);
		services.add(mBPBatteryService);
		registerLEProfile(services);
	}

	public void discoverBPCharByUuid(BluetoothDevice device, String strUuid) {
		mBPService.discoverCharacteristics(device, strUuid);		
	}
	
	public void unregister() {
		unregisterLEProfile();
	}

	public void writeCCDForIndication(BluetoothDevice device) throws Exception {		
		Log.e(TAG, "writeCCDForIndication() is called");
		// Little-endian 0x0002, the indication bit of the descriptor. The characteristic comes
		// from getCharbyUUID for this device and is used without a null check, so it must have
		// been discovered first.
		byte[] ccd = {0x02, 0x00};
		BluetoothLEClientChar cfgChar = mBPService.getCharbyUUID(device, BP_Measurement);
		Log.e(TAG, "writeClientConfig path: "+cfgChar.getCharPath());
		Log.e(TAG, "writeClientConfig uuid: "+cfgChar.getCharUUID());
		cfgChar.setClientConfigDesc(ccd);
		mBPService.writeClientConfigDesc(cfgChar);			
	}

	public void writeCCDForNotification(BluetoothDevice device) throws Exception {		
		Log.e(TAG, "writeCCDForNotification() is called");
		// Little-endian 0x0001, the notification bit, written to intermediate cuff pressure rather
		// than to the measurement.
		byte[] ccd = {0x01, 0x00};
		BluetoothLEClientChar cfgChar = mBPService.getCharbyUUID(device, Intermediate_Cuff_Pressure);
		Log.e(TAG, "writeClientConfig path: "+cfgChar.getCharPath());
		Log.e(TAG, "writeClientConfig uuid: "+cfgChar.getCharUUID());
		cfgChar.setClientConfigDesc(ccd);
		mBPService.writeClientConfigDesc(cfgChar);			
	}
	
	public void registerWatcher() {
		Log.e(TAG, "registerWatcher() is called");
		mBPService.registerWatcher();
	}
	
	public BluetoothLEClientChar getBPChar(BluetoothDevice device, String strUuid){
		return mBPService.getCharbyUUID(device, strUuid);
	}

	public void unregisterWatcher() {
		mBPService.unregisterWatcher();
	}

	public BluetoothLEClientChar getBatteryChar(BluetoothDevice device, String strUuid) {
		return mBPBatteryService.getCharbyUUID(device, strUuid);
	}
}
