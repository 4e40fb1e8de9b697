/*
 * Runs Login against a local sign-in service on port 18081 that knows one account, player with
 * password secret. Most tests build Login through Robolectric and type into its fields, then read
 * either the failure dialog or the started activity and the saved settings. Stopping the service
 * makes every request fail, which the tests use both to get the unknown-error answer and to show
 * that an empty field never sends. A Device is made for each test for its waitFor and run, and for
 * the one test that follows Login into Lobby.
 */
package com.Galterex.AiwiMobile.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import com.Galterex.AiwiMobile.R;
import com.Galterex.AiwiMobile.ui.Button;
import com.Galterex.Framework.Utility.ProjectConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubs.Device;
import stubs.SignInServer;

/** Job 2: sign in against the sign-in service, or go on without signing in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private SignInServer server;
	private Device device;

	@Before
	public void startService() throws Exception {
		// Each test starts a fresh service and stops it afterwards, so a stop inside a test
		// affects only the rest of that test.
		server = new SignInServer(18081, Map.of("player", "secret"));
		device = new Device(System.out);
	}

	@After
	public void stopService() {
		server.stop();
	}

	private SharedPreferences settings() {
		return app.getSharedPreferences(ProjectConfig.SETTING_FILE, Context.MODE_PRIVATE);
	}

	private Activity signIn(String userId, String password, boolean autoLogin) {
		// setup() takes Login through create, start and resume, so its views exist before the
		// fields are looked up.
		Activity login = Robolectric.buildActivity(Login.class).setup().get();
		List<EditText> fields = Screens.views(login.getWindow().getDecorView(), EditText.class);
		// The fields come in layout order, so the first EditText is the user id and the second the
		// password.
		fields.get(0).setText(userId);
		fields.get(1).setText(password);
		Screens.views(login.getWindow().getDecorView(), CheckBox.class).get(0).setChecked(autoLogin);
		button(login, R.string.loginstage_btn_login_text).performClick();
		return login;
	}

	private static Button button(Activity activity, int titleId) {
		// Buttons are matched by their title text, so the lookup follows the string resource, not
		// a view id.
		for (Button button : Screens.views(activity.getWindow().getDecorView(), Button.class))
			if (button.getTitle().equals(activity.getString(titleId)))
				return button;
		throw new AssertionError("no button " + activity.getString(titleId));
	}

	private String failureMessage(Activity login) {
		// The dialog shown before this call is remembered, so a dialog left over from an earlier
		// sign-in in the same test is not taken as the new answer.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		AlertDialog dialog = device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				? ShadowAlertDialog.getLatestAlertDialog() : null, 5000);
		assertNotNull(dialog);
		assertEquals(login.getString(R.string.loginstage_alertdialog_title_login_failed),
				shadowOf(dialog).getTitle().toString());
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void acceptedSignInSavesTheAccountAndOpensLobby() throws Exception {
		Activity login = signIn("player", "secret", true);
		Intent next = null;
		// At most 500 rounds of 10 ms of looper time plus 10 ms of real sleep, about ten seconds;
		// the sleep lets work on other threads progress, which idling the looper alone does not
		// do.
		for (int i = 0; i < 500 && next == null; i++) {
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			next = shadowOf(login).getNextStartedActivity();
			Thread.sleep(10);
		}
		assertEquals(Lobby.class.getName(), next.getComponent().getClassName());
		assertTrue(login.isFinishing());
		assertEquals("player", settings().getString(ProjectConfig.SETTING_FLAG.SETTING_USER_ID.name(), null));
		assertEquals("secret", settings().getString(ProjectConfig.SETTING_FLAG.SETTING_PASSWORD.name(), null));
		assertTrue(settings().getBoolean(ProjectConfig.SETTING_FLAG.SETTING_LOGIN_FLAG.name(), false));
		assertTrue(settings().getBoolean(ProjectConfig.SETTING_FLAG.SETTING_AUTO_LOGIN.name(), false));

		// The next start skips Login.
		Activity logo = Robolectric.buildActivity(Logo.class).setup().get();
		// Two seconds of looper time covers Logo's delay before it starts the next screen, which
		// LogoTest places between 1.9 and 2 seconds.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(Lobby.class.getName(), shadowOf(logo).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refusedSignInShowsTheServiceAnswer() {
		Activity login = signIn("nobody", "secret", false);
		assertEquals(login.getString(R.string.loginstage_alertdialog_message_login_result_userid_is_not_exist),
				failureMessage(login));
		login = signIn("player", "wrong", false);
		assertEquals(login.getString(R.string.loginstage_alertdialog_message_login_result_password_incorrect),
				failureMessage(login));
		// With the service stopped, even the correct account gets the unknown-error message, and
		// the login flag is never written.
		server.stop();
		login = signIn("player", "secret", false);
		assertEquals(login.getString(R.string.loginstage_alertdialog_message_login_result_unknow), failureMessage(login));
		assertFalse(login.isFinishing());
		assertFalse(settings().contains(ProjectConfig.SETTING_FLAG.SETTING_LOGIN_FLAG.name()));
	}

	@Test
	public void emptyFieldShowsItsWarningAndSendsNothing() {
		// The service is stopped first, so the expected warnings show that the empty-field check
		// answers before any request is sent.
		server.stop();
		Activity login = signIn("", "secret", false);
		device.run(500);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(login.getString(R.string.loginstage_warning_message_userid_empty), shadowOf(dialog).getMessage().toString());
		login = signIn("player", "", false);
		device.run(500);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(login.getString(R.string.loginstage_warning_message_password_empty), shadowOf(dialog).getMessage().toString());
		// No activity was started, so neither empty field let Login move on.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void goingOnWithoutSigningInShowsNotRegisteredInLobby() {
		// Unlike signIn, this opens Login on the Device, so the start of Lobby is followed and
		// Lobby becomes current.
		device.open(new Intent(app, Login.class));
		Activity login = device.current();
		button(login, R.string.loginstage_btn_register_next_time_text).performClick();
		assertNotNull(device.waitFor(() -> device.current() instanceof Lobby, 5000));
		// With a default of true, this passes only when the flag was stored as false.
		assertFalse(settings().getBoolean(ProjectConfig.SETTING_FLAG.SETTING_LOGIN_FLAG.name(), true));
		assertTrue(Screens.texts(device.current().getWindow().getDecorView())
				.contains(login.getString(R.string.lobbystage_register_userid_is_not_exist)));
	}
}
