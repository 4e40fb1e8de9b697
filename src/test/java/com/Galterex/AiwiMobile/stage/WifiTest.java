/*
 * Calls Lobby.onActivityResult directly with a SCAN_RESULT extra, as a scanner would return it,
 * and reads Robolectric's WifiManager shadow. Wi-Fi is turned off first, so finding it on
 * afterwards shows the app enabled it.
 */
package com.Galterex.AiwiMobile.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Device;

/** Job 16: a scanned "ssid,password,type" joins that network; other data does nothing. */
@RunWith(RobolectricTestRunner.class)
public class WifiTest {

	@Test
	public void scanResultAddsAndEnablesTheNetwork() {
		Device device = new Device(System.out);
		device.open(new Intent(RuntimeEnvironment.getApplication(), Lobby.class));
		Lobby lobby = (Lobby) device.current();
		WifiManager wifi = (WifiManager) lobby.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);

		lobby.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "not a network"));
		device.run(300);
		// The 300 ms run gives the app time to act, so an empty list means the bad text added
		// nothing.
		assertEquals(0, wifi.getConfiguredNetworks().size());

		lobby.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "HomeNet,secret123,WPA"));
		WifiConfiguration network = device.waitFor(
				() -> wifi.getConfiguredNetworks().isEmpty() ? null : wifi.getConfiguredNetworks().get(0), 3000);
		assertNotNull(network);
		// WifiConfiguration holds the SSID and the preSharedKey in double quotes, so the plain
		// scanned values come back quoted.
		assertEquals("\"HomeNet\"", network.SSID);
		assertEquals("\"secret123\"", network.preSharedKey);
		assertTrue(wifi.isWifiEnabled());
		// The shadow records the last enabled network as a pair whose first value is its network
		// id.
		assertEquals(network.networkId, shadowOf(wifi).getLastEnabledNetwork().first.intValue());
	}
}
