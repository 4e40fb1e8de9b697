/*
 * Starts Logo with the package's launcher intent and idles the main looper in two steps to check
 * when and where it moves on. With empty settings it must start Login, and with auto-login, user
 * id and password saved it must start Lobby.
 */
package com.Galterex.AiwiMobile.stage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.Galterex.Framework.Utility.ProjectConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Job 1: Logo, started from the launcher intent, opens Login, or Lobby when auto-login is saved. */
@RunWith(RobolectricTestRunner.class)
public class LogoTest {

	private String startFromLauncher() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity logo = Robolectric.buildActivity(Logo.class, launch).setup().get();
		// Nothing is started after 1900 ms and something is after 100 ms more, so the switch must
		// fall between 1.9 and 2 seconds.
		ShadowLooper.idleMainLooper(1900, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(null, shadowOf(logo).getNextStartedActivity());
		ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
		return shadowOf(logo).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void opensLoginWhenNothingIsSaved() {
		assertEquals(Login.class.getName(), startFromLauncher());
	}

	@Test
	public void opensLobbyWhenAutoLoginIsSaved() {
		Context context = RuntimeEnvironment.getApplication();
		// commit() writes synchronously, so Logo finds these values when it starts.
		context.getSharedPreferences(ProjectConfig.SETTING_FILE, Context.MODE_PRIVATE).edit()
				.putBoolean(ProjectConfig.SETTING_FLAG.SETTING_AUTO_LOGIN.name(), true)
				.putString(ProjectConfig.SETTING_FLAG.SETTING_USER_ID.name(), "player")
				.putString(ProjectConfig.SETTING_FLAG.SETTING_PASSWORD.name(), "secret").commit();
		assertEquals(Lobby.class.getName(), startFromLauncher());
	}
}
