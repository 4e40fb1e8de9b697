/*
 * Checks byte-array conversions of arrays shorter than their result type, and a save under
 * Robolectric's external storage directory.
 */
package com.Galterex.Framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.Galterex.Framework.File.FileManager;
import com.Galterex.Framework.Utility.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The helpers' conversions of short byte arrays, and a save to external storage. */
@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {

	@Test
	public void shortArraysConvertByTheirOwnBytes() {
		assertEquals(0x0102, Utility.byteArrayToIntBE(new byte[] { 1, 2 }));
		// With two bytes, big endian gives 0x0102 and little endian 0x0201, so neither conversion
		// reads past the array.
		assertEquals(0x0201, Utility.byteArrayToIntLE(new byte[] { 1, 2 }));
		// 'A' is 0x41 and becomes the high byte, which gives 0x4100.
		assertEquals('\u4100', Utility.byteArrayToChar(new byte[] { 'A', 0 }));
	}

	@Test
	public void savedByteArrayIsReportedAndStored() throws Exception {
		assertTrue(FileManager.saveByteArrayToExternalStorage("/aiwi", "data.bin", new byte[] { 1, 2, 3 }));
		// The folder is passed as "/aiwi", yet the file is expected at aiwi/data.bin under the
		// external storage root.
		File saved = new File(Environment.getExternalStorageDirectory(), "aiwi/data.bin");
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(saved.toPath()));
	}
}
