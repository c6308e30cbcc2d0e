/*
 * Bound Android service that wraps one BLEBloodPressureProfile for its whole lifetime. onCreate
 * builds the profile from the base context, each public method forwards to it, and onDestroy
 * releases it. Clients bind, take the instance from BPBinder.getService(), then drive the profile
 * through these methods.
 */
package com.cydarix.nordicbleapp;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.samsung.bluetoothle.BluetoothLEClientChar;

public class BloodPressureAndroidService extends Service {
	private static final String TAG = "BloodPressureAndroidService";
	/**
	 * The same binder object is returned on every bind, so all clients reach this one service and
	 * its single profile.
	 */
	private final IBinder mBinder = new BPBinder();
	/**
	 * Stays null until onCreate runs. Methods without a null check, such as setRemoteDevice, the
	 * discovery calls, the CCD writes and the getters, need onCreate to have run first.
	 */
	private BLEBloodPressureProfile mBluetoothProfile = null;

	public class BPBinder extends Binder {
		/**
		 * Package-private, so only classes in this package can get the service from the binder.
		 */
		BloodPressureAndroidService getService() {
			return BloodPressureAndroidService.this;
		}
	}
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {

		mBluetoothProfile = new BLEBloodPressureProfile(getBaseContext());
	}

	@Override
	public void onDestroy() {
		// The profile is unregistered and then finished, and both happen before the framework's
		// own teardown in super.onDestroy().
		mBluetoothProfile.unregister();
		mBluetoothProfile.finish();
		super.onDestroy();
	}

	public void setRemoteDevice(BluetoothDevice device) {
		mBluetoothProfile.setRemoteDevice(device);
	}

	public void connectLEDevice(BluetoothDevice device) {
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

	public void discoverCharacteristics(BluetoothDevice device) {
		mBluetoothProfile.discoverCharacteristics(device);
	}

	public void discoverBPCharByUuid(BluetoothDevice device, String charUuid) {
		mBluetoothProfile.discoverBPCharByUuid(device, charUuid);
	}

	/**
	 * Exceptions from the profile's descriptor write pass straight to the caller.
	 */
	public void writeCCDForNotification(BluetoothDevice device) throws Exception {
		mBluetoothProfile.writeCCDForNotification(device);
	}

	public void writeCCDForIndication(BluetoothDevice device) throws Exception {
		mBluetoothProfile.writeCCDForIndication(device);
	}

	public BluetoothLEClientChar getBPChar(BluetoothDevice device, String uuid) {
		return mBluetoothProfile.getBPChar(device, uuid);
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

	/**
	 * Gives the same result as getConnectedLEDevice().
	 */
	public BluetoothDevice getConnectedDevice() {
		return mBluetoothProfile.getConnectedLEDevice();
	}

	public int getProfileState() {
		return mBluetoothProfile.getLEProfileState();
	}

	public BluetoothLEClientChar getBatteryChar(BluetoothDevice device, String uuid) {
		return mBluetoothProfile.getBatteryChar(device, uuid);
	}
}
