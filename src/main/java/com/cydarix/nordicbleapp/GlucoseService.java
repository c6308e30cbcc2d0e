package com.cydarix.nordicbleapp;

import android.content.Context;
import android.content.Intent;

import com.samsung.bluetoothle.BluetoothLEClientChar;
import com.samsung.bluetoothle.BluetoothLEClientService;

/**
 * Client service for the BLE Glucose service; broadcasts measurement and indication updates.
 */
public class GlucoseService extends BluetoothLEClientService {

    /**
     * TAG string for Debug log
     */
    public static String TAG = "GlucoseService";
    public static final String GLUCOSE_INDICATION = "com.cydarix.nordicbleapp.GlucoseService.action.GLUCOSE_INDICATION";
    public static final String GLUCOSE_NOTIFICATION = "com.cydarix.nordicbleapp.GlucoseService.action.GLUCOSE_NOTIFICATION";

    /**
     * myUUID must be the UUID of the service of the BLE peripherial
     */
    private static String myUuid = "00001808-0000-1000-8000-00805f9b34fb";
    private static String BGMUuid = "00002a18-0000-1000-8000-00805f9b34fb";
    private static String BGIUuid = "00002a52-0000-1000-8000-00805f9b34fb";

    private Context mContext = null;

    /**
     * Constructor for the Glucose service UUID
     *
     * @param context : Context used to send broadcasts
     */
    public GlucoseService(Context context) {
        // The superclass is given the Glucose service UUID.
        super(myUuid);
        this.mContext = context;
    }

    /**
     * Register watcher to the peripherial device
     *
     * @return return true if its success to register watcher to the peripherial device.
     */
    @Override
    public boolean registerWatcher() {
        return super.registerWatcher();
    }

    /**
     * Unregister watcher from the peripherial device
     *
     * @return return true if its success to unregister watcher from the peripherial device.
     */
    @Override
    public boolean unregisterWatcher() {
        return super.unregisterWatcher();
    }

    /**
     * This method is called when a value of the interested characteristic is updated
     */
    @Override
    public void onWatcherValueChanged(BluetoothLEClientChar clientChar) {
        // String.equals is case-sensitive, so these UUID strings must match getCharUUID's text
        // exactly. Any other characteristic is ignored.
        if (clientChar.getCharUUID().equals(BGMUuid)) {
            // The broadcast carries no extras. Receivers only learn which characteristic changed,
            // from the action.
            Intent refreshGlucoseValues = new Intent(GLUCOSE_NOTIFICATION);
            // mContext must be non-null, or this throws when a value arrives.
            mContext.sendBroadcast(refreshGlucoseValues);
        } else if (clientChar.getCharUUID().equals(BGIUuid)) {

            Intent refreshGlucoseValues = new Intent(GLUCOSE_INDICATION);
            mContext.sendBroadcast(refreshGlucoseValues);
        }
    }
}
