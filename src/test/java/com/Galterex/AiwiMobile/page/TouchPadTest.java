/*
 * Taps the touch pad's panel and each of its five buttons, drags across the panel and sends one
 * touch with a large time, reading fields off each TOUCH and KEYMAP message.
 */
package com.Galterex.AiwiMobile.page;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;

import com.Galterex.AiwiMobile.stage.ControlSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PcClient;

/** Job 7: the touch pad's panel sends touches, its buttons send key maps pressed and released. */
@RunWith(RobolectricTestRunner.class)
public class TouchPadTest extends ControlSupport {

	@Test
	public void panelSendsTouchesAndButtonsSendKeyMaps() {
		tap(160, 200);
		PcClient.Received touch = expect("TOUCH");
		assertEquals(1, touch.data.get(0));
		// x comes back 3 less than the tap, 160 as 157, while y stays 200; the drag below ends its
		// moves at 127 for x 130 in the same way.
		assertEquals(157, touch.data.getShort(1 + 12));
		assertEquals(200, touch.data.getShort(1 + 14));

		// mouse left, mouse right, esc, space, enter: key map slots 0, 1, 2, 3, 4
		int[][] buttons = { { 80, 380 }, { 240, 380 }, { 160, 420 }, { 40, 420 }, { 280, 420 } };
		for (int slot = 0; slot < buttons.length; slot++) {
			tap(buttons[slot][0], buttons[slot][1]);
			PcClient.Received down = expect("KEYMAP");
			// In KEYMAP, the short at 8 is view 0, byte 22 is the slot, byte 23 is the state, and
			// byte 10 + slot is that slot's own flag.
			assertEquals(0, down.data.getShort(8));
			assertEquals(slot, down.data.get(22));
			assertEquals(1, down.data.get(23));
			assertEquals(1, down.data.get(10 + slot));
			PcClient.Received up = expect("KEYMAP");
			assertEquals(slot, up.data.get(22));
			assertEquals(0, up.data.get(23));
			assertEquals(0, up.data.get(10 + slot));
		}

		// A diagonal drag, x growing as y shrinks, is reported as the finger goes.
		device.touch(100, 150, 130, 120);
		int lastMoveX = -1;
		// Reads TOUCH messages until the byte at 1 + 16 is 3, keeping the last x seen before it.
		for (PcClient.Received message; (message = expect("TOUCH")).data.get(1 + 16) != 3;)
			lastMoveX = message.data.getShort(1 + 12);
		assertEquals(127, lastMoveX);

		// Days after the device started, a touch's time still goes out to the millisecond.
		long down = 259_200_123L;
		View root = control.getWindow().getDecorView();
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 160, 200, 0));
		// A down time of 259_200_123 ms goes out as a double of seconds, 259200.123, three days
		// after start.
		assertEquals(259200.123, expect("TOUCH").data.getDouble(1 + 4), 1e-9);
		root.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 160, 200, 0));
	}
}
