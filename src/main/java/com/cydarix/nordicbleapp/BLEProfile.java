/*
 * Turns the stack's LE client callbacks into app-wide broadcasts. Each callback builds an Intent
 * with one of the action constants below and always puts the device in EXTRA_DEVICE, so receivers
 * filter by action. Connect, disconnect and discovery callbacks run the superclass handler before
 * broadcasting. Link loss and RSSI callbacks broadcast only.
 */
package com.cydarix.nordicbleapp;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.samsung.bluetoothle.BluetoothLEClientProfile;

public class BLEProfile extends BluetoothLEClientProfile {

	public final String TAG = "BLEProfile";
	private Context mContext;

	/**
	 * Profile Constants
	 */
	public static final String DEVICE_CONNECTED = "com.cydarix.nordicbleapp.bleprofile.action.connected";
	public static final String DEVICE_DISCONNECTED = "com.cydarix.nordicbleapp.bleprofile.action.disconnected";
	/**
	 * Sent once discovery results arrive, which tells receivers that characteristic lookups can
	 * now find the characteristics.
	 */
	public static final String CHARACTERISITICS__REFRESH = "com.cydarix.nordicbleapp.bleprofile.action.refresh";
	public static final String DEVICE_LINK_LOSS = "com.cydarix.nordicbleapp.bleprofile.action.linkloss";
	public static final String DEVICE_RSSI_VAL = "com.cydarix.nordicbleapp.bleprofile.rssi";

	public BLEProfile(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public void onLEDeviceConnected(BluetoothDevice device) {
		super.onLEDeviceConnected(device);
		Intent new_intent = new Intent();
		new_intent.setAction(DEVICE_CONNECTED);
		new_intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
		mContext.sendBroadcast(new_intent);
	}

	@Override
	public void onLEDeviceDisconnected(BluetoothDevice device) {
		super.onLEDeviceDisconnected(device);
		Intent new_intent = new Intent();
		new_intent.setAction(DEVICE_DISCONNECTED);
		new_intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
		mContext.sendBroadcast(new_intent);

	}

	@Override
	public void onDiscoverCharacteristics(BluetoothDevice device) {
		super.onDiscoverCharacteristics(device);
		Intent refresh = new Intent();
		refresh.setAction(CHARACTERISITICS__REFRESH);
		refresh.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
		mContext.sendBroadcast(refresh);
	}

	/**
	 * Only starts discovery. The refresh broadcast comes later, from onDiscoverCharacteristics.
	 */
	@Override
	public void discoverCharacteristics(BluetoothDevice device) {
		super.discoverCharacteristics(device);
	}

	@Override
	public void onLELinkLoss(BluetoothDevice device) {

		Intent refresh = new Intent();
		refresh.setAction(DEVICE_LINK_LOSS);
		refresh.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
		mContext.sendBroadcast(refresh);
	}

	@Override
	public void onGetRssiValue(BluetoothDevice device, String rssival) {
		Intent broadcast = new Intent();
		broadcast.setAction(DEVICE_RSSI_VAL);
		broadcast.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
		// Receivers must read the RSSI as a String, because that is the type of rssival put here.
		broadcast.putExtra(BluetoothDevice.EXTRA_RSSI, rssival);
		mContext.sendBroadcast(broadcast);
	}
}
