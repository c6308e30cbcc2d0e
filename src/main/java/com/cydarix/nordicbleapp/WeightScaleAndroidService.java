/*
 * A bound Android service that owns one BLEWeightScaleProfile and passes its operations on to
 * clients in the same process. A client binds, casts the binder to WSBinder and calls getService.
 * It then sets or connects a device, discovers characteristics, writes the configuration
 * descriptor for notification or indication, and registers a watcher. The profile is created in
 * onCreate and released in onDestroy, so it lasts as long as the service.
 */
package com.cydarix.nordicbleapp;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.samsung.bluetoothle.BluetoothLEClientChar;

public class WeightScaleAndroidService extends Service {
    private final IBinder mBinder = new WSBinder();
    private static final String TAG = "WeightScaleAndroidService";

    private BLEWeightScaleProfile mBluetoothProfile = null;

    // ------ Binder creation
    public class WSBinder extends Binder {
        /**
         * Package-private, so only classes in this package can reach the running service through
         * the binder.
         */
        WeightScaleAndroidService getService() {
            return WeightScaleAndroidService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        // Runs before any client can bind, so the profile exists before any forwarding method is
        // called.
        mBluetoothProfile = new BLEWeightScaleProfile(getBaseContext());
    }

    @Override
    public void onDestroy() {
        // The profile is unregistered and then finished before the framework's own teardown runs.
        mBluetoothProfile.unregister();
        mBluetoothProfile.finish();
        super.onDestroy();
    }

    public void setRemoteDevice(BluetoothDevice remoteDevice) {
        mBluetoothProfile.setRemoteDevice(remoteDevice);
    }

    public void connectLEDevice(BluetoothDevice device) {
        // Connect, disconnect and the watcher calls do nothing when the profile is null. The other
        // forwarding methods assume onCreate has already set it.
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

    public void discoverWSCharByUuid(BluetoothDevice device, String charUuid) {
        mBluetoothProfile.discoverWSCharByUuid(device, charUuid);
    }

    /**
     * Any exception from the profile's descriptor write goes straight to the caller, as it does
     * for the indication variant below.
     */
    public void writeCCDForNotification(BluetoothDevice device) throws Exception {
        mBluetoothProfile.writeCCDForNotification(device);
    }

    public void writeCCDForIndication(BluetoothDevice device) throws Exception {
        mBluetoothProfile.writeCCDForIndication(device);
    }

    public BluetoothLEClientChar getWSChar(BluetoothDevice device, String charUuid) {
        return mBluetoothProfile.getWSChar(device, charUuid);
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

    public BluetoothDevice getConnectedDevice() {
        // Returns the same result as getConnectedLEDevice.
        return mBluetoothProfile.getConnectedLEDevice();
    }

    public int getProfileState() {
        return mBluetoothProfile.getLEProfileState();
    }

    public BluetoothLEClientChar getBatteryChar(BluetoothDevice device, String charUuid) {
        return mBluetoothProfile.getBatteryChar(device, charUuid);
    }
}
