/*
 * Feeds accelerometer values into the running Control and counts the readings the PC gets over set
 * spans, first at the rate from ControlSupport and then at a higher one. Merge commands follow,
 * each checked by the first message of its type.
 */
package com.Galterex.AiwiMobile.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PcClient;

/** Job 11: accelerometer readings reach the PC at its rate; merge motion sends merged lists. */
@RunWith(RobolectricTestRunner.class)
public class SensorTest extends ControlSupport {

	private int countIn(String type, long millis) {
		// Clearing first means only messages from this span are counted, and the loop stops at the
		// first 1 ms poll that finds none.
		pc.clearReceived();
		device.run(millis);
		int count = 0;
		try {
			while (pc.expect(type, 1) != null)
				count++;
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		return count;
	}

	@Test
	public void readingsArriveScaledAtThePcRateAndMerged() throws Exception {
		device.sensor(Sensor.TYPE_ACCELEROMETER, 5f, -30f, 9.81f);
		PcClient.Received reading = expect("ACCELEROMETER");
		// The three values are read as doubles at byte offsets 0, 8 and 16, eight bytes apart.
		assertEquals(-0.5, reading.data.getDouble(0), 1e-6);
		assertEquals(2.37, reading.data.getDouble(8), 1e-6);
		assertEquals(-0.981, reading.data.getDouble(16), 1e-6);

		// At 2 a second, 2000 ms gives about 4, and the range 3 to 6 allows for timing at both
		// ends; at 20 a second it is about 40, allowed from 25 to 45.
		int slow = countIn("ACCELEROMETER", 2000);
		assertTrue("at 2 a second: " + slow, slow >= 3 && slow <= 6);
		pc.command("frequency 20");
		device.run(200);
		int fast = countIn("ACCELEROMETER", 2000);
		assertTrue("at 20 a second: " + fast, fast >= 25 && fast <= 45);

		pc.command("merge 3");
		// The expected size is three merged entries of 89 bytes each.
		assertEquals(3 * 89, expect("MOTION").data.capacity());
		pc.command("merge2 4 acc");
		assertTrue(expect("MOTION_ACC").text.startsWith("list of 4"));
		pc.command("merge2 2 all");
		assertTrue(expect("MOTION_ALL").text.startsWith("list of 2"));
	}
}
