/*
 * A bound Android service that owns one BLETemperatureProfile and passes its operations on to
 * clients in the same process. A client binds, casts the binder to TEMPBinder and calls
 * getService. It then drives the profile through the forwarding methods: set or connect a device,
 * discover characteristics, write the client configuration descriptor and register a watcher. The
 * profile is created in onCreate and torn down in onDestroy, so it lasts as long as the service.
 */
package com.cydarix.nordicbleapp;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.samsung.bluetoothle.BluetoothLEClientChar;

public class TemperatureAndroidService extends Service {
    private final IBinder mBinder = new TEMPBinder();
    private static final String TAG = "TemperatureAndroidService";

    private BLETemperatureProfile mTempProfile = null;

    // ------ Binder creation
    public class TEMPBinder extends Binder {
        /**
         * Package-private, so only classes in this package can reach the service object through
         * the binder.
         */
        TemperatureAndroidService getService() {
            return TemperatureAndroidService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        // Runs before any client can bind, so the profile exists before the forwarding methods are
        // called.
        mTempProfile = new BLETemperatureProfile(getBaseContext());
    }

    @Override
    public void onDestroy() {
        // The profile is unregistered and then finished before the framework's own teardown runs.
        mTempProfile.unregister();
        mTempProfile.finish();
        super.onDestroy();
    }

    public void setRemoteDevice(BluetoothDevice remoteDevice) {
        mTempProfile.setRemoteDevice(remoteDevice);
    }

    public void connectLEDevice(BluetoothDevice device) {
        // Connect, disconnect and the watcher calls do nothing when the profile is null. The other
        // forwarding methods assume onCreate has already set it.
        if (mTempProfile != null) {
            mTempProfile.connectLEDevice(device);
        }
    }

    public void disconnectLEDevice(BluetoothDevice device) {
        if (mTempProfile != null) {
            mTempProfile.disconnectLEDevice(device);
        }
    }

    public BluetoothDevice getConnectedLEDevice() {
        return mTempProfile.getConnectedLEDevice();
    }

    public void discoverCharacteristics(BluetoothDevice device) {
        mTempProfile.discoverCharacteristics(device);
    }

    public void discoverTempCharByUuid(BluetoothDevice device, String charUuid) {
        mTempProfile.discoverTempCharByUuid(device, charUuid);
    }

    public void writeClientConfigDesc(BluetoothDevice device) {
        mTempProfile.writeClientConfigDesc(device);
    }

    public BluetoothLEClientChar getTempChar(BluetoothDevice device, String charUuid){
        return mTempProfile.getTempChar(device, charUuid);
    }

    public void registerWatcher() {
        if(mTempProfile != null) {
            mTempProfile.registerWatcher();
        }
    }

    public void unregisterWatcher() {
        if(mTempProfile != null) {
            mTempProfile.unregisterWatcher();
        }
    }

    public BluetoothDevice getConnectedDevice() {
        // Returns the same result as getConnectedLEDevice.
        return mTempProfile.getConnectedLEDevice();
    }
    public int getProfileState() {
        return mTempProfile.getLEProfileState();
    }

    public BluetoothLEClientChar getBatteryChar(BluetoothDevice device, String charUuid){
        return mTempProfile.getBatteryChar(device, charUuid);
    }

}
