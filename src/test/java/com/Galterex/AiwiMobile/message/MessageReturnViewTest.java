/*
 * Hand-builds one little-endian return view message with two button slots, passes it to
 * MessageReturnView and reads back the images written to the activity's files folder.
 */
package com.Galterex.AiwiMobile.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.Galterex.AiwiMobile.Connection.MessageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** The return view's images follow its 214-byte info block in order; only two-image buttons carry an on image. */
@RunWith(RobolectricTestRunner.class)
public class MessageReturnViewTest {

	@Test
	public void imagesAreCutAtTheirOffsetsAndStored() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The images are checked in this activity's files folder, so it is made the active one
		// first.
		MessageManager.singleton().setActiveActivity(activity);
		byte[] view = { 1, 1, 1 }, off0 = { 2, 2 }, on0 = { 3, 3, 3, 3 }, off1 = { 4 }, on1 = { 5, 5 };
		// Exactly the info block plus the four images sent, 214 + 3 + 2 + 4 + 1 = 224 bytes, so
		// reading an on image for slot 1 would run past the end.
		ByteBuffer data = ByteBuffer.allocate(214 + 3 + 2 + 4 + 1).order(ByteOrder.LITTLE_ENDIAN);
		// Offsets: view id short at 0, view image length at 6; for slot s, button id at 10 + 4s,
		// type byte at 106 + s, off length at 118 + 4s, on length at 166 + 4s.
		data.putShort(0, (short) 5).putInt(2, 9).putInt(6, view.length);
		// slot 0: button 51, two images; slot 1: button 52, one gray image (its on length is not sent)
		data.putInt(10, 51).put(106, (byte) BaseMessage.ButtonType.BUTTON_TYPE_TWO.ordinal())
				.putInt(118, off0.length).putInt(166, on0.length);
		data.putInt(14, 52).put(107, (byte) BaseMessage.ButtonType.BUTTON_TYPE_ONE_GRAY.ordinal())
				.putInt(122, off1.length).putInt(170, on1.length);
		// Images follow in order: view at 214, off0 at 217, on0 at 219, off1 at 223.
		data.position(214);
		data.put(view).put(off0).put(on0).put(off1);

		MessageReturnView message = new MessageReturnView();
		message.setData(data.array());
		assertEquals(5, message.getViewId());
		File files = activity.getFilesDir();
		assertArrayEquals(view, Files.readAllBytes(new File(files, "view_5.bmp").toPath()));
		assertArrayEquals(off0, Files.readAllBytes(new File(files, "button_off_51.bmp").toPath()));
		assertArrayEquals(on0, Files.readAllBytes(new File(files, "button_on_51.bmp").toPath()));
		assertArrayEquals(off1, Files.readAllBytes(new File(files, "button_off_52.bmp").toPath()));
		assertFalse(new File(files, "button_on_52.bmp").exists());
	}
}
