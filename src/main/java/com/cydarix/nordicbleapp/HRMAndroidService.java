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
     * Local binding: ServiceBinder hands clients this very instance, so they call its methods
     * directly.
     */
    private final IBinder mBinder = new ServiceBinder();
    private BLEHRMProfile mBluetoothProfile = null;


    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }


    @Override
    public void onCreate() {
        // The profile exists only after onCreate. Methods below without a null check throw if
        // called before it.
        mBluetoothProfile = new BLEHRMProfile(getBaseContext());

        // run in the foreground with an empty notification
        Notification notification = new Notification();
        // 999 is the notification id; startForeground needs a non-zero id.
        startForeground(999, notification);
    }

    @Override
    public void onDestroy() {
        mBluetoothProfile.unregister();
        mBluetoothProfile.finish();
        super.onDestroy();
    }

    public void setRemoteDevice(BluetoothDevice bd) {
        mBluetoothProfile.setRemoteDevice(bd);
    }

    public void connectLEDevice(BluetoothDevice bd) {
        // Does nothing if the profile was never created.
        if (mBluetoothProfile != null) {
            mBluetoothProfile.connectLEDevice(bd);
        }
    }

    public void disconnectLEDevice(BluetoothDevice bd) {
        if (mBluetoothProfile != null) {
            mBluetoothProfile.disconnectLEDevice(bd);
        }
    }

    /**
     * Not null-checked, unlike connectLEDevice.
     */
    public BluetoothDevice getConnectedLEDevice() {
        return mBluetoothProfile.getConnectedLEDevice();
    }

    public void getRssiValue(BluetoothDevice bd) {
        mBluetoothProfile.getRssiValue(bd);
    }

    public void discoverCharacteristics(BluetoothDevice bd) {
        mBluetoothProfile.discoverCharacteristics(bd);
    }

    public int getProfileState() {
        return mBluetoothProfile.getLEProfileState();
    }

    public BluetoothLEClientChar getBatteryChar(BluetoothDevice sd, String uuid) {
        return mBluetoothProfile.getBatteryChar(sd, uuid);
    }

    public void discoverHrsCharByUuid(BluetoothDevice sd, String uuid) {
        mBluetoothProfile.discoverHrsCharByUuid(sd, uuid);
    }

    public void writeClientConfigDesc(BluetoothDevice sd) {
        mBluetoothProfile.writeClientConfigDesc(sd);
    }

    public void writeClientBatteryConfigDesc(BluetoothDevice sd) {
        mBluetoothProfile.writeClientBatteryConfigDesc(sd);
    }

    public BluetoothLEClientChar getHrsChar(BluetoothDevice sd, String uuid) {
        return mBluetoothProfile.getHrsChar(sd, uuid);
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

    public boolean isDeviceSupportBLS(BluetoothDevice sd) {
        return mBluetoothProfile.isDeviceSupportBLS(sd);
    }


    /** Class to return the service */
    public class ServiceBinder extends Binder {
        /** This method will return an object of the HRMAndroidService */
        public HRMAndroidService getService() {
            // Returns the outer service instance, not a copy.
            return  HRMAndroidService.this;
        }
    }
}
