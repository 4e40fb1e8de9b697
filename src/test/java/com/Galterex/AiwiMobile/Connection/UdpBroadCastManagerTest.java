/*
 * Starts, stops and at once restarts one UdpBroadCastManager, then checks 1.5 s later that it
 * reports running.
 */
package com.Galterex.AiwiMobile.Connection;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3's broadcast: started again right after a stop, it runs again. */
@RunWith(RobolectricTestRunner.class)
public class UdpBroadCastManagerTest {

	@Test
	public void startRightAfterStopBroadcastsAgain() throws Exception {
		UdpBroadCastManager broadcast = new UdpBroadCastManager(48375, 54321);
		broadcast.startBroadcast();
		broadcast.stopBroadcast();
		broadcast.startBroadcast();
		// The pause lets any work set off by the stop finish before isRunning is checked.
		Thread.sleep(1500);
		assertTrue(broadcast.isRunning());
		broadcast.destory();
	}
}
