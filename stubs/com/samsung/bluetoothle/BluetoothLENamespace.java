/*
 * Stand-in for the vendor BLE SDK, which no registry serves. Written from the app's calls only:
 * it holds just the members the app uses.
 */
package com.samsung.bluetoothle;

public final class BluetoothLENamespace {

	/** A 16-bit Bluetooth SIG code in the Bluetooth base UUID form, lowercase. */
	public static String toUuid128StringFormat(int uuid16) {
		return String.format("0000%04x-0000-1000-8000-00805f9b34fb", uuid16);
	}
}
