/*
 * Launcher screen that checks the Samsung BLE library is present and the platform is at least
 * Jelly Bean, asks for Bluetooth to be turned on, shows a disclaimer, and wires eight buttons that
 * each start a separate profile activity. Any failed check shows an alert whose OK button finishes
 * the activity. The Bluetooth enable request comes back through onActivityResult, which finishes
 * the activity unless the user agreed.
 */
package com.cydarix.nordicbleapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class NordicMainActivity extends ParentActivity implements View.OnClickListener{
    
	private final String TAG = "NordicMainActivity";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nordic_main);
        // None of these steps returns early, so a failed check still lets the disclaimer and
        // setGUI run. A failure only queues an alert or calls finish.
        isDeviceSupported();
        isBluetoothEnabled();
        showDisclaimerNote();
        setGUI();
    }
    
    /**
     * Every button uses this activity as its listener, so all eight clicks arrive in onClick. Each
     * id must exist in activity_nordic_main.
     */
    private void setGUI(){
    	mHRMButton = (Button)findViewById(R.id.buttonHrm);
    	mHRMButton.setOnClickListener(this);
    	
    	mProximityButton = (Button)findViewById(R.id.buttonProximity);
    	mProximityButton.setOnClickListener(this);
    	
    	mTempButton = (Button)findViewById(R.id.buttonTemp);
    	mTempButton.setOnClickListener(this);
    	
    	mGlucoseButton = (Button)findViewById(R.id.buttonGlucose);
    	mGlucoseButton.setOnClickListener(this);
    	
    	mBikingButton = (Button)findViewById(R.id.buttonBiking);
    	mBikingButton.setOnClickListener(this);
    	
    	mBPButton = (Button)findViewById(R.id.buttonBP);
    	mBPButton.setOnClickListener(this);
    	
    	mWSButton = (Button)findViewById(R.id.buttonWeight);
    	mWSButton.setOnClickListener(this);
    	
    	mRunningButton = (Button)findViewById(R.id.buttonRunning);
    	mRunningButton.setOnClickListener(this);
    }
    
    /**
     * Reuses the dialog fragment class from ParentActivity's alerts and is shown on every
     * onCreate.
     */
    private void showDisclaimerNote() {
		LinklossAlertDialog linklossDialog = new LinklossAlertDialog("Disclaimer", "This application is only for demonstration purpose and not for medical use.");
		linklossDialog.show(getFragmentManager(), "LinklossAlertDialog");
	}
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_nordic_main, menu);
        return true;
    }
    
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        // Only the help item is handled here; any other id falls back to the base class result.
        switch (item.getItemId()) {
            case R.id.menu_help:
                final Intent intent = new Intent(this, HelpActivity.class);
                // If HelpActivity is already in the task, the activities above it are closed
                // rather than stacking another copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
    
    /**
     * To check whether BLE profile is supported in the device
     */
    private void isDeviceSupported() {
		// Class.forName throws the checked ClassNotFoundException, which the Exception branch
		// catches. NoClassDefFoundError is an Error and needs its own catch. The version check
		// runs only if the lookup and TestDevice both succeed.
		try {
			Class.forName(SamsungBluetoothClassName);
			new TestDevice(this);
			isAtleastJellyBeanExist();
		} catch (NoClassDefFoundError ndf) {
			alertBox("nRF Utility","Device is not supported");
		}catch (Exception ndf) {
			alertBox("nRF Utility","Device is not supported");
		}
	}  
    
    /**
     * To handle the existence of JELLY BEAN in the Device
     */
    private void isAtleastJellyBeanExist(){
    	if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN){
    		alertBox("nRF Utility","Minimum Jelly Bean is required");	
    	}
    }
    
    
    
    /**
     * alertBox will be shown if Bluetooth LE is not supported in the Device
     * @param alertTitle
     * @param alertMessage
     */
    public void alertBox(String alertTitle,String alertMessage){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	    alertDialogBuilder.setTitle(alertTitle);
		alertDialogBuilder.setMessage(alertMessage);
		// Back cannot dismiss this alert. OK is the only way out, and it always finishes this
		// activity.
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which) {
					NordicMainActivity.this.finish();
				}
		});
	   AlertDialog alertDialog = alertDialogBuilder.create();
	   alertDialog.show();
	}
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only REQUEST_ENABLE_BT is handled. RESULT_OK keeps the screen; RESULT_CANCELED or any
		// other result code shows a toast and finishes.
		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(this, "Bluetooth has turned on ", Toast.LENGTH_SHORT).show();
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(this, "Please enable Bluetooth ", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(this, "Problem in BT Turning ON ",Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}
	
	/**
	 * keys
	 */
	Button mHRMButton,mProximityButton,mTempButton,mGlucoseButton,mBikingButton,mBPButton,mWSButton,mRunningButton;
	
	private static final String SamsungBluetoothClassName = "com.samsung.bluetoothle.BluetoothLEClientProfile";

	@Override
	public void onClick(View view) {
		// Each id starts a new instance of its activity. Ids not listed do nothing.
		switch (view.getId()) {
		case R.id.buttonTemp:
			Intent intentTemp = new Intent(this,BLETemperatureActivity.class);
			startActivity(intentTemp);
			break;
			
		case R.id.buttonHrm:
			Intent intentHRM = new Intent(this,BLEHRMActivity.class);
			startActivity(intentHRM);
			break;

		case R.id.buttonProximity:
			Intent intentProximity = new Intent(this,BLEProximityActivity.class);
			startActivity(intentProximity);
			break;

		case R.id.buttonBP:
			Intent intentBP = new Intent(this,BLEBloodPressureActivity.class);
			startActivity(intentBP);
			break;

		case R.id.buttonBiking:
			Intent intentBiking = new Intent(this,BLECyclingActivity.class);
			startActivity(intentBiking);
			break;

		case R.id.buttonGlucose:
			Intent intentGlucose = new Intent(this,BLEGlucoseActivity.class);
			startActivity(intentGlucose);
			break;

		case R.id.buttonWeight:
			Intent intentWS = new Intent(this,BLEWeightScaleActivity.class);
			startActivity(intentWS);
			break;

		case R.id.buttonRunning:
			Intent intentRunning = new Intent(this,BLERunningActivity.class);
			startActivity(intentRunning);
			break;
		default:
			break;
		}

	}
}
