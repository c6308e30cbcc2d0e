/*
 * Runs a screen that bonds with a blood pressure sensor, connects to it through a started and
 * bound BloodPressureAndroidService, and shows its battery level, measurements and intermediate
 * cuff pressure. onCreate first looks for an already bonded device that advertises BPUUID. It then
 * starts and binds the service, wires the views and registers one receiver for the service's
 * broadcasts. A connected broadcast asks the service to discover characteristics, and a refresh
 * broadcast reads the battery and then schedules the CCD writes and watcher registration on the
 * shared Handler at fixed delays. Indication and notification broadcasts decode the measurement or
 * cuff characteristic into the views, while the two buttons move the device through bonding,
 * connecting, disconnecting and unbonding using the cached bond and connection state.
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

public class BLEBloodPressureActivity extends ParentActivity implements View.OnClickListener {
	/**
	 * Standard Bluetooth characteristic UUIDs in base UUID form, passed to the service getters:
	 * 0x2A35 is Blood Pressure Measurement, 0x2A19 is Battery Level and 0x2A36 is Intermediate
	 * Cuff Pressure.
	 */
	private static final String BP_Measurement = "00002a35-0000-1000-8000-00805f9b34fb";
	private static final String BatteryLevel_UUID = "00002a19-0000-1000-8000-00805f9b34fb";
	private static final String Cuff_Intermediate_Pressure = "00002a36-0000-1000-8000-00805f9b34fb";
	/**
	 * Request code for DeviceDiscoveryListActivity. It must differ from REQUEST_ENABLE_BT, or
	 * onActivityResult would run the wrong case.
	 */
	private static final int REQUEST_SELECT_DEVICE = 2;
	/**
	 * Null until onServiceConnected runs, and null again after onServiceDisconnected or onDestroy.
	 */
	BloodPressureAndroidService mBPService;
	TextView mSensorName;
	TextView mBatteryLevel;
	TextView mSystolicValue;
	TextView mSystolicLabel;
	TextView mDiastolicValue;
	TextView mMAPValue;
	TextView mDateValue;
	TextView mTimeValue;
	TextView mPulseValue;
	Button mConnectButton;
	ProgressBar mProgressBar;
	ImageView mRSSIImageView;
	Button mRemovePairButton;
	private ImageView mConnectionStatusImageView;
	/**
	 * The one sensor this screen tracks. Broadcasts naming any other device are ignored by the
	 * equals checks in the receiver. It comes from the bonded list, from the service's connected
	 * device or from the discovery result, and it is cleared once the bond is removed.
	 */
	private BluetoothDevice mDevice = null;
	/**
	 * Cached bond state, re-read from mDevice at the start of each button click.
	 */
	private int mDeviceBondState;
	private final String TAG = "BLEBloodPressureActivity";
	private BloodPressureData mBPData = new BloodPressureData();
	private ServiceConnection mServiceConnection = null;
	/**
	 * Set by the delayed tasks in writeCCD. The 6 s task registers the watcher only when the
	 * indication write succeeded.
	 */
	private boolean isIndicationWritten = false;
	private boolean isNotificationWritten = false;
	/**
	 * Updated by the connected and disconnected broadcasts, by the service query at bind time and
	 * by the connect button.
	 */
	private int mDeviceConnectionState = BluetoothProfile.STATE_DISCONNECTED;
	private Context mContext = null;
	/**
	 * Set when remove is pressed while connected, so that the disconnected broadcast removes the
	 * bond once the link is actually down.
	 */
	private boolean mIsRemoveBondPressed = false;
	/**
	 * Created during activity construction on the main thread, so posted tasks run on the UI
	 * thread. All delayed work goes through this handler, which lets onDestroy cancel it in one
	 * call.
	 */
	Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bleblood_pressure);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		isBluetoothEnabled();
		mContext = getApplicationContext();
		// Runs before setGUI so that the name of a bonded sensor found here is shown when the
		// views are wired.
		getBondedBPDevice();
		setAndroidService();
		setGUI();
		setRegisterReceiver();
	}

	/**
	 * Only classic-type bonded devices that advertise BPUUID qualify. When several match, the last
	 * one in iteration order wins. An empty set leaves mDevice null.
	 */
	private void getBondedBPDevice() {
		Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
		if (!bondedDevices.isEmpty()) {
			for (BluetoothDevice bondedDevice : bondedDevices) {
				if ((bondedDevice.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC)
						&& (isRemoteDeviceSupportsService(bondedDevice.getUuids(), BPUUID))) {
					mDevice = bondedDevice;
					mDeviceBondState = BluetoothDevice.BOND_BONDED;
				}
			}
		}
	}

	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals("com.cydarix.nordicbleapp.bleprofile.action.connected")) {
				final BluetoothDevice bluetoothDevice = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Broadcasts that carry no device, or that arrive before any device is chosen, are
				// dropped.
				if (!((mDevice == null) || (bluetoothDevice == null))) {
					if (mDevice.equals(bluetoothDevice)) {
						mDeviceConnectionState = BluetoothProfile.STATE_CONNECTED;
						if (mBPService != null) {
							// Only discovery is requested here. Characteristic reads happen in the
							// refresh branch.
							mBPService.discoverCharacteristics(mDevice);
						}
					}
				}
			} else if (action.equals("com.cydarix.nordicbleapp.bleprofile.action.disconnected")) {
				final BluetoothDevice bluetoothDevice = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (!((mDevice == null) || (bluetoothDevice == null))) {
					if (mDevice.equals(bluetoothDevice)) {
						mDeviceConnectionState = BluetoothProfile.STATE_DISCONNECTED;
						// The watcher is unregistered only for a device that still advertises
						// BPUUID.
						if (isRemoteDeviceSupportsService(mDevice.getUuids(), BPUUID)) {
							mBPService.unregisterWatcher();
						}
						showDisconnectedGUI();
						// Completes a bond removal that the remove button deferred until the
						// disconnect.
						if (mIsRemoveBondPressed) {
							removeBond();
							mIsRemoveBondPressed = false;
						}
					}
				}
			} else if (action.equals("com.cydarix.nordicbleapp.bleprofile.action.refresh")
					|| action.equals("com.cydarix.nordicbleapp.BatteryService.action.BATTERY_REFRESH_CHAR")
					|| action.equals("com.cydarix.nordicbleapp.BloodPressureService.action.BP_REFRESH_CHAR")) {
				final BluetoothDevice bluetoothDevice = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (!((mDevice == null) || (bluetoothDevice == null))) {
					if (mDevice.equals(bluetoothDevice)) {
						// A device without BPUUID is disconnected and the user is alerted. With
						// the battery service present, the battery must read successfully before
						// the CCDs are written and the connected state is shown.
						if (isRemoteDeviceSupportsService(mDevice.getUuids(), BPUUID)) {
							if (isRemoteDeviceSupportsService(mDevice.getUuids(), BATTERY_SERVICE)) {
								if (populateBatteryValues()) {
									writeCCD();
									showConnectedGUI();
								} else {
									Log.e(TAG, "discovering again BP Char ...");
									// Each failed battery read posts another discovery 3 s later,
									// so the retry repeats until a refresh reads the battery.
									// Pending retries are cancelled in onDestroy.
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											mBPService.discoverCharacteristics(mDevice);
										}
									}, 3000);
								}
							} else {
								Log.e(TAG, "Device not support battery service");
								writeCCD();
								showConnectedGUI();
							}
						} else {
							mBPService.disconnectLEDevice(mDevice);
							showAlertBox("Incorrect Sensor",
									"Please Remove sensor and then select Blood Pressure sensor");
						}
					}
				}
			}

			else if (action.equals("com.cydarix.nordicbleapp.BloodPressureService.action.BP_INDICATION")) {
				// An indication carries a full measurement, and a notification carries only the
				// intermediate cuff pressure.
				Log.d(TAG, "Refresh BP Indication");
				populateBPValues();
			} else if (action.equals("com.cydarix.nordicbleapp.BloodPressureService.action.BP_NOTIFICATION")) {
				Log.d(TAG, "Refresh BP Notification");
				populateCuffPressure();
			}

		}
	};

	/**
	 * Up navigation returns to the parent through NavUtils. Every other item is passed to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			retVal = true;
			break;

		default:
			retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Tasks still posted would run after the service is gone.
		handler.removeCallbacksAndMessages(null);
		// Only a connection believed to be established is torn down. A link that is still
		// connecting is left alone.
		if (mDeviceConnectionState == BluetoothProfile.STATE_CONNECTED) {
			mBPService.disconnectLEDevice(mDevice);
		}
		// Unbinding happens after the disconnect request because mBPService is nulled right after.
		unbindService(mServiceConnection);
		mBPService = null;
		unregisterReceiver(mBroadcastReceiver);
	}

	private void setGUI() {
		mConnectionStatusImageView = (ImageView) findViewById(R.id.imageViewBPRssi);
		mConnectionStatusImageView.setImageResource(R.drawable.rssi_not_connected);
		mConnectButton = (Button) findViewById(R.id.buttonBPConnect);
		mConnectButton.setOnClickListener(this);
		mRemovePairButton = (Button) findViewById(R.id.buttonRemoveBPBond);
		mRemovePairButton.setOnClickListener(this);
		mSensorName = (TextView) findViewById(R.id.textViewBP);
		if (mDevice != null) {
			setDeviceNameOnScreen(mDevice.getName());
		}
		mSystolicValue = (TextView) findViewById(R.id.textViewBPSystolicValue);
		mSystolicLabel = (TextView) findViewById(R.id.textViewBPSystolicLabel);
		mDiastolicValue = (TextView) findViewById(R.id.textViewBPDiastolicValue);
		mMAPValue = (TextView) findViewById(R.id.textViewBPMeanAPValue);
		mDateValue = (TextView) findViewById(R.id.textViewBPTimeStampDateValue);
		mTimeValue = (TextView) findViewById(R.id.textViewBPTimeStampTimeValue);
		mPulseValue = (TextView) findViewById(R.id.textViewBPPulseValue);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBarBP);
		mProgressBar.setVisibility(View.INVISIBLE);
		// Uses the same view id as mConnectionStatusImageView, so both fields point to one
		// ImageView. The connected and disconnected GUI updates go through this field.
		mRSSIImageView = (ImageView) findViewById(R.id.imageViewBPRssi);
		mRSSIImageView.setImageResource(R.drawable.rssi_not_connected);
		mBatteryLevel = (TextView) findViewById(R.id.textViewBPBatteryLevel);
	}

	/**
	 * Names longer than 10 characters are cut to 10 plus "...". For example, "BP-Monitor-01" (13
	 * characters) becomes "BP-Monitor...". A null name is set as is.
	 */
	private void setDeviceNameOnScreen(String deviceName) {
		if (mSensorName != null) {
			if (deviceName != null && deviceName.length() > 10) {
				deviceName = deviceName.substring(0, 10) + "...";
			}
			mSensorName.setText(deviceName);
		}
	}

	private void setAndroidService() {
		// Starting the service as well as binding it keeps it alive after this screen unbinds in
		// onDestroy.
		startService(new Intent(this, BloodPressureAndroidService.class));
		mServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName arg0, IBinder binder) {
				mBPService = ((BloodPressureAndroidService.BPBinder) binder).getService();
				// If the service is already connected to a device, that device replaces the bonded
				// one chosen in onCreate.
				mDeviceConnectionState = mBPService.getProfileState();
				if (mBPService.getProfileState() == BluetoothProfile.STATE_CONNECTED) {
					mDevice = mBPService.getConnectedLEDevice();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				mBPService = null;
				// Losing the service closes the screen, because most actions here call it
				// directly.
				finish();
			}
		};

		Intent bindIntent = new Intent(this, BloodPressureAndroidService.class);
		bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * One receiver instance handles every registered action. It is unregistered in onDestroy.
	 */
	private void setRegisterReceiver() {
		registerReceiver(mBroadcastReceiver, new IntentFilter(
				"com.cydarix.nordicbleapp.bleprofile.action.connected"));
		registerReceiver(mBroadcastReceiver, new IntentFilter(
				"com.cydarix.nordicbleapp.bleprofile.action.disconnected"));
		registerReceiver(mBroadcastReceiver, new IntentFilter(
				"com.cydarix.nordicbleapp.bleprofile.action.refresh"));
		registerReceiver(mBroadcastReceiver, new IntentFilter(
				"com.cydarix.nordicbleapp.BloodPressureService.action.BP_NOTIFICATION"));
		registerReceiver(mBroadcastReceiver, new IntentFilter(
				"com.cydarix.nordicbleapp.BloodPressureService.action.BP_INDICATION"));
		registerReceiver(mBroadcastReceiver, new IntentFilter(
				"com.cydarix.nordicbleapp.BloodPressureService.action.BP_REFRESH_CHAR"));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			// A refusal to turn Bluetooth on closes the screen.
			if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(this, "Bluetooth has turned on ", Toast.LENGTH_SHORT).show();
				mDeviceConnectionState = BluetoothProfile.STATE_DISCONNECTED;
			} else {
				Toast.makeText(this, "Problem in BT Turning ON ", Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
		case REQUEST_SELECT_DEVICE:
			if (resultCode == Activity.RESULT_OK && data != null) {
				mProgressBar.setVisibility(View.VISIBLE);
				// The discovery list returns the address as a String under the EXTRA_DEVICE key.
				String deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
				mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
				if (mDevice != null) {
					mBPService.setRemoteDevice(mDevice);
					// When createBond returns true, bonding has started, and the check 3 s later
					// asks again if the device is still not bonded. When it returns false and the
					// device is already bonded, a device advertising BPUUID is connected directly.
					if (mDevice.createBond()) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (mBPService != null) {
									if (mDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
										mDevice.createBond();
									}
								}
							}
						}, 3000);
					} else if (mDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
						if (isRemoteDeviceSupportsService(mDevice.getUuids(), BPUUID)) {
							mBPService.connectLEDevice(mDevice);
						} else {
							mProgressBar.setVisibility(View.INVISIBLE);
							showAlertBox("Incorrect Sensor",
									"Please Remove sensor and then select Blood Pressure sensor");
						}
					}
					if (mDevice.isConnected()) {
						mBPService.connectLEDevice(mDevice);
					}
					// The name is shown even before bonding or connecting finishes.
					setDeviceNameOnScreen(mDevice.getName());
				}
			}
			break;
		}
	}

	/**
	 * Resets both flags so that a success from an earlier connection cannot register the watcher.
	 * It then writes the indication CCD at 2 s, the notification CCD at 4 s and registers the
	 * watcher at 6 s, in that fixed order. A failed notification write is only logged.
	 */
	void writeCCD() {
		isNotificationWritten = false;
		isIndicationWritten = false;
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					mBPService.writeCCDForIndication(mDevice);
					isIndicationWritten = true;
				} catch (Exception e) {
					Log.e(TAG, "Fail to write CCD Indication on BP Measurement Characteristic");
				}
			}
		}, 2000);

		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					mBPService.writeCCDForNotification(mDevice);
					isNotificationWritten = true;
				} catch (Exception e) {
					Log.e(TAG, "Fail to write CCD Notification on Cuff Pressure Characteristic");
				}
			}
		}, 4000);
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (isIndicationWritten) {
					Log.e(TAG, "RegisterWatcher");
					mBPService.registerWatcher();
				} else {
					Log.e(TAG, "Cant registerWatcher because of failure of writing Indication");
				}
			}
		}, 6000);
	}

	/**
	 * Hides the progress bar and switches the button and signal icon to their connected look.
	 */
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

	/**
	 * Shows the first element of ParentDecoder.toShortArray with a percent sign, so 87 shows as
	 * "87%". It returns false when the characteristic or its value is missing, or when decoding
	 * throws. In that last case the default text is shown. It also returns true when no service is
	 * bound and nothing was read.
	 */
	boolean populateBatteryValues() {
		try {
			if (mBPService != null) {
				BluetoothLEClientChar batteryChar = mBPService.getBatteryChar(mDevice,
						BatteryLevel_UUID);
				if (batteryChar == null || batteryChar.getCharVaule() == null) {
					return false;
				}
				short[] batteryLevelVal = ParentDecoder.toShortArray(batteryChar.getCharVaule());
				mBatteryLevel.setText(batteryLevelVal[0] + "%");
			}
		} catch (Exception e) {
			mBatteryLevel.setText(mContext.getString(R.string.battery_default_value));
			return false;
		}
		return true;
	}

	/**
	 * Replaces mBPData with the decoded measurement. Failures are only logged, and the screen
	 * keeps its previous values.
	 */
	private void populateBPValues() {
		Log.d(TAG, "populateBPValue");
		try {
			BluetoothLEClientChar mchar = mBPService.getBPChar(mDevice, BP_Measurement);
			if ((mchar != null) && (mchar.getCharVaule() != null)) {
				Log.e(TAG, "Blood Pressure value: " + mchar.getCharVaule());
				mBPData = BloodPressureDecoder.decodeBPValue(mchar.getCharVaule());
				showBPData(mBPData);
			} else {
				Log.e(TAG, "BP value is not initialized");
			}
		} catch (Exception error) {
			Log.e(TAG, error.toString() + " Error in reading BP value");
		}
	}

	/**
	 * Returns false only when an exception is thrown. A missing characteristic or value still
	 * yields true, and nothing is shown.
	 */
	boolean populateCuffPressure() {

		try {
			BluetoothLEClientChar mchar = mBPService.getBPChar(mDevice,
					Cuff_Intermediate_Pressure);
			if (mchar != null) {
				if (mchar.getCharVaule() != null) {
					String cuffPressure = BloodPressureDecoder.decodeCuffPressureValue(mchar
							.getCharVaule());
					showCuffPressureData(cuffPressure);
				}
			}
		} catch (Exception error) {
			return false;
		}
		return true;
	}

	private void showBPData(BloodPressureData bpData) {
		mSystolicLabel.setText(mContext.getString(R.string.bp_systolic_label));
		mSystolicValue.setText(bpData.getSystolic());
		mDiastolicValue.setText(bpData.getDiastolic());
		mMAPValue.setText(bpData.getMAP());
		mDateValue.setText(bpData.getDate());
		mTimeValue.setText(bpData.getTime());
		mPulseValue.setText(bpData.getPulse());
	}

	/**
	 * Cuff pressure reuses the systolic field under the pressure label and resets the other fields
	 * to the default text. The next full measurement restores the systolic label through
	 * showBPData.
	 */
	private void showCuffPressureData(String value) {
		mSystolicLabel.setText(mContext.getString(R.string.bp_pressure_label));
		mSystolicValue.setText(value);
		mDiastolicValue.setText(mContext.getString(R.string.bp_default_value));
		mMAPValue.setText(mContext.getString(R.string.bp_default_value));
		mDateValue.setText(mContext.getString(R.string.bp_default_value));
		mTimeValue.setText(mContext.getString(R.string.bp_default_value));
		mPulseValue.setText(mContext.getString(R.string.bp_default_value));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.buttonRemoveBPBond:
			if (mDevice != null) {
				mDeviceBondState = mDevice.getBondState();
			}
			// A device that is still bonding matches neither branch, so pressing remove does
			// nothing.
			if ((mDevice != null)
					&& ((mDeviceBondState == BluetoothDevice.BOND_BONDED))) {
				// A connected device is disconnected first, and the bond is removed from the
				// disconnected broadcast. A device that is still connecting is left
				// alone, and an alert is shown.
				if (mDeviceConnectionState == BluetoothProfile.STATE_CONNECTED) {
					mProgressBar.setVisibility(View.VISIBLE);
					mIsRemoveBondPressed = true;
					mBPService.disconnectLEDevice(mDevice);
				} else if (mDeviceConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
					mProgressBar.setVisibility(View.VISIBLE);
					removeBond();
				} else {
					showAlertBox("Connection Unstable",
							"Please restart Phone and try again to remove sensor.");
				}
			} else if (mDevice != null && (mDeviceBondState == BluetoothDevice.BOND_NONE)) {
				// An unbonded device is simply dropped from the screen.
				defaultBPUI();
				mDevice = null;
			}
			break;
		// The checks run in order: no device opens the discovery list, then an unbonded device
		// starts bonding, then a connected device is disconnected, then a connecting device is
		// asked to connect again, and finally a bonded, disconnected device is connected. A device
		// that is still bonding falls through to the connection checks.
		case R.id.buttonBPConnect:
			if (mDevice != null) {
				mDeviceBondState = mDevice.getBondState();
				mDeviceConnectionState = mBPService.getProfileState();
			}
			if (mDevice == null) {
				// Any running discovery is cancelled before the device list is opened.
				mBluetoothAdapter.cancelDiscovery();
				Intent newIntent = new Intent(this, DeviceDiscoveryListActivity.class);
				startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);
			} else if (mDeviceBondState == BluetoothDevice.BOND_NONE) {
				mDevice.createBond();
				mProgressBar.setVisibility(View.VISIBLE);
			} else if (mDeviceConnectionState == BluetoothProfile.STATE_CONNECTED) {
				mBPService.unregisterWatcher();
				mBPService.disconnectLEDevice(mDevice);
				mProgressBar.setVisibility(View.VISIBLE);
			} else if (mDeviceConnectionState == BluetoothProfile.STATE_CONNECTING) {
				mBPService.connectLEDevice(mDevice);
			} else if (mDeviceBondState == BluetoothDevice.BOND_BONDED
					&& mDeviceConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
				mBPService.connectLEDevice(mDevice);
				mProgressBar.setVisibility(View.VISIBLE);
			}

			break;
		}
	}

	/**
	 * Restores the header, battery and every measurement field to their placeholder strings.
	 */
	private void defaultBPUI() {
		mSensorName.setText(mContext.getString(R.string.bp_header_text));
		mBatteryLevel.setText(mContext.getString(R.string.battery_default_value));
		mSystolicLabel.setText(mContext.getString(R.string.bp_systolic_label));
		mSystolicValue.setText(mContext.getString(R.string.bp_default_value));
		mDiastolicValue.setText(mContext.getString(R.string.bp_default_value));
		mMAPValue.setText(mContext.getString(R.string.bp_default_value));
		mDateValue.setText(mContext.getString(R.string.bp_default_value));
		mTimeValue.setText(mContext.getString(R.string.bp_default_value));
		mPulseValue.setText(mContext.getString(R.string.bp_default_value));
	}

	private void removeBond() {
		// The remove button stays disabled until the outcome is known, which blocks repeated
		// presses. If removeBond returns false, the button is re-enabled at once.
		mRemovePairButton.setEnabled(false);
		if (mDevice.removeBond()) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Success is judged 3 s later. If the device is still bonded by then, only the
					// button comes back.
					if (mDevice.getBondState() == BluetoothDevice.BOND_NONE) {
						mRemovePairButton.setEnabled(true);
						mProgressBar.setVisibility(View.INVISIBLE);
						defaultBPUI();
						mDeviceBondState = BluetoothDevice.BOND_NONE;
						// Clearing the device makes the next connect press open the discovery
						// list.
						mDevice = null;
						Toast.makeText(mContext, "Sensor removed successfully!",
								Toast.LENGTH_LONG).show();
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
