/*
 * Sends PC commands and raw packets to a connected Control and reads the vibrator through its
 * Robolectric shadow. Each step waits on the shadow's state or on the weak-signal image.
 */
package com.Galterex.AiwiMobile.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.widget.ImageView;

import com.Galterex.AiwiMobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubs.PcClient;

/** Job 12: the PC's vibration, and the weak-signal hint when the PC goes quiet. */
@RunWith(RobolectricTestRunner.class)
public class VibrationTest extends ControlSupport {

	private boolean hintShown() {
		// The hint counts as shown when any ImageView's drawable was created from pic_signal_weak.
		for (ImageView image : Screens.views(control.getWindow().getDecorView(), ImageView.class))
			if (image.getDrawable() != null
					&& shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.pic_signal_weak)
				return true;
		return false;
	}

	@Test
	public void vibratesOnCommandAndHintsAWeakSignal() throws Exception {
		Vibrator vibrator = (Vibrator) control.getSystemService(Context.VIBRATOR_SERVICE);
		pc.command("vibrate 2");
		assertNotNull(device.waitFor(() -> shadowOf(vibrator).isVibrating(), 2000));
		// A count of 2 gives 600 ms here, and below, a count of 3 gives 900 ms.
		assertEquals(600, shadowOf(vibrator).getMilliseconds());

		// Nothing from the PC for over 5 s: the hint and a short vibration.
		assertNotNull(device.waitFor(this::hintShown, 8000));
		assertEquals(100, shadowOf(vibrator).getMilliseconds());

		// Packets again: the hint goes.
		for (int i = 0; i < 10 && hintShown(); i++) {
			pc.command("keyconfirm");
			device.run(1000);
		}
		assertEquals(false, hintShown());

		// A type the phone doesn't know, and a request view, which only the phone sends.
		pc.write(PcClient.packet(1, 100, new byte[1]));
		pc.write(PcClient.packet(2, PcClient.type("REQUESTVIEW"), new byte[115]));
		// A vibration whose header comes in two pieces.
		byte[] vibrate = PcClient.packet(3, PcClient.type("VIBRATION"), new byte[] { 3 });
		pc.write(Arrays.copyOf(vibrate, 5));
		// The sleep lets the app read the first five bytes on their own, so it has to hold a
		// partial header until the rest arrives.
		Thread.sleep(300);
		pc.write(Arrays.copyOfRange(vibrate, 5, vibrate.length));
		// The unknown type and the request view are sent before this, so a vibration still
		// arriving shows they did not stop the reading of later packets.
		assertNotNull(device.waitFor(() -> shadowOf(vibrator).isVibrating(), 3000));
		assertEquals(900, shadowOf(vibrator).getMilliseconds());
	}
}
