/*
 * Opens the main screen with Bluetooth on, runs the pending work, and prints the main screen's
 * visible texts and the latest dialog's texts. It asserts nothing, so it fails only if a call
 * throws.
 */
package com.cydarix.nordicbleapp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: opens the launcher screen with Bluetooth on, as a user opens the app, and prints what
 * the main screen and the disclaimer dialog show. Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() {
		Host.bluetoothOn();
		NordicMainActivity main = Robolectric.buildActivity(NordicMainActivity.class).setup().get();
		Host.idle(0);
		List<String> screen = new ArrayList<String>();
		Host.visibleTexts(main.getWindow().getDecorView(), screen);
		System.out.println("Main screen: " + screen);
		System.out.println("Dialog: " + Host.dialogTexts());
	}
}
