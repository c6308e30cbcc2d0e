/*
 * Wraps the GATT service whose 16-bit number is 0x180D by passing its full 128-bit UUID to the
 * base class, and turns two library callbacks into app-wide broadcasts sent through the context
 * given at construction. Value changes on watched characteristics broadcast HRS_VALUES_REFRESH,
 * and each discovered characteristic broadcasts HRP_REFRESH_CHAR.
 */
package com.cydarix.nordicbleapp;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.samsung.bluetoothle.BluetoothLEClientChar;
import com.samsung.bluetoothle.BluetoothLEClientService;

public class HeartRateService extends BluetoothLEClientService{
public static String TAG = "HeartRateService";

//UUIDs of services
//0X180D
private static String myUuid = "0000180d-0000-1000-8000-00805f9b34fb";
private Context mContext = null;


public HeartRateService(Context context){
    super(myUuid);
    mContext = context;
}

public boolean registerWatcher(){
      return super.registerWatcher();
}

public boolean unregisterWatcher(){
    return super.unregisterWatcher();
}
	
public void onWatcherValueChanged(BluetoothLEClientChar clientChar){
    Log.e(TAG,"onWatcherValueChanged");
    // The intent carries no extras, so a receiver must read the changed value from the service
    // itself.
    Intent refreshHrsValues = new Intent(HRS_VALUES_REFRESH);
    mContext.sendBroadcast(refreshHrsValues);
}

public void onDiscoverCharacteristics(BluetoothLEClientChar clientChar){
    Log.d(TAG,"onDiscoverCharacteristics(BluetoothLEClientChar clientChar)");
    Log.d(TAG,"uuid of discovered characteristic ::"+clientChar.getCharUUID());
    
    // Sent once for every discovered characteristic, so a receiver may get several in a row.
    Intent refreshHrsValues = new Intent(HRP_REFRESH_CHAR);
    mContext.sendBroadcast(refreshHrsValues);
}

public static final String HRS_VALUES_REFRESH = "com.cydarix.nordicbleapp.HeartRateService.action.HRS_VALUES_REFRESH";
public static final String HRP_REFRESH_CHAR = "com.cydarix.nordicbleapp.HeartRateService.action.HRP_REFRESH_CHAR";

}
