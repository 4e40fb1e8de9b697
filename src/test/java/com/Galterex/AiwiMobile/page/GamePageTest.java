/*
 * Drives a game view through its life using configure view and remove view commands sent through a
 * PcClient and the touches of ControlSupport, checking what the phone requests, stores and shows.
 * requestAfter, expect and the stored file names carry the checks; pressedButtons and touch
 * inspect and feed the view directly for a press that slides off its button. The later steps race
 * remove and configure commands against page moves still queued.
 */
package com.Galterex.AiwiMobile.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.Galterex.AiwiMobile.stage.ControlSupport;
import com.Galterex.AiwiMobile.stage.Screens;
import com.Galterex.AiwiMobile.ui.Button;
import com.Galterex.Framework.Utility.ProjectConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubs.PcClient;

/**
 * Job 10: the PC's configure view makes the phone request what it lacks, the returned images are
 * stored and the game page shows their buttons; remove view goes back to the touch pad.
 */
@RunWith(RobolectricTestRunner.class)
public class GamePageTest extends ControlSupport {

	/**
	 * Clears what was received before sending, so the REQUESTVIEW found belongs to this command;
	 * null after 2 s means nothing was requested.
	 */
	private String requestAfter(String command) throws Exception {
		pc.clearReceived();
		pc.command(command);
		PcClient.Received request = expect("REQUESTVIEW", 2000);
		return request == null ? null : request.text;
	}

	private int pressedButtons() {
		int pressed = 0;
		// A Button inside a game view counts as pressed when it has a second child and that child
		// is visible.
		for (GameView game : Screens.views(control.getWindow().getDecorView(), GameView.class))
			for (Button button : Screens.views(game, Button.class))
				if (button.getChildCount() > 1 && button.getChildAt(1).getVisibility() == View.VISIBLE)
					pressed++;
		return pressed;
	}

	private void touch(int action, long down, int x, int y) {
		control.getWindow().getDecorView().dispatchTouchEvent(
				MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
		device.run(100);
	}

	@Test
	public void configuredViewIsRequestedStoredShownAndRemoved() throws Exception {
		// Three buttons are requested as 0 1 2; the file names below show view 2's buttons stored
		// under ids 200 to 202.
		assertEquals("view 2, date 7, buttons 0 1 2", requestAfter("view 2 7 3"));
		assertEquals("view 2, ok 1", expect("SWITCHVIEW").text);
		File files = control.getFilesDir();
		assertTrue(new File(files, "view_2.bmp").exists());
		assertTrue(new File(files, "button_off_200.bmp").exists());
		assertTrue(new File(files, "button_on_202.bmp").exists());

		device.run(500);
		pc.clearReceived();
		tap(50, 80);
		PcClient.Received down = expect("KEYMAP");
		// Short at 8 is the view id, 2; byte 22 is the slot, 0; byte 23 is 1 on press and 0 on the
		// release that follows.
		assertEquals(2, down.data.getShort(8));
		assertEquals(0, down.data.get(22));
		assertEquals(1, down.data.get(23));
		assertEquals(0, expect("KEYMAP").data.get(23));
		// The finger holds the button and slides off it: the button shows released.
		long held = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, held, 50, 80);
		assertEquals(1, pressedButtons());
		touch(MotionEvent.ACTION_MOVE, held, 300, 300);
		assertEquals(0, pressedButtons());
		touch(MotionEvent.ACTION_UP, held, 300, 300);

		// Same date numbers and stored images: nothing is requested again.
		assertNull(requestAfter("view 2 7 3"));
		// A new button: only that button is asked for.
		assertEquals("view 0, date 0, buttons 3", requestAfter("view 2 7 4"));
		// A new date number: the view and its buttons are asked for again.
		assertEquals("view 2, date 0, buttons 0 1 2 3", requestAfter("view 2 9 4"));

		device.run(1000);
		pc.clearReceived();
		pc.command("remove 2");
		assertEquals("view 0, ok 1", expect("SWITCHVIEW").text);
		device.run(1000);
		pc.clearReceived();
		tap(50, 80);
		assertNotNull(expect("TOUCH"));

		// Remove view comes while the move to the new game view is still queued: both moves run.
		pc.command("view 3 1 1");
		assertNotNull(pc.expect("REQUESTVIEW", 3000));
		// Waits up to 5 s for the new view's first button image, so remove 3 arrives after the
		// images are stored.
		for (int i = 0; i < 100 && !new File(files, "button_off_300.bmp").exists(); i++)
			Thread.sleep(50);
		Thread.sleep(300);
		pc.command("remove 3");
		Thread.sleep(300);
		device.run(1500);
		assertEquals("view 3, ok 1", expect("SWITCHVIEW").text);
		assertEquals("view 0, ok 1", expect("SWITCHVIEW").text);

		// Remove view then configure view at once: the game views go when the first move ends, so
		// the move to the new one is dropped and the touch pad takes touches again.
		pc.command("remove 3");
		pc.command("view 3 1 1");
		Thread.sleep(1000);
		// Runs queued main-thread tasks one at a time, up to 1000, then requires the queue to be
		// empty, so no page move keeps posting more.
		for (int i = 0; i < 1000 && !shadowMainLooper().isIdle(); i++)
			shadowMainLooper().runOneTask();
		assertTrue(shadowMainLooper().isIdle());
		device.run(500);
		pc.clearReceived();
		tap(50, 80);
		assertNotNull(expect("TOUCH"));

		// Configure view 0 while a game view is shown: the game views go, the keyboard takes their
		// page, and the touch pad's slider bar leads to it.
		pc.command("view 3 1 1");
		assertEquals("view 3, ok 1", expect("SWITCHVIEW").text);
		pc.command("view 0 1 0");
		assertEquals("view 0, ok 1", expect("SWITCHVIEW").text);
		device.run(1000);
		// The slider bar lies at y 455 and is dragged from x 300 to 20.
		device.touch(300, 455, 20, 455);
		assertEquals("view 1, ok 1", expect("SWITCHVIEW").text);
		KeyboardView keyboard = Screens.views(control.getWindow().getDecorView(), KeyboardView.class).get(0);
		// The keyboard sits at the design's left edge, not shifted by a page width.
		assertEquals(ProjectConfig.BASE_POSITION.x, keyboard.getPosition().x);
	}
}
