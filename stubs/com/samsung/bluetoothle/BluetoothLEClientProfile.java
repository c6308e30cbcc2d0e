/*
 * Stand-in for the vendor BLE SDK, which no registry serves. Written from the app's calls only:
 * a client profile that connects to one sensor of SensorStandIn and drives its registered
 * services. Callbacks are posted to the main looper, as a radio answers later.
 */
package com.samsung.bluetoothle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class BluetoothLEClientProfile {

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	ArrayList<BluetoothLEClientService> mServices = new ArrayList<BluetoothLEClientService>();
	BluetoothDevice mDevice = null;
	int mState = BluetoothProfile.STATE_DISCONNECTED;

	public BluetoothLEClientProfile(Context context) {
	}

	public void registerLEProfile(ArrayList<BluetoothLEClientService> services) {
		mServices = services;
		SensorStandIn.sProfiles.add(this);
	}

	public void unregisterLEProfile() {
		SensorStandIn.sProfiles.remove(this);
	}

	public void finish() {
		unregisterLEProfile();
		mState = BluetoothProfile.STATE_DISCONNECTED;
	}

	public void setRemoteDevice(BluetoothDevice device) {
		mDevice = device;
	}

	/** Connects now if the sensor is in range, else as soon as it comes back. */
	public void connectLEDevice(BluetoothDevice device) {
		if (mState == BluetoothProfile.STATE_CONNECTED && device.equals(mDevice)) {
			return;
		}
		mDevice = device;
		mState = BluetoothProfile.STATE_CONNECTING;
		if (SensorStandIn.reachable(device.getAddress()) != null) {
			completeConnection();
		}
	}

	void completeConnection() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mState == BluetoothProfile.STATE_CONNECTING && SensorStandIn.reachable(mDevice.getAddress()) != null) {
					mState = BluetoothProfile.STATE_CONNECTED;
					onLEDeviceConnected(mDevice);
				}
			}
		});
	}

	public void disconnectLEDevice(final BluetoothDevice device) {
		if (mState != BluetoothProfile.STATE_DISCONNECTED && device.equals(mDevice)) {
			mState = BluetoothProfile.STATE_DISCONNECTED;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onLEDeviceDisconnected(device);
				}
			});
		}
	}

	/** The sensor went out of range while connected. */
	void loseLink() {
		final BluetoothDevice device = mDevice;
		mState = BluetoothProfile.STATE_DISCONNECTED;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onLELinkLoss(device);
				onLEDeviceDisconnected(device);
			}
		});
	}

	public BluetoothDevice getConnectedLEDevice() {
		return isConnectedTo(mDevice) ? mDevice : null;
	}

	public int getLEProfileState() {
		return mState;
	}

	/** Discovers every registered service on the connected sensor, then reports the device. */
	public void discoverCharacteristics(final BluetoothDevice device) {
		if (!isConnectedTo(device)) {
			return;
		}
		for (BluetoothLEClientService service : mServices) {
			service.discoverCharacteristics(device);
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onDiscoverCharacteristics(device);
			}
		});
	}

	public void getRssiValue(final BluetoothDevice device) {
		final SensorStandIn.Sensor sensor = SensorStandIn.reachable(device.getAddress());
		if (isConnectedTo(device) && sensor != null && sensor.rssi != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onGetRssiValue(device, Integer.toString(sensor.rssi));
				}
			});
		}
	}

	boolean isConnectedTo(BluetoothDevice device) {
		return mState == BluetoothProfile.STATE_CONNECTED && device != null && device.equals(mDevice);
	}

	/** The address of the device this profile is for, or null. */
	String address() {
		return mDevice == null ? null : mDevice.getAddress();
	}

	public void onLEDeviceConnected(BluetoothDevice device) {
	}

	public void onLEDeviceDisconnected(BluetoothDevice device) {
	}

	public void onDiscoverCharacteristics(BluetoothDevice device) {
	}

	public void onLELinkLoss(BluetoothDevice device) {
	}

	public void onGetRssiValue(BluetoothDevice device, String rssi) {
	}
}
