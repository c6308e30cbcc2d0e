/*
 * Helpers that put the Robolectric host into the state the app's screens expect, and that read
 * back what the screens show. A test first calls bluetoothOn, describes devices with device or
 * bonded, and gives them characteristics with sensor. connect binds the screen's service before
 * the screen is built, so the screen's bindService receives that service's binder. Values reach a
 * screen through send, and every helper that acts runs the main looper, so posted work is done
 * before the test reads views.
 */
package com.cydarix.nordicbleapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.bluetoothle.BluetoothLENamespace;
import com.samsung.bluetoothle.SensorStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The Android host's part that Robolectric leaves to the caller: Bluetooth and bound services. */
final class Host {

	private Host() {
	}

	/** Turns the phone's Bluetooth on and clears the sensors of an earlier run. */
	static BluetoothAdapter bluetoothOn() {
		SensorStandIn.reset();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The shadow adapter starts off; if it stays off, the main screen asks the user to turn
		// Bluetooth on.
		shadowOf(adapter).setEnabled(true);
		return adapter;
	}

	/** Creates the service and hands its binder to bindService, as Android does. */
	static <S extends Service> S bindable(Class<S> serviceClass) {
		S service = Robolectric.buildService(serviceClass).create().get();
		// Registers the binder for later bindService calls that name this component, so it must
		// run before the screen binds.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), serviceClass), service.onBind(null));
		return service;
	}

	/** A Bluetooth device with a name and the advertised 16-bit service codes. */
	static BluetoothDevice device(String address, String name, int... services) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		ShadowBluetoothDevice shadow = shadowOf(device);
		shadow.setName(name);
		shadow.setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
		ParcelUuid[] uuids = new ParcelUuid[services.length];
		for (int i = 0; i < services.length; i++) {
			// Each 16-bit code is widened to the full 128-bit UUID form.
			uuids[i] = ParcelUuid.fromString(BluetoothLENamespace.toUuid128StringFormat(services[i]));
		}
		shadow.setUuids(uuids);
		return device;
	}

	/** The device, bonded to the phone. */
	static BluetoothDevice bonded(String address, String name, int... services) {
		BluetoothDevice device = device(address, name, services);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		// The current bonded set is copied and extended, so bonding several devices keeps all of
		// them, and a device bonded twice appears once.
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
		bonded.add(device);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
		return device;
	}

	static String uuid(int code) {
		return BluetoothLENamespace.toUuid128StringFormat(code);
	}

	static byte[] bytes(int... values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			// Keeps the low 8 bits, so 0xFF becomes -1 and values can be written as unsigned
			// bytes.
			bytes[i] = (byte) values[i];
		}
		return bytes;
	}

	/** Gives the sensor at address a characteristic with the given value. */
	static void sensor(String address, int service, int characteristic, int... value) {
		SensorStandIn.add(address, uuid(service), uuid(characteristic), bytes(value));
	}

	/** The sensor sends a value of one of its characteristics; the main looper then runs. */
	static void send(String address, int characteristic, int... value) {
		SensorStandIn.notify(address, uuid(characteristic), bytes(value));
		// idle(0) runs only work that is already due, so delayed steps stay queued.
		idle(0);
	}

	/** Binds the screen's service, opens the screen and presses its Connect button. */
	static <A extends Activity> A connect(Class<A> screenClass, Class<? extends Service> serviceClass, int connectButton) {
		return connected(screenClass, serviceClass, connectButton).get();
	}

	/** As connect, keeping the screen's controller so that a test can close the screen. */
	static <A extends Activity> ActivityController<A> connected(Class<A> screenClass,
			Class<? extends Service> serviceClass, int connectButton) {
		// The service is registered first so the screen finds its binder during setup. The idle
		// after setup lets the bind complete before Connect is pressed.
		bindable(serviceClass);
		ActivityController<A> screen = Robolectric.buildActivity(screenClass).setup();
		idle(0);
		screen.get().findViewById(connectButton).performClick();
		idle(0);
		return screen;
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The resource id of the background the view shows. */
	static int background(Activity screen, int id) {
		// Compares by the resource id the drawable was created from, so a test can match it
		// against an R.drawable value.
		return shadowOf(screen.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/** The resource id of the image the image view shows. */
	static int image(Activity screen, int id) {
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The texts the latest dialog shows. */
	static List<String> dialogTexts() {
		List<String> texts = new ArrayList<String>();
		// Reads from the decor view, so the dialog's title, message and button label all count.
		visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
		return texts;
	}

	/** The cycling decoder keeps its last sample for the whole process; a new process has none. */
	static void freshCyclingDecoder() throws Exception {
		for (String name : new String[] {"mOldWheelRevolutions", "mOldWheelEventTime", "mDistance",
				"mOldCrankRevolutions", "mOldCrankEventTime"}) {
			Field field = CyclingDecoder.class.getDeclaredField(name);
			field.setAccessible(true);
			// mDistance gets a boxed Double and the rest a boxed Integer. Field.set unwraps these
			// and may widen them, but it throws if a field's type would need narrowing.
			field.set(null, name.equals("mDistance") ? (Object) 0.0 : (Object) 0);
		}
	}

	/** Runs the main looper for the given time, as it passes on a phone. */
	static void idle(long millis) {
		// Moves the clock forward by millis and runs every task due by then; with 0, only tasks
		// already due run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The texts of the visible text views under view, in layout order. */
	static void visibleTexts(View view, List<String> texts) {
		// A hidden or gone view hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons are text views too, so their labels count. Empty texts are left out, so an empty
		// field adds nothing to the list.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				visibleTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
