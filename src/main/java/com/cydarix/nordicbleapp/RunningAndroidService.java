/*
 * Runs a bound service that builds one BLERunningProfile in onCreate and exposes its connection,
 * characteristic discovery, descriptor write and watcher operations to activities in the same
 * process. Clients bind, take the service object from the binder, and then call these methods. All
 * of the methods act on the one profile instance held in a field. Teardown in onDestroy
 * unregisters the profile, then finishes it, and only then calls the base class.
 */
package com.cydarix.nordicbleapp;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.samsung.bluetoothle.BluetoothLEClientChar;

/**
 * Bound service that owns one BLERunningProfile for its whole life and passes each call on to it.
 * Clients in the same process reach it through RSCBinder.getService().
 */
public class RunningAndroidService extends Service {
    private static final String TAG = "RunningAndroidService";
    /**
     * Created once for each service instance, so every onBind call hands back the same binder.
     */
    private final IBinder mBinder = new RSCBinder();
    /**
     * Stays null until onCreate runs. Only the connect, disconnect and watcher methods check for
     * null, so the other methods assume onCreate has already happened.
     */
    private BLERunningProfile mBluetoothProfile = null;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /* class implementation inherits from Binder class*/
    public class RSCBinder extends Binder {
        /**
         * Returns the outer service object itself, which lets a client call its public methods
         * directly without IPC.
         */
        RunningAndroidService getService() {
            return RunningAndroidService.this;
        }
    }

    @Override
    public void onCreate() {
        // The profile is built with the base context rather than the service itself.
        mBluetoothProfile = new BLERunningProfile(getBaseContext());
    }

    @Override
    public void onDestroy() {
        // The profile is unregistered before finish(), and both calls happen before
        // super.onDestroy().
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

    public void discoverRSCCharByUuid(BluetoothDevice device, String charUuid) {
        mBluetoothProfile.discoverRSCCharByUuid(device, charUuid);
    }

    /**
     * Any exception from the profile reaches the caller unchanged, and the same holds for the
     * indication variant below.
     */
    public void writeCCDForNotification(BluetoothDevice device) throws Exception {
        mBluetoothProfile.writeCCDForNotification(device);
    }

    public void writeCCDForIndication(BluetoothDevice device) throws Exception {
        mBluetoothProfile.writeCCDForIndication(device);
    }

    public BluetoothLEClientChar getRSCChar(BluetoothDevice device, String uuid) {
        return mBluetoothProfile.getRSCChar(device, uuid);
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

    /**
     * Passes the profile's state code through as a plain int.
     */
    public int getProfileState() {
        return mBluetoothProfile.getLEProfileState();
    }

    public BluetoothLEClientChar getBatteryChar(BluetoothDevice device, String uuid) {
        return mBluetoothProfile.getBatteryChar(device, uuid);
    }
}
