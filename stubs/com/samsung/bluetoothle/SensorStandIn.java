/*
 * Stand-in for the sensors (the BLE devices) behind the vendor BLE SDK, for the start and the
 * tests only: a small in-memory model of each sensor's characteristics, range and signal.
 */
package com.samsung.bluetoothle;

import android.bluetooth.BluetoothProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SensorStandIn {

	static final class Attribute {
		final String serviceUuid;
		final String charUuid;
		byte[] value;
		byte[] clientConfig;

		Attribute(String serviceUuid, String charUuid, byte[] value) {
			this.serviceUuid = serviceUuid;
			this.charUuid = charUuid;
			this.value = value;
		}
	}

	static final class Sensor {
		final List<Attribute> attributes = new ArrayList<Attribute>();
		final Map<String, byte[]> writes = new HashMap<String, byte[]>();
		Integer rssi = null;
		boolean inRange = true;
	}

	private static final Map<String, Sensor> sSensors = new HashMap<String, Sensor>();
	/** Profiles registered by the app, which the sensors' events reach. */
	static final List<BluetoothLEClientProfile> sProfiles = new ArrayList<BluetoothLEClientProfile>();

	private SensorStandIn() {
	}

	/**
	 * Gives the sensor at address a characteristic; adding it again replaces it and forgets what
	 * the app wrote to it.
	 */
	public static void add(String address, String serviceUuid, String charUuid, byte[] value) {
		Sensor sensor = sSensors.get(address);
		if (sensor == null) {
			sensor = new Sensor();
			sSensors.put(address, sensor);
		}
		Attribute old = find(sensor, serviceUuid, charUuid);
		if (old != null) {
			sensor.attributes.remove(old);
		}
		sensor.writes.remove(charUuid);
		sensor.attributes.add(new Attribute(serviceUuid, charUuid, value));
	}

	/**
	 * The sensor sends a new value: it reaches each connected app service that has its watcher
	 * registered, where the app switched the characteristic's notifications or indications on.
	 */
	public static void notify(String address, String charUuid, byte[] value) {
		Sensor sensor = sSensors.get(address);
		for (Attribute attribute : sensor.attributes) {
			if (!attribute.charUuid.equals(charUuid)) {
				continue;
			}
			attribute.value = value.clone();
			if (attribute.clientConfig == null || (attribute.clientConfig[0] & 0x03) == 0) {
				continue;
			}
			for (BluetoothLEClientProfile profile : new ArrayList<BluetoothLEClientProfile>(sProfiles)) {
				if (!address.equals(profile.address()) || profile.getLEProfileState() != BluetoothProfile.STATE_CONNECTED) {
					continue;
				}
				for (BluetoothLEClientService service : profile.mServices) {
					if (service.mServiceUuid.equals(attribute.serviceUuid)) {
						service.deliver(address, charUuid, attribute.value);
					}
				}
			}
		}
	}

	/** The raw bytes the app last wrote to this characteristic's value, or null. */
	public static byte[] lastWrite(String address, String charUuid) {
		Sensor sensor = sSensors.get(address);
		return sensor == null ? null : sensor.writes.get(charUuid);
	}

	public static void setRssi(String address, int dBm) {
		sSensors.get(address).rssi = dBm;
	}

	/** Out of range, a connected profile loses its link; back in range, a pending connect completes. */
	public static void setInRange(String address, boolean inRange) {
		sSensors.get(address).inRange = inRange;
		for (BluetoothLEClientProfile profile : new ArrayList<BluetoothLEClientProfile>(sProfiles)) {
			if (!address.equals(profile.address())) {
				continue;
			}
			if (!inRange && profile.getLEProfileState() == BluetoothProfile.STATE_CONNECTED) {
				profile.loseLink();
			} else if (inRange && profile.getLEProfileState() == BluetoothProfile.STATE_CONNECTING) {
				profile.completeConnection();
			}
		}
	}

	public static void reset() {
		sSensors.clear();
		sProfiles.clear();
	}

	/** The sensor at address while it is in range, else null. */
	static Sensor reachable(String address) {
		Sensor sensor = sSensors.get(address);
		return sensor != null && sensor.inRange ? sensor : null;
	}

	/** A write from the app: the value itself, or its client configuration descriptor. */
	static boolean write(BluetoothLEClientChar clientChar, byte[] bytes, boolean clientConfig) {
		Sensor sensor = reachable(clientChar.mAddress);
		Attribute attribute = sensor == null ? null : find(sensor, clientChar.mServiceUuid, clientChar.getCharUUID());
		if (attribute == null || bytes == null) {
			return false;
		}
		if (clientConfig) {
			attribute.clientConfig = bytes.clone();
		} else {
			attribute.value = bytes.clone();
			sensor.writes.put(attribute.charUuid, bytes.clone());
		}
		return true;
	}

	private static Attribute find(Sensor sensor, String serviceUuid, String charUuid) {
		for (Attribute attribute : sensor.attributes) {
			if (attribute.serviceUuid.equals(serviceUuid) && attribute.charUuid.equals(charUuid)) {
				return attribute;
			}
		}
		return null;
	}
}
