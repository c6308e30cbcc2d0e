/*
 * Groups the immediate alert, link loss and battery client services of one proximity tag into a
 * single profile registered with the base class. Callers can write alert levels and can discover
 * or look up battery characteristics per device. Both alert writes find the Alert Level
 * characteristic by the 16-bit 0x2A06 UUID on the chosen service.
 */
package com.cydarix.nordicbleapp;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.samsung.bluetoothle.BluetoothLEClientChar;
import com.samsung.bluetoothle.BluetoothLEClientService;
import com.samsung.bluetoothle.BluetoothLENamespace;

import java.util.ArrayList;

public class BLEProximityProfile extends BLEProfile {
	
	//Alert Level Characteristic UUID
	private final static String ALC = BluetoothLENamespace.toUuid128StringFormat(0x2A06);
	private final String TAG = BLEProximityProfile.class.getSimpleName();
	private Context mContext=null;
	private final ImmidiateAlertService mIAService=new ImmidiateAlertService();
	private final LinklossService mLLService=new LinklossService();
	private final BatteryService mProximityBatteryService = new BatteryService();
	
	public BLEProximityProfile(Context context) {
		super(context);
		
		mContext=context;
		// The three services are registered together in this order, and unregister undoes the
		// registration.
		ArrayList<BluetoothLEClientService> bleServiceList = new ArrayList<BluetoothLEClientService>();
		bleServiceList.add(mIAService);
		bleServiceList.add(mLLService);
		bleServiceList.add(mProximityBatteryService);
		
		registerLEProfile(bleServiceList);
	}
	
	public void discoverProximityCharByUuid(BluetoothDevice device,String charUuid){
		// Both discovery methods go to the battery service; this one asks for a single
		// characteristic UUID.
		mProximityBatteryService.discoverCharacteristics(device,charUuid);
	}
	
//write to Link-loss Service Alert Level Characteristic
	public void writeLLSAlertlevel(BluetoothDevice device,int alertLevel){
		// Packs the level into one byte, so HighAlert 2 becomes 0x02, and writes it to the
		// link-loss service's Alert Level characteristic. It expects that characteristic to have
		// been discovered for this device.
		byte[] alertLevelValue = new byte[1];
		alertLevelValue[0] = (byte) alertLevel;
		BluetoothLEClientChar alertLevelChar=mLLService.getCharbyUUID(device,ALC);
		alertLevelChar.setCharValue(alertLevelValue);
		mLLService.writeCharValue(alertLevelChar, 1);
		
	}

	//write to Immediate Alert Service Alert Level Characteristic
	public void writeIASAlertLevel(BluetoothDevice device,int alertLevel){
		// The same one-byte write on the immediate alert service; the final argument to
		// writeCharValue is 0 here and 1 in the link-loss write.
		byte[] alertLevelValue = new byte[1];
		alertLevelValue[0] = (byte) alertLevel;
		BluetoothLEClientChar alertLevelChar=mIAService.getCharbyUUID(device,ALC);
		alertLevelChar.setCharValue(alertLevelValue);
		mIAService.writeCharValue(alertLevelChar, 0);	
	}
	
	public void unregister(){
		unregisterLEProfile();
	}

public void discoverBatteryServiceChars(BluetoothDevice device){
		
		mProximityBatteryService.discoverCharacteristics(device);
		
	}
	
	public BluetoothLEClientChar getBatteryChar(BluetoothDevice device,String charUuid){
		return mProximityBatteryService.getCharbyUUID(device, charUuid);
		
	}
	
}
