/*
 * A minimal client profile that only hands its Context to the library's profile base.
 */
package com.cydarix.nordicbleapp;

import android.content.Context;

import com.samsung.bluetoothle.BluetoothLEClientProfile;

public class TestDevice extends BluetoothLEClientProfile {
	
		public TestDevice(Context context) {
	    	super(context);
	    }
}
