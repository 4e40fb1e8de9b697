/*
 * Reuses UpdateFailTest's helper with stopFirst true, so the update dialog comes from the running
 * service and the download then finds it stopped.
 */
package com.Galterex.AiwiMobile.stage;

import com.Galterex.AiwiMobile.Connection.UpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 15: when the update service can't be reached for the APK, Lobby shows the update-failed dialog. */
@RunWith(RobolectricTestRunner.class)
public class UpdateUnreachableTest {

	@Test
	public void unreachableServiceShowsTheFailureDialog() throws Exception {
		UpdateFailTest.assertFailureDialog(new UpdateService(
				UpdateService.versions("<OEM mpcode=\"004\" version=\"2.0.0\" apk=\"new.apk\"/>")), true);
	}
}
