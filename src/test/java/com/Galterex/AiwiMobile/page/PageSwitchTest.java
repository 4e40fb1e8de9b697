/*
 * Drags the touch pad's slider bar a short way and a long way, then drags the keyboard's bar back,
 * checking each SWITCHVIEW sent and which page then takes taps.
 */
package com.Galterex.AiwiMobile.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.Galterex.AiwiMobile.stage.ControlSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 9: dragging the slider bar moves between pages; the strip snaps to the nearer page and tells the PC. */
@RunWith(RobolectricTestRunner.class)
public class PageSwitchTest extends ControlSupport {

	@Test
	public void sliderDragSnapsToTheNearerPageAndSendsItsId() {
		// Less than half a page: back to the touch pad.
		device.touch(300, 455, 200, 455);
		assertEquals("view 0, ok 1", expect("SWITCHVIEW").text);
		tap(160, 200);
		assertNotNull(expect("TOUCH"));

		// More than half a page: the keyboard page, whose keys now take the taps.
		device.touch(300, 455, 100, 455);
		assertEquals("view 1, ok 1", expect("SWITCHVIEW").text);
		device.run(1000);
		pc.clearReceived();
		tap(30, 290);
		assertEquals('q', expect("KEYBOARD").data.get(0));

		// And back by the keyboard's own slider bar.
		device.touch(20, 250, 300, 250);
		assertEquals("view 0, ok 1", expect("SWITCHVIEW").text);
		device.run(1000);
		pc.clearReceived();
		tap(160, 200);
		assertNotNull(expect("TOUCH"));
	}
}
