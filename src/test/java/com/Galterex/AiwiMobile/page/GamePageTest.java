package com.Galterex.AiwiMobile.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.Galterex.AiwiMobile.stage.ControlSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubs.PcClient;

/**
 * Job 10: the PC's configure view makes the phone request what it lacks, the returned images are
 * stored and the game page shows their buttons; remove view goes back to the touch pad.
 */
@RunWith(RobolectricTestRunner.class)
public class GamePageTest extends ControlSupport {

	private String requestAfter(String command) throws Exception {
		pc.clearReceived();
		pc.command(command);
		PcClient.Received request = expect("REQUESTVIEW", 2000);
		return request == null ? null : request.text;
	}

	@Test
	public void configuredViewIsRequestedStoredShownAndRemoved() throws Exception {
		assertEquals("view 2, date 7, buttons 0 1 2", requestAfter("view 2 7 3"));
		assertEquals("view 2, ok 1", expect("SWITCHVIEW").text);
		File files = control.getFilesDir();
		assertTrue(new File(files, "view_2.bmp").exists());
		assertTrue(new File(files, "button_off_200.bmp").exists());
		assertTrue(new File(files, "button_on_202.bmp").exists());

		device.run(500);
		pc.clearReceived();
		tap(50, 80);
		PcClient.Received down = expect("KEYMAP");
		assertEquals(2, down.data.getShort(8));
		assertEquals(0, down.data.get(22));
		assertEquals(1, down.data.get(23));
		assertEquals(0, expect("KEYMAP").data.get(23));

		// Same date numbers and stored images: nothing is requested again.
		assertNull(requestAfter("view 2 7 3"));
		// A new button: only that button is asked for.
		assertEquals("view 0, date 0, buttons 3", requestAfter("view 2 7 4"));
		// A new date number: the view and its buttons are asked for again.
		assertEquals("view 2, date 0, buttons 0 1 2 3", requestAfter("view 2 9 4"));

		device.run(1000);
		pc.clearReceived();
		pc.command("remove 2");
		assertEquals("view 0, ok 1", expect("SWITCHVIEW").text);
		device.run(1000);
		pc.clearReceived();
		tap(50, 80);
		assertNotNull(expect("TOUCH"));
	}
}
