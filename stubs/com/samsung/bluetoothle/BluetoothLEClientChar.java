/*
 * Stand-in for the vendor BLE SDK, which no registry serves. Written from the app's calls only:
 * one characteristic of one service on one remote device, as the app sees it.
 */
package com.samsung.bluetoothle;

public class BluetoothLEClientChar {

	final String mAddress;
	final String mServiceUuid;
	private final String mCharUuid;
	/** Raw bytes: the last value read, notified, or set to be written. */
	byte[] mValue;
	byte[] mClientConfig;

	BluetoothLEClientChar(String address, String serviceUuid, String charUuid) {
		mAddress = address;
		mServiceUuid = serviceUuid;
		mCharUuid = charUuid;
	}

	public String getCharUUID() {
		return mCharUuid;
	}

	/** The value as lowercase ASCII hex, two characters a byte; null before any value. */
	public byte[] getCharVaule() {
		if (mValue == null) {
			return null;
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : mValue) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString().getBytes();
	}

	public void setCharValue(byte[] value) {
		mValue = value.clone();
	}

	public void setClientConfigDesc(byte[] value) {
		mClientConfig = value.clone();
	}

	public String getCharPath() {
		return mAddress + "/" + mServiceUuid + "/" + mCharUuid;
	}
}
