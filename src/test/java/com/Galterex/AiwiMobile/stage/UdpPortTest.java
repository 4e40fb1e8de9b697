/*
 * Changes the PC's UDP port on a connected Control and checks that readings still arrive
 * afterwards.
 */
package com.Galterex.AiwiMobile.stage;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 13: after the PC's UDP port change, UDP goes to the new port (the PC listens there alone). */
@RunWith(RobolectricTestRunner.class)
public class UdpPortTest extends ControlSupport {

	@Test
	public void laterUdpGoesToTheNewPort() throws Exception {
		pc.command("udpport 50001");
		// Running 300 ms and clearing drops whatever reached the PC before the change took effect.
		device.run(300);
		pc.clearReceived();
		assertNotNull(expect("ACCELEROMETER"));
	}
}
