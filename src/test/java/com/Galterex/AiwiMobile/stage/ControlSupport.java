/*
 * Gives each Control test a phone that went from launch through Lobby to Control, with a PC
 * connected using PIN "0", and closes that PC afterwards. Tests then call expect to wait for a
 * message while the app keeps running.
 */
package com.Galterex.AiwiMobile.stage;

import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Before;

import stubs.Device;
import stubs.PcClient;

/** A phone connected to the PC stand-in, with Control open; the tests of Control's jobs start here. */
public abstract class ControlSupport {
	protected Device device;
	protected PcClient pc;
	protected Control control;

	@Before
	public void connect() throws Exception {
		device = new Device(System.out);
		pc = Screens.connect(device, "0");
		control = (Control) device.waitFor(() -> device.current() instanceof Control ? device.current() : null, 5000);
		assertNotNull(control);
		// The PC asks for two readings a second, and SensorTest counts against this starting rate.
		pc.command("frequency 2");
		device.run(300);
		// Dropping what arrived during setup means each test sees only messages sent after it
		// starts.
		pc.clearReceived();
	}

	@After
	public void disconnect() throws Exception {
		pc.close();
	}

	protected void tap(int x, int y) {
		device.touch(x, y, x, y);
	}

	/** Lets the app run until the PC has the message, or five seconds passed. */
	protected PcClient.Received expect(String type) {
		return expect(type, 5000);
	}

	/** Lets the app run until the PC has the message; null when it did not come in time. */
	protected PcClient.Received expect(String type, long millis) {
		// pc.expect gets a 1 ms wait, so each try returns at once and device.waitFor can run the
		// app between tries until millis is used up.
		return device.waitFor(() -> {
			try {
				return pc.expect(type, 1);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}, millis);
	}
}
