/*
 * Bound service that wraps one BLEGlucoseProfile, created in onCreate and released in onDestroy,
 * with its public methods forwarding to it. Unlike the blood pressure and cycling wrappers, it
 * runs in the foreground. It also adds RSSI reads and raw RACP writes.
 */
package com.cydarix.nordicbleapp;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.samsung.bluetoothle.BluetoothLEClientChar;

public class GlucoseAndroidService extends Service {
	private final IBinder mBinder = new ServiceBinder();
	private BLEGlucoseProfile mBluetoothProfile = null;
	private static final String TAG = "GlucoseAndroidService";

	public class ServiceBinder extends Binder {
		/**
		 * Public, so code outside the package can also fetch the service through the binder.
		 */
		public GlucoseAndroidService getService() {
			return GlucoseAndroidService.this;
		}
	}
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {

		mBluetoothProfile = new BLEGlucoseProfile(getBaseContext());
		Notification notification = new Notification();
		// startForeground promotes the service using id 999 and an empty Notification, so Android
		// treats it as a foreground service rather than a plain background one.
		startForeground(999, notification);

	}

	@Override
	public void onDestroy() {
			// Unregisters and then finishes the profile, both before super.onDestroy().
			mBluetoothProfile.unregister();
			mBluetoothProfile.finish();
		super.onDestroy();
	}

	public void setRemoteDevice(BluetoothDevice device) {
		mBluetoothProfile.setRemoteDevice(device);
	}

	public void connectLEDevice(BluetoothDevice device) {
		// Connect, disconnect and the watcher calls are skipped while the profile is null, but the
		// other methods assume onCreate has run.
		if (mBluetoothProfile != null) {
			mBluetoothProfile.connectLEDevice(device);
		}
	}

	public void disconnectLEDevice(BluetoothDevice device) {
		if (mBluetoothProfile != null) {
			mBluetoothProfile.disconnectLEDevice(device);
		}
	}

	public BluetoothDevice getConnectedLEDevice() {
		return mBluetoothProfile.getConnectedLEDevice();
	}

	public void getRssiValue(BluetoothDevice device) {
		// Only triggers the read on the profile; this method returns nothing.
		mBluetoothProfile.getRssiValue(device);
	}
	public void discoverCharacteristics(BluetoothDevice device) {
		mBluetoothProfile.discoverCharacteristics(device);
	}

	public int getProfileState() {
		return mBluetoothProfile.getLEProfileState();
	}

	public BluetoothLEClientChar getBatteryChar(BluetoothDevice device, String uuid) {
		return mBluetoothProfile.getBatteryChar(device, uuid);
	}

	public void discoverGlucoCharByUuid(BluetoothDevice device, String uuid) {
		mBluetoothProfile.discoverGlucoCharByUuid(device, uuid);
	}

	public BluetoothLEClientChar getGlucoseChar(BluetoothDevice device, String uuid) {
		return mBluetoothProfile.getGlucoseChar(device, uuid);
	}

	public void writeCCDForNotification(BluetoothDevice device) throws Exception {
		mBluetoothProfile.writeCCDForNotification(device);
	}

	public void writeCCDForIndication(BluetoothDevice device) throws Exception {
		mBluetoothProfile.writeCCDForIndication(device);
	}

	public void writeRACP(BluetoothDevice device, byte[] val) throws Exception {
		// Passes val through untouched, and any exception from the profile reaches the caller.
		mBluetoothProfile.writeRACP(device, val);
	}

	public void registerWatcher() {
		if (mBluetoothProfile != null) {
			mBluetoothProfile.registerWatcher();
		}
	}

	public void unregisterWatcher() {
		if (mBluetoothProfile != null) {
			mBluetoothProfile.unregisterWatcher();
		}
	}
}
