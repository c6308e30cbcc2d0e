package com.cydarix.nordicbleapp;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.samsung.bluetoothle.BluetoothLEClientChar;
import com.samsung.bluetoothle.BluetoothLEClientService;
import com.samsung.bluetoothle.BluetoothLENamespace;

import java.util.ArrayList;

/**
 * Registers the Immediate Alert, Link Loss and Battery services with the base profile when the
 * profile is constructed.
 */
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
		ArrayList<BluetoothLEClientService> bleServiceList = new ArrayList<BluetoothLEClientService>();
		bleServiceList.add(mIAService);
		bleServiceList.add(mLLService);
		bleServiceList.add(mProximityBatteryService);
		
		registerLEProfile(bleServiceList);
	}
	
	public void discoverProximityCharByUuid(BluetoothDevice mDevice,String mBatteryUUID){
		mProximityBatteryService.discoverCharacteristics(mDevice,mBatteryUUID);
	}
	
//write to Link-loss Service Alert Level Characteristic
	public void writeLLSAlertlevel(BluetoothDevice mDevice,int alertLevel){
		byte[] bAlertLevelValue = new byte[1];
		bAlertLevelValue[0] = (byte) alertLevel;
		BluetoothLEClientChar mAlertLevelChar=mLLService.getCharbyUUID(mDevice,ALC);
		mAlertLevelChar.setCharValue(bAlertLevelValue);
		// Link Loss writes pass 1 as the second argument, while the Immediate Alert write passes
		// 0.
		mLLService.writeCharValue(mAlertLevelChar, 1);
		
	}

	//write to Immediate Alert Service Alert Level Characteristic
	public void writeIASAlertLevel(BluetoothDevice mDevice,int alertLevel){
		byte[] bAlertLevelValue = new byte[1];
		bAlertLevelValue[0] = (byte) alertLevel;
		BluetoothLEClientChar mAlertLevelChar=mIAService.getCharbyUUID(mDevice,ALC);
		mAlertLevelChar.setCharValue(bAlertLevelValue);
		mIAService.writeCharValue(mAlertLevelChar, 0);	
	}
	
	public void unregister(){
		unregisterLEProfile();
	}

public void discoverDINBatteryServiceChars(BluetoothDevice mDevice){
		
		mProximityBatteryService.discoverCharacteristics(mDevice);
		
	}
	
	/**
	 * Returns whatever the Battery service currently holds for this UUID, which may be null before
	 * discovery.
	 */
	public BluetoothLEClientChar getBatteryChar(BluetoothDevice mDevice,String mCharUUID){
		BluetoothLEClientChar mBatteryChar=mProximityBatteryService.getCharbyUUID(mDevice, mCharUUID);
		return mBatteryChar;
		
	}
	
}
