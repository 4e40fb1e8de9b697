/*
 * Serves update files from a folder, takes the app through Login to Lobby and confirms the update
 * dialog. The test then waits for an activity started for result and checks that it is a view
 * intent for an APK pointing at the file the app wrote in its files directory, with the same
 * content as the served APK.
 */
package com.Galterex.AiwiMobile.stage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.Galterex.AiwiMobile.Connection.UpdateService;
import com.Galterex.AiwiMobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import stubs.Device;

/** Job 15 in Lobby: the update dialog downloads the APK from the update service and opens the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private UpdateService service;

	@Before
	public void start() throws Exception {
		// Each test gets its own service over the folder, which @After stops.
		service = new UpdateService(new File("stubs/update/newer"));
	}

	@After
	public void stop() throws Exception {
		service.stop();
	}

	@Test
	public void confirmDownloadsTheApkAndOpensTheInstaller() throws Exception {
		Device device = new Device(System.out);
		Screens.openLobby(device);
		Activity lobby = device.current();
		AlertDialog dialog = device.waitFor(ShadowAlertDialog::getLatestAlertDialog, 5000);
		assertEquals(lobby.getString(R.string.lobbystage_updatedialog_title), shadowOf(dialog).getTitle().toString());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// getNextStartedActivityForResult is null until the app starts one, and waitFor keeps
		// polling for it.
		ShadowActivity.IntentForResult install = device.waitFor(() -> shadowOf(lobby).getNextStartedActivityForResult(), 5000);
		assertEquals(99999, install.requestCode);
		assertEquals(Intent.ACTION_VIEW, install.intent.getAction());
		assertEquals("application/vnd.android.package-archive", install.intent.getType());
		File apk = new File(lobby.getFilesDir(), "aiwi_free.apk");
		// Only the path is compared, so the Uri's scheme is left unchecked.
		assertEquals(apk.getPath(), install.intent.getData().getPath());
		// Reading both files as strings compares the whole downloaded file with the served one.
		assertEquals(Files.readString(new File("stubs/update/newer/aiwi_free_1.1.0.apk").toPath()), Files.readString(apk.toPath()));
	}
}
