/*
 * Slides to the keyboard page and taps two keys, then turns string mode on, types and sends text,
 * and checks the hidden Send button and the soft keyboard's visibility.
 */
package com.Galterex.AiwiMobile.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import com.Galterex.AiwiMobile.stage.ControlSupport;
import com.Galterex.AiwiMobile.stage.Screens;
import com.Galterex.AiwiMobile.ui.SoftKeyboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 8: the keyboard page sends keys; in string mode the text box and Send send a string. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest extends ControlSupport {

	@Test
	public void keysSendKeyboardMessagesAndStringModeSendsText() throws Exception {
		// Dragging the slider bar at y 455 from x 300 to 20 reaches the keyboard page.
		device.touch(300, 455, 20, 455);
		assertEquals("view 1, ok 1", expect("SWITCHVIEW").text);
		device.run(1000);
		tap(30, 290);
		// The key's character is the first data byte: q at (30, 290), space at (160, 442).
		assertEquals('q', expect("KEYBOARD").data.get(0));
		tap(160, 442);
		assertEquals(' ', expect("KEYBOARD").data.get(0));

		pc.command("stringmode on");
		device.run(500);
		tap(160, 100);
		device.type("hello");
		tap(100, 172);
		// The string goes out wrapped in quotes.
		assertEquals("\"hello\"", expect("STRING").text);
		// With no text left, Send is hidden, and a touch where it lies reaches the panel.
		pc.clearReceived();
		tap(100, 172);
		assertNotNull(expect("TOUCH"));

		// Hidden and shown again in string mode, the page keeps the soft keyboard away.
		KeyboardView keyboard = Screens.views(control.getWindow().getDecorView(), KeyboardView.class).get(0);
		keyboard.setVisible(false);
		keyboard.setVisible(true);
		assertEquals(View.INVISIBLE, Screens.views(keyboard, SoftKeyboard.class).get(0).getVisibility());
	}
}
