/*
 * Wraps one GATT service, picked by the UUID in myUuid, and passes library callbacks to the rest
 * of the app as broadcasts. A value change on a watched characteristic sends WS_VALUES_REFRESH,
 * and each discovery callback sends WS_REFRESH_CHAR. Neither intent carries data, so receivers
 * must fetch the characteristic from the profile themselves.
 */
package com.cydarix.nordicbleapp;

import android.content.Context;
import android.content.Intent;

import com.samsung.bluetoothle.BluetoothLEClientChar;
import com.samsung.bluetoothle.BluetoothLEClientService;

public class WeightScaleService extends BluetoothLEClientService {
    public static String TAG = "WeightScaleService";

    private static String myUuid = "00001901-0000-1000-8000-00805f9b34fb";
    public static final String WS_VALUES_REFRESH = "com.cydarix.nordicbleapp.WeightScaleService.action.WS_VALUES_REFRESH";
    public static final String WS_REFRESH_CHAR = "com.cydarix.nordicbleapp.WeightScaleService.action.WS_REFRESH_CHAR";
    private Context mContext = null;

    public WeightScaleService(Context context) {
        super(myUuid);
        // The context is used only to send the two broadcasts.
        mContext = context;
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
        Intent refreshHrsValues = new Intent(WeightScaleService.WS_VALUES_REFRESH);
        mContext.sendBroadcast(refreshHrsValues);
    }

    @Override
    public void onDiscoverCharacteristics(BluetoothLEClientChar characteristic){
        // Sent on each discovery callback, without saying which characteristic was found.
        Intent refreshHrsValues = new Intent(WeightScaleService.WS_REFRESH_CHAR);
        mContext.sendBroadcast(refreshHrsValues);
    }
}
