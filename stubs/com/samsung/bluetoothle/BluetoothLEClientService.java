/*
 * Stand-in for the vendor BLE SDK, which no registry serves. Written from the app's calls only:
 * the client side of one GATT service, reading from and writing to the sensors of SensorStandIn.
 * Callbacks are posted to the main looper, as a radio answers later.
 */
package com.samsung.bluetoothle;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class BluetoothLEClientService {

	final String mServiceUuid;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/** Discovered characteristics: device address, then characteristic UUID. */
	private final Map<String, Map<String, BluetoothLEClientChar>> mChars = new HashMap<String, Map<String, BluetoothLEClientChar>>();
	private boolean mWatching = false;

	public BluetoothLEClientService(String serviceUuid) {
		mServiceUuid = serviceUuid;
	}

	/** Null until the characteristic has been discovered on that device. */
	public BluetoothLEClientChar getCharbyUUID(BluetoothDevice device, String charUuid) {
		return getChar(device.getAddress(), charUuid);
	}

	public void discoverCharacteristics(BluetoothDevice device) {
		discoverCharacteristics(device, null);
	}

	/** Reads this service's characteristics (or only charUuid, when given) from the sensor. */
	public void discoverCharacteristics(BluetoothDevice device, String charUuid) {
		String address = device.getAddress();
		SensorStandIn.Sensor sensor = SensorStandIn.reachable(address);
		if (sensor == null) {
			return;
		}
		Map<String, BluetoothLEClientChar> chars = mChars.get(address);
		if (chars == null) {
			chars = new HashMap<String, BluetoothLEClientChar>();
			mChars.put(address, chars);
		}
		for (SensorStandIn.Attribute attribute : sensor.attributes) {
			if (attribute.serviceUuid.equals(mServiceUuid) && (charUuid == null || attribute.charUuid.equals(charUuid))) {
				BluetoothLEClientChar clientChar = chars.get(attribute.charUuid);
				if (clientChar == null) {
					clientChar = new BluetoothLEClientChar(address, mServiceUuid, attribute.charUuid);
					chars.put(attribute.charUuid, clientChar);
				}
				clientChar.mValue = attribute.value;
				postDiscovered(clientChar);
			}
		}
	}

	public boolean writeCharValue(BluetoothLEClientChar clientChar, int writeType) {
		return SensorStandIn.write(clientChar, clientChar.mValue, false);
	}

	public boolean writeClientConfigDesc(BluetoothLEClientChar clientChar) {
		return SensorStandIn.write(clientChar, clientChar.mClientConfig, true);
	}

	public boolean registerWatcher() {
		mWatching = true;
		return true;
	}

	public boolean unregisterWatcher() {
		mWatching = false;
		return true;
	}

	public void onWatcherValueChanged(BluetoothLEClientChar clientChar) {
	}

	public void onDiscoverCharacteristics(BluetoothLEClientChar clientChar) {
	}

	/** A value the sensor sent: kept and handed to the watcher, if one is registered. */
	void deliver(String address, String charUuid, byte[] value) {
		final BluetoothLEClientChar clientChar = mWatching ? getChar(address, charUuid) : null;
		if (clientChar != null) {
			clientChar.mValue = value;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onWatcherValueChanged(clientChar);
				}
			});
		}
	}

	private BluetoothLEClientChar getChar(String address, String charUuid) {
		Map<String, BluetoothLEClientChar> chars = mChars.get(address);
		return chars == null ? null : chars.get(charUuid);
	}

	private void postDiscovered(final BluetoothLEClientChar clientChar) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onDiscoverCharacteristics(clientChar);
			}
		});
	}
}
