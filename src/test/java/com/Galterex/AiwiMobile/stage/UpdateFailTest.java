/*
 * Drives Lobby's update flow to the failure dialog, and UpdateUnreachableTest shares the same path
 * through the static helper. The stopFirst flag chooses how the download fails: when it is true,
 * the service is stopped after the update dialog shows but before OK, so the download has nothing
 * to reach.
 */
package com.Galterex.AiwiMobile.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.Galterex.AiwiMobile.Connection.UpdateService;
import com.Galterex.AiwiMobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Device;

/** Job 15: when the APK can't be downloaded, Lobby shows the update-failed dialog. */
@RunWith(RobolectricTestRunner.class)
public class UpdateFailTest {

	/** Opens Lobby with a newer version on offer, confirms the download and checks that the failure dialog follows. */
	static void assertFailureDialog(UpdateService service, boolean stopFirst) throws Exception {
		try {
			Device device = new Device(System.out);
			Screens.openLobby(device);
			Activity lobby = device.current();
			// The first dialog Lobby shows is taken as the update dialog.
			AlertDialog update = device.waitFor(ShadowAlertDialog::getLatestAlertDialog, 5000);
			if (stopFirst)
				service.stop();
			update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// The failure dialog is whichever dialog becomes the latest after the update dialog.
			AlertDialog failed = device.waitFor(
					() -> ShadowAlertDialog.getLatestAlertDialog() != update ? ShadowAlertDialog.getLatestAlertDialog() : null, 5000);
			assertNotNull(failed);
			assertEquals(lobby.getString(R.string.lobbystage_updatefaildialog_title), shadowOf(failed).getTitle().toString());
			assertEquals(lobby.getString(R.string.lobbystage_updatefaildialog_content), shadowOf(failed).getMessage().toString());
		} finally {
			// The service is stopped even when an assertion fails, and with stopFirst this is its
			// second stop.
			service.stop();
		}
	}

	@Test
	public void missingApkShowsTheFailureDialog() throws Exception {
		// The service keeps running here, so the failure comes from the APK named in the list, not
		// from reaching the service.
		assertFailureDialog(new UpdateService(
				UpdateService.versions("<OEM mpcode=\"004\" version=\"2.0.0\" apk=\"missing.apk\"/>")), false);
	}
}
