/*
 * Wraps one GATT service, picked by the UUID in myUuid, on the BLE client library, and turns the
 * library's value-change callback into an app-wide broadcast. registerWatcher and
 * unregisterWatcher only hand off to the base class.
 */
package com.cydarix.nordicbleapp;

import android.content.Context;
import android.content.Intent;

import com.samsung.bluetoothle.BluetoothLEClientChar;
import com.samsung.bluetoothle.BluetoothLEClientService;

public class RunningService extends BluetoothLEClientService {
    public static String TAG = "RunningService";
    /**
     * Set once by the constructor and used only to send broadcasts.
     */
    private Context mContext = null;

    private static String myUuid = "00001814-0000-1000-8000-00805f9b34fb";
    public static final String RSC_VALUES_REFRESH = "com.cydarix.nordicbleapp.RunningService.action.RSC_VALUES_REFRESH";
    public static final String RSC_REFRESH_CHAR = "com.cydarix.nordicbleapp.RunningService.action.RSC_REFRESH_CHAR";

    public RunningService(Context context) {
        super(myUuid);
        mContext =context;
    }
    @Override
    public boolean registerWatcher() {
        return super.registerWatcher();
    }

    @Override
    public boolean unregisterWatcher() {
        return super.unregisterWatcher();
    }

    @Override
    public void onWatcherValueChanged(BluetoothLEClientChar characteristic){
        // The intent carries only the action and not the characteristic's value, so receivers must
        // read the value themselves.
        Intent refreshHrsValues = new Intent(RSC_VALUES_REFRESH);
        mContext.sendBroadcast(refreshHrsValues);
    }

}
