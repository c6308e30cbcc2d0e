/*
 * Drives a screen that pairs with, connects to and displays a cycling speed-and-cadence sensor
 * through CyclingAndroidService, which it both starts and binds. On creation it takes a bonded
 * device that lists the CSC service, builds the views and registers one receiver for connection,
 * refresh and value broadcasts. A connect click or a picker result bonds or connects through the
 * service, and the connected broadcast triggers characteristic discovery. The refresh broadcast
 * shows the battery level and schedules the notification descriptor write and watcher
 * registration, and each value broadcast decodes speed, cadence and distance. mDevice and the bond
 * and connection states are shared by the click handlers, the receiver and delayed Handler tasks.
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
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.bluetoothle.BluetoothLEClientChar;

import java.util.Set;

public class BLECyclingActivity extends ParentActivity implements View.OnClickListener {

	public BLECyclingActivity() {
		super();
	}
	private final String TAG = BLECyclingActivity.class.getSimpleName();
	private ServiceConnection mServiceConnection = null;

	/**
	 * Request code for DeviceDiscoveryListActivity; onActivityResult handles it beside
	 * REQUEST_ENABLE_BT.
	 */
	private static final int REQUEST_SELECT_DEVICE 			= 2;
	private static final String CSC_Control_Point     		= "00002a55-0000-1000-8000-00805f9b34fb";
	/**
	 * Battery level characteristic read by populateBatteryValues.
	 */
	private static final String BatteryLevel_UUID     		= "00002a19-0000-1000-8000-00805f9b34fb";
	/**
	 * Characteristic decoded by populateCSCValues on each CSC_VALUES_REFRESH broadcast.
	 */
	private static final String CSC_Measurement 		= "00002a5b-0000-1000-8000-00805f9b34fb";

	TextView mBatteryLevel;
	TextView mCyclingSpeedValue;
	TextView mCyclingCadenceValue;
	TextView mCyclingDistanceValue;

	/**
	 * Bound to the same view id as mRSSIImageView, so both fields change one image.
	 */
	private ImageView mConnectionStatusImageView; 
	Button mConnectButton;
	ProgressBar mProgressBar;
	
	Button mRemovePairButton;
	TextView mSensorName;
	ImageView mRSSIImageView;

	private BluetoothDevice mDevice = null;

	/**
	 * A connected broadcast for mDevice sets STATE_CONNECTED, and a disconnected broadcast sets
	 * STATE_DISCONNECTED.
	 */
	private int mDeviceConnectionState = BluetoothProfile.STATE_DISCONNECTED; 
	private Context mContext = null;
	/**
	 * Set when removal is asked for while connected; the disconnected broadcast then calls
	 * removeBond and clears it.
	 */
	private boolean mIsRemoveBondPressed = false;
	
	/**
	 * Created with the activity on the main thread, so its delayed tasks run there alongside the
	 * receiver and click handlers; onDestroy drops every pending task.
	 */
	Handler handler = new Handler();
	/**
	 * Set by the first writeCCD task and read by the second one, 2 s later.
	 */
	private boolean isNotificationWritten = false;
	/**
	 * Null until onServiceConnected runs, and again after onServiceDisconnected or onDestroy.
	 */
	CyclingAndroidService mAndroidService;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blecycling);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		isBluetoothEnabled();
		mContext = getApplicationContext();

		// Collects BT device of class asked CSC service
		getBondedCSCDevice();
		setAndroidService();
		// Runs after getBondedCSCDevice so that a bonded sensor's name is on screen at once.
		setGUI();		

		//set the receiver		
		setRegisterReceiver();

	}

	/**
	 * Collects the Bonded devices and check if it has CSC service, Fills the mDevice and mDeviceBondState
	 */
	private void getBondedCSCDevice() {
		Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();

		// With no match mDevice stays null, and the connect button then opens the device picker.
		if (!bondedDevices.isEmpty()) {
			for (BluetoothDevice bondedDevice: bondedDevices) {
				if (bondedDevice.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
					// If several bonded devices list CSCUUID, the last one in the set's iteration
					// order is kept.
					if (isRemoteDeviceSupportsService(bondedDevice.getUuids(), CSCUUID)) {
						// if the Remote device supports CSC service then fill the Device object and bond state
						mDevice = bondedDevice;
						mDeviceBondState = BluetoothDevice.BOND_BONDED;
					}
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isActionDone = false; 
		switch (item.getItemId()) {
		case android.R.id.home:
			// This ID represents the Home or Up button. In the case of this
			// activity, the Up button is shown. Use NavUtils to allow users
			// to navigate up one level in the application structure.
			NavUtils.navigateUpFromSameTask(this);
			isActionDone = true;
			break;
		default: 
			isActionDone = super.onOptionsItemSelected(item);
			break;
		}
		return isActionDone;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Tasks still posted would run after the service is gone.
		handler.removeCallbacksAndMessages(null);
		// Only a link this screen knows as connected is dropped before unbinding; the service
		// keeps running after the unbind because it was also started with startService.
		if (mDeviceConnectionState == BluetoothProfile.STATE_CONNECTED)
			mAndroidService.disconnectLEDevice(mDevice);
		unbindService(mServiceConnection);
		mAndroidService = null;
		unregisterReceiver(mBroadcastReceiver);
	}

	private void setGUI() {
		mConnectionStatusImageView = (ImageView) findViewById(R.id.imageViewCSCRssi);
		mConnectionStatusImageView.setImageResource(R.drawable.rssi_not_connected);
		
		mConnectButton = (Button) findViewById(R.id.buttonCSCConnect);
		mConnectButton.setOnClickListener(this);
		
		mRemovePairButton = (Button) findViewById(R.id.buttonRemoveCSCBond);
		mRemovePairButton.setOnClickListener(this);
		
		mSensorName = (TextView) findViewById(R.id.textViewCSC);
		if (mDevice != null)
			setDeviceNameOnScreen(mDevice.getName());

		mCyclingSpeedValue = (TextView) findViewById(R.id.textViewCSCSpeedValue);
		
		mCyclingCadenceValue = (TextView) findViewById(R.id.textViewCSCCadenceValue);
	
		mCyclingDistanceValue = (TextView) findViewById(R.id.textViewCSCDistanceValue);
		
		mProgressBar = (ProgressBar) findViewById(R.id.progressBarCSC);
		mProgressBar.setVisibility(View.INVISIBLE);
		
		mRSSIImageView = (ImageView) findViewById(R.id.imageViewCSCRssi);
		mRSSIImageView.setImageResource(R.drawable.rssi_not_connected);

		mBatteryLevel = (TextView) findViewById(R.id.textViewCSCBatteryLevel);

	}

	private void setDeviceNameOnScreen(String deviceName) {
		if(mSensorName != null){
			// Names longer than 10 characters are cut: a 13-character name keeps its first 10
			// characters plus "...". A null name goes to setText as is.
			if (deviceName != null && deviceName.length() > 10)
				deviceName = deviceName.substring(0, 10)+"...";
			mSensorName.setText(deviceName);
		}
	}

	/**
	 * setup android service and set service connection
	 */
	private void setAndroidService() {
		/*Start service to run in background*/
		startService(new Intent(this, CyclingAndroidService.class));
		// When the service was already connected, its device replaces mDevice so the
		// screen follows the existing link. Losing the service closes the activity.
		mServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mAndroidService = ((CyclingAndroidService.CSCBinder) service).getService();
				// Taking the service's state here lets the click handler and onDestroy act on a
				// link made before this screen opened.
				mDeviceConnectionState = mAndroidService.getProfileState();
				if (mAndroidService.getProfileState() == BluetoothProfile.STATE_CONNECTED) {
					mDevice = mAndroidService.getConnectedLEDevice();
				}				
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mAndroidService = null;
				finish();
			}
		};

		Intent bindIntent = new Intent(this, CyclingAndroidService.class);
		bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

	}
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Connection and refresh actions are ignored unless EXTRA_DEVICE is present and equals
			// mDevice; the value refresh action has no device check.
			final String action = intent.getAction();

			if (action.equals("com.cydarix.nordicbleapp.bleprofile.action.connected")) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (mDevice!= null && device != null) {
					if (mDevice.equals(device)) {
						mDeviceConnectionState = BluetoothProfile.STATE_CONNECTED;
						if (mAndroidService != null) {
							// Discovery results come back as one of the refresh actions handled
							// below.
							mAndroidService.discoverCharacteristics(mDevice);
						}
					}
				}
				return;
			}

			if (action.equals("com.cydarix.nordicbleapp.bleprofile.action.disconnected")) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (mDevice!= null && device != null) {
					if (mDevice.equals(device)) {
						mDeviceConnectionState = BluetoothProfile.STATE_DISCONNECTED;
						// The watcher is stopped only while the device still lists the CSC
						// service.
						if (isRemoteDeviceSupportsService(mDevice.getUuids(), CSCUUID)) {
							mAndroidService.unregisterWatcher();
						}
						showDisconnectedGUI();
						
						// A removal deferred by the remove button runs now that the link is down.
						if(mIsRemoveBondPressed){
							removeBond();
							mIsRemoveBondPressed = false;
						}
					}
				}
				return;
			}

			if (action.equals("com.cydarix.nordicbleapp.bleprofile.action.refresh")
					|| action.equals("com.cydarix.nordicbleapp.CyclingService.action.CSC_REFRESH_CHAR")
					|| action.equals("com.cydarix.nordicbleapp.BatteryService.action.BATTERY_REFRESH_CHAR")) {
				Log.e(TAG, "Received broadcast after discovering char ...");
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				if (mDevice!= null && device != null) {
					if (mDevice.equals(device)) {
						// With CSC and battery support, connected state is shown only after a
						// battery value has been read. Without battery support that read is
						// skipped. A device without CSC is disconnected and the user is told to
						// pick another sensor.
						if (isRemoteDeviceSupportsService(mDevice.getUuids(), CSCUUID)) {
							if (isRemoteDeviceSupportsService(mDevice.getUuids(), BATTERY_SERVICE)) {
								if (populateBatteryValues()) {
									if (mAndroidService != null) {
										writeCCD();
										showConnectedGUI();
									}
								} else {
									Log.e(TAG, "discovering again CSC Char ...");
									// Each failed battery read schedules another discovery 3000 ms
									// later, so the refresh path can run again until a battery
									// value exists.
									handler.postDelayed(new Runnable() {
										public void run() {
											mAndroidService.discoverCharacteristics(mDevice);
										}
									}, 3000);
								}


							} else {
								Log.e(TAG, "Device does not support Battery service");
								
								writeCCD();
								showConnectedGUI();
							}
						} else {
							Log.e(TAG, "Remote device does not support CSC profile!");
							mAndroidService.disconnectLEDevice(mDevice);
							showAlertBox("Incorrect Sensor", "Please Remove sensor and then select Biking sensor");
						}
					}
				}
				return;
			}

			// Each value broadcast rereads and redraws the latest measurement.
			if (action.equals("com.cydarix.nordicbleapp.CyclingService.action.CSC_VALUES_REFRESH")) {
				Log.d(TAG, "Refresh CSC Notification");
				populateCSCValues();
			}
		}
	};

	/**
	 * setup register receiver
	 */
	private void setRegisterReceiver() {
		// Each action is registered on the same receiver with its own filter; onReceive tells them
		// apart by action string.
		registerReceiver(mBroadcastReceiver, new IntentFilter(
				"com.cydarix.nordicbleapp.bleprofile.action.connected"));

		registerReceiver(mBroadcastReceiver, new IntentFilter(
				"com.cydarix.nordicbleapp.bleprofile.action.disconnected"));

		registerReceiver(mBroadcastReceiver, new IntentFilter(
				"com.cydarix.nordicbleapp.bleprofile.action.refresh"));

		registerReceiver(mBroadcastReceiver, new IntentFilter(
				"com.cydarix.nordicbleapp.CyclingService.action.CSC_REFRESH_CHAR"));

		registerReceiver(mBroadcastReceiver, new IntentFilter(
				"com.cydarix.nordicbleapp.CyclingService.action.CSC_VALUES_REFRESH"));
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {

				Toast.makeText(this, "Bluetooth has turned on ",
						Toast.LENGTH_SHORT).show();


				// Bluetooth has just been turned on, so no link can exist yet.
				mDeviceConnectionState = BluetoothProfile.STATE_DISCONNECTED;
			} else {

				Toast.makeText(this, "Problem in BT Turning ON ",
						Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			break;
		case REQUEST_SELECT_DEVICE:
			//When the DeviceDiscoveryListActivity returns, with the selected device address
			if (resultCode == Activity.RESULT_OK && data != null) {
				mProgressBar.setVisibility(View.VISIBLE);
				String deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);

				mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
				if (mDevice != null){
					mAndroidService.setRemoteDevice(mDevice);
					// true means bonding started, and 3 s later bonding is requested again if the
					// device is still not bonded. false is returned when bonding cannot start,
					// including for an already bonded device, which is then connected directly if
					// it lists CSC.
					if (mDevice.createBond()) {
						handler.postDelayed(new Runnable() {
							public void run() {
								if (mAndroidService != null && 
										mDevice.getBondState() != BluetoothDevice.BOND_BONDED)
									mDevice.createBond();
							}
						}, 3000);
					} 
					else {
						if (mDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
							if (isRemoteDeviceSupportsService(mDevice.getUuids(), CSCUUID)) {
								mAndroidService.connectLEDevice(mDevice);
							} else {
								mProgressBar.setVisibility(View.INVISIBLE);
								showAlertBox("Incorrect Sensor", "Please Remove sensor and then select Biking sensor");
							}
						}
					}
					// A device the system already reports as connected is connected through the
					// service too, whichever bond branch ran.
					if (mDevice.isConnected() ) {
						mAndroidService.connectLEDevice(mDevice);
					}
					setDeviceNameOnScreen(mDevice.getName());
				}
			}
			break;
		}
	}


	void writeCCD() {
		// Reset so that a success from an earlier call cannot let the watcher be registered after
		// a failed write.
		isNotificationWritten = false;
		// Timeline: at 2000 ms the notification descriptor is written; at 4000 ms the watcher is
		// registered only if that write did not throw.
		handler.postDelayed(new Runnable() {
			public void run() {
				try {
					Log.e(TAG, "WriteCCDNotification");	
					mAndroidService.writeCCDForNotification(mDevice);
					isNotificationWritten = true;
				} catch (Exception e) {
					Log.e(TAG, "Fail to write CCD Notification on Cycling Measurement Characteristic");
				}
			}
		}, 2000);

		handler.postDelayed(new Runnable() {
			public void run() {
				if (isNotificationWritten) {
					Log.e(TAG, "RegisterWatcher for Notification");
					mAndroidService.registerWatcher();
				} else {
					Log.e(TAG, "Cant RegisterWatcher because writing to notification failed");
				}
			}
		}, 4000);

	}

	private void showConnectedGUI() {
		mProgressBar.setVisibility(View.INVISIBLE);
		mConnectButton.setBackgroundResource(R.drawable.disconnect_button);
		mRSSIImageView.setImageResource(R.drawable.rssi_3_bars);
	}

	private void showDisconnectedGUI() {
		mConnectButton.setBackgroundResource(R.drawable.connect_button);
		mProgressBar.setVisibility(View.INVISIBLE);
		mRSSIImageView.setImageResource(R.drawable.rssi_not_connected);
	}


	/*	
	 * populate the battery level on the UI, returns false while the value is not available
	 */
	boolean populateBatteryValues() {

		// false means the characteristic or its value is still missing, which drives the 3 s
		// rediscovery in the receiver. A failure while decoding shows the default text and also
		// returns false.
		boolean isPopulated = false;
		try {
			if (mAndroidService != null) {
				BluetoothLEClientChar c = mAndroidService.getBatteryChar(mDevice, BatteryLevel_UUID);
				if (c == null || c.getCharVaule() == null) {
					return isPopulated;
				}
				short[] s = ParentDecoder.toShortArray(c.getCharVaule());
				// Only the first element is shown, e.g. 87 becomes "87%".
				mBatteryLevel.setText(s[0] + "%");
			}
			isPopulated = true;
		} 
		catch (Exception e) {
			mBatteryLevel.setText(mContext.getString(R.string.battery_default_value));
		}
		return isPopulated;
	}

	private void populateCSCValues() {
		// A missing characteristic or value leaves the display as it was, and any exception is
		// dropped.
		try {
			BluetoothLEClientChar c = mAndroidService.getCSCChar(mDevice, CSC_Measurement);
			if (c != null ) {
				if (c.getCharVaule() == null) {
					return;
				}
				CyclingData cScMeasurement = CyclingDecoder.decodeCSCValue(c.getCharVaule());
				showCyclingData(cScMeasurement);
			}

		} catch (Exception e) {
		}
	}

	private void showCyclingData(CyclingData cScMeasurement) {
		if ( cScMeasurement != null ) {
			mCyclingSpeedValue.setText(cScMeasurement.getSpeed());
			mCyclingCadenceValue.setText(cScMeasurement.getCadence());
			mCyclingDistanceValue.setText(cScMeasurement.getDistance());
		}
	}
	
	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		// Bond state is reread from the device first. If connected, it disconnects now and unbonds
		// on the disconnected broadcast. If disconnected, it unbonds at once, and any other
		// connection state only shows an alert. If the device is not bonded, the screen is reset
		// and the device forgotten.
		case R.id.buttonRemoveCSCBond:
			if (mDevice != null) {
				mDeviceBondState = mDevice.getBondState();
			}
			
			if (mDevice != null && mDeviceBondState == BluetoothDevice.BOND_BONDED){
				if (mDeviceConnectionState == BluetoothProfile.STATE_CONNECTED) {
					mProgressBar.setVisibility(View.VISIBLE);
					mIsRemoveBondPressed = true;
					mAndroidService.disconnectLEDevice(mDevice);
				}else if (mDeviceConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
					mProgressBar.setVisibility(View.VISIBLE);
					removeBond();
				}else{
					showAlertBox("Connection Unstable", "Please restart Phone and try again to remove sensor.");
				}
			} else if (mDevice != null && mDeviceBondState == BluetoothDevice.BOND_NONE) {
				defaultCSCUI();
				mDevice = null;
			}
			break;
			
		// States are refreshed from the device and service, then the first matching case acts. No
		// device opens the picker and not bonded starts bonding. Connected stops the watcher and
		// disconnects, connecting retries the connect, and bonded and disconnected connects. A
		// device still bonding and disconnected matches none, so the click does nothing.
		case R.id.buttonCSCConnect:
			if (mDevice != null) {
				mDeviceBondState = mDevice.getBondState();
				mDeviceConnectionState = mAndroidService.getProfileState();
			}

			if (mDevice == null) {
				mBluetoothAdapter.cancelDiscovery();

				final Intent newIntent = new Intent(this, DeviceDiscoveryListActivity.class);
				startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);
			}else if (mDeviceBondState == BluetoothDevice.BOND_NONE) {
				mDevice.createBond();
				mProgressBar.setVisibility(View.VISIBLE);
			} else if (mDeviceConnectionState == BluetoothProfile.STATE_CONNECTED) {
				mAndroidService.unregisterWatcher();
				mAndroidService.disconnectLEDevice(mDevice);
				mProgressBar.setVisibility(View.VISIBLE);
			} else if (mDeviceConnectionState == BluetoothProfile.STATE_CONNECTING) {
				mAndroidService.connectLEDevice(mDevice);
			}else if (mDeviceBondState == BluetoothDevice.BOND_BONDED && 
					mDeviceConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
				mAndroidService.connectLEDevice(mDevice);
				mProgressBar.setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	/**
	 * Restores the default texts only; buttons, images and the progress bar are left as they are.
	 */
	private void defaultCSCUI(){
		mSensorName.setText(mContext.getString(R.string.csc_header_text));

		mBatteryLevel.setText(mContext.getString(R.string.battery_default_value));

		mCyclingSpeedValue.setText(mContext.getString(R.string.csc_default_value));
		
		mCyclingCadenceValue.setText(mContext.getString(R.string.csc_default_value));
		
		mCyclingDistanceValue.setText(mContext.getString(R.string.csc_default_value));
	}
	
	/**
	 * Refreshed from mDevice on each button click; getBondedCSCDevice and removeBond also set it.
	 */
	private int mDeviceBondState;

	
	private void removeBond(){
		// The button is enabled again once the bond removal has failed, or 3 s after it started;
		// the screen is reset only if the bond is gone by then.
		mRemovePairButton.setEnabled(false);
		if (mDevice.removeBond()) {
			handler.postDelayed(new Runnable() {
				public void run() {
					if(mDevice.getBondState() == BluetoothDevice.BOND_NONE){
						mRemovePairButton.setEnabled(true);
						mProgressBar.setVisibility(View.INVISIBLE);
						defaultCSCUI();
						mDeviceBondState = BluetoothDevice.BOND_NONE;
						// With mDevice null, the next connect click opens the device picker.
						mDevice = null;
						Toast.makeText(mContext, "Sensor removed successfully!", Toast.LENGTH_LONG).show();
					} else {
						mRemovePairButton.setEnabled(true);
						mProgressBar.setVisibility(View.INVISIBLE);
					}
				}
			}, 3000);		
		} else {
			mRemovePairButton.setEnabled(true);
			mProgressBar.setVisibility(View.INVISIBLE);
		}
	}
}
