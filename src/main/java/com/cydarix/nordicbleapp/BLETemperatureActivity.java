/*
 * Lets the user pick, pair, connect to and unpair a Bluetooth LE thermometer, and shows its
 * temperature and battery readings. The work is done by the bound TemperatureAndroidService, and
 * its results come back as broadcasts handled by mBroadcastReceiver. The button handler, the
 * receiver and delayed handler tasks all read and change mDevice, mDeviceConnectionState and
 * mDeviceBondState. After a connected broadcast, characteristics are discovered. A later refresh
 * broadcast reads the temperature, and 2 s later turns on indications and registers the watcher,
 * so values keep arriving as TEMP_VALUES_REFRESH broadcasts.
 */
package com.cydarix.nordicbleapp;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.bluetoothle.BluetoothLEClientChar;

import java.util.Set;

public class BLETemperatureActivity extends ParentActivity  implements View.OnClickListener {

	private final String TAG = "BLETempActivity";
	/**
	 * Request code for the device picker started from onClick; onActivityResult uses it to pick
	 * the branch that bonds and connects the chosen device.
	 */
	private final static int REQUEST_SELECT_DEVICE        = 2;
	/** Health Thermometer service (0x1809) */
	private static final int HEALTH_THERMOMETER_SERVICE = 0x1809;
	/** Battery service (0x180F) */
	private static final int BATTERY_SERVICE = 0x180F;
	private ImageView mConnectionStatusImageView;
	private ServiceConnection mServiceConnection = null;
	TemperatureAndroidService mTempService;
	/**
	 * mDevice is the sensor that every action targets. It is set from the bond list, the service
	 * or the picker, and cleared once its bond is gone.
	 */
	private BluetoothDevice mDevice = null,mScannedDevice = null;
	TextView mSensorName,mTemperatureValue,mTempUnit,mBatteryLevel;
	ProgressBar mProgressBar;
	ImageView mRSSIImageView;
	Button mConnectButton,mRemovePairButton;
	/**
	 * The connection state follows the service's profile state through broadcasts and is read
	 * again from the service on each connect click; the bond state is only a cache, refreshed on
	 * clicks.
	 */
	private int mDeviceConnectionState = BluetoothProfile.STATE_DISCONNECTED ,mDeviceBondState;
	private Context mContext = null;
	/**
	 * Set when Remove is pressed while connected, so that the disconnected broadcast finishes the
	 * bond removal after the link drops.
	 */
	private boolean mIsRemoveBondPressed = false;
	private static final String Temperature_Measurement  = "00002a1c-0000-1000-8000-00805f9b34fb";
	private static final String BatteryLevel_UUID = "00002a19-0000-1000-8000-00805f9b34fb";
	Handler handler = new Handler();
	/**
	 * Fetch the bonded device from Phone
	 */
	private void getBondedTempDevice(){

		// Adopts a phone-bonded sensor at startup. If more than one bonded device passes the
		// filter, the last one iterated wins.
		Set<BluetoothDevice> bondedTempDevices = mBluetoothAdapter.getBondedDevices();
		if (!bondedTempDevices.isEmpty()){
			for(BluetoothDevice bondedDevice : bondedTempDevices){
				// Only devices of the classic type that list the Health Thermometer service
				// (0x1809) qualify.
				if ((bondedDevice.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) && 
						(isRemoteDeviceSupportsService(bondedDevice.getUuids(), HEALTH_THERMOMETER_SERVICE))){
					mDevice = bondedDevice;
					mDeviceBondState = BluetoothDevice.BOND_BONDED;
				}
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bletemperature);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		isBluetoothEnabled();
		mContext = getApplicationContext();
		// Runs before setGUI so that the bonded sensor's name can be shown as soon as the views
		// exist.
		getBondedTempDevice();
		setAndroidService();
		setGUI();
		setRegisterReceiver();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onDestroy(){
		super.onDestroy();
		// Tasks still posted would run after the service is gone.
		handler.removeCallbacksAndMessages(null);
		// Disconnects while the service reference is still usable; it is unbound and nulled just
		// after.
		if (mDeviceConnectionState == BluetoothProfile.STATE_CONNECTED) { 
			mTempService.disconnectLEDevice(mDevice); }
		unbindService(mServiceConnection);
		mTempService = null;
		unregisterReceiver(mBroadcastReceiver);
	}

	private void setGUI(){
		// The same view id is also assigned to mRSSIImageView below, so both fields refer to one
		// image.
		mConnectionStatusImageView = (ImageView)findViewById(R.id.imageViewTempRssi);
		mConnectionStatusImageView.setImageResource(R.drawable.rssi_not_connected);
		mConnectButton = (Button)findViewById(R.id.buttonTempConnect);
		mConnectButton.setOnClickListener(this);
		mRemovePairButton = (Button)findViewById(R.id.buttonRemoveTempBond);
		mRemovePairButton.setOnClickListener(this);
		mSensorName = (TextView)findViewById(R.id.textViewTemp);
		if (mDevice != null) {
			setDeviceNameOnScreen(mDevice.getName());
		}

		mTemperatureValue = (TextView)findViewById(R.id.textViewTempValue);
		mTempUnit = (TextView)findViewById(R.id.textViewTempValueLabel);
		mProgressBar = (ProgressBar)findViewById(R.id.progressBarTemp);
		mProgressBar.setVisibility(View.INVISIBLE);
		mRSSIImageView = (ImageView)findViewById(R.id.imageViewTempRssi);
		mRSSIImageView.setImageResource(R.drawable.rssi_not_connected);
		mBatteryLevel = (TextView)findViewById(R.id.textViewTempBatteryLevel);
	}
	
	
	/**
	 * Set the SensorName on the screen
	 * @param deviceName : Set the connected device name
	 */
	private void setDeviceNameOnScreen(String deviceName){
		if (mSensorName != null) {
			// Names longer than 10 characters are cut, e.g. "Thermometer123" (14) becomes
			// "Thermomete...".
			if (deviceName != null && deviceName.length() > 10) {
				deviceName = deviceName.substring(0, 10);
				deviceName = deviceName + "...";
			}
			mSensorName.setText(deviceName);
		}
	}
	
	private void setAndroidService(){
		/* Start the Temperature service */
		startService(new Intent(this,TemperatureAndroidService.class));
		mServiceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName arg0, IBinder binder) {
				mTempService = ((TemperatureAndroidService.TEMPBinder) binder).getService();
				// Seeds the connection state from the service; if it is already connected, its
				// device replaces any bonded device found at startup.
				mDeviceConnectionState = mTempService.getProfileState();
				/* If already connected, take over the connected device */
				if(mTempService.getProfileState() == BluetoothProfile.STATE_CONNECTED){
					mDevice = mTempService.getConnectedLEDevice();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				mTempService = null;
				// The screen cannot work without the service, so it closes when the binding is
				// lost.
				finish();
			}
		};

		/* Bind Temperature Service */
		Intent bindIntent = new Intent(this,TemperatureAndroidService.class);
		bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	private void setRegisterReceiver(){
		// One receiver handles every profile and temperature action; onReceive sorts them by
		// action string.
		registerReceiver(mBroadcastReceiver, new IntentFilter("com.cydarix.nordicbleapp.bleprofile.action.connected"));
		registerReceiver(mBroadcastReceiver, new IntentFilter("com.cydarix.nordicbleapp.bleprofile.action.disconnected"));
		registerReceiver(mBroadcastReceiver, new IntentFilter("com.cydarix.nordicbleapp.bleprofile.action.refresh"));
		registerReceiver(mBroadcastReceiver, new IntentFilter("com.cydarix.nordicbleapp.TemperatureService.action.TEMP_VALUES_REFRESH"));
		registerReceiver(mBroadcastReceiver, new IntentFilter("com.cydarix.nordicbleapp.TemperatureService.action.TEMP_REFRESH_CHAR"));
	}
	
	//Called when the called activity returns 
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
		// Result of the Bluetooth enable request: success resets the state to disconnected,
		// refusal closes the screen.
		case REQUEST_ENABLE_BT: 
			if(resultCode == Activity.RESULT_OK){
				Toast.makeText(this, "Bluetooth has turned on ", Toast.LENGTH_SHORT).show();
				mDeviceConnectionState = BluetoothProfile.STATE_DISCONNECTED;
			}
			else{
				Toast.makeText(this, "Problem in BT Turning ON ", Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
		case REQUEST_SELECT_DEVICE:
			if (resultCode == Activity.RESULT_OK && data != null) {
				mProgressBar.setVisibility(View.VISIBLE);
				// The picker returns the device address as a string under EXTRA_DEVICE.
				final String deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
				mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
				if (mDevice != null) {
					mTempService.setRemoteDevice(mDevice);
					// True means pairing has started; after 3 s pairing is requested again if the
					// device is still not bonded. When createBond returns false on an already
					// bonded device, the device is connected at once if it offers 0x1809,
					// otherwise an alert is shown.
					if(mDevice.createBond())
						handler.postDelayed(new Runnable(){
							@Override
							public void run() {
								if((mTempService != null) && (mDevice.getBondState() != BluetoothDevice.BOND_BONDED))
									mDevice.createBond();
							}
						}, 3000);
					else if(mDevice.getBondState() == BluetoothDevice.BOND_BONDED)
					{
						if(isRemoteDeviceSupportsService(mDevice.getUuids(), HEALTH_THERMOMETER_SERVICE))
						{
							mTempService.connectLEDevice(mDevice);
						}
						else
						{
							mProgressBar.setVisibility(View.INVISIBLE);
							showAlertBox("Incorrect Sensor", "Please Remove sensor and then select Temperature sensor");
						}
					}
					// Whatever the bonding path did, a device that already reports a link is
					// connected through the service too.
					if (mDevice.isConnected())
						mTempService.connectLEDevice(mDevice);
					setDeviceNameOnScreen(mDevice.getName());
				}
			}
			break;
		default:
			break;
		}
	}


	/**
	 * Writes the client Config description for Temperature Measurement, after 2 sec
	 * & register watcher
	 */
	private void writeCCD() {
		// Both tasks use the same 2 s delay; Handler runs messages due at the same time in posting
		// order, so the descriptor write is issued before the watcher is registered.
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				mTempService.writeClientConfigDesc(mDevice);
			}
		}, 2000);

		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				mTempService.registerWatcher();
			}
		}, 2000);
	}
	
	/**
	 * Update the GUI once device connected
	 */
	private  void showConnectedGUI(){

		mProgressBar.setVisibility(View.INVISIBLE);
		mConnectButton.setBackgroundResource(R.drawable.disconnect_button);
		// Shows a fixed three-bar image and not a measured signal strength.
		mRSSIImageView.setImageResource(R.drawable.rssi_3_bars);
	
	}

	/*
	 * Update the GUI once device is disconnected
	 */
	private void showDisconnectedGUI(){
		mConnectButton.setBackgroundResource(R.drawable.connect_button);
		mProgressBar.setVisibility(View.INVISIBLE);
		mRSSIImageView.setImageResource(R.drawable.rssi_not_connected);
	}
	
	
	/**
	 * Broadcast receiver to receive action of profile service
	 */

	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			// Each device-specific action is ignored unless its EXTRA_DEVICE equals mDevice.
			if (action.equals("com.cydarix.nordicbleapp.bleprofile.action.connected")) {
				final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if ((mDevice != null) && (device != null) && (mDevice.equals(device))) {
					mDeviceConnectionState = BluetoothProfile.STATE_CONNECTED;
					// Connecting only starts discovery; the results come back as one of the
					// refresh broadcasts below.
					if(mTempService != null)
						mTempService.discoverCharacteristics(mDevice);
				}
			} else if (action.equals("com.cydarix.nordicbleapp.bleprofile.action.disconnected")) {
				final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				if ((mDevice != null) && (device != null) && (mDevice.equals(device))) {
					mDeviceConnectionState = BluetoothProfile.STATE_DISCONNECTED;
					// The watcher is unregistered only for devices that offer the thermometer
					// service.
					if(isRemoteDeviceSupportsService(mDevice.getUuids(), HEALTH_THERMOMETER_SERVICE))
					mTempService.unregisterWatcher();
					showDisconnectedGUI();
					// Finishes a removal requested from onClick while connected, then clears the
					// flag so later disconnects don't unpair.
					if (mIsRemoveBondPressed){
						removeBond(); 
					mIsRemoveBondPressed = false; }
					} 	

			}else if(action.equals("com.cydarix.nordicbleapp.bleprofile.action.refresh") ||
					action.equals("com.cydarix.nordicbleapp.TemperatureService.action.TEMP_REFRESH_CHAR") ||
					action.equals("com.cydarix.nordicbleapp.BatteryService.action.BATTERY_REFRESH_CHAR")){
				
				final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if ((mDevice != null) && (device != null) && (mDevice.equals(device))) {
					// A device without 0x1809 is disconnected and the user is told to pick another
					// sensor.
					if(isRemoteDeviceSupportsService(mDevice.getUuids(),HEALTH_THERMOMETER_SERVICE)){
						
						// A failed read retries discovery after 3 s and comes back here through
						// another refresh broadcast, repeating until a read succeeds.
						if(populateTempValues()){
							
							if(mTempService != null){
								writeCCD(); //write CCD for temperature measurement
								populateTempValues();
								  //update GUI values for temperature Measurement attribute
								if(isRemoteDeviceSupportsService(mDevice.getUuids(), BATTERY_SERVICE)){
									populateBatteryValues(); //update GUI value for Battery attribute
									showConnectedGUI();
								}else{
									showConnectedGUI();
								}
							}
						}else{
							handler.postDelayed(new Runnable(){
								@Override
								public void run() {
									mTempService.discoverCharacteristics(mDevice);
								}
							}, 3000);
						}
					}else{
						
						mTempService.disconnectLEDevice(mDevice);
						showAlertBox("Incorrect Sensor", "Please Remove sensor and then select Temperature sensor");
						
					}
				}
				
				
			}else if(action.equals("com.cydarix.nordicbleapp.TemperatureService.action.TEMP_VALUES_REFRESH")){
				
				// Temperature updates only redraw the value; no state changes here.
				populateTempValues();
			}
		}
	};
	
	/**
	 * Populate the battery value read to GUI
	 * 
	 */
	void populateBatteryValues(){
		BluetoothLEClientChar c;
		
		try {
			if(mTempService != null){
				c = mTempService.getBatteryChar(mDevice, BatteryLevel_UUID);
				if((c!= null) && (c.getCharVaule() != null)){
					// The first decoded value is the percentage, e.g. a decoded {87} shows "87%".
					// Any exception shows the default battery text instead.
					short batteryLevelVal[] = ParentDecoder.toShortArray(c.getCharVaule());
					mBatteryLevel.setText(batteryLevelVal[0]+"%");
				}
			}
		} catch (Exception e) {
			mBatteryLevel.setText(mContext.getString(R.string.battery_default_value));
		}
	}
	
	/**
	 * Populate Temperature values read to GUI
	 * @return true unless reading the characteristic failed with an exception
	 */
	private  boolean populateTempValues(){
		BluetoothLEClientChar c;
		boolean isentered = false;
		try {
			c = mTempService.getTempChar(mDevice,Temperature_Measurement);
			 // A null characteristic or value leaves the text unchanged but still returns true;
			 // only an exception makes the result false.
			 if(c!=null && c.getCharVaule()!=null){
         	 String formattedTempValue = TemperatureDecoder.decodeTempValue(c.getCharVaule());
         	 mTemperatureValue.setText(formattedTempValue);
			 }
			 isentered = true;
		} catch (Exception e) {
			
		}
        
         return isentered;
	}
	
	/*
	 * Handle the unpair and connect Button actions
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Unpair: the bond state is read fresh. When connected, the device is disconnected first
		// and the removal is deferred to the disconnected broadcast. When disconnected, the bond
		// is removed now. Any other link state shows an alert. An unbonded device is just
		// forgotten and the screen reset.
		case R.id.buttonRemoveTempBond:
			if (mDevice != null)
				mDeviceBondState = mDevice.getBondState();
			if ((mDevice != null) && (mDeviceBondState == BluetoothDevice.BOND_BONDED)) {
				if (mDeviceConnectionState == BluetoothProfile.STATE_CONNECTED) {
					mProgressBar.setVisibility(View.VISIBLE);
					mIsRemoveBondPressed = true;
					mTempService.disconnectLEDevice(mDevice);
				} else if(mDeviceConnectionState == BluetoothProfile.STATE_DISCONNECTED){
					mProgressBar.setVisibility(View.VISIBLE);
					removeBond();
				}
				else{
					showAlertBox("Connection Unstable", "Please restart Phone and try again to remove sensor.");
				}
			}else if ((mDevice != null) && (mDeviceBondState == BluetoothDevice.BOND_NONE)) {
				defaultTempUI();
				mDevice = null;
			}
			break;
		// One button cycles the flow: no device opens the picker, an unbonded device starts
		// pairing, a connected one disconnects, and a connecting or a bonded and disconnected one
		// connects. A device that is still bonding and not connected gets no action.
		case R.id.buttonTempConnect:
			if (mDevice != null){
				mDeviceBondState = mDevice.getBondState();
				mDeviceConnectionState = mTempService.getProfileState();
			}
			if (mDevice == null){
				// Discovery is stopped before the picker opens.
				mBluetoothAdapter.cancelDiscovery();
				final Intent newIntent = new Intent(this,DeviceDiscoveryListActivity.class);
				startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);
			} else if(mDeviceBondState  == BluetoothDevice.BOND_NONE){
				mDevice.createBond();
				mProgressBar.setVisibility(View.VISIBLE);
			} else if(mDeviceConnectionState == BluetoothProfile.STATE_CONNECTED){
				mTempService.unregisterWatcher();
				mTempService.disconnectLEDevice(mDevice);
				mProgressBar.setVisibility(View.VISIBLE);
			} else if(mDeviceConnectionState == BluetoothProfile.STATE_CONNECTING) {
				mTempService.connectLEDevice(mDevice);
			}else if  ((mDeviceBondState  == BluetoothDevice.BOND_BONDED) && 
					(mDeviceConnectionState == BluetoothProfile.STATE_DISCONNECTED)){
				mTempService.connectLEDevice(mDevice);
				mProgressBar.setVisibility(View.VISIBLE);
			}
			break;
		default:break;

		}
	}

	/**
	 * Reset the temperature GUI to its default values
	 */
	private  void defaultTempUI(){
		mSensorName.setText(mContext.getString(R.string.temp_header_text));
		mTemperatureValue.setText(mContext.getString(R.string.temp_default_value));
		mTempUnit.setText(mContext.getString(R.string.temp_value_label));
		mBatteryLevel.setText(mContext.getString(R.string.battery_default_value));
	}
	/**
	 *  Removes Bonding from the Phone
	 */
	private  void removeBond(){
		// The button stays disabled until the removal fails or the check 3 s later; the device is
		// forgotten only if the bond is gone by then.
		mRemovePairButton.setEnabled(false);
		// removeBond returns false when the request could not start; the controls are then
		// restored at once.
		if (mDevice.removeBond()){
			handler.postDelayed(new Runnable(){
				@Override
				public void run() {
					if (mDevice.getBondState() == BluetoothDevice.BOND_NONE){
						mRemovePairButton.setEnabled(true);
						mProgressBar.setVisibility(View.INVISIBLE);
						defaultTempUI();  
						// Clearing mDevice makes the next connect click open the picker.
						mDeviceBondState = BluetoothDevice.BOND_NONE;
						mDevice = null;
						Toast.makeText(mContext,"Sensor removed successfully!", Toast.LENGTH_LONG).show();
					}else{
						mRemovePairButton.setEnabled(true);
						mProgressBar.setVisibility(View.INVISIBLE);
					}
				}
			}, 3000); 
		}else{
			mRemovePairButton.setEnabled(true);
			mProgressBar.setVisibility(View.INVISIBLE);
		}
	}
}
