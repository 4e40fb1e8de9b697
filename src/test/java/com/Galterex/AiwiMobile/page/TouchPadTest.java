package com.Galterex.AiwiMobile.page;

import static org.junit.Assert.assertEquals;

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
		assertEquals(157, touch.data.getShort(1 + 12));
		assertEquals(200, touch.data.getShort(1 + 14));

		// mouse left, mouse right, esc, space, enter: key map slots 0, 1, 2, 3, 4
		int[][] buttons = { { 80, 380 }, { 240, 380 }, { 160, 420 }, { 40, 420 }, { 280, 420 } };
		for (int slot = 0; slot < buttons.length; slot++) {
			tap(buttons[slot][0], buttons[slot][1]);
			PcClient.Received down = expect("KEYMAP");
			assertEquals(0, down.data.getShort(8));
			assertEquals(slot, down.data.get(22));
			assertEquals(1, down.data.get(23));
			assertEquals(1, down.data.get(10 + slot));
			PcClient.Received up = expect("KEYMAP");
			assertEquals(slot, up.data.get(22));
			assertEquals(0, up.data.get(23));
			assertEquals(0, up.data.get(10 + slot));
		}
	}
}
