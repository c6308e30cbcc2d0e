/*
 * Drives a weight-scale screen. It starts and binds WeightScaleAndroidService, picks a bonded
 * sensor or one chosen in DeviceDiscoveryListActivity, and routes connect, disconnect and unpair
 * button presses to that service. Service broadcasts for connection changes, characteristic
 * refresh and new measurements all arrive in one receiver, which updates mDeviceConnectionState,
 * asks for characteristic discovery, enables notifications through writeCCD and redraws the
 * battery and weight views. mDevice, mDeviceConnectionState and mAndroidService are shared by the
 * click handler, the receiver and tasks posted on handler, and every delayed step uses a fixed 2
 * or 3 second delay. onCreate binds the service and builds the views before the receiver is
 * registered, and onDestroy undoes that work.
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

public class BLEWeightScaleActivity extends ParentActivity implements View.OnClickListener {
	private static final String WS_Control_Point = "a026e003-0a7d-4ab3-97fa-f1500f9feb8b";
	private static final String BatteryLevel_UUID = "00002a19-0000-1000-8000-00805f9b34fb";
	/**
	 * Characteristic that populateWSValues looks up in the weight-scale service to read each
	 * measurement.
	 */
	private static final String WS_Measurement = "00002b01-0000-1000-8000-00805f9b34fb";
	TextView mWeightScaleValue;
	ProgressBar mProgressBar;
	Button mConnectButton;
	Button mRemovePairButton;
	ImageView mRSSIImageView;
	TextView mSensorName;
	TextView mBatteryLevel;
	private ServiceConnection mServiceConnection = null;
	private BluetoothDevice mDevice = null;
	private BluetoothDevice mScannedDevice = null;
	/**
	 * Reset to false at the start of each writeCCD call. It is set to true by the first posted
	 * task only when the descriptor write returns without throwing, and the second task reads it
	 * to decide whether to register the watcher.
	 */
	private boolean isNotificationWritten = false;
	/**
	 * Starts disconnected. It is then taken from the service's profile state on bind and on each
	 * connect click, and from the connected and disconnected broadcasts.
	 */
	private int mDeviceConnectionState = BluetoothProfile.STATE_DISCONNECTED;
	/**
	 * Refreshed from mDevice at the start of each button click whenever a device is set, so the
	 * click branches act on the current bond state.
	 */
	private int mDeviceBondState;
	private ImageView mConnectionStatusImageView;
	/**
	 * Request code passed to DeviceDiscoveryListActivity and matched in onActivityResult.
	 */
	private static final int REQUEST_SELECT_DEVICE = 2;
	private final String TAG = BLEWeightScaleActivity.class.getSimpleName();
	WeightScaleAndroidService mAndroidService;
	private Context mContext = null;
	/**
	 * Set when the remove button is pressed while connected, so the disconnected broadcast removes
	 * the bond once the link is down. It is cleared after it has done so.
	 */
	private boolean mIsRemoveBondPressed = false;

	/**
	 * Scans the adapter's bonded devices and keeps a matching one in mDevice, marking it bonded.
	 * With several matches the last one the loop visits wins. With none, mDevice keeps its
	 * previous value, which is null on first create.
	 */
	private void getBondedWSDevice() {
		Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
		if (!bondedDevices.isEmpty()) {
			for (BluetoothDevice bondedDevice : bondedDevices) {
				// Only DEVICE_TYPE_CLASSIC devices that list WSUUID are candidates.
				if (bondedDevice.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
					if (isRemoteDeviceSupportsService(bondedDevice.getUuids(), WSUUID)) {
						mDevice = bondedDevice;
						mDeviceBondState = BluetoothDevice.BOND_BONDED;
					}
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bleweight_scale);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		isBluetoothEnabled();
		mContext = getApplicationContext();
		// The bonded sensor is looked up before setGUI so its name can be shown. The receiver is
		// registered last, after the views it updates exist.
		getBondedWSDevice();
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
	public void onDestroy() {
		super.onDestroy();
		// Tasks still posted would run after the service is gone.
		handler.removeCallbacksAndMessages(null);
		// A connected sensor is dropped before unbinding, because the service was also started
		// with startService and keeps running after the binding ends.
		if (mDeviceConnectionState == BluetoothProfile.STATE_CONNECTED) {
			mAndroidService.disconnectLEDevice(mDevice);
		}
		// These calls pair with the bind in setAndroidService and the registrations in
		// setRegisterReceiver.
		unbindService(mServiceConnection);
		mAndroidService = null;
		unregisterReceiver(mBroadcastReceiver);
	}

	/**
	 * Looks up every view and sets the initial disconnected look. mConnectionStatusImageView and
	 * mRSSIImageView are found by the same view id, so both point at one view.
	 */
	private void setGUI() {
		mConnectionStatusImageView = (ImageView) findViewById(R.id.imageViewWSRssi);
		mConnectionStatusImageView.setImageResource(R.drawable.rssi_not_connected);
		mConnectButton = (Button) findViewById(R.id.buttonWSConnect);
		mConnectButton.setOnClickListener(this);
		mRemovePairButton = (Button) findViewById(R.id.buttonRemoveWSBond);
		mRemovePairButton.setOnClickListener(this);
		mSensorName = (TextView) findViewById(R.id.textViewWS);
		// At this point mDevice can only come from getBondedWSDevice, because the service callback
		// that may also set it runs later, asynchronously.
		if (mDevice != null) {
			setDeviceNameOnScreen(mDevice.getName());
		}
		mWeightScaleValue = (TextView) findViewById(R.id.textViewWSValue);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBarWS);
		mProgressBar.setVisibility(View.INVISIBLE);
		mRSSIImageView = (ImageView) findViewById(R.id.imageViewWSRssi);
		mRSSIImageView.setImageResource(R.drawable.rssi_not_connected);
		mBatteryLevel = (TextView) findViewById(R.id.textViewWSBatteryLevel);
	}

	private void setDeviceNameOnScreen(String deviceName) {
		if (mSensorName != null) {
			// Names longer than 10 characters are cut to their first 10 plus "...". For example,
			// "WeightScale01" (13 characters) shows as "WeightScal...". A null name reaches
			// setText unchanged.
			if (deviceName != null && deviceName.length() > 10) {
				deviceName = deviceName.substring(0, 10) + "...";
			}
			mSensorName.setText(deviceName);
		}
	}

	private void setAndroidService() {
		// Starting the service as well as binding it keeps it alive apart from this binding.
		// BIND_AUTO_CREATE below creates it if it is not already running.
		startService(new Intent(this, WeightScaleAndroidService.class));
		mServiceConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName arg0, IBinder binder) {
				// Runs asynchronously after bindService returns. Until then mAndroidService is
				// null.
				mAndroidService = ((WeightScaleAndroidService.WSBinder) binder).getService();
				mDeviceConnectionState = mAndroidService.getProfileState();
				// If the service already reports a connection, its device replaces whatever
				// getBondedWSDevice picked.
				if (mAndroidService.getProfileState() == BluetoothProfile.STATE_CONNECTED) {
					mDevice = mAndroidService.getConnectedLEDevice();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				// Without the service this screen has nothing to drive, so the activity closes.
				mAndroidService = null;
				finish();
			}
		};
		Intent bindIntent = new Intent(this, WeightScaleAndroidService.class);
		bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	private void setRegisterReceiver() {
		// Five actions share one receiver object, one IntentFilter per call. The single
		// unregisterReceiver in onDestroy removes every registration.
		registerReceiver(mBroadcastReceiver, new IntentFilter("com.cydarix.nordicbleapp.bleprofile.action.connected"));
		registerReceiver(mBroadcastReceiver, new IntentFilter("com.cydarix.nordicbleapp.bleprofile.action.disconnected"));
		registerReceiver(mBroadcastReceiver, new IntentFilter("com.cydarix.nordicbleapp.bleprofile.action.refresh"));
		registerReceiver(mBroadcastReceiver,
				new IntentFilter("com.cydarix.nordicbleapp.WeightScaleService.action.WS_REFRESH_CHAR"));
		registerReceiver(mBroadcastReceiver,
				new IntentFilter("com.cydarix.nordicbleapp.WeightScaleService.action.WS_VALUES_REFRESH"));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Without Bluetooth turned on the activity cannot work, so a refusal finishes it.
		case REQUEST_ENABLE_BT:
			if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(this, "Bluetooth has turned on ", Toast.LENGTH_SHORT).show();
				mDeviceConnectionState = BluetoothProfile.STATE_DISCONNECTED;
			} else {
				Toast.makeText(this, "Problem in BT Turning ON ", Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
		case REQUEST_SELECT_DEVICE:
			// The picker returns the chosen device address as a string under the EXTRA_DEVICE key,
			// and getRemoteDevice turns it into a device object.
			if (resultCode == Activity.RESULT_OK && data != null) {
				mProgressBar.setVisibility(View.VISIBLE);
				String deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
				mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
				if (mDevice != null) {
					// The service is given the device before any bond or connect call is made on
					// it.
					mAndroidService.setRemoteDevice(mDevice);
					// createBond returns true only when bonding has begun. A false result covers
					// an immediate error, and also a device that is already bonded.
					if (mDevice.createBond()) {
						// Retry bonding if it has not completed after a delay
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								// The retry happens at most once, and only while the service is
								// still bound.
								if (mAndroidService != null && mDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
									mDevice.createBond();
								}
							}
						}, 3000);
					} else {
						// A false result with the device already bonded goes straight to
						// connecting, but only for a sensor that lists WSUUID.
						if (mDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
							if (isRemoteDeviceSupportsService(mDevice.getUuids(), WSUUID)) {
								mAndroidService.connectLEDevice(mDevice);
							} else {
								mProgressBar.setVisibility(View.INVISIBLE);
								showAlertBox("Incorrect Sensor", "Please Remove sensor and then select Weight Scale sensor");
							}
						}
					}
					// Whatever the bonding result, a device that is already connected is connected
					// again through the service.
					if (mDevice.isConnected()) {
						mAndroidService.connectLEDevice(mDevice);
					}
					setDeviceNameOnScreen(mDevice.getName());
				}
			}
			break;
		default:
			break;
		}
	}

	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The three device-specific actions below compare the broadcast's device with mDevice,
			// so events for other devices are ignored.
			final String action = intent.getAction();
			if (action.equals("com.cydarix.nordicbleapp.bleprofile.action.connected")) {
				final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (mDevice != null && device != null) {
					if (mDevice.equals(device)) {
						mDeviceConnectionState = BluetoothProfile.STATE_CONNECTED;
						if (mAndroidService != null) {
							// Discovery is requested as soon as the connection is confirmed.
							// Reading values and setting up notifications happen later, in the
							// refresh branch below.
							mAndroidService.discoverCharacteristics(mDevice);
						}
					}
				}
			} else if (action.equals("com.cydarix.nordicbleapp.bleprofile.action.disconnected")) {
				final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (mDevice != null && device != null) {
					if (mDevice.equals(device)) {
						mDeviceConnectionState = BluetoothProfile.STATE_DISCONNECTED;
						if (isRemoteDeviceSupportsService(mDevice.getUuids(), WSUUID)) {
							// The watcher is unregistered only for a sensor that lists WSUUID, the
							// same condition under which the refresh branch calls writeCCD to
							// register it.
							mAndroidService.unregisterWatcher();
						}
						showDisconnectedGUI();
						// This completes a removal the remove button deferred because the sensor
						// was connected.
						if (mIsRemoveBondPressed) {
							removeBond();
							mIsRemoveBondPressed = false;
						}
					}
				}
			} else if (action.equals("com.cydarix.nordicbleapp.bleprofile.action.refresh")
					|| action.equals("com.cydarix.nordicbleapp.WeightScaleService.action.WS_REFRESH_CHAR")
					|| action.equals(BatteryService.BATTERY_REFRESH_CHAR)) {
				// A successful battery read is taken as the sign that discovery has finished; only
				// then are notifications enabled and the connected look shown. For example, a
				// refresh that arrives before the battery value is available makes
				// populateBatteryValues return false, and another discovery is scheduled 3 s
				// later.
				final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (mDevice != null && device != null) {
					if (mDevice.equals(device)) {
						if (isRemoteDeviceSupportsService(mDevice.getUuids(), WSUUID)) {
							if (populateBatteryValues()) {
								if (mAndroidService != null) {
									writeCCD();
									if (isRemoteDeviceSupportsService(mDevice.getUuids(), BATTERY_SERVICE)) {
										// With a battery service the level is read once more after
										// writeCCD has scheduled its tasks. Both branches end in
										// the same connected view.
										populateBatteryValues();
										showConnectedGUI();
									} else {
										showConnectedGUI();
									}
								}
							} else {
								// Characteristics not ready yet; rediscover after a delay
								handler.postDelayed(new Runnable() {
									public void run() {
										mAndroidService.discoverCharacteristics(mDevice);
									}
								}, 3000);
							}
						} else {
							// A connected device without WSUUID is dropped rather than kept.
							mAndroidService.disconnectLEDevice(mDevice);
							showAlertBox("Incorrect Sensor", "Please Remove sensor and then select Weight Scale sensor");
						}
					}
				}
			} else if (action.equals("com.cydarix.nordicbleapp.WeightScaleService.action.WS_VALUES_REFRESH")) {
				// Measurement updates are not filtered by device; they read whatever the service
				// holds for mDevice.
				populateWSValues();
			}
		}
	};
	/**
	 * Created on the main thread along with the activity, so every posted task runs on the UI
	 * thread and may touch views.
	 */
	Handler handler = new Handler();

	/**
	 * Schedules two tasks on fixed delays. At 2 s the notification descriptor is written, and at 3
	 * s the watcher is registered if that write did not throw. Calling this again before they run
	 * schedules another pair and resets the flag.
	 */
	void writeCCD() {
		isNotificationWritten = false;
		handler.postDelayed(new Runnable() {
			public void run() {
				try {
					// Any exception here leaves the flag false, so the later task skips
					// registration.
					mAndroidService.writeCCDForNotification(mDevice);
					isNotificationWritten = true;
				} catch (Exception e) {
				}
			}
		}, 2000);

		handler.postDelayed(new Runnable() {
			public void run() {
				// Runs 1 s after the write task, and registers the watcher only if that write
				// succeeded.
				if (isNotificationWritten) {
					mAndroidService.registerWatcher();
				}
			}
		}, 3000);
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

	/**
	 * Shows the battery level as the first entry of ParentDecoder.toShortArray followed by a
	 * percent sign; for example, a first entry of 87 shows "87%". It returns false when the
	 * characteristic or its value is missing. It also returns false when reading throws, and then
	 * restores the default battery text.
	 */
	boolean populateBatteryValues() {
		boolean isCharReadable = false;
		try {
			if (mAndroidService != null) {
				BluetoothLEClientChar batteryChar = mAndroidService.getBatteryChar(mDevice, BatteryLevel_UUID);
				if (batteryChar == null) {
					return isCharReadable;
				}
				byte[] batteryValue = batteryChar.getCharVaule();
				if (batteryValue == null) {
					return isCharReadable;
				}
				short[] batteryLevelVal = ParentDecoder.toShortArray(batteryChar.getCharVaule());
				mBatteryLevel.setText(batteryLevelVal[0] + "%");
			}
			isCharReadable = true;
		} catch (Exception e) {
			mBatteryLevel.setText(mContext.getString(R.string.battery_default_value));
		}
		return isCharReadable;
	}

	/**
	 * Decodes the current measurement with WeightScaleDecoder into the weight text. It shows a
	 * toast each time the decoder reports the weight as stable, so repeated stable readings repeat
	 * the toast. Without a characteristic or value nothing changes.
	 */
	private void populateWSValues() {
		try {
			BluetoothLEClientChar charac = mAndroidService.getWSChar(mDevice, WS_Measurement);
			if (charac != null) {
				if (charac.getCharVaule() != null) {
					String reading = WeightScaleDecoder.decodeWSValue(charac.getCharVaule());
					mWeightScaleValue.setText(reading);
					boolean isWeightStabilized = WeightScaleDecoder.isWeightStabilized(charac.getCharVaule());
					if (isWeightStabilized) {
						Toast.makeText(mContext, "Weight Value is stable", Toast.LENGTH_LONG).show();
					}
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonWSConnect:
			if (mDevice != null) {
				// Bond and connection state are read fresh from the device and the service, not
				// taken from earlier broadcasts.
				mDeviceBondState = mDevice.getBondState();
				mDeviceConnectionState = mAndroidService.getProfileState();
			}
			if (mDevice == null) {
				mBluetoothAdapter.cancelDiscovery();
				Intent newIntent = new Intent(BLEWeightScaleActivity.this, DeviceDiscoveryListActivity.class);
				startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);
			} else if (mDeviceBondState == BluetoothDevice.BOND_NONE) {
				mDevice.createBond();
				mProgressBar.setVisibility(View.VISIBLE);
			} else if (mDeviceConnectionState == BluetoothProfile.STATE_CONNECTED) {
				// Notifications are stopped before the link is dropped. The disconnected broadcast
				// then restores the idle view.
				mAndroidService.unregisterWatcher();
				mAndroidService.disconnectLEDevice(mDevice);
				mProgressBar.setVisibility(View.VISIBLE);

			} else if (mDeviceConnectionState == BluetoothProfile.STATE_CONNECTING) {
				mAndroidService.connectLEDevice(mDevice);
			} else if (mDeviceBondState == BluetoothDevice.BOND_BONDED && mDeviceConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
				mAndroidService.connectLEDevice(mDevice);
				mProgressBar.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.buttonRemoveWSBond:
			// A bonded sensor is unpaired at once when disconnected, or after the disconnect
			// broadcast when connected; any other connection state only shows a warning. A sensor
			// that is not bonded is simply forgotten.
			if (mDevice != null) {
				mDeviceBondState = mDevice.getBondState();
			}
			if (mDevice != null && mDeviceBondState == BluetoothDevice.BOND_BONDED) {
				if (mDeviceConnectionState == BluetoothProfile.STATE_CONNECTED) {
					// Bond is removed once the disconnect broadcast arrives
					mProgressBar.setVisibility(View.VISIBLE);
					mIsRemoveBondPressed = true;
					mAndroidService.disconnectLEDevice(mDevice);
				} else if (mDeviceConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
					mProgressBar.setVisibility(View.VISIBLE);
					removeBond();
				} else {
					showAlertBox("Connection Unstable", "Please restart Phone and try again to remove sensor.");
				}
			} else if (mDevice != null && mDeviceBondState == BluetoothDevice.BOND_NONE) {
				defaultWSUI();
				mDevice = null;
			}
			break;
		}
	}

	/**
	 * Puts the placeholder texts from string resources back into the name, battery and weight
	 * views.
	 */
	private void defaultWSUI() {
		mSensorName.setText(mContext.getString(R.string.ws_header_text));
		mBatteryLevel.setText(mContext.getString(R.string.battery_default_value));
		mWeightScaleValue.setText(mContext.getString(R.string.ws_default_value));
	}

	/**
	 * The remove button stays disabled until the removal fails or the delayed check runs. Only if
	 * that check sees the bond gone are mDevice and the screen cleared.
	 */
	private void removeBond() {
		mRemovePairButton.setEnabled(false);
		boolean removed = mDevice.removeBond();
		if (removed) {
			// A true result only means the request was accepted, so the bond state is checked
			// again 3 s later before anything is cleared.
			handler.postDelayed(new Runnable() {
				public void run() {
					if (mDevice.getBondState() == BluetoothDevice.BOND_NONE) {
						mRemovePairButton.setEnabled(true);
						mProgressBar.setVisibility(View.INVISIBLE);
						defaultWSUI();
						mDeviceBondState = BluetoothDevice.BOND_NONE;
						mDevice = null;
						Toast.makeText(mContext, "Sensor removed successfully!", Toast.LENGTH_LONG).show();
					} else {
						mRemovePairButton.setEnabled(true);
						mProgressBar.setVisibility(View.INVISIBLE);
					}
				}
			}, 3000);
		} else {
			// An immediate failure re-enables the button and hides the progress bar without
			// clearing the sensor.
			mRemovePairButton.setEnabled(true);
			mProgressBar.setVisibility(View.INVISIBLE);
		}
	}
}
