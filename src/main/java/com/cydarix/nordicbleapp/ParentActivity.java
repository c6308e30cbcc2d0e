/*
 * Base activity with helpers shared by the profile screens: a Bluetooth availability check, dialog
 * and toast shortcuts, and a matcher that compares advertised UUIDs with the 16-bit service
 * numbers listed below. Subclasses call isBluetoothEnabled themselves and handle its result in
 * onActivityResult under REQUEST_ENABLE_BT.
 */
package com.cydarix.nordicbleapp;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.view.View;
import android.widget.Toast;

public  class ParentActivity extends Activity implements View.OnClickListener{
	
	BluetoothAdapter mBluetoothAdapter = null;
	
	private String TAG = "ParentActivity";
    /* (non-Javadoc)
 * @see android.app.Activity#onCreate(android.os.Bundle)
 */
@Override
public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    static final int REQUEST_ENABLE_BT = 1;
    
    /**
     * A null adapter means no Bluetooth support, so it shows a toast and finishes. A present but
     * disabled adapter launches the system enable prompt. An enabled adapter does nothing.
     */
    void isBluetoothEnabled(){
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
			finish();
		}else if (!mBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}
    }
    
    void showAlertBox(String alertTitle,String alertMessage){
		LinklossAlertDialog linklossDialog = new LinklossAlertDialog(alertTitle, alertMessage);
		linklossDialog.show(getFragmentManager(), "LinklossAlertDialog");
	}
	
	void showToast(String toastMessage){
		Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
	}

	
	/**
	 * Reads characters 4 to 7 of each UUID as hex. For example,
	 * 0000180d-0000-1000-8000-00805f9b34fb gives 180d, which is 6157 and matches HRSUUID. A parse
	 * failure leaves -1 and moves to the next entry. A null string ends the search with false, and
	 * a null array also returns false.
	 */
	boolean isRemoteDeviceSupportsService(Parcelable[] uuids,int serviceUUID){
    	boolean isSupported = false;
    	if (uuids != null) {
			for (int i=0; i<uuids.length; i++) {
				ParcelUuid uuid = (ParcelUuid) uuids[i];
				String tempUUID = uuid.toString();
				if (tempUUID == null) 
					break;
				String shortCode = tempUUID.substring(4, 8);
				int serviceCode = -1;
				try {
					serviceCode = Integer.parseInt(shortCode, 16);
				} catch (Exception e) {
				}
				if (serviceCode == serviceUUID) {
					isSupported = true;
					break;
				}
			}
		}
    	
    	return isSupported;
    }
	
    /**
     * Decimal forms of 16-bit service numbers, for example 6147 = 0x1803, compared with values
     * parsed in isRemoteDeviceSupportsService.
     */
    static final int LLSUUID 		= 6147; 	//Link Loss Service UUID
    static final int GSUUID 		= 6152; 	//Glucose Service UUID
    static final int TEMPUUID 		= 6153; 	//Temperature Service UUID
    static final int BPUUID 		= 6160; 	//Blood Pressure Service UUID
    static final int HRSUUID 		= 6157; 	//Heart Rate UUID
    static final int BATTERY_SERVICE= 6159;		//Battery Service UUID
    static final int WSUUID 		= 6401; 	//Weight Scale Service UUID
    static final int CSCUUID 		= 6166; 	//Cycling Speed and Cadence Service UUID
    static final int RSCUUID 		= 6164; 	//Running Speed and Cadence Service UUID
    
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		
	}
}
