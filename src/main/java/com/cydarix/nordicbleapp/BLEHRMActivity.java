/*
 * Screen for one heart-rate sensor. It finds or picks a device, bonds it, and drives the
 * connection through a bound HRMAndroidService. Heart rate, sensor location and battery level are
 * shown from the broadcasts this activity receives. onCreate looks for a bonded sensor, starts and
 * binds the service, sets up the views and registers the receiver, in that order. The connect
 * button picks scan, bond, connect or disconnect from the current bond and profile state. The
 * remove button may need a disconnect first, so mIsRemoveBondPressed carries the removal request
 * over to the disconnected broadcast. Handler tasks posted with delays space out bond retries,
 * descriptor writes, watcher registration and rediscovery, and onDestroy drops any still pending.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.bluetoothle.BluetoothLEClientChar;
import com.samsung.bluetoothle.BluetoothLENamespace;

import java.util.Set;

public class BLEHRMActivity extends ParentActivity implements View.OnClickListener {

	// Variable Declarations
	TextView mSensorName;
	ImageView mRSSIImageView;
	TextView mHeartRateValue;
	TextView mHRMPosition;
	TextView mBatteryLevel;
	ProgressBar mProgressBar;
	Button mConnectButton, mRemovePairButton;
	private static final int REQUEST_SELECT_DEVICE = 2;
	private final String TAG = "BLEHRMActivity";

	HRMAndroidService mHRMMainService;
	private ServiceConnection mServiceConnection = null;
	private BluetoothDevice mDevice = null, mScannedDevice = null;
	private int mDeviceConnectionState = BluetoothProfile.STATE_DISCONNECTED;
	private Context mContext = null;
	/**
	 * Heart Rate Measurement (0x2A37) and, below, Body Sensor Location (0x2A38), both in 128-bit
	 * string form.
	 */
	private final static String Heartrate_Measurement = BluetoothLENamespace
			.toUuid128StringFormat(0x2A37);
	private static final String BodySensor_Location = BluetoothLENamespace
			.toUuid128StringFormat(0x2A38);
	/**
	 * Battery Level characteristic (0x2A19) on the Bluetooth base UUID.
	 */
	private static final String BatteryLevel_UUID = "00002a19-0000-1000-8000-00805f9b34fb";
	/**
	 * Set only when removal is asked for while connected. The disconnected branch of the receiver
	 * then calls removeBond and clears it.
	 */
	private boolean mIsRemoveBondPressed = false;
	/**
	 * Cached bond state. onClick reads it fresh from mDevice before every decision that uses it.
	 */
	private int mDeviceBondState;
	Handler handler = new Handler();

	/**
	 * Keeps a bonded device only if its type is DEVICE_TYPE_CLASSIC and its UUIDs include HRSUUID.
	 * If several match, the last one iterated wins. With no match mDevice stays null, so the
	 * connect button opens the scanner.
	 */
	private void getBondedHRDevice() {
		Set<BluetoothDevice> bondedDevices = mBluetoothAdapter
				.getBondedDevices();
		if (!bondedDevices.isEmpty()) {
			for (BluetoothDevice bondedDevice : bondedDevices) {
				if (bondedDevice.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC
						&& isRemoteDeviceSupportsService(bondedDevice.getUuids(),
								HRSUUID)) {
					this.mDevice = bondedDevice;
					mDeviceBondState = BluetoothDevice.BOND_BONDED;
				}
			}
		}
	}

	/**
	 * mSensorName is assigned before setDeviceNameOnScreen because that method does nothing while
	 * the view is null.
	 */
	private void setGUI() {
		mSensorName = (TextView) findViewById(R.id.textViewHrm);
		if (this.mDevice != null) {
			setDeviceNameOnScreen(this.mDevice.getName());
		}
		mHeartRateValue = (TextView) findViewById(R.id.textViewHrmValue);
		mHRMPosition = (TextView) findViewById(R.id.textViewHrmPosition);
		mHRMPosition.setText(mContext.getString(R.string.hrm_default_position));
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		mProgressBar.setVisibility(View.INVISIBLE);
		mRSSIImageView = (ImageView) findViewById(R.id.imageViewRssi);
		mRSSIImageView.setImageResource(R.drawable.rssi_not_connected);
		mBatteryLevel = (TextView) findViewById(R.id.textViewBatteryLevel);
		mConnectButton = (Button) findViewById(R.id.buttonConnect);
		mConnectButton.setOnClickListener(this);
		mRemovePairButton = (Button) findViewById(R.id.buttonRemoveBond);
		mRemovePairButton.setOnClickListener(this);
	}

	/**
	 * The same receiver is registered once per action, with five filters in total.
	 */
	private void setRegisterReceiver() {
		registerReceiver(mBroadcastReceiver, new IntentFilter(
				"com.cydarix.nordicbleapp.bleprofile.action.connected"));
		registerReceiver(mBroadcastReceiver, new IntentFilter(
				"com.cydarix.nordicbleapp.bleprofile.action.disconnected"));
		registerReceiver(mBroadcastReceiver, new IntentFilter(
				"com.cydarix.nordicbleapp.bleprofile.action.refresh"));
		registerReceiver(mBroadcastReceiver, new IntentFilter(
				"com.cydarix.nordicbleapp.HeartRateService.action.HRS_VALUES_REFRESH"));
		registerReceiver(mBroadcastReceiver, new IntentFilter(
				"com.cydarix.nordicbleapp.HeartRateService.action.HRP_REFRESH_CHAR"));
	}

	/**
	 * The service is started as well as bound, so it is not tied to this binding alone. Binding is
	 * asynchronous, so mHRMMainService stays null until onServiceConnected runs. Several callers
	 * check it for null for that reason.
	 */
	private void setAndroidService() {
		startService(new Intent(this, HRMAndroidService.class));
		mServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mHRMMainService = ((HRMAndroidService.ServiceBinder) service).getService();
				// Reattaches to a device the service already holds.
				if (mHRMMainService.getProfileState() == BluetoothProfile.STATE_CONNECTED) {
					mDevice = mHRMMainService.getConnectedLEDevice();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mHRMMainService = null;
				// Losing the service ends the screen, because the remaining logic depends on it.
				finish();
			}
		}; // Service conn ends
		Intent bindIntent = new Intent(this, HRMAndroidService.class);
		bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue;
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			retValue = true;
			break;
		default:
			retValue = super.onOptionsItemSelected(item);
		}
		return retValue;
	}

	/**
	 * mContext must be set before setGUI, which reads strings through it. getBondedHRDevice runs
	 * before setGUI so that a bonded sensor's name can be shown at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blehrm);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		isBluetoothEnabled();
		this.mContext = getApplicationContext();
		getBondedHRDevice();
		setAndroidService();
		setGUI();
		setRegisterReceiver();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Tasks still posted would run after the service is gone.
		handler.removeCallbacksAndMessages(null);
		// A disconnect is requested only when the last recorded state is connected. The service is
		// then unbound and the receiver unregistered.
		if (mDeviceConnectionState == BluetoothProfile.STATE_CONNECTED) {
			mHRMMainService.disconnectLEDevice(mDevice);
		}
		unbindService(mServiceConnection);
		mHRMMainService = null;
		unregisterReceiver(mBroadcastReceiver);
	}

	private void setDeviceNameOnScreen(String deviceName) {
		if (mSensorName != null) {
			String displayName = "";
			// A null name (not known yet) shows nothing. Names over 10 characters are cut, e.g.
			// "Heart Rate Sensor" becomes "Heart Rate...".
			if (deviceName != null && deviceName.length() > 10) {
				displayName = deviceName.substring(0, 10) + "...";
			} else {
				displayName = deviceName;
			}
			mSensorName.setText(displayName);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// A failed result ends the activity; success resets the recorded state to disconnected.
		case REQUEST_ENABLE_BT:
			if (resultCode == RESULT_OK) {
				Toast.makeText(this, "Bluetooth has turned on ", Toast.LENGTH_SHORT).show();
				mDeviceConnectionState = BluetoothProfile.STATE_DISCONNECTED;
			} else {
				// User did not enable Bluetooth or an error
				// occured
				Toast.makeText(this, "Problem in BT Turning ON ", Toast.LENGTH_SHORT)
						.show();
				finish();
			}
			break;
		// The picker returns a device address. If createBond returns true, bonding has started,
		// and a check after 3 s retries it if the device is still unbonded and the service is
		// still bound. If it returns false, an already bonded device is connected only when it
		// lists HRSUUID, and any other bonded device gets an alert.
		case REQUEST_SELECT_DEVICE:
			if (resultCode == RESULT_OK && data != null) {
				mProgressBar.setVisibility(View.VISIBLE);
				String deviceAddress = data
						.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
				this.mDevice = BluetoothAdapter.getDefaultAdapter()
						.getRemoteDevice(deviceAddress);
				if (this.mDevice != null) {
					mHRMMainService.setRemoteDevice(this.mDevice);
					if (this.mDevice.createBond()) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (mHRMMainService != null) {
									if (mDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
										mDevice.createBond();
									}
								}
							}
						}, 3000);
					} else {
						if (this.mDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
							if (isRemoteDeviceSupportsService(
									this.mDevice.getUuids(),
									HRSUUID)) {
								mHRMMainService.connectLEDevice(this.mDevice);
							} else {
								mProgressBar.setVisibility(View.INVISIBLE);
								showAlertBox("Incorrect Sensor",
										"Please Remove sensor and then select Heart Rate sensor");
							}
						}
					}
					// This check runs whichever bonding branch was taken above.
					if (this.mDevice.isConnected()) {
						mHRMMainService.connectLEDevice(this.mDevice);
					}
					setDeviceNameOnScreen(this.mDevice.getName());
				}
			}
			break;
		default:
			break;
		}
	}

	// When BLE device is connected, write CCD and register watcher
	private void writeCCD() {
		long delayValues = 2000;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mHRMMainService.writeClientConfigDesc(mDevice);
			}
		}, delayValues);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mHRMMainService.registerWatcher();
			}
		}, delayValues + 1000);
	}

	// Method to show after connected to device
	private void showConnectedGUI() {
		mConnectButton.setBackgroundResource(R.drawable.disconnect_button);
		mRSSIImageView.setImageResource(R.drawable.rssi_3_bars);
		mProgressBar.setVisibility(View.INVISIBLE);
	}

	// Method show after disconnecting BLE device
	private void showDisconnectedGUI() {
		mConnectButton.setBackgroundResource(R.drawable.connect_button);
		mProgressBar.setVisibility(View.INVISIBLE);
		mRSSIImageView.setImageResource(R.drawable.rssi_not_connected);
		mBatteryLevel
				.setText(mContext.getString(R.string.battery_default_value));
	}

	// Method to populate battery value
	void populateBatteryValues() {
		BluetoothLEClientChar batteryChar = null;
		try {
			if (mHRMMainService != null) {
				batteryChar = mHRMMainService
						.getBatteryChar(mDevice, BatteryLevel_UUID);
				if ((batteryChar != null)
						&& (batteryChar.getCharVaule() != null)) {
					short[] batteryLevelVal = ParentDecoder
							.toShortArray(batteryChar.getCharVaule());
					mBatteryLevel.setText(batteryLevelVal[0] + "%");
				}
			}
		} catch (Exception e) {
			mBatteryLevel.setText(mContext
					.getString(R.string.battery_default_value));
		}
	}

	/**
	 * Every branch except the values refresh acts only when the intent's device equals mDevice, so
	 * broadcasts about other devices are ignored.
	 */
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals("com.cydarix.nordicbleapp.bleprofile.action.connected")) {
				final BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if ((mDevice != null) && (device != null)
						&& (mDevice.equals(device))) {
					mDeviceConnectionState = BluetoothProfile.STATE_CONNECTED;
					if (mHRMMainService != null) {
						// Once connected, characteristics are discovered. Their arrival is
						// expected to come back as one of the refresh actions below.
						mHRMMainService.discoverCharacteristics(mDevice);
					}
				}
			} else if (action.equals("com.cydarix.nordicbleapp.bleprofile.action.disconnected")) {
				final BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if ((mDevice != null) && (device != null)
						&& (mDevice.equals(device))) {
					mDeviceConnectionState = BluetoothProfile.STATE_DISCONNECTED;
					// The watcher is unregistered only for a device that lists the heart rate
					// service.
					if (isRemoteDeviceSupportsService(mDevice.getUuids(),
							HRSUUID)) {
						mHRMMainService.unregisterWatcher();
					}
					showDisconnectedGUI();
					if (mIsRemoveBondPressed) {
						removeBond();
						mIsRemoveBondPressed = false;
					}
				}
			} else if (action.equals("com.cydarix.nordicbleapp.bleprofile.action.refresh")
					|| action
							.equals("com.cydarix.nordicbleapp.HeartRateService.action.HRP_REFRESH_CHAR")
					|| action
							.equals("com.cydarix.nordicbleapp.BatteryService.action.BATTERY_REFRESH_CHAR")) {
				final BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if ((mDevice != null) && (device != null)
						&& (mDevice.equals(device))) {
					if (isRemoteDeviceSupportsService(mDevice.getUuids(),
							HRSUUID)) {
						// On success this sets up the descriptor write, the watcher, the connected
						// views and the battery reading. On failure discovery is retried after 3
						// s, so refreshes can repeat until the values decode.
						if (populateHrsValues()) {
							if (mHRMMainService != null) {
								writeCCD();
								populateHrsValues();
								showConnectedGUI();
								if (isRemoteDeviceSupportsService(
										mDevice.getUuids(),
										BATTERY_SERVICE)) {
									populateBatteryValues();
									// The battery descriptor is written only when the service
									// reports battery support for this device.
									if (mHRMMainService
											.isDeviceSupportBLS(mDevice)) {
										mHRMMainService
												.writeClientBatteryConfigDesc(mDevice);
									}
								}
							}
						} else {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									mHRMMainService
											.discoverCharacteristics(mDevice);
								}
							}, 3000);
						}
					} else {
						// A device without the heart rate service is disconnected and the user is
						// told to remove it.
						mHRMMainService.disconnectLEDevice(mDevice);
						showAlertBox("Incorrect Sensor",
								"Please Remove sensor and then select Heart Rate sensor");
					}
				}
			} else if (action
					.equals("com.cydarix.nordicbleapp.HeartRateService.action.HRS_VALUES_REFRESH")) {
				populateHrsValues();
			}
		}
	};

	// Method to populate Heart rate values
	private boolean populateHrsValues() {
		boolean populatedStatus = false;
		try {
			if (mHRMMainService != null) {
				populatedStatus = populateHeartRateValue();
				populatedStatus = populateBodySensorLocationValue();
			} else {
				populatedStatus = true; // just to stop further valiation if
										// service is null
			}
		} catch (Exception e) {
			populatedStatus = false;
		}
		return populatedStatus;
	}

	// Method to populate Heart rate value
	private boolean populateHeartRateValue() {
		boolean heartRateValuePopulated = false;
		try {
			BluetoothLEClientChar hrmChar = mHRMMainService.getHrsChar(mDevice,
					Heartrate_Measurement);
			if (hrmChar != null) {
				short[] heartRateMeasurementValue = ParentDecoder
						.toShortArray(hrmChar.getCharVaule());
				String heartRate = Integer.toString(HRMDecoder
						.getHeartRateValue(heartRateMeasurementValue));
				mHeartRateValue.setText(heartRate);
			}
			heartRateValuePopulated = true;
		} catch (Exception e) {
			heartRateValuePopulated = false;
		}
		return heartRateValuePopulated;
	}

	// Method to populate Body sensor location value
	private boolean populateBodySensorLocationValue() {
		boolean bodySensorLocationPopulated = false;
		try {
			BluetoothLEClientChar bodySensorLocationChar = mHRMMainService
					.getHrsChar(mDevice, BodySensor_Location);
			if (bodySensorLocationChar != null) {
				String location = HRMDecoder
						.getBodySensorLocation(ParentDecoder
								.toShortArray(bodySensorLocationChar
										.getCharVaule())[0]);
				mHRMPosition.setText(location);
			}
			bodySensorLocationPopulated = true;
		} catch (Exception e) {
			bodySensorLocationPopulated = false;
		}
		return bodySensorLocationPopulated;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.buttonRemoveBond:
			// The bond state is read fresh so that a pairing changed outside the app is seen.
			if (mDevice != null) {
				mDeviceBondState = mDevice.getBondState();
			}
			if ((mDevice != null)
					&& (mDeviceBondState == BluetoothDevice.BOND_BONDED)) {
				// Connected: disconnect first and let the receiver finish the removal.
				// Disconnected: remove the bond now. Any other state only shows an alert.
				if (mDeviceConnectionState == BluetoothProfile.STATE_CONNECTED) {
					mProgressBar.setVisibility(View.VISIBLE);
					mIsRemoveBondPressed = true;
					mHRMMainService.disconnectLEDevice(mDevice);
				} else if (mDeviceConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
					removeBond();
				} else {
					showAlertBox("Connection Unstable",
							"Please restart Phone and try again to remove sensor.");
				}
			} else if ((mDevice != null)
					&& (mDeviceBondState == BluetoothDevice.BOND_NONE)) {
				defaultHrmUI();
				mDevice = null;
			}
			break;
		case R.id.buttonConnect:
			// Bond and profile state are re-read before branching. The first matching branch wins:
			// no device opens the scanner, an unbonded device bonds, and a connected device
			// disconnects.
			if (mDevice != null) {
				mDeviceBondState = mDevice.getBondState();
				mDeviceConnectionState = mHRMMainService.getProfileState();
			}

			// if device is not initialized means not bonded - call scanner to
			// scan device
			if (mDevice == null) {
				mBluetoothAdapter.cancelDiscovery();
				Intent newIntent = new Intent(BLEHRMActivity.this,
						DeviceDiscoveryListActivity.class);
				startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);

			} else if ((mDevice != null)
					&& (mDeviceBondState == BluetoothDevice.BOND_NONE)) {
				mDevice.createBond();
				mProgressBar.setVisibility(View.VISIBLE);

			} else if ((mDevice != null)
					&& (mDeviceConnectionState == BluetoothProfile.STATE_CONNECTED)) {
				// The watcher is unregistered before the disconnect request.
				mHRMMainService.unregisterWatcher();
				mHRMMainService.disconnectLEDevice(mDevice);
				mProgressBar.setVisibility(View.VISIBLE);

			} else if ((mDevice != null)
					&& (mDeviceConnectionState == BluetoothProfile.STATE_CONNECTING)) {
				// While the profile is still connecting, connectLEDevice is simply called again.
				mHRMMainService.connectLEDevice(mDevice);
			} else if ((mDevice != null)
					&& (mDeviceBondState == BluetoothDevice.BOND_BONDED)
					&& (mDeviceConnectionState == BluetoothProfile.STATE_DISCONNECTED)) {
				mHRMMainService.connectLEDevice(mDevice);
				mProgressBar.setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	/**
	 * The button stays disabled until the removal fails or the 3 s check runs. Only if that check
	 * finds BOND_NONE are the device and UI reset.
	 */
	private void removeBond() {
		mRemovePairButton.setEnabled(false);
		if (mDevice.removeBond()) {
			mProgressBar.setVisibility(View.VISIBLE);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mDevice.getBondState() == BluetoothDevice.BOND_NONE) {
						mRemovePairButton.setEnabled(true);
						mProgressBar.setVisibility(View.INVISIBLE);
						defaultHrmUI();
						mDeviceBondState = BluetoothDevice.BOND_NONE;
						mDevice = null;
						Toast.makeText(mContext,
								"Sensor removed successfully!",
								Toast.LENGTH_LONG).show();
					} else {
						mRemovePairButton.setEnabled(true);
						mProgressBar.setVisibility(View.INVISIBLE);
					}
				}
			}, 3000);
		} else {
			// If the removal cannot start, the button is enabled again at once and no check is
			// scheduled.
			mRemovePairButton.setEnabled(true);
		}
	}

	/**
	 * The header text goes through setDeviceNameOnScreen, so a text longer than 10 characters is
	 * cut the same way as a device name.
	 */
	private void defaultHrmUI() {
		setDeviceNameOnScreen(mContext.getString(R.string.hrm_header_text));
		mHeartRateValue.setText(mContext
				.getString(R.string.hrm_default_value));
		mHRMPosition.setText(mContext
				.getString(R.string.hrm_default_position));
		mBatteryLevel.setText(mContext
				.getString(R.string.battery_default_value));
	}
}
