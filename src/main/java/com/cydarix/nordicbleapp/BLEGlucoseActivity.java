/*
 * Drives a glucose sensor screen: it finds or lets the user pick a sensor, bonds and connects it
 * through a bound background service, then requests stored records and lists them. Control flows
 * from button clicks and picker results into the service, and back through broadcasts: connected
 * starts characteristic discovery, refresh reads the battery and schedules the descriptor writes,
 * notifications decode records into the list, and an indication on the access control point
 * refreshes the display. mDevice, the connection and bond state fields and the discovery flag are
 * shared by the click handler, the receiver and the delayed tasks on the handler. Most actions
 * need the service bound first, which happens asynchronously after onCreate.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.bluetoothle.BluetoothLEClientChar;
import com.samsung.bluetoothle.BluetoothLENamespace;

import java.util.ArrayList;
import java.util.Set;

public class BLEGlucoseActivity extends ParentActivity implements View.OnClickListener {
	
	/** Reference variable to Android Service instance */
	GlucoseAndroidService      mMainService;
	private ServiceConnection  mServiceConnection= null;
	
	private BluetoothDevice mDevice = null;
	private BluetoothDevice mScannedDevice = null;
	/**
	 * Tracks the link to mDevice as reported by the connected and disconnected broadcasts; the
	 * record buttons stay inactive unless it is STATE_CONNECTED.
	 */
	private int mDeviceConnectionState = BluetoothProfile.STATE_DISCONNECTED;
	private int mDeviceBondState;
	
	private Context mContext = null;
	
	//Indicates the completion of services and characteristics discovery
	private boolean mIsCharacteristicsDiscoveryDone = false;
	
	// Battery level characteristic UUID
		private static final String BatteryLevel_UUID      = "00002a19-0000-1000-8000-00805f9b34fb";
	
	
	//Flag to recognize user wants to remove bonding from Glucose sensor by pressing "REMOVE SENSOR" button
	private boolean mIsRemoveBondPressed=false;
	
    //Widgets
    TextView                   mSensorName;
    TextView                   mHeartRateValue;
    TextView                   mHRMPosition;  
    Button                     mConnectButton;
    Button                      mRemovePairButton;
    Button                     mGetFirstRecordButton;
    Button                     mGetLastRecordButton;
    Button					   mGetAllRecordButton;
    ProgressBar                mProgressBar;
    ImageView                  mRSSIImageView;
    TextView                   mBatteryLevel;    
    private ArrayAdapter<GlucoseMeasurementData> mListAdapter;
    
    //Constants
    private static final int     REQUEST_SELECT_DEVICE = 2;
    
	/**
	 * Created with no looper argument while the activity is constructed, so every delayed task
	 * posted here runs on the UI thread and may touch views directly.
	 */
	Handler handler=new Handler();
	
	//Serves as storage for values fetched from Glucose sensor server
	private ArrayList<GlucoseMeasurementData> mGlucoseValues=new ArrayList<GlucoseMeasurementData>();
	
	private byte[] mOldGlucoseValue=null;
	
	private boolean isIndicationWritten;
	private boolean isNotificationWritten;
	
	/**
	 * Extra key for the measurement handed to the details screen; that screen must read the same
	 * key.
	 */
	private final String GLUCOSE_VALUE_KEY="com.cydarix.nrfutility.BLEGlucoseActivity.GLUCOSE_VALUE_KEY";
	
	private final String TAG="BLEGlucoseActivity";
	
	// Glucose Measurement (0x2A18) and Record Access Control Point (0x2A52) characteristics
	private static final String Glucose_Measurement = BluetoothLENamespace.toUuid128StringFormat(0x2A18);
	private static final String Glucose_Indication = BluetoothLENamespace.toUuid128StringFormat(0x2A52);
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Adopts an already bonded sensor at startup so the screen can show its name before any scan.
	 * Only devices reporting DEVICE_TYPE_CLASSIC whose cached UUIDs include the glucose service
	 * qualify; if several qualify, the last one met in the set's iteration wins, and with none
	 * mDevice stays null.
	 */
	private void getBondedGLDevice()
	{
		Set<BluetoothDevice> bondedDevices=mBluetoothAdapter.getBondedDevices();
		if(!bondedDevices.isEmpty()){
			for(BluetoothDevice bondedDevice: bondedDevices)
			{
				if(bondedDevice.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC)
				{
					if(isRemoteDeviceSupportsService(bondedDevice.getUuids(), GSUUID))
					{//Gl device is Bonded
						mDevice = bondedDevice;
						mDeviceBondState=BluetoothDevice.BOND_BONDED;
					}
				}
			}
		}
	}
	
    /**
     * Binds views and listeners; must run after setContentView and after getBondedGLDevice so a
     * bonded sensor's name can be shown at once.
     */
    private void setGUI()
    {
    	mConnectButton = (Button) findViewById(R.id.buttonGlucoseConnect);
    	mConnectButton.setOnClickListener(this);
    	
    	mRemovePairButton=(Button) findViewById(R.id.buttonRemoveGlucoseBond);
    	mRemovePairButton.setOnClickListener(this);
    	
    	mGetFirstRecordButton=(Button) findViewById(R.id.ButtonGlucoseGetFirst);
    	mGetFirstRecordButton.setOnClickListener(this);
    	
    	mGetLastRecordButton=(Button) findViewById(R.id.ButtonGlucoseGetLast);
    	mGetLastRecordButton.setOnClickListener(this);
    	
    	mGetAllRecordButton=(Button) findViewById(R.id.ButtonGlucoseGetAll);
    	mGetAllRecordButton.setOnClickListener(this);
		
    	mSensorName = (TextView) findViewById(R.id.textViewGlucose);
    	
    	if(mDevice != null)
    		setDeviceNameOnScreen(mDevice.getName());

		ListView listView = (ListView) findViewById(R.id.ListViewGlucoseRecords);
        mListAdapter = new GlucoseListAdapter(this, mGlucoseValues);
        listView.setAdapter(mListAdapter);
        // Tapping a row opens the details screen with that row's measurement as an extra under
        // GLUCOSE_VALUE_KEY.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
        	public void onItemClick(AdapterView<?> parent, final View view,int position, long id) {
        		GlucoseMeasurementData selectedGlucoseMeasurement = (GlucoseMeasurementData) parent.getItemAtPosition(position);
        		Intent intent = new Intent(view.getContext(),GlucoseDetailsActivity.class);
        		intent.putExtra(GLUCOSE_VALUE_KEY, selectedGlucoseMeasurement);
        		startActivity(intent);
        	}
        });

    	mProgressBar = (ProgressBar) findViewById(R.id.progressBarGlucose);
    	mProgressBar.setVisibility(View.INVISIBLE);
    	    	
    	mRSSIImageView = (ImageView) findViewById(R.id.imageViewGlucoseRssi);
    	mRSSIImageView.setImageResource(R.drawable.rssi_not_connected);
    	
    	mBatteryLevel = (TextView) findViewById(R.id.textViewGlucoseBatteryLevel);
    	
    	
    }
    
    /**
     * Routes the three profile actions and the two glucose actions to one receiver; it must be
     * unregistered in onDestroy.
     */
    private void setRegisterReceiver() {
    	registerReceiver(mBroadcastReceiver, new IntentFilter("com.cydarix.nordicbleapp.bleprofile.action.connected"));
        registerReceiver(mBroadcastReceiver, new IntentFilter("com.cydarix.nordicbleapp.bleprofile.action.disconnected"));
        registerReceiver(mBroadcastReceiver, new IntentFilter("com.cydarix.nordicbleapp.bleprofile.action.refresh"));
    	registerReceiver(mBroadcastReceiver, new IntentFilter("com.cydarix.nordicbleapp.GlucoseService.action.GLUCOSE_NOTIFICATION"));
    	registerReceiver(mBroadcastReceiver, new IntentFilter("com.cydarix.nordicbleapp.GlucoseService.action.GLUCOSE_INDICATION"));
    }
    
    /**
     * Starts the service so it outlives the binding, then binds to it; the binding completes later
     * on the main thread, so mMainService is null until onServiceConnected runs.
     */
    private void setAndroidService()
    {
    	Intent serviceIntent = new Intent(this, GlucoseAndroidService.class);
    	startService(serviceIntent);

    	mServiceConnection = new ServiceConnection() {
			
			public void onServiceConnected(ComponentName name, IBinder binder) {
				
				mMainService = ((GlucoseAndroidService.ServiceBinder) binder).getService();
				/** 
				 * If the profile is already connected, 
				 * take over the device connected by the service.
				 */
				if(mMainService.getProfileState()==BluetoothProfile.STATE_CONNECTED)
					mDevice = mMainService.getConnectedLEDevice(); 
				
			}
			// Without the service the screen cannot work, so it closes.
			public void onServiceDisconnected(ComponentName name) {
				mMainService = null;
				finish();
			}
		};

    	Intent bindIntent = new Intent(this, GlucoseAndroidService.class);
    	bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }
    
    /**
     * Restores the header text and placeholder battery value, used when the sensor is released.
     */
    private void defaultGlucoseUI()
    {		 
    	mSensorName.setText(mContext.getString(R.string.glucose_header_text));
    	
        //show default battery value until it gets updated
        mBatteryLevel.setText(mContext.getString(R.string.battery_default_value));
        
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bleglucose);    
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Order matters: the bonded device is found before the GUI is built so its name can be
        // displayed, and receivers are registered last, once the views they update exist.
        isBluetoothEnabled();
        mContext=getApplicationContext();
        
        getBondedGLDevice();
        
    	setAndroidService();
        
        setGUI();
        
        setRegisterReceiver();
        
    }
    
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Tasks still posted would run after the service is gone.
    	handler.removeCallbacksAndMessages(null);
    	// A link this screen opened is dropped before unbinding so the service does not keep the
    	// sensor connected.
    	if(mDeviceConnectionState == BluetoothProfile.STATE_CONNECTED)
    	  mMainService.disconnectLEDevice(mDevice);
    	
    	unbindService(mServiceConnection);
        mMainService = null;

        unregisterReceiver(mBroadcastReceiver);
    }
    
      
      /**
       * Names longer than ten characters are cut to ten plus an ellipsis, e.g. "GlucoseMeter01"
       * (14 characters) becomes "GlucoseMet..."; a null name is passed through unchanged.
       */
      private void setDeviceNameOnScreen(String deviceName)
      {
    	  if(mSensorName != null)
    	  {
    		  String displayName = deviceName;
    		  if(deviceName != null && deviceName.length() > 10)
    			  displayName = deviceName.substring(0, 10) + "...";
    		  
    		  mSensorName.setText(displayName);
    	  }
    	  
      }
    
	/**
	 * Called after startActvityForResult()
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case REQUEST_ENABLE_BT:
			if(resultCode == Activity.RESULT_OK)
			{
				//Bluetooth has turned on
				Toast.makeText(this, "Bluetooth has turned on ", Toast.LENGTH_SHORT).show();
				// Declining to enable Bluetooth closes the screen, because nothing here works
				// without it.
				mDeviceConnectionState = BluetoothProfile.STATE_DISCONNECTED;
			}
			else
			{
				//Error from Bluetooth needs to get reported to the user
				Toast.makeText(this, "Problem in BT Turning ON ", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			break;
		
		// The picker returns the chosen address under EXTRA_DEVICE; the device is rebuilt from it
		// and handed to the service before bonding.
		case REQUEST_SELECT_DEVICE:			
			if(resultCode == Activity.RESULT_OK && data != null)
			{
				mProgressBar.setVisibility(View.VISIBLE);
				//Get the Bluetooth Device Object
				String strDeviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
				mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(strDeviceAddress);
				if(mDevice != null)
				{					
					mMainService.setRemoteDevice(mDevice);
					
					// createBond returns true when bonding starts. After three seconds it is tried
					// again if the bond is still not complete and the service is still bound.
					if(mDevice.createBond())
					{
						handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								if(mMainService != null && mDevice.getBondState()!= BluetoothDevice.BOND_BONDED)
								{
									mDevice.createBond();
								}
							}
						}, 3000);
						
					}
					else if(mDevice.getBondState()== BluetoothDevice.BOND_BONDED)
					{
						// An already bonded device is connected only if its cached UUIDs include
						// the glucose service; otherwise the user is told to remove it.
						if(isRemoteDeviceSupportsService(mDevice.getUuids(), GSUUID))
							mMainService.connectLEDevice(mDevice); 
						else
						{
							mProgressBar.setVisibility(View.INVISIBLE);
							showAlertBox("Incorrect Sensor", "Please Remove sensor and then select Glucose sensor");
						}
							
					}
					
					// A device already connected at the system level is connected through the
					// service as well, regardless of the bonding branch above.
					if(mDevice.isConnected())
						mMainService.connectLEDevice(mDevice); 
					setDeviceNameOnScreen(mDevice.getName());
				}
			}
			break;
		}
	}
	
	
	/**
	 * Function to handle onClick events for any Buttons on the current UI
	 */
	public void onClick(View v)
	{
		// The three record buttons share one pattern: they require a bound service, a connected
		// link and finished discovery, then empty the list and write a two-byte request to the
		// access control point. All three send the same first byte and differ only in the second.
		switch (v.getId()) {
		case R.id.ButtonGlucoseGetLast:
			if(mMainService!=null && mDeviceConnectionState==BluetoothProfile.STATE_CONNECTED && mIsCharacteristicsDiscoveryDone)
			{
				clearList();
				mOldGlucoseValue=null;
				byte[] value={0x01,0x06};
				writeRACP(value);
			}
			break;
		case R.id.ButtonGlucoseGetFirst:
			if(mMainService!=null && mDeviceConnectionState==BluetoothProfile.STATE_CONNECTED && mIsCharacteristicsDiscoveryDone)
			{
				clearList();
				mOldGlucoseValue=null;
				byte[] value={0x01,0x05};
				writeRACP(value);
			}
			break;
		case R.id.ButtonGlucoseGetAll:
			if(mMainService!=null && mDeviceConnectionState==BluetoothProfile.STATE_CONNECTED && mIsCharacteristicsDiscoveryDone)
			{
				clearList();
				mOldGlucoseValue=null;
				byte[] value={0x01,0x01};
				writeRACP(value);
			}
			break;
		
		// Bond state is reread from the device, since it can change outside this screen.
		case R.id.buttonRemoveGlucoseBond:
			if(mDevice!=null)
				mDeviceBondState=mDevice.getBondState();
			if(mDevice != null && mDeviceBondState==BluetoothDevice.BOND_BONDED)
			{
				// A connected sensor is disconnected first and the flag makes the disconnected
				// broadcast finish the removal; a disconnected one is unbonded at once, and any
				// other link state only produces an alert.
				if(mDeviceConnectionState==BluetoothProfile.STATE_CONNECTED)
				{
					mProgressBar.setVisibility(View.VISIBLE);
					mIsRemoveBondPressed=true;
					mMainService.disconnectLEDevice(mDevice);
				}
				else if(mDeviceConnectionState==BluetoothProfile.STATE_DISCONNECTED)
				{
					mProgressBar.setVisibility(View.VISIBLE);
					removeBond();
				}
				else
				{
					showAlertBox("Connection Unstable", "Please restart Phone and try again to remove sensor.");
				}
			}
			else if(mDevice != null && mDeviceBondState==BluetoothDevice.BOND_NONE)
			{
				defaultGlucoseUI();
				clearList();
				mDevice=null;
			}
			break;
			
		case R.id.buttonGlucoseConnect:
			// States are refreshed from the device and the service so the branches below act on
			// current values, not on the last broadcast.
			if(mDevice!=null)
			{
				mDeviceBondState=mDevice.getBondState();
				mDeviceConnectionState=mMainService.getProfileState();
			}
			// Branches in order: no device opens the picker, no bond starts bonding, connected
			// disconnects, connecting asks again, and bonded plus disconnected connects.
			if(mDevice==null)
			{
				//Cancel any ongoing discovery
				mBluetoothAdapter.cancelDiscovery();
				//Application specific view of Bluetooth Devices 
				Intent newIntent = new Intent(BLEGlucoseActivity.this, DeviceDiscoveryListActivity.class);
				startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);
			}
			else if(mDeviceBondState==BluetoothDevice.BOND_NONE)
			{
				mDevice.createBond();
				mProgressBar.setVisibility(View.VISIBLE);
			}
			else if(mDeviceConnectionState==BluetoothProfile.STATE_CONNECTED)
			{//Disconnect
				// The watcher is unregistered before the disconnect so the service stops
				// forwarding glucose updates.
				mMainService.unregisterWatcher();
				mMainService.disconnectLEDevice(mDevice);
				mProgressBar.setVisibility(View.VISIBLE);
			}
			else if(mDeviceConnectionState==BluetoothProfile.STATE_CONNECTING)
			{
				mMainService.connectLEDevice(mDevice);
			}
			else if(mDeviceBondState==BluetoothDevice.BOND_BONDED && mDeviceConnectionState==BluetoothProfile.STATE_DISCONNECTED)
			{//Connect
				mMainService.connectLEDevice(mDevice);
				mProgressBar.setVisibility(View.VISIBLE);
			}
			break;
		}
	}
	
	/**
	 * Failures from the service write surface only as a toast; no retry follows.
	 */
	private void writeRACP(byte[] value)
	{
		try
		{
			mMainService.writeRACP(mDevice, value);
		}
		catch(Exception e)
		{
			showToast("Error in writing RACP value");
		}
	}
	
	/**
	 * Each profile action carries the device under EXTRA_DEVICE and is ignored unless it equals
	 * mDevice, so events from other devices leave this screen unchanged.
	 */
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
	
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.cydarix.nordicbleapp.bleprofile.action.connected".equals(action)) { 
				BluetoothDevice profileDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if(mDevice != null && profileDevice != null){					
					if(mDevice.equals(profileDevice))
					{
						mDeviceConnectionState = BluetoothProfile.STATE_CONNECTED;
						if(mMainService != null)
						{
							// Connection is only the first step; records stay unavailable until
							// the refresh broadcast that follows discovery.
							mMainService.discoverCharacteristics(mDevice);
						}
					}
				}
			}
			else if ("com.cydarix.nordicbleapp.bleprofile.action.disconnected".equals(action)) { 
				BluetoothDevice profileDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if(mDevice != null && profileDevice != null)
				{
					if(mDevice.equals(profileDevice))
					{
						mDeviceConnectionState = BluetoothProfile.STATE_DISCONNECTED;
						// Discovery must be repeated after any reconnect, so the flag is cleared
						// and the record buttons become inactive.
						mIsCharacteristicsDiscoveryDone = false;
						if(isRemoteDeviceSupportsService(mDevice.getUuids(), GSUUID))
							mMainService.unregisterWatcher();
						showDisconnectedGUI();
						// Completes a removal requested while connected; the bond is removed only
						// once the link has dropped.
						if(mIsRemoveBondPressed)
						{
							removeBond();
						    mIsRemoveBondPressed=false;
						}
						
					}
				}
			}
			else if ("com.cydarix.nordicbleapp.bleprofile.action.refresh".equals(action)) { 
				BluetoothDevice profileDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if(mDevice != null && profileDevice != null){
					if(mDevice.equals(profileDevice))
					{
						// Sensors without the glucose service are disconnected. With a battery
						// service, descriptor writes wait until the battery value can be read, and
						// a failed read reruns discovery after three seconds, which ends in
						// another refresh broadcast.
						if(isRemoteDeviceSupportsService(mDevice.getUuids(), GSUUID))
						{
							if(isRemoteDeviceSupportsService(mDevice.getUuids(), BATTERY_SERVICE))
							{
								if(populateBatteryValues())
								{
									writeCCD();
									// Set as soon as the descriptor writes are scheduled, before
									// the delayed tasks run.
									mIsCharacteristicsDiscoveryDone = true;
									showConnectedGUI();
								}
								else
								{
									handler.postDelayed(new Runnable() {
										
										@Override
										public void run() {
											mMainService.discoverCharacteristics(mDevice);
										}
									}, 3000);
								}
							}
							else
							{
								writeCCD();
								mIsCharacteristicsDiscoveryDone = true;
								showConnectedGUI();
							}
						}
						else
						{
							mMainService.disconnectLEDevice(mDevice);
							showAlertBox("Incorrect Sensor", "Please Remove sensor and then select Glucose sensor");
						}
					}
				}
			}
			else if("com.cydarix.nordicbleapp.GlucoseService.action.GLUCOSE_NOTIFICATION".equals(action)) { 
				
				// Each notification appends at most one decoded record without refreshing the
				// list; the display catches up when the indication arrives.
				populateGlucoseValues();
			}
			else if("com.cydarix.nordicbleapp.GlucoseService.action.GLUCOSE_INDICATION".equals(action)) { 
				
				// An indication on the access control point signals the end of a request; only
				// then are the collected records shown.
				verifyGlucoseIndication();
			}
		}



	};
	
	private void showConnectedGUI()
	{
		mConnectButton.setBackgroundResource(R.drawable.disconnect_button);		
		
		//set RSSI to full on connect
		mRSSIImageView.setImageResource(R.drawable.rssi_3_bars);
		
		//Remove Progress Bar
		mProgressBar.setVisibility(View.INVISIBLE);
		
	}
	private void showDisconnectedGUI()
	{
		mConnectButton.setBackgroundResource(R.drawable.connect_button);
		
		mProgressBar.setVisibility(View.INVISIBLE);
		
		//set RSSI indicator to No link
		mRSSIImageView.setImageResource(R.drawable.rssi_not_connected);
		
		//reset battery value on screen
		mBatteryLevel.setText(mContext.getString(R.string.battery_default_value));
	}
	
	/**
	 * Spaces the steps two seconds apart: at two seconds notifications are enabled on the
	 * measurement characteristic, at four seconds indications on the access control point, and at
	 * six seconds the watcher is registered, but only if the indication write succeeded. Each flag
	 * is reset first so a result from an earlier call cannot register the watcher.
	 */
	private void writeCCD()
	{
		isIndicationWritten=false;
		isNotificationWritten=false;
		if(mMainService!=null)
		{
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					try
					{
						mMainService.writeCCDForNotification(mDevice);
						isNotificationWritten=true;
					}
					catch(Exception e)
					{
						showToast("Fail to write CCD Notification on Glucose Measurement Characteristic");
					}
					
				}
			}, 2000);
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					try
					{
						mMainService.writeCCDForIndication(mDevice);
						isIndicationWritten=true;					
					}
					catch (Exception e)
					{
						showToast("Fail to write CCD Indication on RACP Characteristic");
					}
					
				}
			}, 4000);
	
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if(isIndicationWritten)
						mMainService.registerWatcher();
				}
			}, 6000);
		}
		
	}
	
	/**
	 * The button is disabled while a removal is pending so it cannot be triggered twice; it is
	 * enabled again on every path.
	 */
	private void removeBond()
	{
		mRemovePairButton.setEnabled(false);
	 	// The removal is checked after three seconds. The device is released only if the bond is
	 	// gone by then; either way the button is enabled again.
	 	if(mDevice.removeBond())
		{
			handler.postDelayed(new Runnable() {
					
				@Override
				public void run() {
					// A successful removal resets every per-device field so the next Connect press
					// opens the picker.
					if(mDevice.getBondState()==BluetoothDevice.BOND_NONE)
					{
						mRemovePairButton.setEnabled(true);
						mProgressBar.setVisibility(View.INVISIBLE);						   
						defaultGlucoseUI();
						clearList();
						mDeviceBondState=BluetoothDevice.BOND_NONE;
						mDevice=null;
						mIsCharacteristicsDiscoveryDone = false;
						Toast.makeText(mContext,"Sensor removed successfully!", Toast.LENGTH_LONG).show();						
					}
					else
					{
						mRemovePairButton.setEnabled(true);
						mProgressBar.setVisibility(View.INVISIBLE);
					}
				}
			}, 3000);
		}
		else
		{
			mRemovePairButton.setEnabled(true);
			mProgressBar.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Two records match only if all eight compared fields are equal, so a resent record with the
	 * same sequence number and content is not listed twice. The scan is linear over the current
	 * list; any field returning null would throw from equals.
	 */
	private boolean isGlucoseValueAlreadyExist(GlucoseMeasurementData valueToVerify)
	{
		boolean isValueAlreadyExist=false;
		if(mGlucoseValues!=null)
		{
			for(GlucoseMeasurementData glucoseValue: mGlucoseValues)
			{
				if(glucoseValue.getSequenceNumber().equals(valueToVerify.getSequenceNumber())	&&
					 glucoseValue.getBaseTime().equals(valueToVerify.getBaseTime())	&&
					 glucoseValue.getTimeOffset().equals(valueToVerify.getTimeOffset())	&&
					 glucoseValue.getGlucoseConcentration().equals(valueToVerify.getGlucoseConcentration())	&&
					 glucoseValue.getGlucoseConcentrationUnit().equals(valueToVerify.getGlucoseConcentrationUnit())	&&
					 glucoseValue.getSampleType().equals(valueToVerify.getSampleType())	&&
					 glucoseValue.getSampleLocation().equals(valueToVerify.getSampleLocation())	&&
					 glucoseValue.getSensorStatus().equals(valueToVerify.getSensorStatus()))
				{
					isValueAlreadyExist=true;
					break;
				}
			}
		}
		return isValueAlreadyExist;
	}
	
	private void addGlucoseMeasurementValue(GlucoseMeasurementData glucoseMeasurementData)
	{
		if(glucoseMeasurementData!=null && !isGlucoseValueAlreadyExist(glucoseMeasurementData))
			mGlucoseValues.add(glucoseMeasurementData);
	}
	
	private void showGlucoseRecords()
	{		
		mListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Reads the latest measurement value from the service's cached characteristic, decodes it and
	 * appends it unless duplicate. Returns true unless an exception was thrown, even when nothing
	 * was added.
	 */
	private boolean populateGlucoseValues()
	{
		boolean isValueAddedSuccessfully=false;
		try
		{
			BluetoothLEClientChar clientChar = mMainService.getGlucoseChar(mDevice, Glucose_Measurement);
			byte[] newGlucoseValue = clientChar.getCharVaule();
			if(clientChar != null && newGlucoseValue != null)
			{		
				GlucoseMeasurementData glucoseMeasurementData=GlucoseDecoder.decodeGlucoseMeasurementValue(clientChar.getCharVaule());
				addGlucoseMeasurementValue(glucoseMeasurementData);
			}
			isValueAddedSuccessfully=true;
		}
		catch(Exception e)
		{
			isValueAddedSuccessfully =false;
		}
		return isValueAddedSuccessfully;
	}
	
	/** This function updates the Battery Value Characteristic */
	private boolean populateBatteryValues()
	{		
		boolean populatedBatteryValue = false;
		try
		{
			if(mMainService != null)
			{
				BluetoothLEClientChar clientChar = mMainService.getBatteryChar(mDevice, BatteryLevel_UUID);
				if(clientChar == null)
					return populatedBatteryValue;
				byte[] batteryLevelVal = clientChar.getCharVaule();
				if(batteryLevelVal == null) 				
					return populatedBatteryValue;
				short[] data = ParentDecoder.toShortArray(batteryLevelVal);
				mBatteryLevel.setText( (String.valueOf(data[0])) + "%");
			}
			populatedBatteryValue = true;
		}
		catch (Exception ex)
		{
			mBatteryLevel.setText(mContext.getString(R.string.battery_default_value));
		}
		return populatedBatteryValue;
	}
	
	private void verifyGlucoseIndication()
	{
		try
		{
			// Reads the access control point's value; only a response the decoder accepts as
			// successful refreshes the list.
			BluetoothLEClientChar clientChar = mMainService.getGlucoseChar(mDevice, Glucose_Indication);
			if(clientChar != null)
			{
				byte[] glucoseIndicationValue=clientChar.getCharVaule();
				if(glucoseIndicationValue !=null && GlucoseDecoder.isIndicationValueSuccessful(glucoseIndicationValue))
					showGlucoseRecords();
			}
		}
		catch(Exception e)
		{
			Toast.makeText(mContext, "Failure Indication on Glucose value", 20000).show();
		}
	}
	
	/**
	 * Empties the shared list and tells the adapter at once, so the list never shows rows that no
	 * longer exist.
	 */
	private void clearList()
	{
		mGlucoseValues.clear();
		mListAdapter.notifyDataSetChanged();
	}
}
