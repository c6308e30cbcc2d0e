/*
 * Shows a picker of Bluetooth devices and returns the chosen one's address to the screen that
 * started it. onCreate fills mDevices with the bonded devices, registers mReceiver and starts a
 * scan. Each found broadcast adds the device to mDevices and its signal to mRssi, and the adapter
 * redraws its rows from both. A row tap stops the scan and finishes with RESULT_OK, Cancel
 * finishes with RESULT_CANCELED, and onDestroy stops the scan and unregisters the receiver that
 * onCreate registered.
 */
package com.cydarix.nordicbleapp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Lists the bonded devices and those found by a scan. A tap returns the device's address under
 * BluetoothDevice.EXTRA_DEVICE; Cancel returns nothing.
 */
public class DeviceDiscoveryListActivity extends ParentActivity {

	private TextView mTitle;
	/**
	 * Backs the list adapter: bonded devices first, then found devices in the order they arrive. A
	 * position in this list is the row position that getView and the tap handler use.
	 */
	private final ArrayList<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
	/** RSSI in dBm of each device the scan reported, by address. */
	private final Map<String, Short> mRssi = new HashMap<String, Short>();
	/**
	 * Read once in onCreate. getView tests each row against it for the Paired mark, so it must be
	 * set before the list first lays out.
	 */
	private Set<BluetoothDevice> mBondedDevices;
	private ArrayAdapter<BluetoothDevice> mListAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_discovery_list);
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		mTitle = (TextView) findViewById(R.id.title_devices);
		findViewById(R.id.btn_cancel).setOnClickListener(this);

		mListAdapter = new ArrayAdapter<BluetoothDevice>(this, R.layout.device_element, mDevices) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = getLayoutInflater().inflate(R.layout.device_element, parent, false);
				BluetoothDevice device = mDevices.get(position);
				// A bonded device the scan has not reported has no entry here, so its RSSI text
				// stays empty.
				Short rssi = mRssi.get(device.getAddress());
				((TextView) row.findViewById(R.id.name)).setText(device.getName());
				((TextView) row.findViewById(R.id.address)).setText(device.getAddress());
				((TextView) row.findViewById(R.id.rssi)).setText(rssi == null ? "" : rssi + " dBm");
				row.findViewById(R.id.paired).setVisibility(mBondedDevices.contains(device) ? View.VISIBLE : View.GONE);
				return row;
			}
		};
		ListView listView = (ListView) findViewById(R.id.new_devices);
		listView.setEmptyView(findViewById(R.id.empty));
		listView.setAdapter(mListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mBluetoothAdapter.cancelDiscovery();
				Intent result = new Intent();
				result.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevices.get(position).getAddress());
				setResult(RESULT_OK, result);
				finish();
			}
		});

		mBondedDevices = mBluetoothAdapter.getBondedDevices();
		// Bonded devices are listed even when they are out of range.
		mDevices.addAll(mBondedDevices);
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// The receiver is registered before the scan starts, so no found broadcast is lost.
		registerReceiver(mReceiver, filter);
		// If the scan does not start, the title keeps its layout text.
		if (mBluetoothAdapter.startDiscovery()) {
			mTitle.setText(R.string.scanning);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mBluetoothAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_cancel) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// This runs on every report, so the RSSI is refreshed each time. A broadcast
				// without an RSSI stores Short.MIN_VALUE, which the row shows as -32768 dBm.
				mRssi.put(device.getAddress(), intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE));
				// BluetoothDevice equality compares addresses, so a device reported again keeps a
				// single row.
				if (!mDevices.contains(device)) {
					mDevices.add(device);
				}
				mListAdapter.notifyDataSetChanged();
			} else {
				// Only ACTION_DISCOVERY_FINISHED also passes the filter, so any other action here
				// means the scan has ended.
				mTitle.setText(R.string.select_device);
			}
		}
	};
}
