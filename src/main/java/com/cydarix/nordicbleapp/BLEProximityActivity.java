/*
 * Runs the screen for one proximity tag. It picks a bonded device or a newly chosen one, drives
 * bonding, connection and bond removal through the bound ProximityAndroidService, and shows the
 * tag's name, lock state, signal bars and battery level. onCreate finds a bonded device, starts
 * and binds the service, builds the views and registers for the profile broadcasts, and the
 * service's results come back only through mReceiver. A connected broadcast starts characteristic
 * discovery, and a refresh broadcast then arms the link-loss alert, reads the battery and switches
 * to the connected view, which starts RSSI polling every 3 s. The flags mIsLinkLoss and
 * mIsRemoveBondPressed carry a pending action across the asynchronous disconnect, so the receiver
 * can reconnect or remove the bond afterwards.
 */
package com.cydarix.nordicbleapp;

import android.app.Activity;
import android.app.NotificationManager;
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
import android.support.v4.app.NotificationCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.bluetoothle.BluetoothLEClientChar;

import java.util.Set;

public class BLEProximityActivity extends ParentActivity implements View.OnClickListener {
	
	/**
	 * Request code for DeviceDiscoveryListActivity; its result carries the chosen device address
	 * and is handled in onActivityResult.
	 */
	private static final int REQUEST_SELECT_DEVICE = 2;
	/**
	 * The 128-bit form of the Bluetooth SIG Battery Level characteristic (0x2A19), looked up on
	 * the battery service in populateBatteryValues.
	 */
	private static final String BatteryLevel_UUID = "00002a19-0000-1000-8000-00805f9b34fb";
	/**
	 * Cached bond state, refreshed from the device before the connect and remove-bond buttons
	 * decide what to do.
	 */
	private int mDeviceBondState;
	/**
	 * Set in onPause and cleared in onResume; on link loss it chooses a system notification over a
	 * dialog.
	 */
	private boolean isAppInBackground;
	/**
	 * Runs the repeating RSSI task, while handler carries the one-shot 3 s delayed retries.
	 */
	private Handler mHandler;
	
	ProximityAndroidService mMainService;
	Handler handler = new Handler();
	private final String TAG = BLEProximityActivity.class.getSimpleName();
	private ServiceConnection mServiceConnection = null;
	private Context mContext = null;
	private BluetoothDevice mDevice = null;
	/**
	 * Local mirror of the link state, updated by the service binding, the connected and
	 * disconnected broadcasts, and the connect button.
	 */
	private int mDeviceConnectionState = BluetoothProfile.STATE_DISCONNECTED;
	/**
	 * Set when the remove button finds the device connected; the bond is removed only once the
	 * disconnected broadcast arrives.
	 */
	private boolean mIsRemoveBondPressed=false;
	/**
	 * RSSI polling period in milliseconds.
	 */
	private int mInterval=3000;
	/**
	 * True once the alert level has been written and the battery handled; the Find Me button sends
	 * nothing until then.
	 */
	private boolean mIsCharacteristicsDiscoveryDone=false;
	/**
	 * Set on a link-loss broadcast so that a following disconnect reconnects automatically;
	 * cleared on the next connect.
	 */
	private boolean mIsLinkLoss=false;
	SoundManager mSoundManager;
	
	
	
	TextView mProximityNameText,mProximityBatteryLevelTextView;
	ImageView mProximityLockStatusImageView, mConnectionStatusImageView;
	Button mConnectButton,mRemoveBondButton,mIAButton, mDisconnectButton; 
	ProgressBar mProximityProgressBar;	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bleproximity);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		isBluetoothEnabled();
		mContext=this.getApplicationContext();
		mHandler=new Handler();
		// Must run before setGUI so that a device found here has its name shown at start.
		getBondedProximityDevice();
		setAndroidService();
		setGUI();
		setRegisterReceiver();
		mSoundManager = SoundManager.getInstance();
		mSoundManager.initSounds(this);
		
	}
	
	/**
	 * Keeps a bonded device whose reported UUIDs include LLSUUID, counting only devices whose
	 * getType is DEVICE_TYPE_CLASSIC. With several matches the last one in set order wins.
	 */
	private void getBondedProximityDevice() {
		
		Set<BluetoothDevice> bondedProximityDevices = mBluetoothAdapter.getBondedDevices();
		if (!bondedProximityDevices.isEmpty()){
			for (BluetoothDevice bondedDevice : bondedProximityDevices) {
				if(bondedDevice.getType()==BluetoothDevice.DEVICE_TYPE_CLASSIC){
					if(isRemoteDeviceSupportsService(bondedDevice.getUuids(),LLSUUID)){
						mDevice=bondedDevice;
						mDeviceBondState=BluetoothDevice.BOND_BONDED;
					}
				}
			}
		}
	}



	//To set GUI
	private void setGUI() {
		
		
		mProximityNameText=(TextView)findViewById(R.id.textViewProximity);
		if(mDevice!=null){
			setDeviceNameOnScreen(mDevice.getName());
		}
		
		mConnectButton=(Button)findViewById(R.id.buttonProximityConnect);
		mConnectButton.setOnClickListener(this);
		
		mIAButton=(Button)findViewById(R.id.buttonFindMe);
		mIAButton.setOnClickListener(this);
		
		mRemoveBondButton=(Button)findViewById(R.id.buttonRemoveBond);
		mRemoveBondButton.setOnClickListener(this);
		
		mConnectionStatusImageView=(ImageView)findViewById(R.id.imageViewProximityRssi);
		mConnectionStatusImageView.setImageResource(R.drawable.rssi_not_connected);
		
		mProximityLockStatusImageView=(ImageView)findViewById(R.id.imageViewLockStatus);
		mProximityLockStatusImageView.setImageResource(R.drawable.padlock_closed);
		
		mProximityBatteryLevelTextView=(TextView)findViewById(R.id.textViewProximityBatteryLevel);
		mProximityProgressBar=(ProgressBar)findViewById(R.id.progressBarProximity);
		mProximityProgressBar.setVisibility(View.INVISIBLE);
	}


	/**
	 * One receiver handles all five actions, and onDestroy unregisters it once.
	 */
	private void setRegisterReceiver() {
		registerReceiver(mReceiver,new IntentFilter("com.cydarix.nordicbleapp.bleprofile.action.connected"));
		registerReceiver(mReceiver,new IntentFilter("com.cydarix.nordicbleapp.bleprofile.action.disconnected"));
		registerReceiver(mReceiver,new IntentFilter("com.cydarix.nordicbleapp.bleprofile.action.linkloss"));
		registerReceiver(mReceiver,new IntentFilter("com.cydarix.nordicbleapp.bleprofile.rssi"));
		registerReceiver(mReceiver,new IntentFilter("com.cydarix.nordicbleapp.bleprofile.action.refresh"));
		
	}

	private void setAndroidService() {
		Intent mainIntent=new Intent(this,ProximityAndroidService.class);
		startService(mainIntent);
		
		// On connect, adopts the service's link state and, if the service is already connected,
		// its device, so a reopened screen rejoins an existing connection. If the service goes
		// away, the screen closes.
		mServiceConnection=new ServiceConnection() {
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mMainService=null;
				finish();
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mMainService=((ProximityAndroidService.ServiceBinder)service).getService();
				mDeviceConnectionState=mMainService.getProfileState();
				if(mMainService.getProfileState() ==BluetoothProfile.STATE_CONNECTED){
					mDevice=mMainService.getConnectedLEDevice();
				}
			}
		};
		
		Intent bindIntent=new Intent(this, ProximityAndroidService.class);
		bindService(bindIntent, mServiceConnection, BIND_AUTO_CREATE);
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
	public void onPause() {
		super.onPause();
		isAppInBackground=true;
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		isAppInBackground=false;
		// The request is handled in onActivityResult. Refusing there finishes the activity.
		if (!mBluetoothAdapter.isEnabled()) {	
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Tasks still posted would run after the service is gone.
		handler.removeCallbacksAndMessages(null);
		// Only a connected device is disconnected. RSSI polling stops with it so mRepeatTask stops
		// calling the service that is about to be unbound.
		if(mDevice!=null && mDeviceConnectionState==BluetoothProfile.STATE_CONNECTED){
			mMainService.disconnectLEDevice(mDevice);
			stopReadingRSSI();
		}
		unbindService(mServiceConnection);
		mMainService=null;
		unregisterReceiver(mReceiver);
		mSoundManager.stopSound();
		SoundManager.cleanup();	
	}
	
		
	/**
	 * Cuts names longer than 10 characters, so "ProximityTag01" becomes "ProximityT..."; null or
	 * short names are shown unchanged.
	 */
	private void setDeviceNameOnScreen(String deviceName) {
		
		if(mProximityNameText!=null){
			String displayName=deviceName;
			if(deviceName!=null && deviceName.length()>10){
				displayName=deviceName.substring(0, 10)+"...";
			}
			mProximityNameText.setText(displayName);
		}
	}
	
	/**
	 * Values for the one-byte Alert Level characteristic: no alert, mild alert and high alert.
	 */
	public static final class AlertLevelValue {
		public static final int NoAlert   = 0x00;
		public static final int MildAlert = 0x01;
		public static final int HighAlert = 0x02;
	}
	
	/**
	 * RSSI thresholds in dBm for setRSSISignalStrengthIcon; a reading must be strictly above a
	 * threshold to earn its bar count.
	 */
	public static final class RSSISignalStrength{
		public static final int HIGH  = -60;
		public static final int MEDIUM = -80;
		public static final int LOW	= -100;
	}
	
	/**
	 * Asks the service for an RSSI read and re-posts itself every mInterval ms; results come back
	 * as the rssi broadcast. It keeps re-posting even while mDevice is null.
	 */
	Runnable mRepeatTask=new Runnable() {
		
		@Override
		public void run() {
			if(mDevice!=null){
				mMainService.getRssiValue(mDevice);
			}
			mHandler.postDelayed(mRepeatTask,mInterval);
		}
	};
	
	void startReadingRSSI(){
		// The first read runs at once on the caller's thread, and later reads follow every 3000 ms
		// until stopReadingRSSI.
		mRepeatTask.run();
	}
	
	
	void stopReadingRSSI(){
		mHandler.removeCallbacks(mRepeatTask); //stop the handler from re-queuing 
	}
	
	/**
	 * Shows the first decoded value of the Battery Level characteristic as a percentage and
	 * returns true. It returns false if the service is unbound or the characteristic or its value
	 * is missing. Any exception shows "n/a" and a toast and also returns false.
	 */
	boolean populateBatteryValues(){
	
		boolean val=false;
		BluetoothLEClientChar batteryChar=null;
		try {
			if(mMainService!=null){
				batteryChar=mMainService.getBatteryChar(mDevice, BatteryLevel_UUID);
				if(batteryChar!=null && batteryChar.getCharVaule()!=null){
					short[] batVals = ParentDecoder.toShortArray(batteryChar.getCharVaule());
					mProximityBatteryLevelTextView.setText(batVals[0]+"%");
					val=true;
				}
			}
		} catch (Exception e) {
			Toast.makeText(this, "Try Again after rediscovering for DIS Characteristics", 20000)
			.show();
			mProximityBatteryLevelTextView.setText("n/a");
		}
		
		return val;
	}
	

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
			case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(this, "Bluetooth has turned on ", Toast.LENGTH_SHORT).show();
				mDeviceConnectionState=BluetoothProfile.STATE_DISCONNECTED;
			} 
			else {
				// User did not enable Bluetooth or an error occurred
				Toast.makeText(this, "Problem in BT Turning ON ", Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
			
		case REQUEST_SELECT_DEVICE:
		// Only a confirmed choice with data is used; a cancelled picker leaves the screen
		// unchanged.
		if(resultCode==Activity.RESULT_OK && data!=null){
			mProximityProgressBar.setVisibility(View.VISIBLE);
			String deviceAddress=data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
			mDevice=BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
			if(mDevice!=null){
				mMainService.setRemoteDevice(mDevice);
				// createBond returns false when bonding cannot start, as for a device that is
				// already bonded. Such a device is connected at once if it offers LLSUUID;
				// otherwise the user is told to pick a proximity sensor.
				if(!mDevice.createBond()){
					if(mDevice.getBondState()==BluetoothDevice.BOND_BONDED){	
						if(isRemoteDeviceSupportsService(mDevice.getUuids(), LLSUUID)){
						mMainService.connectLEDevice(mDevice);
						}
						else{
							mProximityProgressBar.setVisibility(View.INVISIBLE);
							showAlertBox("Incorrect Sensor","Please Remove sensor and then select Proximity sensor");
						}
					}
				}
				else{
					// Bonding has started; after 3 s, bonding is requested again if it has not
					// finished and the service is still bound.
					handler.postDelayed(new Runnable(){
			            @Override
			            public void run() {
			                if(mMainService!=null && mDevice.getBondState() != BluetoothDevice.BOND_BONDED){
			                  	mDevice.createBond();
			                }
			            }
					},3000);
				}
				
				// A device that is already linked is connected through the service, whichever bond
				// branch ran above.
				if(mDevice.isConnected()){
					mMainService.connectLEDevice(mDevice);
				}
			
				setDeviceNameOnScreen(mDevice.getName());
				
			}
			
			}
			break;
			default:
				break;
		}
	}
	
	
	//To show connected GUI
	private void showConnectedGUI() {
		
		// Reached once setup completes on a refresh broadcast; it starts the RSSI polling that
		// showDisconnectedGUI stops.
		mProximityProgressBar.setVisibility(View.INVISIBLE);
		mConnectButton.setBackgroundResource(R.drawable.disconnect_button);
		mProximityLockStatusImageView.setImageResource(R.drawable.padlock_open);
		mConnectionStatusImageView.setImageResource(R.drawable.rssi_3_bars);
		startReadingRSSI();

	}

	//to show disconnected GUI
	private void showDisconnectedGUI(){
		// Stops polling first so that no further RSSI read is requested for a dropped link.
		stopReadingRSSI();
		mConnectionStatusImageView.setImageResource(R.drawable.rssi_not_connected);
		mProximityLockStatusImageView.setImageResource(R.drawable.padlock_closed);
		mConnectButton.setBackgroundResource(R.drawable.connect_button);
		mProximityProgressBar.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * BroadcastReceiver for receiving actions for services
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
				final String action = intent.getAction();
				// Each branch ignores broadcasts about any device other than mDevice. A connect
				// only starts characteristic discovery; the connected view waits for a refresh
				// broadcast.
				if(action.equals("com.cydarix.nordicbleapp.bleprofile.action.connected")){
					BluetoothDevice bleDevice=intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if(mDevice!=null && bleDevice!=null && mDevice.equals(bleDevice)){
						mDeviceConnectionState=BluetoothProfile.STATE_CONNECTED;
						if(mIsLinkLoss){
							mIsLinkLoss=false;
						}
						if(mMainService!=null){
							mMainService.discoverCharacteristics(mDevice);
							
						}			
					}
				}
				else if(action.equals("com.cydarix.nordicbleapp.bleprofile.action.disconnected")){
					BluetoothDevice bleDevice=intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if(mDevice!=null && bleDevice !=null && mDevice.equals(bleDevice)){
						mDeviceConnectionState = BluetoothProfile.STATE_DISCONNECTED;
						// Discovery must run again after a reconnect, so Find Me stays disabled
						// until the next refresh.
						mIsCharacteristicsDiscoveryDone=false;
						showDisconnectedGUI();
						// After a link loss, the service is asked to reconnect straight away.
						if(mIsLinkLoss){		
							mMainService.connectLEDevice(mDevice);
						}
						// Completes a remove-bond request that had to wait for the disconnect.
						if(mIsRemoveBondPressed){		
							removeBond();
							mIsRemoveBondPressed=false;
						}			
					}
				}
				else if (action.equals("com.cydarix.nordicbleapp.bleprofile.action.refresh")) {
					BluetoothDevice bleDevice=intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if(mDevice!=null && bleDevice!=null && mDevice.equals(bleDevice) ){
												
						// Arms the tag's link-loss alert at the high level, then reads the battery
						// if the tag offers it. If the battery has no value yet, discovery is
						// repeated after 3 s instead of showing the connected view.
						if(isRemoteDeviceSupportsService(mDevice.getUuids(),LLSUUID)){
							if(mMainService!=null){
							mMainService.writeLLSAlertlevel(mDevice, AlertLevelValue.HighAlert);
							
							if(isRemoteDeviceSupportsService(mDevice.getUuids(), BATTERY_SERVICE)){
								if(populateBatteryValues()){
									mIsCharacteristicsDiscoveryDone=true;
									showConnectedGUI();
								}
								else{
									
									handler.postDelayed(new Runnable() {
										
										@Override
										public void run() {
											mMainService.discoverCharacteristics(mDevice);
											
										}
									}, (long)3000);
									
								}
							}
							else{
								mIsCharacteristicsDiscoveryDone=true;
								showConnectedGUI();
							}
				
							}
						}
						else{
							// A device without LLSUUID is disconnected and rejected.
							mMainService.disconnectLEDevice(mDevice);
							showAlertBox("Incorrect Sensor", "Please Remove sensor and then select Proximity sensor");
						}
					}
				}	
				else if (action.equals("com.cydarix.nordicbleapp.BatteryService.action.BATTERY_REFRESH_CHAR")) {
					populateBatteryValues();
				}	
				
				else if (action.equals("com.cydarix.nordicbleapp.bleprofile.action.linkloss")) {		
								// Plays the alert sound and warns by notification while paused or
								// by dialog otherwise, then asks for a reconnect. mIsLinkLoss
								// makes a later disconnected broadcast reconnect as well.
								BluetoothDevice bleDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
								if(mDevice!=null && bleDevice!=null && mDevice.equals(bleDevice)){
										mProximityLockStatusImageView.setImageResource(R.drawable.padlock_closed);
										mSoundManager.addSound();
										if(isAppInBackground){
											String mess=mDevice.getName()+" is getting away";
											showAlertNotification("nRF Utility",mess);
										}else{
											String mess=mDevice.getName()+" is getting away";
											showAlertBox("nRF Utility",mess);
										}
										mIsLinkLoss = true;
										mMainService.connectLEDevice(mDevice);
								}
				}
				else if (action.equals("com.cydarix.nordicbleapp.bleprofile.rssi")) {
					BluetoothDevice bleDevice=intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if(mDevice!=null && bleDevice!=null && mDevice.equals(bleDevice)){
						// The RSSI arrives as a decimal string, so "-72" becomes -72 and shows two
						// bars; Integer.valueOf throws NumberFormatException on any other text.
						String rssiString = intent.getStringExtra(BluetoothDevice.EXTRA_RSSI);
					
						if (rssiString != null) {
							short rssi = Integer.valueOf(rssiString).shortValue();
							setRSSISignalStrengthIcon(rssi);
						}
				}
			}
									
		}
	};
	
	/**
	 * Shows Notofications
	 */
	private void showAlertNotification(String alertTitle,String alertMessage){
		
		// Uses notification id 0, so each new alert replaces the previous one.
		NotificationCompat.Builder mBuilder =new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.appicon_512x512)
		.setContentTitle(alertTitle)
		.setContentText(alertMessage);
		NotificationManager mNotificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(0, mBuilder.build());
	}
	
	/** Stops the alert */
	public void stopAlert(){
		SoundManager.autoPause();
	}
	
	/**
	 * For example, -55 gives 3 bars, -72 gives 2 bars and -90 gives 1 bar, while -100 or lower
	 * gives none, since each test is strictly greater.
	 */
	private void setRSSISignalStrengthIcon(short rssi) {
		
		if (rssi > RSSISignalStrength.HIGH) {
			mConnectionStatusImageView.setImageResource(R.drawable.rssi_3_bars);
		} else if (rssi > RSSISignalStrength.MEDIUM) {
			mConnectionStatusImageView.setImageResource(R.drawable.rssi_2_bars);
		} else if (rssi > RSSISignalStrength.LOW) {
			mConnectionStatusImageView.setImageResource(R.drawable.rssi_1_bar);
		} else {

			mConnectionStatusImageView.setImageResource(R.drawable.rssi_0_bars);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){

		// For a bonded device, a connected link is disconnected first and the bond removed on the
		// disconnected broadcast, while a disconnected one is unbonded now. Other link states only
		// show a warning. An unbonded device is simply forgotten, and one still bonding is left
		// alone.
		case R.id.buttonRemoveBond:
			if(mDevice!=null){
			mDeviceBondState=mDevice.getBondState();
			}
			
			if(mDevice!=null && mDeviceBondState==BluetoothDevice.BOND_BONDED){
				if(mDeviceConnectionState ==BluetoothProfile.STATE_CONNECTED){
					mProximityProgressBar.setVisibility(View.VISIBLE);
					mMainService.disconnectLEDevice(mDevice);
					mIsRemoveBondPressed=true;
				}
				else if(mDeviceConnectionState ==BluetoothProfile.STATE_DISCONNECTED){
					mProximityProgressBar.setVisibility(View.VISIBLE);
					removeBond();
				}
				else
					showAlertBox("Connection Unstable", "Please restart Phone and try again to remove sensor.");
			}
			else if(mDevice!=null && mDeviceBondState==BluetoothDevice.BOND_NONE){
				defaultProximityUI();
				mDevice=null;
			}
			break;
			
		case R.id.buttonFindMe:
			// The immediate alert is written only after setup has completed on this connection.
			if(mDeviceConnectionState== BluetoothProfile.STATE_CONNECTED && mIsCharacteristicsDiscoveryDone){
				mMainService.writeIASAlertLevel(mDevice,AlertLevelValue.HighAlert);	
			}
			break;
			
		// The order of checks matters. No device opens the picker, an unbonded device starts
		// bonding, a connected one disconnects, a connecting one is asked again to connect, and a
		// bonded, disconnected one connects. A device still bonding gets no action.
		case R.id.buttonProximityConnect:
			if(mDevice!=null){
			mDeviceBondState=mDevice.getBondState();
			mDeviceConnectionState=mMainService.getProfileState();
			}
			if(mDevice==null){
				Intent newIntent = new Intent(this, DeviceDiscoveryListActivity.class);
				startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);
			}
			else if(mDeviceBondState==BluetoothDevice.BOND_NONE){
				mDevice.createBond();
				mProximityProgressBar.setVisibility(View.VISIBLE);
			}
			else if(mDeviceConnectionState == BluetoothProfile.STATE_CONNECTED){
				mMainService.disconnectLEDevice(mDevice);
				mProximityProgressBar.setVisibility(View.VISIBLE);
			}
			else if(mDeviceConnectionState == BluetoothProfile.STATE_CONNECTING){
				mMainService.connectLEDevice(mDevice);
			}
			else if(mDeviceBondState==BluetoothDevice.BOND_BONDED && mDeviceConnectionState==BluetoothProfile.STATE_DISCONNECTED){
				mMainService.connectLEDevice(mDevice);
				mProximityProgressBar.setVisibility(View.VISIBLE);
			}
		}
	}

	private void defaultProximityUI() {
		// Restores the placeholder header and battery text after the device is forgotten.
		setDeviceNameOnScreen(mContext.getString(R.string.proximity_header_text));
		mProximityBatteryLevelTextView.setText(mContext.getString(R.string.battery_default_value));
		
	}


	private void removeBond() {
		// Stays disabled until the removal fails, or until the check 3 s later.
		mRemoveBondButton.setEnabled(false);
		// removeBond returns false when removal cannot start, and then the button is re-enabled at
		// once.
		if(mDevice.removeBond()){
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// The device is forgotten only when the bond is really gone. If it is still
					// bonded, only the button comes back.
					if(mDevice.getBondState()==BluetoothDevice.BOND_NONE){
						mRemoveBondButton.setEnabled(true);
						mProximityProgressBar.setVisibility(View.INVISIBLE);
						defaultProximityUI();
						mDeviceBondState=BluetoothDevice.BOND_NONE;
						mDevice=null;
						mIsCharacteristicsDiscoveryDone=false;
						Toast.makeText(mContext, "Sensor removed successfully!", Toast.LENGTH_LONG).show();
					}
					else{
						mRemoveBondButton.setEnabled(true);
						mProximityProgressBar.setVisibility(View.INVISIBLE);
					}
					
				}
			}, (long)3000);
		}
		else{
			mRemoveBondButton.setEnabled(true);
			mProximityProgressBar.setVisibility(View.INVISIBLE);
		}
	}	
}
