/*
 * Collects views from a view tree by walking it, and brings a phone to Lobby or a PC onto that
 * phone. connect chains the two steps: openLobby takes the app from launch past Login, then
 * findAndConnect waits for Lobby's broadcast, connects to the address and port it names, and sends
 * the PIN.
 */
package com.Galterex.AiwiMobile.stage;

import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import stubs.Device;
import stubs.PcClient;

/** Test helpers: the texts a screen shows, and a PC connected to Lobby with a PIN. */
public class Screens {

	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		// Subclasses of TextView such as EditText count too, and only each view's own visibility
		// is checked, not that of its parents.
		for (TextView text : views(view, TextView.class))
			if (text.getVisibility() == View.VISIBLE)
				texts.add(text.getText().toString());
		return texts;
	}

	public static <T extends View> List<T> views(View view, Class<T> type) {
		List<T> views = new ArrayList<>();
		// The view is added before its children in this depth-first walk, so lists come in layout
		// order.
		if (type.isInstance(view))
			views.add(type.cast(view));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				views.addAll(views(((ViewGroup) view).getChildAt(i), type));
		return views;
	}

	/** Starts the app and goes on without signing in, to Lobby. */
	public static void openLobby(Device device) {
		device.launch();
		assertNotNull(device.waitFor(() -> device.current() instanceof Login, 5000));
		// (160, 385) is the spot these tests tap to go on without signing in.
		device.touch(160, 385, 160, 385);
		assertNotNull(device.waitFor(() -> device.current() instanceof Lobby, 5000));
	}

	/** Lets the PC find Lobby's broadcast and connect, and sends the PIN. */
	public static PcClient findAndConnect(String pin) throws Exception {
		PcClient pc = new PcClient(System.out);
		PcClient.Broadcast phone = pc.receiveBroadcast(10000);
		pc.connect(phone.address, phone.tcpPort);
		// Waiting for the UDID message first ensures the connection is up before the PIN command
		// is sent.
		assertNotNull(pc.expect("UDID", 5000));
		pc.command("pin " + pin);
		return pc;
	}

	/** Starts the app, opens Lobby and connects the PC with the PIN. */
	public static PcClient connect(Device device, String pin) throws Exception {
		openLobby(device);
		return findAndConnect(pin);
	}
}
