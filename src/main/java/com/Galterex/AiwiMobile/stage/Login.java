/*
 * Builds a full-screen sign-in form from a fixed design size, checks the user id and password,
 * posts them to the sign-in service on a worker thread, and acts on its one-line answer back on
 * the UI thread. onCreate first works out the shared screen scale and offset in ProjectConfig,
 * which loadLoginLayout and its helpers read, so the scale must be set before any view is built.
 * The sign-in button on an OK answer and the skip button both end in saveSetting and then
 * gotoLobby. A wake lock keeps the screen on while this activity is in front.
 */
package com.Galterex.AiwiMobile.stage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.Galterex.AiwiMobile.R;
import com.Galterex.AiwiMobile.ui.Button;
import com.Galterex.Framework.Utility.ProjectConfig;
import com.Galterex.Framework.Utility.Utility;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sign-in screen. The user id and password go to the sign-in service; an accepted sign-in, or
 * going on without one, saves what Logo and Lobby read and opens Lobby.
 */
public class Login extends Activity {
	// Answers of the sign-in service
	public static final String LOGIN_RESULT_OK = "OK";
	/**
	 * Compared with equals against the trimmed first line of the answer; any other text, and null
	 * when the service can't be reached, falls through to the unknown-result message.
	 */
	public static final String LOGIN_RESULT_USERID_NOT_EXIST = "USERID_NOT_EXIST";
	public static final String LOGIN_RESULT_PASSWORD_INCORRECT = "PASSWORD_INCORRECT";

	protected String DEBUG_TAG = null;
	/**
	 * Full wake lock taken in onCreate, released in every onPause and taken again in onResume.
	 */
	private WakeLock wl;
	private AbsoluteLayout mContextLayout = null;
	private EditText mUserId = null;
	private EditText mPassword = null;
	private CheckBox mAutoLogin = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DEBUG_TAG = "\u2589" + getClass().getSimpleName();

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Window features must be requested before setContentView adds content, or Android throws;
		// the fullscreen flags above have no such order.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen");
		wl.acquire();

		mContextLayout = (AbsoluteLayout) findViewById(R.id.layout_login);
		mContextLayout.setKeepScreenOn(true);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		ProjectConfig.SCREEN_WIDTH = dm.widthPixels;
		ProjectConfig.SCREEN_HEIGHT = dm.heightPixels;
		// Example: a 320x480 default size on a 640x1200 screen gives SCALE_X 2 and SCALE_Y 2.5;
		// the smaller, 2, becomes SCREEN_SCALE, so the design keeps its shape and fits the
		// narrower side.
		ProjectConfig.SCREEN_SCALE_X = ProjectConfig.SCREEN_WIDTH / ProjectConfig.SCREEN_DEFAULT_WIDTH;
		ProjectConfig.SCREEN_SCALE_Y = ProjectConfig.SCREEN_HEIGHT / ProjectConfig.SCREEN_DEFAULT_HEIGHT;
		ProjectConfig.SCREEN_SCALE = Math.min(ProjectConfig.SCREEN_SCALE_X, ProjectConfig.SCREEN_SCALE_Y);
		// Centres the scaled design: with the numbers above it is 640x960, so BASE_POSITION is (0,
		// (1200 - 960) / 2) = (0, 120).
		ProjectConfig.BASE_POSITION.x = (int) ((ProjectConfig.SCREEN_WIDTH - ProjectConfig.SCREEN_DEFAULT_WIDTH * ProjectConfig.SCREEN_SCALE) / 2);
		ProjectConfig.BASE_POSITION.y = (int) ((ProjectConfig.SCREEN_HEIGHT - ProjectConfig.SCREEN_DEFAULT_HEIGHT * ProjectConfig.SCREEN_SCALE) / 2);

		// Must come after the scale lines, since every helper that sizes a view reads
		// SCREEN_SCALE.
		mContextLayout.addView(loadLoginLayout());
	}

	@Override
	protected void onPause() {
		super.onPause();
		wl.release();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first onResume, right after onCreate, finds the lock already held; wake locks are
		// reference counted by default, so a second acquire would need two releases before the
		// screen could dim.
		if (!wl.isHeld())
			wl.acquire();
	}

	/** Lays out the 320x480 design, scaled by SCREEN_SCALE. */
	private AbsoluteLayout loadLoginLayout() {
		// Children are placed in design units relative to this layout, and the end of this method
		// puts the layout itself at BASE_POSITION, so the form lands centred on any screen.
		AbsoluteLayout layout = new AbsoluteLayout(this);

		ImageView background = new ImageView(this);
		background.setBackgroundResource(R.drawable.pic_login_background);
		background.setLayoutParams(params(320, 480, 0, 0));
		layout.addView(background);

		layout.addView(label(R.string.loginstage_login_title, 22, 0, 30, 320, 40, Gravity.CENTER));
		layout.addView(label(R.string.loginstage_userid_title, 16, 20, 90, 280, 30, Gravity.LEFT));
		mUserId = field(R.string.loginstage_default_text_userid, 20, 120, InputType.TYPE_CLASS_TEXT);
		layout.addView(mUserId);
		layout.addView(label(R.string.loginstage_password_title, 16, 20, 170, 280, 30, Gravity.LEFT));
		// The password variation masks typed characters and takes effect only together with
		// TYPE_CLASS_TEXT.
		mPassword = field(R.string.loginstage_default_text_password, 20, 200,
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		layout.addView(mPassword);

		mAutoLogin = new CheckBox(this);
		mAutoLogin.setText(R.string.loginstage_autologin_next_time);
		mAutoLogin.setTextColor(Color.WHITE);
		mAutoLogin.setLayoutParams(params(280, 40, 20, 250));
		layout.addView(mAutoLogin);

		Button btnLogin = button(R.string.loginstage_btn_login_text, R.drawable.pic_button_release,
				R.drawable.pic_button_press, 20, 310);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
		layout.addView(btnLogin);

		Button btnNextTime = button(R.string.loginstage_btn_register_next_time_text, R.drawable.pic_button2_release,
				R.drawable.pic_button2_press, 20, 370);
		btnNextTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Going on without signing in stores an empty id and password and sets both flags
				// false, so nothing from an earlier sign-in is left behind.
				saveSetting(false, "", "", false);
				gotoLobby();
			}
		});
		layout.addView(btnNextTime);

		// Only the outer layout is sized and placed in screen pixels: the design size times
		// SCREEN_SCALE, at the centring offset.
		layout.setLayoutParams(new AbsoluteLayout.LayoutParams((int) (ProjectConfig.SCREEN_DEFAULT_WIDTH * ProjectConfig.SCREEN_SCALE),
				(int) (ProjectConfig.SCREEN_DEFAULT_HEIGHT * ProjectConfig.SCREEN_SCALE), ProjectConfig.BASE_POSITION.x, ProjectConfig.BASE_POSITION.y));
		return layout;
	}

	/**
	 * Argument order is width, height, x, y, as in AbsoluteLayout.LayoutParams; each is scaled and
	 * then truncated, so 25 design units at scale 1.5 become 37 pixels.
	 */
	private AbsoluteLayout.LayoutParams params(float w, float h, float x, float y) {
		float s = ProjectConfig.SCREEN_SCALE;
		return new AbsoluteLayout.LayoutParams((int) (w * s), (int) (h * s), (int) (x * s), (int) (y * s));
	}

	private TextView label(int textId, float size, float x, float y, float w, float h, int gravity) {
		TextView label = new TextView(this);
		label.setText(textId);
		label.setTextColor(Color.WHITE);
		label.setTextSize(size);
		// Vertical centring is added to whatever horizontal gravity the caller gives, so text sits
		// mid-height in its box.
		label.setGravity(gravity | Gravity.CENTER_VERTICAL);
		label.setLayoutParams(params(w, h, x, y));
		return label;
	}

	private EditText field(int hintId, float x, float y, int inputType) {
		EditText field = new EditText(this);
		field.setHint(hintId);
		field.setSingleLine(true);
		field.setInputType(inputType);
		field.setTextColor(Color.BLACK);
		field.setBackgroundResource(R.drawable.pic_edittext_background);
		field.setLayoutParams(params(280, 40, x, y));
		return field;
	}

	/**
	 * This helper does not use params: the Button takes its bound and position as pixel values
	 * through its own setters, so each value is multiplied by SCREEN_SCALE here.
	 */
	private Button button(int titleId, int releaseId, int pressId, float x, float y) {
		float s = ProjectConfig.SCREEN_SCALE;
		Button button = new Button(this);
		button.setReleaseDrawable(getResources().getDrawable(releaseId));
		button.setPressDrawable(getResources().getDrawable(pressId));
		button.setTitle(getString(titleId), Color.WHITE, 20, true);
		button.setTitleBoldStyle(true);
		button.setBound(280 * s, 50 * s);
		button.setPosition(x * s, y * s);
		return button;
	}

	private void login() {
		final String userId = mUserId.getText().toString();
		final String password = mPassword.getText().toString();
		// Empty fields are caught before any thread starts and are shown as an untitled warning,
		// with title id 0.
		if (userId.length() == 0) {
			showMessage(0, getString(R.string.loginstage_warning_message_userid_empty));
			return;
		}
		if (password.length() == 0) {
			showMessage(0, getString(R.string.loginstage_warning_message_password_empty));
			return;
		}
		// The checkbox, the service path and both texts are read here on the UI thread and
		// captured as finals, so the worker thread never touches a view.
		final boolean isAutoLogin = mAutoLogin.isChecked();
		final String loginPath = getString(R.string.loginstage_webservice_apipath_login);

		// The request runs off the main thread, where Android refuses network access.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				final String result = requestLogin(loginPath, userId, password);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Calling equals on the constant keeps a null result from a failed request
						// on the failure branch.
						if (LOGIN_RESULT_OK.equals(result)) {
							saveSetting(true, userId, password, isAutoLogin);
							gotoLobby();
						} else {
							int messageId = R.string.loginstage_alertdialog_message_login_result_unknow;
							if (LOGIN_RESULT_USERID_NOT_EXIST.equals(result))
								messageId = R.string.loginstage_alertdialog_message_login_result_userid_is_not_exist;
							else if (LOGIN_RESULT_PASSWORD_INCORRECT.equals(result))
								messageId = R.string.loginstage_alertdialog_message_login_result_password_incorrect;
							showMessage(R.string.loginstage_alertdialog_title_login_failed, getString(messageId));
						}
					}
				});
			}
		});
		// As a daemon, the thread does not keep the process alive while a request waits out its
		// timeout.
		thread.setDaemon(true);
		thread.setName("\u2589Login");
		thread.start();
	}

	/** Posts the user id and password; returns the service's answer, or null when it can't be reached. */
	private String requestLogin(String loginPath, String userId, String password) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(loginPath).openConnection();
			// The same timeout bounds connecting and each read, so an unreachable service ends in
			// an exception, which the catch turns into null.
			conn.setConnectTimeout(ProjectConfig.CONNECTION_TIMEOUT);
			conn.setReadTimeout(ProjectConfig.CONNECTION_TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			// Form-encoded body: URLEncoder turns a space into "+" and "&" into "%26", so the user
			// id "a b" goes out as userid=a+b.
			String body = "userid=" + URLEncoder.encode(userId, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
			OutputStream os = conn.getOutputStream();
			os.write(body.getBytes("UTF-8"));
			os.close();
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String result = reader.readLine();
			reader.close();
			// Trimming lets an answer with spaces around it, such as " OK ", still match the
			// constants; an empty body stays null.
			return result == null ? null : result.trim();
		} catch (Exception e) {
			// Any failure, from a bad URL to a timeout or an error status, is only logged, and the
			// caller gets null.
			Utility.DebugLog(DEBUG_TAG, "Sign in failed: " + e);
			return null;
		}
	}

	private void saveSetting(boolean loginFlag, String userId, String password, boolean isAutoLogin) {
		// Keys are the enum constant names, for example "SETTING_USER_ID".
		SharedPreferences settings = getSharedPreferences(ProjectConfig.SETTING_FILE, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(ProjectConfig.SETTING_FLAG.SETTING_USER_ID.name(), userId);
		editor.putString(ProjectConfig.SETTING_FLAG.SETTING_PASSWORD.name(), password);
		editor.putBoolean(ProjectConfig.SETTING_FLAG.SETTING_AUTO_LOGIN.name(), isAutoLogin);
		editor.putBoolean(ProjectConfig.SETTING_FLAG.SETTING_LOGIN_FLAG.name(), loginFlag);
		editor.commit();
	}

	private void gotoLobby() {
		startActivity(new Intent(this, Lobby.class));
		// finish takes this screen off the back stack, so Back from Lobby does not return to the
		// sign-in form.
		finish();
	}

	private void showMessage(int titleId, String message) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		// A titleId of 0 means no title, as the empty-field warnings use.
		if (titleId != 0)
			dialog.setTitle(getString(titleId));
		dialog.setMessage(message);
		dialog.setPositiveButton(android.R.string.ok, null);
		dialog.show();
	}
}
