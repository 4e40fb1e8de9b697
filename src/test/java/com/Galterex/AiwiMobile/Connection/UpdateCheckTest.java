/*
 * Runs Logo against a local HTTP server holding one android_version.xml and reads the outcome off
 * CheckUpdate's static fields. Each check builds the file, starts the server, launches Logo, waits
 * for the result and stops the server, so several checks can follow one another in a test.
 */
package com.Galterex.AiwiMobile.Connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.Galterex.AiwiMobile.stage.Logo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 15, the check Logo starts: only a newer version under promote code 004 asks for the update dialog. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

	@Before
	public void reset() {
		// These statics outlive a test, and the wait loop in check relies on both starting
		// cleared.
		CheckUpdate.ShowUpdateDialog = false;
		CheckUpdate.ServerAppVersion = null;
	}

	/** Serves the entries, starts Logo (the app is 1.0.4) and waits for the check to end. */
	private void check(String entries) throws Exception {
		UpdateService service = new UpdateService(UpdateService.versions(entries));
		try {
			Robolectric.buildActivity(Logo.class).setup();
			// Polls every 20 ms for at most 2 s until a server version is read or the dialog is
			// asked for; the 200 ms after that lets the rest of the check finish.
			for (int i = 0; i < 100 && (CheckUpdate.ServerAppVersion == null && !CheckUpdate.ShowUpdateDialog); i++)
				Thread.sleep(20);
			Thread.sleep(200);
		} finally {
			// Stopped even when a step fails, so the next check can bind port 18082 again.
			service.stop();
		}
	}

	@Test
	public void newerVersionAsksForTheDialogWithItsApk() throws Exception {
		// Version parts compare as numbers: 10 beats 4, although as text "1.0.10" would sort
		// before "1.0.4".
		check("<OEM mpcode=\"004\" version=\"1.0.10\" apk=\"new.apk\"/>");
		assertTrue(CheckUpdate.ShowUpdateDialog);
		assertEquals("new.apk", CheckUpdate.UpdateApkName);
	}

	@Test
	public void equalOrOlderVersionAsksForNone() throws Exception {
		check("<OEM mpcode=\"004\" version=\"1.0.4\" apk=\"same.apk\"/>");
		assertEquals("1.0.4", CheckUpdate.ServerAppVersion);
		assertFalse(CheckUpdate.ShowUpdateDialog);
		check("<OEM mpcode=\"004\" version=\"0.9.9\" apk=\"old.apk\"/>");
		assertEquals("0.9.9", CheckUpdate.ServerAppVersion);
		assertFalse(CheckUpdate.ShowUpdateDialog);
	}

	@Test
	public void onlyPromoteCode004Counts() throws Exception {
		check("<OEM mpcode=\"000\" version=\"9.0.0\" apk=\"web.apk\"/>");
		assertFalse(CheckUpdate.ShowUpdateDialog);
	}

	@Test
	public void unreadableVersionAsksForNone() throws Exception {
		// Set beforehand, so the null checked below shows that a rejected version clears an
		// earlier apk name.
		CheckUpdate.UpdateApkName = "earlier.apk";
		check("<OEM mpcode=\"004\" version=\"1.0\" apk=\"short.apk\"/>");
		assertFalse(CheckUpdate.ShowUpdateDialog);
		assertNull(CheckUpdate.UpdateApkName);
	}
}
