/*
 * Walks one Device through Lobby, Setting and Control using PcClient connections: a wrong PIN is
 * refused, the stored one lets a PC in and opens Control, closing that PC returns to the same
 * Lobby, and a second PC can then connect. broadcastState reads the state Lobby broadcasts, 1
 * while connected and 0 while waiting. The last step leaves through the options menu.
 */
package com.Galterex.AiwiMobile.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;

import com.Galterex.AiwiMobile.Connection.MessageManager;
import com.Galterex.AiwiMobile.R;
import com.Galterex.Framework.Utility.ProjectConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Device;
import stubs.PcClient;

/**
 * Jobs 5 (end), 6 and 14: Lobby shows and checks the PIN set in Setting, the PC connects with it,
 * Control opens, and a lost connection goes back to Lobby.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

	private static int broadcastState(PcClient pc, int wanted) throws Exception {
		int state = -1;
		// Reads up to six broadcasts, waiting up to 3 s for each, and returns the last state seen,
		// which is the wanted one unless none matched.
		for (int i = 0; i < 6 && state != wanted; i++)
			state = pc.receiveBroadcast(3000).state;
		return state;
	}

	@Test
	public void rightPinOpensControlAndALostConnectionReturnsToLobby() throws Exception {
		Device device = new Device(System.out);
		Screens.openLobby(device);
		Activity lobby = device.current();
		device.touch(160, 440, 160, 440);
		device.touch(45, 250, 45, 190);
		device.run(1500);
		device.touch(160, 440, 160, 440);
		// Waits until the very same Lobby instance is back in front.
		assertNotNull(device.waitFor(() -> device.current() == lobby, 3000));
		// 0000 is only the default for a missing key, so a different value shows that a PIN was
		// stored.
		String pin = lobby.getSharedPreferences(ProjectConfig.SETTING_FILE, Context.MODE_PRIVATE)
				.getString(ProjectConfig.SETTING_FLAG.SETTING_PINCODE.name(), "0000");
		assertNotEquals("0000", pin);
		assertTrue(Screens.texts(lobby.getWindow().getDecorView()).contains(pin));

		// With a wrong PIN, CONNECT carries 0 and the device stays on Lobby.
		PcClient pc = Screens.findAndConnect("0");
		assertEquals(0, pc.expect("CONNECT", 5000).data.get(0));
		device.run(300);
		assertEquals(lobby, device.current());

		pc.command("pin " + pin);
		assertEquals(1, pc.expect("CONNECT", 5000).data.get(0));
		// The sensor list is sorted first, so the order in which the phone sends it doesn't
		// matter.
		assertEquals("acc;gyro;mr;", sorted(pc.expect("SENSOR_LIST", 5000).text));
		assertTrue(pc.expect("EXTINFO", 5000).text.contains(";Android;"));
		assertNotNull(pc.expect("SCREENRESOLUTION", 5000));
		assertNotNull(device.waitFor(() -> device.current() instanceof Control, 5000));
		assertNotNull(pc.expect("ACCELEROMETER", 5000));
		assertEquals(1, broadcastState(pc, 1));

		// The PC goes away: Control closes and Lobby waits for the next PC.
		Activity control = device.current();
		pc.close();
		assertNotNull(device.waitFor(() -> device.current() == lobby, 5000));
		// Control must be finishing, not merely hidden behind Lobby.
		assertTrue(control.isFinishing());
		PcClient next = new PcClient(System.out);
		assertEquals(0, broadcastState(next, 0));
		device.run(300);
		assertTrue(Screens.texts(lobby.getWindow().getDecorView()).contains(lobby.getString(R.string.str_tip_pc)));
		// ... and takes it: the next PC connects with the PIN and gets Control again.
		next.close();
		next = Screens.findAndConnect(pin);
		assertEquals(1, next.expect("CONNECT", 5000).data.get(0));
		assertNotNull(device.waitFor(() -> device.current() instanceof Control, 5000));
		next.close();
		assertNotNull(device.waitFor(() -> device.current() == lobby, 5000));

		// Back opens the menu; its Exit item ends the app (Lobby is not destroyed here: that ends the process).
		lobby.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(lobby.getString(R.string.str_menu_button_exit),
				shadowOf(lobby).getOptionsMenu().findItem(0).getTitle().toString());
		shadowOf(lobby).clickMenuItem(0);
		assertTrue(lobby.isFinishing());
		// Exit both finishes Lobby and marks the MessageManager singleton for termination.
		assertTrue(MessageManager.singleton().isNeedTermination());
	}

	private static String sorted(String list) {
		// split drops the trailing empty item, so "mr;acc;gyro;" gives three items, which become
		// "acc;gyro;mr;" once sorted and the last ";" is added back.
		String[] items = list.split(";");
		java.util.Arrays.sort(items);
		return String.join(";", items) + ";";
	}
}
