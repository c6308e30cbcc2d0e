/*
 * Bound service that owns one BLEProximityProfile for its lifetime. Clients bind, get the instance
 * from ServiceBinder.getService, and call methods that forward straight to the profile, so
 * onCreate must already have run. It moves itself to the foreground at creation, and onDestroy
 * unregisters the profile and then finishes it.
 */
package com.cydarix.nordicbleapp;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.samsung.bluetoothle.BluetoothLEClientChar;

public class ProximityAndroidService extends Service {

	private BLEProximityProfile mBluetoothProfile = null;

	private final IBinder mBinder = new ServiceBinder();

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}
	
	@Override
    public void onCreate() {
		mBluetoothProfile = new BLEProximityProfile(getBaseContext());

		Notification notification = new Notification();
		// An empty Notification with id 999 is passed to startForeground so the service runs at
		// foreground priority.
		startForeground(999, notification);
	}

	@Override
	public void onDestroy() {
		// The profile is unregistered before finish, and super.onDestroy runs last.
		mBluetoothProfile.unregister();
		mBluetoothProfile.finish();
		super.onDestroy();
	}

	public class ServiceBinder extends Binder {
		public ProximityAndroidService getService() {
			return ProximityAndroidService.this;
		}
	}

	private static final String TAG = "ProximityAndroidService";

	public void setRemoteDevice(BluetoothDevice device) {
		mBluetoothProfile.setRemoteDevice(device);
	}

	public void connectLEDevice(BluetoothDevice device) {
		// Only connect and disconnect check for a null profile; the other forwarders use it
		// directly.
		if (mBluetoothProfile != null)
			mBluetoothProfile.connectLEDevice(device);
	}

	public void disconnectLEDevice(BluetoothDevice device) {
		if (mBluetoothProfile != null)
			mBluetoothProfile.disconnectLEDevice(device);
	}

	public BluetoothDevice getConnectedLEDevice() {
		return mBluetoothProfile.getConnectedLEDevice();
	}

	public void getRssiValue(BluetoothDevice device) {
		mBluetoothProfile.getRssiValue(device);
	}

	public void discoverCharacteristics(BluetoothDevice device) {
		mBluetoothProfile.discoverCharacteristics(device);
	}
	
	public void discoverProximityCharByUuid(BluetoothDevice device, String charUuid )
	{
		mBluetoothProfile.discoverProximityCharByUuid(device, charUuid);
	}

	public void writeIASAlertLevel(BluetoothDevice device, int alertLevel) {
		mBluetoothProfile.writeIASAlertLevel(device, alertLevel);
	}

	public void writeLLSAlertlevel(BluetoothDevice device, int alertLevel) {
		mBluetoothProfile.writeLLSAlertlevel(device, alertLevel);
	}

	public int getProfileState() {
		return mBluetoothProfile.getLEProfileState();
	}
	
	public BluetoothLEClientChar getBatteryChar(BluetoothDevice device, String uuid){
		return mBluetoothProfile.getBatteryChar(device, uuid);
		
	}

}
