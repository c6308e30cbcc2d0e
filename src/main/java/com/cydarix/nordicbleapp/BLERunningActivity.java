/*
 * Screen that connects a running speed-and-cadence sensor through a bound RunningAndroidService
 * and shows its speed, cadence, distance and battery level. onCreate picks a bonded sensor, starts
 * and binds the service, builds the views and registers one receiver. From then on the service
 * drives the flow with broadcasts for connect, disconnect, characteristic refresh and value
 * refresh. mDevice, mDeviceConnectionState and mDeviceBondState are shared by the button handler,
 * the receiver and delayed handler tasks, all of which run on the main thread. A connection goes
 * through device selection, bonding, connecting, characteristic discovery, a battery read, a CCD
 * write and watcher registration, with fixed delays between the later steps.
 */
package com.cydarix.nordicbleapp;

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

/**
 * Serves as the click listener for both buttons through onClick, since setGUI passes this to
 * setOnClickListener.
 */
public class BLERunningActivity extends ParentActivity {

	private static final String BatteryLevel_UUID = "00002a19-0000-1000-8000-00805f9b34fb";
	/**
	 * Request code for the device list screen, whose result is handled in onActivityResult.
	 */
	private static final int REQUEST_SELECT_DEVICE = 2;
	private static final String RSC_Control_Point = "00002902-0000-1000-8000-00805f9b34fb";
	private static final String RSC_Measurement = "00002a53-0000-1000-8000-00805f9b34fb";

	TextView mSensorName;
	private ImageView mConnectionStatusImageView;

	TextView mBatteryLevel;

	ProgressBar mProgressBar;

	Button mConnectButton;
	Button mRemovePairButton;
	ImageView mRSSIImageView;

	TextView mRunningSpeedValue;
	TextView mRunningCadenceValue;
	TextView mRunningDistanceValue;

	/**
	 * A cached bond state that onClick refreshes from mDevice before deciding anything.
	 */
	private int mDeviceBondState;
	private final String TAG = "BLERunningActivity";
	RunningAndroidService mAndroidService;

	private ServiceConnection mServiceConnection = null;
	private BluetoothDevice mDevice = null;
	/**
	 * Set by the first delayed task in writeCCD and read by the second one.
	 */
	private boolean isNotificationWritten = false;
	/**
	 * Holds BluetoothProfile connection states.
	 */
	private int mDeviceConnectionState = BluetoothProfile.STATE_DISCONNECTED;
	private Context mContext = null;
	/**
	 * Set when removal is asked for while connected; the disconnected broadcast then removes the
	 * bond and clears the flag.
	 */
	private boolean mIsRemoveBondPressed = false;
	/**
	 * Created while the activity is built, so every delayed task posted here runs on the main
	 * thread.
	 */
	Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blerunning);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		isBluetoothEnabled();

		mContext = getApplicationContext();
		// Runs before setGUI so that a sensor found here already has its name shown.
		getBondedRSCDevice();
		setAndroidService();
		setGUI();
		setRegisterReceiver();
	}

	/**
	 * Keeps only classic-type bonded devices whose UUIDs include RSCUUID. If several match, the
	 * last one iterated wins; if none does, mDevice stays null and the connect button opens device
	 * discovery.
	 */
	private void getBondedRSCDevice() {
		Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
		if (!bondedDevices.isEmpty()) {
			for (BluetoothDevice bondedDevice : bondedDevices) {
				if (bondedDevice.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC
						&& isRemoteDeviceSupportsService(bondedDevice.getUuids(), RSCUUID)) {
					mDevice = bondedDevice;
					mDeviceBondState = BluetoothDevice.BOND_BONDED;
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Tasks still posted would run after the service is gone.
		handler.removeCallbacksAndMessages(null);
		if (mDeviceConnectionState == BluetoothProfile.STATE_CONNECTED) {
			mAndroidService.disconnectLEDevice(mDevice);
		}
		unbindService(mServiceConnection);
		mAndroidService = null;
		unregisterReceiver(mBroadcastReceiver);
	}

	private void setGUI() {
		mConnectionStatusImageView = (ImageView) findViewById(R.id.imageViewRSCRssi);
		mConnectionStatusImageView.setImageResource(R.drawable.rssi_not_connected);

		mConnectButton = (Button) findViewById(R.id.buttonRSCConnect);
		mConnectButton.setOnClickListener(this);

		mRemovePairButton = (Button) findViewById(R.id.buttonRemoveRSCBond);
		mRemovePairButton.setOnClickListener(this);

		mSensorName = (TextView) findViewById(R.id.textViewRSC);
		if (mDevice != null)
			setDeviceNameOnScreen(mDevice.getName());

		mRunningSpeedValue = (TextView) findViewById(R.id.textViewRSCSpeedValue);
		mRunningCadenceValue = (TextView) findViewById(R.id.textViewRSCCadenceValue);
		mRunningDistanceValue = (TextView) findViewById(R.id.textViewRSCDistanceValue);

		mProgressBar = (ProgressBar) findViewById(R.id.progressBarRSC);
		mProgressBar.setVisibility(View.INVISIBLE);

		// Looks up the same view id as mConnectionStatusImageView, so both fields drive one image.
		mRSSIImageView = (ImageView) findViewById(R.id.imageViewRSCRssi);
		mRSSIImageView.setImageResource(R.drawable.rssi_not_connected);

		mBatteryLevel = (TextView) findViewById(R.id.textViewRSCBatteryLevel);
	}

	private void setDeviceNameOnScreen(String deviceName) {
		if (mSensorName != null) {
			// Names longer than 10 characters are cut, e.g. "RunnerSensorXYZ" (15) becomes
			// "RunnerSens..."; a null name is passed to setText unchanged.
			if (deviceName != null && deviceName.length() > 10) {
				deviceName = deviceName.substring(0, 10) + "...";
			}
			mSensorName.setText(deviceName);
		}
	}

	private void setAndroidService() {
		Intent serviceIntent = new Intent(this, RunningAndroidService.class);
		// The service is started as well as bound, so it is not tied only to this binding;
		// onDestroy only unbinds.
		startService(serviceIntent);
		mServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName arg0, IBinder binder) {

				Log.e(TAG, "BP Activity is binded to the main service.");
				mAndroidService = ((RunningAndroidService.RSCBinder) binder).getService();
				// Takes the connection state from the service, since a link may already exist from
				// an earlier session.
				mDeviceConnectionState = mAndroidService.getProfileState();
				if (mAndroidService.getProfileState() == BluetoothProfile.STATE_CONNECTED) {
					// When the service is already connected, its device replaces any bonded device
					// chosen in getBondedRSCDevice.
					mDevice = mAndroidService.getConnectedLEDevice();
					Log.e(TAG, "Connected device is: " + mDevice.getName());

				}
			}

			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				mAndroidService = null;
				// Losing the service closes the screen, because every connect and read goes
				// through it.
				finish();

			}
		};

		Intent bindIntent = new Intent(this, RunningAndroidService.class);
		bindService(bindIntent, mServiceConnection, BIND_AUTO_CREATE);
	}

	private void setRegisterReceiver() {

		// One receiver object takes all five filters, so the single unregisterReceiver in
		// onDestroy removes every one of them.
		registerReceiver(mBroadcastReceiver, new IntentFilter("com.cydarix.nordicbleapp.bleprofile.action.connected"));
		registerReceiver(mBroadcastReceiver,
				new IntentFilter("com.cydarix.nordicbleapp.bleprofile.action.disconnected"));
		registerReceiver(mBroadcastReceiver, new IntentFilter("com.cydarix.nordicbleapp.bleprofile.action.refresh"));
		registerReceiver(mBroadcastReceiver,
				new IntentFilter("com.cydarix.nordicbleapp.RunningService.action.RSC_REFRESH_CHAR"));
		registerReceiver(mBroadcastReceiver,
				new IntentFilter("com.cydarix.nordicbleapp.RunningService.action.RSC_VALUES_REFRESH"));

	}

	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			if (action.equals("com.cydarix.nordicbleapp.bleprofile.action.connected")) {
				Log.d(TAG, "WS_CONNECTED : ");
				BluetoothDevice deviceData = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Broadcasts about any device other than mDevice are ignored.
				if (mDevice != null && deviceData != null && mDevice.equals(deviceData)) {
					mDeviceConnectionState = BluetoothProfile.STATE_CONNECTED;
					if (mAndroidService != null) {
						// A confirmed connection starts characteristic discovery; the refresh
						// branch below handles what follows.
						mAndroidService.discoverCharacteristics(mDevice);
					}
				}
			} else if (action.equals("com.cydarix.nordicbleapp.bleprofile.action.disconnected")) {
				Log.e(TAG, "WS_DISCONNECTED: ");
				BluetoothDevice deviceData = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (mDevice != null && deviceData != null && mDevice.equals(deviceData)) {
					mDeviceConnectionState = BluetoothProfile.STATE_DISCONNECTED;
					if (isRemoteDeviceSupportsService(mDevice.getUuids(), RSCUUID)) {
						// Only RSC devices get a watcher in writeCCD, so only those unregister it
						// here.
						mAndroidService.unregisterWatcher();
					}
					showDisconnectedGUI();
					// Finishes a bond removal that onClick put off until the link dropped.
					if (mIsRemoveBondPressed) {
						removeBond();
						mIsRemoveBondPressed = false;
					}
				}
			} else if (action.equals("com.cydarix.nordicbleapp.bleprofile.action.refresh")
					|| action.equals("com.cydarix.nordicbleapp.RunningService.action.RSC_REFRESH_CHAR")
					|| action.equals("com.cydarix.nordicbleapp.BatteryService.action.BATTERY_REFRESH_CHAR")) {
				Log.e(TAG, "Received broadcast after discovering char ...");
				BluetoothDevice deviceData = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (mDevice != null && deviceData != null && mDevice.equals(deviceData)) {
					// Battery reading is tried only when the device also lists BATTERY_SERVICE;
					// without it the CCD is written straight away.
					if (isRemoteDeviceSupportsService(mDevice.getUuids(), RSCUUID)) {
						if (isRemoteDeviceSupportsService(mDevice.getUuids(), BATTERY_SERVICE)) {
							if (populateBatteryValues()) {
								if (mAndroidService != null) {
									writeCCD();
									showConnectedGUI();
								}
							} else {
								// If the battery value cannot be read yet, discovery is run again
								// after 3 s so that a later refresh broadcast can try once more.
								handler.postDelayed(new Runnable() {

									@Override
									public void run() {
										mAndroidService.discoverCharacteristics(mDevice);
									}
								}, 3000);
							}
						} else {
							writeCCD();
							showConnectedGUI();
						}
					} else {
						// A device without the running service is disconnected and the user is
						// asked to remove it.
						mAndroidService.disconnectLEDevice(mDevice);
						showAlertBox("Incorrect Sensor", "Please Remove sensor and then select Running sensor");
					}
				}
			} else if (action.equals("com.cydarix.nordicbleapp.RunningService.action.RSC_VALUES_REFRESH")) {
				// Each value broadcast re-reads the measurement characteristic from the service
				// and redraws the three values.
				populateRSCValues();
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		// A failure result for REQUEST_ENABLE_BT closes the screen.
		case REQUEST_ENABLE_BT:
			if (resultCode == RESULT_OK) {
				Toast.makeText(this, "Bluetooth has turned on ", Toast.LENGTH_SHORT).show();
				mDeviceConnectionState = BluetoothProfile.STATE_DISCONNECTED;
			} else {
				Toast.makeText(this, "Problem in BT Turning ON ", Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
		case REQUEST_SELECT_DEVICE:
			if (resultCode == RESULT_OK && data != null) {
				mProgressBar.setVisibility(View.VISIBLE);
				// The list screen returns the address string in EXTRA_DEVICE, which
				// getRemoteDevice turns into a device object.
				String deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
				mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
				if (mDevice != null) {
					mAndroidService.setRemoteDevice(mDevice);
					// createBond returning true means bonding has started. After 3 s, if the
					// device is still not bonded, bonding is asked for once more.
					if (mDevice.createBond()) {
						Log.e(TAG, "Device is bonded now. checking bond state" + mDevice.getName());
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								if (mAndroidService != null && mDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
									Log.e(TAG, "Trying to create bond again");
									mDevice.createBond();
								}
							}
						}, 3000);
					} else {
						// createBond returns false here, e.g. when the device is already bonded;
						// such a device is connected only if it lists RSCUUID.
						if (mDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
							if (isRemoteDeviceSupportsService(mDevice.getUuids(), RSCUUID)) {
								mAndroidService.connectLEDevice(mDevice);
							} else {
								mProgressBar.setVisibility(View.INVISIBLE);
								showAlertBox("Incorrect Sensor",
										"Please Remove sensor and then select Running sensor");
							}
						}
					}
					// A device that already has a link is connected through the service as well.
					if (mDevice.isConnected()) {
						mAndroidService.connectLEDevice(mDevice);
					}
					setDeviceNameOnScreen(mDevice.getName());
				}
			}
			break;
		}
	}

	/**
	 * Write the CCD for notifications on the running measurement
	 * characteristic, then register the watcher if the write succeeded
	 */
	void writeCCD() {
		// The flag is reset so that a success from an earlier call cannot let this call's second
		// task register the watcher.
		isNotificationWritten = false;
		// A call at t=0 writes the CCD at t=2 s and registers the watcher at t=4 s. Any exception
		// in the write, such as a missing characteristic, leaves the flag false and skips
		// registration.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					mAndroidService.writeCCDForNotification(mDevice);
					isNotificationWritten = true;
				} catch (Exception e) {
					Log.e(TAG, "Fail to write CCD Notification on Running Measurement Characteristic");
				}
			}
		}, 2000);
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (isNotificationWritten) {
					Log.e(TAG, "RegisterWatcher for notification");
					mAndroidService.registerWatcher();
				} else {
					Log.e(TAG, "Cant Register watcher because of failure of writing notification");
				}

			}
		}, 4000);
	}

	/**
	 * Update GUI after connection of Android Service
	 */
	private void showConnectedGUI() {
		mProgressBar.setVisibility(View.INVISIBLE);
		mConnectButton.setBackgroundResource(R.drawable.disconnect_button);
		mRSSIImageView.setImageResource(R.drawable.rssi_3_bars);
	}

	/**
	 * Update GUI after disconnection of Android Service
	 */
	private void showDisconnectedGUI() {
		mConnectButton.setBackgroundResource(R.drawable.connect_button);
		mProgressBar.setVisibility(View.INVISIBLE);
		mRSSIImageView.setImageResource(R.drawable.rssi_not_connected);
	}

	/**
	 * populate battery value
	 */
	boolean populateBatteryValues() {
		boolean isCharFound = false;
		try {
			if (mAndroidService != null) {
				BluetoothLEClientChar batteryLevelChar = mAndroidService.getBatteryChar(mDevice,
						BatteryLevel_UUID);
				if (batteryLevelChar == null || batteryLevelChar.getCharVaule() == null) {
					return isCharFound;
				}
				short[] batteryLevelVal = ParentDecoder.toShortArray(batteryLevelChar.getCharVaule());
				// Shows the first element of the decoded array with a percent sign, e.g. 87
				// becomes "87%".
				mBatteryLevel.setText((batteryLevelVal[0]) + "%");
			}
			// Also reached when the service is null, so it returns true without updating the
			// label.
			isCharFound = true;
		} catch (Exception e) {
			// Any failure, including an empty decoded array, puts the default battery text back.
			mBatteryLevel.setText(mContext.getString(R.string.battery_default_value));
		}
		return isCharFound;
	}

	/**
	 * populate RSC values
	 */
	private void populateRSCValues() {

		// Any exception while reading or decoding is swallowed, leaving the previous values on
		// screen.
		try {
			BluetoothLEClientChar rscMeasurementChar = mAndroidService.getRSCChar(mDevice,
					RSC_Measurement);
			if (rscMeasurementChar != null && rscMeasurementChar.getCharVaule() != null) {
				// A null decode result reaches showRunningData, which then leaves the labels
				// unchanged.
				RunningData rscMeasurement = RunningDecoder.decodeRSCValue(rscMeasurementChar.getCharVaule());
				showRunningData(rscMeasurement);
			}
		} catch (Exception e) {
		}
	}

	private void showRunningData(RunningData rscMeasurement) {
		if (rscMeasurement != null) {
			mRunningSpeedValue.setText(rscMeasurement.getSpeed());
			mRunningCadenceValue.setText(rscMeasurement.getCadence());
			mRunningDistanceValue.setText(rscMeasurement.getDistance());
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Remove bond from the Android Device
		case R.id.buttonRemoveRSCBond:
			if (mDevice != null) {
				// Re-reads the bond state so the choice below is based on the device's current
				// state.
				mDeviceBondState = mDevice.getBondState();
			}

			if (mDevice != null && mDeviceBondState == BluetoothDevice.BOND_BONDED) {
				// Bond removal waits for the disconnected broadcast; removing it here would drop
				// the bond while the link is still up.
				if (mDeviceConnectionState == BluetoothProfile.STATE_CONNECTED) {
					mProgressBar.setVisibility(View.VISIBLE);
					mIsRemoveBondPressed = true;
					mAndroidService.disconnectLEDevice(mDevice);
				} else if (mDeviceConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
					mProgressBar.setVisibility(View.VISIBLE);
					removeBond();
				} else {
					// Reached in connecting or disconnecting states, where neither disconnecting
					// nor removing is attempted.
					showAlertBox("Connection Unstable", "Please restart Phone and try again to remove sensor.");
				}
			} else if (mDevice != null && mDeviceBondState == BluetoothDevice.BOND_NONE) {
				// A device with no bond is forgotten and the labels are reset; a device that is
				// still bonding is left alone.
				defaultCSCUI();
				mDevice = null;
			}
			break;

		// Connect Button event from Application
		case R.id.buttonRSCConnect:
			if (mDevice != null) {
				mDeviceBondState = mDevice.getBondState();
				// The connection state comes from the service, not from earlier broadcasts.
				mDeviceConnectionState = mAndroidService.getProfileState();
			}
			// The branches are checked in order, so a missing device or a missing bond is handled
			// before the connection state is looked at.
			if (mDevice == null) {
				mBluetoothAdapter.cancelDiscovery();
				Intent newIntent = new Intent(BLERunningActivity.this, DeviceDiscoveryListActivity.class);
				startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);
			} else if (mDeviceBondState == BluetoothDevice.BOND_NONE) {
				mDevice.createBond();
				mProgressBar.setVisibility(View.VISIBLE);
			} else if (mDeviceConnectionState == BluetoothProfile.STATE_CONNECTED) {
				mAndroidService.unregisterWatcher();
				mAndroidService.disconnectLEDevice(mDevice);
				mProgressBar.setVisibility(View.VISIBLE);
			} else if (mDeviceConnectionState == BluetoothProfile.STATE_CONNECTING) {
				// While a connection attempt is pending, another press asks the service to connect
				// again.
				mAndroidService.connectLEDevice(mDevice);
			} else if (mDeviceBondState == BluetoothDevice.BOND_BONDED
					&& mDeviceConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
				// The progress bar stays up until the refresh broadcast calls showConnectedGUI.
				mAndroidService.connectLEDevice(mDevice);
				mProgressBar.setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	/**
	 * Default GUI after the bond is removed
	 */
	private void defaultCSCUI() {
		// Resets only the text labels; the button image and signal icon are set by
		// showDisconnectedGUI.
		mSensorName.setText(mContext.getString(R.string.rsc_header_text));
		mBatteryLevel.setText(mContext.getString(R.string.battery_default_value));
		mRunningSpeedValue.setText(mContext.getString(R.string.rsc_default_value));
		mRunningCadenceValue.setText(mContext.getString(R.string.rsc_default_value));
		mRunningDistanceValue.setText(mContext.getString(R.string.rsc_default_value));
	}

	private void removeBond() {

		// The button stays disabled until the removal fails or is checked.
		mRemovePairButton.setEnabled(false);
		// A true result means removal was requested, not that it has finished, so the bond state
		// is checked later.
		boolean isRemoved = mDevice.removeBond();
		if (isRemoved) {
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					// Checked 3 s after the request; if the device is still bonded then, only the
					// button comes back.
					if (mDevice.getBondState() == BluetoothDevice.BOND_NONE) {
						mRemovePairButton.setEnabled(true);
						mProgressBar.setVisibility(View.INVISIBLE);
						defaultCSCUI();
						mDeviceBondState = BluetoothDevice.BOND_NONE;
						// Clearing the device makes the next connect press open device discovery.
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
