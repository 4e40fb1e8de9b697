/*
 * Opens Lobby directly, listens as a PC for its broadcast and then reads the visible texts of its
 * window. It then taps the Info and Setting buttons in turn, closing Info by hand so that Lobby is
 * on top again for the second tap.
 */
package com.Galterex.AiwiMobile.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.Galterex.AiwiMobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubs.Device;
import stubs.PcClient;

/** Job 3: Lobby shows who and where the phone is, and broadcasts its TCP port; its buttons open Info and Setting. */
@RunWith(RobolectricTestRunner.class)
public class LobbyTest {

	@Test
	public void showsThePhoneAndBroadcastsItsServer() throws Exception {
		Device device = new Device(System.out);
		device.open(new Intent(RuntimeEnvironment.getApplication(), Lobby.class));
		Activity lobby = device.current();
		// This PcClient only listens and never connects, so the broadcast is read as Lobby sends
		// it with no PC attached.
		PcClient.Broadcast broadcast = new PcClient(System.out).receiveBroadcast(10000);
		assertEquals(54321, broadcast.tcpPort);
		assertEquals(0, broadcast.state);
		assertEquals(Build.MODEL, broadcast.name);

		// The texts appear after Lobby starts, so the test waits until the PC tip is shown and
		// then checks the rest against that same list.
		List<String> texts = device.waitFor(() -> {
			List<String> shown = Screens.texts(lobby.getWindow().getDecorView());
			return shown.contains(lobby.getString(R.string.str_tip_pc)) ? shown : null;
		}, 5000);
		assertTrue(texts.contains(lobby.getString(R.string.lobbystage_register_userid_is_not_exist)));
		assertTrue(texts.contains(Build.MODEL));
		assertTrue(texts.contains("10.77.0.2"));
		assertTrue(texts.contains("0000"));

		// Info at the top right, PIN Setting at the bottom (320x480 design at scale 320/320)
		device.touch(280, 20, 280, 20);
		assertEquals(Info.class, device.current().getClass());
		device.current().finish();
		// Running 100 ms lets Info's finish take effect, so Lobby is current again before the next
		// tap.
		device.run(100);
		device.touch(160, 440, 160, 440);
		assertEquals(Setting.class, device.current().getClass());
	}
}
