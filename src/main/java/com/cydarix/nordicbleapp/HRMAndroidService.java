/*
 * Bound Android service that owns one BLEHRMProfile and forwards its clients' BLE requests to it.
 * onCreate builds the profile from the base context and puts the service in the foreground,
 * clients reach the instance through ServiceBinder.getService after binding, and onDestroy
 * unregisters and finishes the profile before the service ends. Most methods pass straight
 * through; only connect, disconnect and the watcher registration methods check the profile for
 * null, so the rest depend on onCreate having run.
 */
package com.cydarix.nordicbleapp;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.samsung.bluetoothle.BluetoothLEClientChar;

/**
 * The Driver Service that handles all the BLE operations
 *
 */
public class HRMAndroidService extends Service {
    private static final String TAG = "HRMAndroidService";
    /**
     * One binder per service instance, returned on every bind, so all bound clients share the same
     * profile.
     */
    private final IBinder mBinder = new ServiceBinder();
    private BLEHRMProfile mBluetoothProfile = null;


    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }


    @Override
    public void onCreate() {
        // The profile is created here and never replaced, so every forwarding method acts on this
        // one object.
        mBluetoothProfile = new BLEHRMProfile(getBaseContext());

        // run in the foreground with an empty notification
        Notification notification = new Notification();
        // Foreground status lets the service keep running while no activity is visible; 999 is the
        // id the notification is posted under.
        startForeground(999, notification);
    }

    @Override
    public void onDestroy() {
        mBluetoothProfile.unregister();
        mBluetoothProfile.finish();
        super.onDestroy();
    }

    public void setRemoteDevice(BluetoothDevice device) {
        mBluetoothProfile.setRemoteDevice(device);
    }

    public void connectLEDevice(BluetoothDevice device) {
        // The profile is null only before onCreate runs; in that case the request is dropped
        // without an error.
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

    public void discoverHrsCharByUuid(BluetoothDevice device, String uuid) {
        mBluetoothProfile.discoverHrsCharByUuid(device, uuid);
    }

    public void writeClientConfigDesc(BluetoothDevice device) {
        mBluetoothProfile.writeClientConfigDesc(device);
    }

    public void writeClientBatteryConfigDesc(BluetoothDevice device) {
        mBluetoothProfile.writeClientBatteryConfigDesc(device);
    }

    public BluetoothLEClientChar getHrsChar(BluetoothDevice device, String uuid) {
        return mBluetoothProfile.getHrsChar(device, uuid);
    }

    /**
     * This method is used to register a watcher. The watcher will be notified when
     * a characteristic changes value.
     */
    public void registerWatcher() {
        if (mBluetoothProfile != null) {
            mBluetoothProfile.registerWatcher();
        }
    }

    public void registerBatteryWatcher() {
        if (mBluetoothProfile != null) {
            mBluetoothProfile.registerBatteryWatcher();
        }
    }

    public void unregisterWatcher() {
        if (mBluetoothProfile != null) {
            mBluetoothProfile.unregisterWatcher();
        }
    }

    public boolean isDeviceSupportBLS(BluetoothDevice device) {
        return mBluetoothProfile.isDeviceSupportBLS(device);
    }


    /** Class to return the service */
    public class ServiceBinder extends Binder {
        /** This method will return an object of the HRMAndroidService */
        public HRMAndroidService getService() {
            // Returns the outer service object itself, so a client in the same process calls its
            // methods directly instead of through interprocess calls.
            return  HRMAndroidService.this;
        }
    }
}
