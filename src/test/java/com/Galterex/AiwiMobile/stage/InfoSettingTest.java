/*
 * Opens Info and Setting directly by intent on a fresh Device and drives them with taps. The PIN
 * is read back from the app's shared preferences under the SETTING_PINCODE key, so the tests check
 * what was stored, not what was shown.
 */
package com.Galterex.AiwiMobile.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.Galterex.AiwiMobile.R;
import com.Galterex.Framework.Utility.ProjectConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

import stubs.Device;

/** Jobs 4 and 5: the help page and the PIN setting. */
@RunWith(RobolectricTestRunner.class)
public class InfoSettingTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void infoShowsTheHelpPageAndBackClosesIt() throws Exception {
		Device device = new Device(System.out);
		device.open(new Intent(app, Info.class));
		Activity info = device.current();
		// The help page is the first WebView in the window, and Robolectric records the URL it was
		// asked to load instead of rendering it.
		String url = shadowOf(Screens.views(info.getWindow().getDecorView(), WebView.class).get(0)).getLastLoadedUrl();
		assertEquals(app.getString(R.string.info_htm_url), url);
		// The URL is an android_asset one, so removing that prefix leaves the path that
		// AssetManager.open expects.
		try (InputStream page = app.getAssets().open(url.substring("file:///android_asset/".length()))) {
			assertTrue(new String(page.readAllBytes()).contains("PIN"));
		}
		// The tap at (30, 20) is the spot these tests use as back.
		device.touch(30, 20, 30, 20);
		assertTrue(info.isFinishing());
	}

	private String savedPin() {
		return app.getSharedPreferences(ProjectConfig.SETTING_FILE, Context.MODE_PRIVATE)
				.getString(ProjectConfig.SETTING_FLAG.SETTING_PINCODE.name(), null);
	}

	/** Drags the first digit chooser up by a little more than one row, and lets it settle. */
	private Activity openSettingAndTurnFirstDigit(Device device) {
		device.open(new Intent(app, Setting.class));
		device.touch(45, 250, 45, 190);
		// The 1500 ms run lets the chooser stop before the next tap, so the saved digit is the one
		// it came to rest on.
		device.run(1500);
		return device.current();
	}

	@Test
	public void doneSavesTheChosenPin() {
		Device device = new Device(System.out);
		Activity setting = openSettingAndTurnFirstDigit(device);
		device.touch(160, 440, 160, 440);
		assertTrue(setting.isFinishing());
		String pin = savedPin();
		assertEquals(4, pin.length());
		// Only the first digit was turned, so it must differ from 0 while the other three stay 0.
		assertNotEquals('0', pin.charAt(0));
		assertEquals("000", pin.substring(1));
	}

	@Test
	public void backKeepsTheSavedPin() {
		// commit() writes synchronously, so the old PIN is stored before Setting opens.
		app.getSharedPreferences(ProjectConfig.SETTING_FILE, Context.MODE_PRIVATE).edit()
				.putString(ProjectConfig.SETTING_FLAG.SETTING_PINCODE.name(), "4321").commit();
		Device device = new Device(System.out);
		Activity setting = openSettingAndTurnFirstDigit(device);
		device.touch(30, 20, 30, 20);
		assertTrue(setting.isFinishing());
		assertEquals("4321", savedPin());
	}

	@Test
	public void backWhileADigitStillMovesClosesSetting() {
		Device device = new Device(System.out);
		device.open(new Intent(app, Setting.class));
		Activity setting = device.current();
		device.touch(45, 250, 45, 190);
		// Back comes straight after the drag with no run in between, so the digit is still moving
		// when Setting is asked to close.
		device.touch(30, 20, 30, 20);
		device.run(500);
		// isDestroyed, not just isFinishing, shows that the close went all the way through while
		// the motion was still pending.
		assertTrue(setting.isDestroyed());
	}
}
