/*
 * Sets up a Bluetooth LE cycling speed and cadence client. The constructor creates a cycling
 * service and a battery service and registers both with the base profile. Callers then discover
 * characteristics on the cycling service and look them up by UUID. They write client configuration
 * descriptors to turn on measurement notifications or control-point indications, and attach a
 * watcher to the cycling service. Battery characteristics come only from the separate battery
 * service, and unregister releases the whole profile.
 */
package com.cydarix.nordicbleapp;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.samsung.bluetoothle.BluetoothLEClientChar;
import com.samsung.bluetoothle.BluetoothLEClientService;

import java.util.ArrayList;

public class BLECyclingProfile extends BLEProfile {
    private static final String CSC_Measurement = "00002a5b-0000-1000-8000-00805f9b34fb";
    private static final String CSC_Control_Point = "00002a55-0000-1000-8000-00805f9b34fb";

    public final String TAG = "BLECyclingProfile";

    private Context mContext = null;

    private CyclingService mCSService = null;
    private BatteryService mCSBatteryService = null;

    public BLECyclingProfile(Context context){
        super(context);

        mContext = context;

        ArrayList<BluetoothLEClientService> services = new ArrayList<BluetoothLEClientService>();
        mCSService = new CyclingService(mContext);
        mCSBatteryService = new BatteryService();

        services.add(mCSService);
        services.add(mCSBatteryService);
        // Both services are in the list before it is passed on, so the cycling and battery
        // services are registered in one call.
        registerLEProfile(services);
    }
    public void discoverCSCCharByUuid(BluetoothDevice device, String charUUID) {
        mCSService.discoverCharacteristics(device, charUUID);
    }
    public void unregister() {
        unregisterLEProfile();
    }
    public void writeCCDForIndication(BluetoothDevice device) throws Exception {
        // Descriptor value 0x0002 in little-endian byte order enables indications on the control
        // point.
        final byte indication[] = new byte[] {0x02, 0x00};
        BluetoothLEClientChar clientChar = mCSService.getCharbyUUID(device, CSC_Control_Point);
        clientChar.setClientConfigDesc(indication);
        mCSService.writeClientConfigDesc(clientChar);
    }
    public void writeCCDForNotification(BluetoothDevice device) throws Exception {
        Log.e(TAG, "writeCCDForNotification() is called");

        // Descriptor value 0x0001 in little-endian byte order enables notifications on the
        // measurement characteristic.
        final byte notification[] = new byte[] {0x01, 0x00};
        BluetoothLEClientChar clientChar = mCSService.getCharbyUUID(device, CSC_Measurement);
        Log.e(TAG, "writeClientConfig path: "+ clientChar.getCharPath());
        Log.e(TAG, "writeClientConfig uuid: "+ clientChar.getCharUUID());
        clientChar.setClientConfigDesc(notification);
        mCSService.writeClientConfigDesc(clientChar);

    }
    /**
     * The watcher is attached only to the cycling service, not the battery service;
     * unregisterWatcher removes it.
     */
    public void registerWatcher() {
        Log.e(TAG, "registerWatcher() is called");
        mCSService.registerWatcher();
    }

    public BluetoothLEClientChar getCSCChar(BluetoothDevice device, String uuid)
    {
        return mCSService.getCharbyUUID(device, uuid);
    }

    public void unregisterWatcher() {
        mCSService.unregisterWatcher();
    }

    /**
     * Looks up the UUID in the battery service, so cycling characteristic UUIDs are not found
     * here.
     */
    public BluetoothLEClientChar getBatteryChar(BluetoothDevice device, String uuid)
    {
        return mCSBatteryService.getCharbyUUID(device, uuid);
    }

}
