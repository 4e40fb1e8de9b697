/*
 * Runs the lobby screen shown while the phone waits for a remote peer to connect. onCreate
 * computes screen scaling into ProjectConfig, builds an absolutely positioned layout with a
 * transparent touch layer on top, and starts the MessageManager singleton's listeners unless an
 * update prompt is pending. onResume makes this activity the MessageManager delegate, passes it
 * the stored PIN, and starts or unpauses a polling thread. That thread keeps the IP label, tip
 * text and spinner in step with network state, and shows the update dialog when CheckUpdate asks
 * for it. onSocketConnect opens Control once per resume; the update path downloads an APK on a
 * worker thread and starts the installer, and onDestroy destroys the singleton and kills the
 * process.
 */
package com.Galterex.AiwiMobile.stage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Galterex.AiwiMobile.Connection.CheckUpdate;
import com.Galterex.AiwiMobile.Connection.MessageManager;
import com.Galterex.AiwiMobile.Connection.MessageManager.MessageDelegate;
import com.Galterex.AiwiMobile.R;
import com.Galterex.AiwiMobile.message.MessageConfigureView;
import com.Galterex.AiwiMobile.message.MessageConnect;
import com.Galterex.AiwiMobile.message.MessageFrequency;
import com.Galterex.AiwiMobile.message.MessageKeyConfirm;
import com.Galterex.AiwiMobile.message.MessageMergeMotion;
import com.Galterex.AiwiMobile.message.MessageMergeMotionV2;
import com.Galterex.AiwiMobile.message.MessageRemoveView;
import com.Galterex.AiwiMobile.message.MessageReturnView;
import com.Galterex.AiwiMobile.message.MessageSensitivity;
import com.Galterex.AiwiMobile.message.MessageStringMode;
import com.Galterex.AiwiMobile.message.MessageUdpChangePort;
import com.Galterex.AiwiMobile.message.MessageVibration;
import com.Galterex.AiwiMobile.ui.Button;
import com.Galterex.Framework.Utility.ProjectConfig;
import com.Galterex.Framework.Utility.Utility;
import com.Galterex.Framework.Wifi.AINetworkDevice;
import com.Galterex.Framework.Wifi.AIWifiManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Acts as MessageManager's delegate while in the foreground; only the connect, disconnect,
 * frequency and vibration callbacks do anything here.
 */
public class Lobby extends Activity implements MessageDelegate {
	// Stage Properties
	private static final String APK_FILE_NAME = "aiwi_free.apk";
	private static final boolean QRCodeOption = false;
	/**
	 * Set in onCreate to a marker character followed by the simple class name; null before that.
	 */
	protected String DEBUG_TAG = null;
	/**
	 * Same object as this; used as the dialog context when the download thread posts its failure
	 * dialog.
	 */
	private Activity mContext = null;
	/**
	 * Full wake lock acquired in onCreate and, if not already held, in onResume, and released in
	 * onPause; the isHeld check keeps acquisitions from piling up past the single release.
	 */
	private WakeLock wl;

	// UI
	private boolean isCanGotoControl = false;
	/**
	 * Root layout from XML; holds the lobby layout, the touch layer above it and, during an
	 * update, the dimming overlay and spinner.
	 */
	private AbsoluteLayout mContextLayout = null;
	/**
	 * Plain view the size of the scaled layout, added last so it lies on top and receives every
	 * touch; buttons are found by rectangle tests in getTouchListener, not by listeners on the
	 * Button views.
	 */
	private View mTouchScreen = null;
	/**
	 * Kept only so the touch listener can read its rectangle for hit-testing.
	 */
	private Button mBtnInfo = null;
	private Button mBtnSetting = null;
	private Button mBtnQRCode = null;
	/**
	 * Address value label, rewritten by the polling thread and by onSocketConnect.
	 */
	private TextView mIpAddress = null;
	/**
	 * PIN label, rewritten from preferences on every onResume.
	 */
	private TextView mPinCode = null;
	private TextView mTipNetworkState = null;
	/**
	 * Spinner whose visibility doubles as the state the polling thread reads: VISIBLE means
	 * waiting, INVISIBLE means ready.
	 */
	private ProgressBar mProgressBar = null;

	// Properties
	private boolean mIsGotoControlPage = false;
	/**
	 * Non-null while the polling thread exists; the thread sets it back to null when its loop
	 * ends, which lets startDetectNetworkAvailble create a new one.
	 */
	private Thread mDetectNetworkThread = null;
	/**
	 * Set in onDestroy to end the polling loop.
	 */
	private boolean mIsInterruptDetectNetwork = false;
	/**
	 * Set by onStop, cleared by onResume; while set, the loop still handles the update flag but
	 * skips the network checks.
	 */
	private boolean mIsPauseDetectNetworkThread = false;
	/**
	 * Full-screen dim layer added when the user confirms an update; removed after the download
	 * finishes or fails.
	 */
	private ImageView mUpdateProgressBarBackground = null;
	private ProgressBar mUpdateProgressBar = null;
	public static boolean isCalled = false;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Steps run in order: window flags, content view, wake lock, scale computation, widget
		// building, then MessageManager setup, because the widgets depend on the scale values and
		// the manager depends on the views existing.
		super.onCreate(savedInstanceState);
		// Hide status bar and title bar
		DEBUG_TAG = "\u2589" + getClass().getSimpleName();
		// Both window settings come before setContentView; requestWindowFeature must be called
		// before content is added.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = this;
		setContentView(R.layout.lobby);
		// Keep the screen on
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK keeps screen and keyboard fully on; the layout's keep-screen-on flag
		// below asks for the same.
		wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,
				"DoNotDimScreen");
		wl.acquire();
		// Layout properties
		mContextLayout = (AbsoluteLayout) findViewById(R.id.layout_lobby);
		mContextLayout.setKeepScreenOn(true);
		// Physical pixel size of the default display, used for all later scaling.
		DisplayMetrics mDm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mDm);
		ProjectConfig.SCREEN_WIDTH = mDm.widthPixels;
		ProjectConfig.SCREEN_HEIGHT = mDm.heightPixels;
		// Reference screen size is (320 X 480)
		ProjectConfig.SCREEN_SCALE_X = (ProjectConfig.SCREEN_WIDTH / ProjectConfig.SCREEN_DEFAULT_WIDTH);
		ProjectConfig.SCREEN_SCALE_Y = (ProjectConfig.SCREEN_HEIGHT / ProjectConfig.SCREEN_DEFAULT_HEIGHT);
		// Takes the smaller axis factor so the whole reference layout fits; at 480x800 and the
		// 320x480 reference, X is 1.5 and Y about 1.667, so SCREEN_SCALE is 1.5.
		ProjectConfig.SCREEN_SCALE = (ProjectConfig.SCREEN_SCALE_X <= ProjectConfig.SCREEN_SCALE_Y ? ProjectConfig.SCREEN_SCALE_X
				: ProjectConfig.SCREEN_SCALE_Y);
		// Calculate base position
		ProjectConfig.BASE_POSITION.x = Float.valueOf(
				(ProjectConfig.SCREEN_WIDTH - (ProjectConfig.SCREEN_DEFAULT_WIDTH * ProjectConfig.SCREEN_SCALE)) / 2)
				.intValue();
		// Centers the scaled layout: at 480x800 with scale 1.5 the layout is 480x720, so
		// BASE_POSITION becomes (0, 40).
		ProjectConfig.BASE_POSITION.y = Float.valueOf(
				(ProjectConfig.SCREEN_HEIGHT - (ProjectConfig.SCREEN_DEFAULT_HEIGHT * ProjectConfig.SCREEN_SCALE)) / 2)
				.intValue();

		// UI Initialize
		mContextLayout.addView(loadLobbyLayout());
		// Added after the lobby layout so the touch layer is above it and gets every touch.
		mContextLayout.addView(loadTouchView());

		// PC connector startup
		MessageManager.singleton().setActiveActivity(this);

		// Get device id
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The telephony device ID is passed to the manager as its UDID.
		MessageManager.singleton().setUdid(telephonyManager.getDeviceId());
		MessageManager.singleton().setScreenResolution(mDm);

		// When CheckUpdate has flagged an update, the network listener and server socket are not
		// started; the polling thread shows the update dialog instead.
		if (CheckUpdate.ShowUpdateDialog == false) {
			MessageManager.singleton().startNetworkDetectListener();
			MessageManager.singleton().startServerSocket();
		}

	}

	@Override
	protected void onPause() {
		// The wake lock is released whenever the lobby leaves the foreground, including while
		// Control or another page is shown.
		super.onPause();
		isCanGotoControl = false;
		wl.release();
	}

	@Override
	protected void onResume() {
		Utility.DebugLog(DEBUG_TAG, "onResume");
		super.onResume();
		isCanGotoControl = true;
		if (!wl.isHeld())
			wl.acquire();
		// After the menu exit has set the termination flag, any resume closes the lobby instead.
		if (MessageManager.singleton().isNeedTermination()) {
			finish();
			return;
		}
		// When the manager reports connections disabled, a non-cancellable dialog is shown whose
		// only button turns them back on.
		if (!MessageManager.singleton().mIsEnableConnection) {
			final OnClickListener listener = new OnClickListener() {
				@Override
				public void onClick(DialogInterface popupDialog, int buttonId) {
					MessageManager.singleton().mIsEnableConnection = true;
				}
			};

			// onResume already runs on the UI thread, so runOnUiThread runs this at once.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog dialog = new AlertDialog.Builder(Lobby.this)
							.create();
					dialog.setMessage(Lobby.this.getString(R.string.lobbystage_network_no_good_message));
					dialog.setButton(Lobby.this.getString(R.string.lobbystage_network_no_good_button_ok), listener);
					dialog.setCancelable(false);
					dialog.show();
				}
			});
		}

		// Resetting the flag lets the next onSocketConnect open Control again.
		mIsGotoControlPage = false;
		// onStop and showUpdateDialog clear the touch listener; it is put back on every resume.
		mTouchScreen.setOnTouchListener(getTouchListener());
		MessageManager.singleton().setDelegate(this);

		// getPinCode returns null only when reading preferences threw, so both paths end at a
		// four-digit default.
		String pinCode = getPinCode();
		if (pinCode == null) {
			pinCode = "0000";
		}

		mPinCode.setText(pinCode.toCharArray(), 0, pinCode.length());
		// Short.parseShort throws NumberFormatException for a stored PIN that is not a number from
		// -32768 to 32767.
		MessageManager.singleton().setPinCode(Short.parseShort(pinCode));

		// Start does nothing while the thread still exists; resume clears the pause flag set by
		// onStop.
		startDetectNetworkAvailble();
		resumeDetectNetworkThread();
	}

	@Override
	protected void onStop() {
		Utility.DebugLog(DEBUG_TAG, "onStop");
		super.onStop();
		// Touch handling stops and network polling pauses, but the polling thread keeps looping.
		mTouchScreen.setOnTouchListener(null);
		pauseDetectNetworkThread();
	}

	@Override
	protected void onDestroy() {
		Utility.DebugLog(DEBUG_TAG, "onDestory");
		super.onDestroy();
		// Order: message handling is resumed, this activity is unregistered from the manager, and
		// only then is the singleton destroyed.
		MessageManager.singleton().resumeHandleMessage();
		MessageManager.singleton().clearActiveActivity(this);
		MessageManager.singleton().setActiveActivity(null);

		Utility.DebugLog(DEBUG_TAG, "1 AIMessageManager.singleton().destory();");
		MessageManager.singleton().destory();
		Utility.DebugLog(DEBUG_TAG, "2 AIMessageManager.singleton().destory();");

		// Remove all listener
		mTouchScreen.setOnTouchListener(null);

		// Stop detecting network thread
		mIsInterruptDetectNetwork = true;

		// Remove all UI resources
		mContextLayout.removeAllViews();
		mUpdateProgressBarBackground = null;
		mUpdateProgressBar = null;

		// Stop this process completely
		android.os.Process.killProcess(android.os.Process.myPid());
		// Together with killProcess above, this ends the whole process, so every other activity
		// and thread in it ends with the lobby.
		System.exit(0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		// Back never closes the lobby directly; it opens the options menu, whose only item exits.
		case KeyEvent.KEYCODE_BACK:
			openOptionsMenu();
			break;

		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}

		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Create the exit item; its name is taken from getResources().getText()
		menu.add(0, 0, 0,
				getResources().getText(R.string.str_menu_button_exit)
						.toString()).setIcon(
				android.R.drawable.ic_menu_close_clear_cancel);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// Item id 0 is the exit item added in onCreateOptionsMenu.
		case 0:
			// The flag makes any later onResume finish; finish here leads to onDestroy, which
			// kills the process.
			MessageManager.singleton().setTermination(true);
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 99999 is the request code downloadFromUrl uses for the installer, so returning from it
		// closes the lobby; every other result is read as scanner output from the SCAN_RESULT
		// extras.
		if (requestCode == 99999) {
			finish();
		} else {
			if (resultCode == RESULT_OK) {
				final String scanResult = intent.getStringExtra("SCAN_RESULT");
				final String scanResultFormat = intent.getStringExtra("SCAN_RESULT_FORMAT");
				// Handle successful scan
				Utility.DebugLog(DEBUG_TAG, "scanResult:" + scanResult + ", scanResultFormat:" + scanResultFormat);
				// Parse QRCode format data
				parseQRCodeData(scanResult);
			} else if (resultCode == RESULT_CANCELED) {
				// Handle cancel
				Utility.DebugLog(DEBUG_TAG, "RESULT_CANCELED");
			}
		}
	}

	/**
	 * Accepts exactly three comma-separated fields, read as SSID, password and network type, as in
	 * "a,b,c"; any other count is ignored, including a password that itself contains a comma.
	 * Wi-Fi is enabled and joined on a daemon thread so the UI thread is not blocked.
	 */
	private void parseQRCodeData(String qrCodeData) {
		final String[] dataArray = qrCodeData.split(",");
		if (dataArray.length == 3) {
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					AINetworkDevice networkDevice = new AINetworkDevice();
					networkDevice.setSSID(dataArray[0]);
					networkDevice.setPassword(dataArray[1]);
					networkDevice.setNetworkType(dataArray[2]);
					AIWifiManager wifiManager = new AIWifiManager((WifiManager) getSystemService(Context.WIFI_SERVICE));
					wifiManager.setWifiEnabled(true);
					wifiManager.connectNetwork(networkDevice);
				}
			});

			thread.setDaemon(true);
			thread.setName("Enable Wifi Thread");
			thread.start();
		}

	}

	/* User Interface functions */
	private AbsoluteLayout loadLobbyLayout() {
		// Every widget is placed in reference coordinates multiplied by SCREEN_SCALE and truncated
		// to int; the finished layout is then offset by BASE_POSITION.
		AbsoluteLayout mLayout = new AbsoluteLayout(this);
		// Each widget reuses these variables: the f values are filled first, then truncated into
		// the m values used for the layout parameters.
		int mW = 0, mH = 0, mX = 0, mY = 0;
		float fW = 0.0f, fH = 0.0f, fX = 0.0f, fY = 0.0f;

		// Create setting background image
		fW = ProjectConfig.SCREEN_DEFAULT_WIDTH * ProjectConfig.SCREEN_SCALE;
		fH = ProjectConfig.SCREEN_DEFAULT_HEIGHT * ProjectConfig.SCREEN_SCALE;
		fX = 0;
		fY = 0;
		mW = Float.valueOf(fW).intValue();
		mH = Float.valueOf(fH).intValue();
		mX = Float.valueOf(fX).intValue();
		mY = Float.valueOf(fY).intValue();
		ImageView imgSettingBackground = new ImageView(this);
		imgSettingBackground
				.setBackgroundResource(R.drawable.pic_setting_background);
		imgSettingBackground.setLayoutParams(new AbsoluteLayout.LayoutParams(
				mW, mH, mX, mY));
		mLayout.addView(imgSettingBackground);

		// Create top column
		fW = ProjectConfig.SCREEN_DEFAULT_WIDTH * ProjectConfig.SCREEN_SCALE;
		fH = 44 * ProjectConfig.SCREEN_SCALE;
		fX = 0;
		fY = 0;
		mW = Float.valueOf(fW).intValue();
		mH = Float.valueOf(fH).intValue();
		mX = Float.valueOf(fX).intValue();
		mY = Float.valueOf(fY).intValue();
		ImageView imgSettingColumn = new ImageView(this);
		imgSettingColumn.setBackgroundResource(R.drawable.pic_upperbar);
		imgSettingColumn.setLayoutParams(new AbsoluteLayout.LayoutParams(mW,
				mH, mX, mY));
		mLayout.addView(imgSettingColumn);

		// Button Info
		fW = 60 * ProjectConfig.SCREEN_SCALE;
		fH = 28 * ProjectConfig.SCREEN_SCALE;
		// Right-aligns the info button with a 5-unit margin: at scale 1.5 the width is 90, so x =
		// 480 - 90 - 7.5 = 382.5, truncated to 382.
		fX = ProjectConfig.SCREEN_DEFAULT_WIDTH * ProjectConfig.SCREEN_SCALE - Float.valueOf(fW).intValue() - 5
				* ProjectConfig.SCREEN_SCALE;
		fY = 8 * ProjectConfig.SCREEN_SCALE;
		mW = Float.valueOf(fW).intValue();
		mH = Float.valueOf(fH).intValue();
		mX = Float.valueOf(fX).intValue();
		mY = Float.valueOf(fY).intValue();

		String buttonTitle = getString(R.string.str_btn_info);
		Button btnInfo = new Button(this);
		// The same drawable is used for both press and release, so the button shows no separate
		// pressed look.
		btnInfo.setReleaseDrawable(getResources().getDrawable(
				R.drawable.pic_btn_info));
		btnInfo.setPressDrawable(getResources().getDrawable(
				R.drawable.pic_btn_info));
		btnInfo.setTitle(buttonTitle, Color.WHITE, 14, true);
		btnInfo.setTitleBoldStyle(true);
		btnInfo.setBound(mW, mH);
		btnInfo.setPosition(mX, mY);
		mLayout.addView(btnInfo);
		// Kept for hit-testing in the touch listener; the Button view itself gets no listener.
		mBtnInfo = btnInfo;

		// Create column background
		fW = 304 * ProjectConfig.SCREEN_SCALE;
		fH = 178 * ProjectConfig.SCREEN_SCALE;
		fX = 8 * ProjectConfig.SCREEN_SCALE;
		fY = 55 * ProjectConfig.SCREEN_SCALE;
		mW = Float.valueOf(fW).intValue();
		mH = Float.valueOf(fH).intValue();
		mX = Float.valueOf(fX).intValue();
		mY = Float.valueOf(fY).intValue();
		ImageView imgColumnBackground = new ImageView(this);
		imgColumnBackground.setBackgroundResource(R.drawable.pic_lobby_column);
		imgColumnBackground.setLayoutParams(new AbsoluteLayout.LayoutParams(mW,
				mH, mX, mY));
		mLayout.addView(imgColumnBackground);

		// Get user id
		SharedPreferences settings = getSharedPreferences(
				ProjectConfig.SETTING_FILE, MODE_PRIVATE);
		// The stored user ID is shown only when the login flag is set; otherwise, and when no ID
		// is stored, a placeholder string is shown.
		boolean loginFlag = settings.getBoolean(
				ProjectConfig.SETTING_FLAG.SETTING_LOGIN_FLAG.name(), false);

		if (loginFlag) {
			buttonTitle = settings.getString(
					ProjectConfig.SETTING_FLAG.SETTING_USER_ID.name(),
					getString(R.string.lobbystage_register_userid_is_not_exist));

		} else {
			buttonTitle = getString(R.string.lobbystage_register_userid_is_not_exist);
		}

		// Create user id
		fW = 290 * ProjectConfig.SCREEN_SCALE;
		fH = 45 * ProjectConfig.SCREEN_SCALE;
		fX = 15 * ProjectConfig.SCREEN_SCALE;
		fY = 55 * ProjectConfig.SCREEN_SCALE;
		mW = Float.valueOf(fW).intValue();
		mH = Float.valueOf(fH).intValue();
		mX = Float.valueOf(fX).intValue();
		mY = Float.valueOf(fY).intValue();
		TextView labelUserId = new TextView(this);
		labelUserId.setText(buttonTitle.toCharArray(), 0, buttonTitle.length());
		labelUserId.setLayoutParams(new AbsoluteLayout.LayoutParams(mW, mH, mX,
				mY));
		labelUserId.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		labelUserId.setTextColor(Color.BLACK);
		labelUserId.setTextSize(16);
		mLayout.addView(labelUserId);

		// The label shows the device model reported by the system build properties.
		String deviceModel = Build.MODEL;
		// Create device model
		fW = 290 * ProjectConfig.SCREEN_SCALE;
		fH = 45 * ProjectConfig.SCREEN_SCALE;
		fX = 15 * ProjectConfig.SCREEN_SCALE;
		fY = 100 * ProjectConfig.SCREEN_SCALE;
		mW = Float.valueOf(fW).intValue();
		mH = Float.valueOf(fH).intValue();
		mX = Float.valueOf(fX).intValue();
		mY = Float.valueOf(fY).intValue();
		TextView labelDeviceModel = new TextView(this);
		labelDeviceModel.setText(deviceModel.toCharArray(), 0,
				deviceModel.length());
		labelDeviceModel.setLayoutParams(new AbsoluteLayout.LayoutParams(mW,
				mH, mX, mY));
		labelDeviceModel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		labelDeviceModel.setTextColor(Color.BLACK);
		labelDeviceModel.setTextSize(16);
		mLayout.addView(labelDeviceModel);

		// Create "IP Address:"
		fW = 95 * ProjectConfig.SCREEN_SCALE;
		fH = 45 * ProjectConfig.SCREEN_SCALE;
		fX = 15 * ProjectConfig.SCREEN_SCALE;
		fY = 145 * ProjectConfig.SCREEN_SCALE;
		mW = Float.valueOf(fW).intValue();
		mH = Float.valueOf(fH).intValue();
		mX = Float.valueOf(fX).intValue();
		mY = Float.valueOf(fY).intValue();
		TextView labelIpAddress = new TextView(this);
		labelIpAddress.setText(R.string.str_ip_address);
		labelIpAddress.setLayoutParams(new AbsoluteLayout.LayoutParams(mW, mH,
				mX, mY));
		labelIpAddress
				.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		labelIpAddress.setTextColor(Color.BLACK);
		labelIpAddress.setTextSize(16);
		mLayout.addView(labelIpAddress);

		// Create IP Address Status
		String strIPAddress = getLocalIpAddress();
		if (strIPAddress == null) {
			Utility.DebugLog(DEBUG_TAG, "WARNING!!, IP Address is null");
			strIPAddress = "0.0.0.0";
		}
		fW = 195 * ProjectConfig.SCREEN_SCALE;
		fH = 45 * ProjectConfig.SCREEN_SCALE;
		fX = 110 * ProjectConfig.SCREEN_SCALE;
		fY = 145 * ProjectConfig.SCREEN_SCALE;
		mW = Float.valueOf(fW).intValue();
		mH = Float.valueOf(fH).intValue();
		mX = Float.valueOf(fX).intValue();
		mY = Float.valueOf(fY).intValue();
		TextView labelIPAddress = new TextView(this);
		labelIPAddress.setText(strIPAddress.toCharArray(), 0,
				strIPAddress.length());
		labelIPAddress.setLayoutParams(new AbsoluteLayout.LayoutParams(mW, mH,
				mX, mY));
		labelIPAddress.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		labelIPAddress.setTextColor(Color.BLACK);
		labelIPAddress.setTextSize(16);
		mLayout.addView(labelIPAddress);
		mIpAddress = labelIPAddress;

		// Create "PIN:"
		fW = 95 * ProjectConfig.SCREEN_SCALE;
		fH = 45 * ProjectConfig.SCREEN_SCALE;
		fX = 15 * ProjectConfig.SCREEN_SCALE;
		fY = 190 * ProjectConfig.SCREEN_SCALE;
		mW = Float.valueOf(fW).intValue();
		mH = Float.valueOf(fH).intValue();
		mX = Float.valueOf(fX).intValue();
		mY = Float.valueOf(fY).intValue();
		TextView labelIp = new TextView(this);
		labelIp.setText(R.string.str_pin);
		labelIp.setLayoutParams(new AbsoluteLayout.LayoutParams(mW, mH, mX, mY));
		labelIp.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		labelIp.setTextColor(Color.BLACK);
		labelIp.setTextSize(16);
		mLayout.addView(labelIp);

		// Create PIN
		String pinCode = getPinCode();
		if (pinCode == null) {
			pinCode = "0000";
		}
		fW = 195 * ProjectConfig.SCREEN_SCALE;
		fH = 45 * ProjectConfig.SCREEN_SCALE;
		fX = 110 * ProjectConfig.SCREEN_SCALE;
		fY = 190 * ProjectConfig.SCREEN_SCALE;
		mW = Float.valueOf(fW).intValue();
		mH = Float.valueOf(fH).intValue();
		mX = Float.valueOf(fX).intValue();
		mY = Float.valueOf(fY).intValue();
		TextView labelPinCode = new TextView(this);
		labelPinCode.setText(pinCode.toCharArray(), 0, pinCode.length());
		labelPinCode.setLayoutParams(new AbsoluteLayout.LayoutParams(mW, mH,
				mX, mY));
		labelPinCode.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		labelPinCode.setTextColor(Color.BLACK);
		labelPinCode.setTextSize(16);
		mLayout.addView(labelPinCode);
		mPinCode = labelPinCode;

		// Create tip frame
		fW = 300 * ProjectConfig.SCREEN_SCALE;
		fH = 32 * ProjectConfig.SCREEN_SCALE;
		fX = 10 * ProjectConfig.SCREEN_SCALE;
		fY = 243 * ProjectConfig.SCREEN_SCALE;
		mW = Float.valueOf(fW).intValue();
		mH = Float.valueOf(fH).intValue();
		mX = Float.valueOf(fX).intValue();
		mY = Float.valueOf(fY).intValue();
		ImageView imgTipFrame = new ImageView(this);
		imgTipFrame.setBackgroundResource(R.drawable.pic_lobby_tip_frame);
		imgTipFrame.setLayoutParams(new AbsoluteLayout.LayoutParams(mW, mH, mX,
				mY));
		mLayout.addView(imgTipFrame);

		// Create tip text
		fW = 300 * ProjectConfig.SCREEN_SCALE;
		fH = 32 * ProjectConfig.SCREEN_SCALE;
		fX = 10 * ProjectConfig.SCREEN_SCALE;
		fY = 243 * ProjectConfig.SCREEN_SCALE;
		mW = Float.valueOf(fW).intValue();
		mH = Float.valueOf(fH).intValue();
		mX = Float.valueOf(fX).intValue();
		mY = Float.valueOf(fY).intValue();
		TextView labelTipNetworkState = new TextView(this);
		labelTipNetworkState.setText(R.string.str_tip_wait);
		labelTipNetworkState.setLayoutParams(new AbsoluteLayout.LayoutParams(
				mW, mH, mX, mY));
		labelTipNetworkState.setGravity(Gravity.CENTER);
		labelTipNetworkState.setTextColor(Color.WHITE);
		labelTipNetworkState.setTextSize(14);
		mLayout.addView(labelTipNetworkState);
		mTipNetworkState = labelTipNetworkState;

		// Create progress bar
		fW = 30 * ProjectConfig.SCREEN_SCALE;
		fH = 30 * ProjectConfig.SCREEN_SCALE;
		fX = 270 * ProjectConfig.SCREEN_SCALE;
		fY = 244 * ProjectConfig.SCREEN_SCALE;
		mW = Float.valueOf(fW).intValue();
		mH = Float.valueOf(fH).intValue();
		mX = Float.valueOf(fX).intValue();
		mY = Float.valueOf(fY).intValue();
		ProgressBar progressBarWait = new ProgressBar(this);
		progressBarWait.setLayoutParams(new AbsoluteLayout.LayoutParams(mW, mH,
				mX, mY));
		progressBarWait.setVisibility(View.VISIBLE);
		mLayout.addView(progressBarWait);
		mProgressBar = progressBarWait;

		// Create instruction
		fW = 300 * ProjectConfig.SCREEN_SCALE;
		fH = 180 * ProjectConfig.SCREEN_SCALE;
		fX = 10 * ProjectConfig.SCREEN_SCALE;
		fY = 283 * ProjectConfig.SCREEN_SCALE;
		mW = Float.valueOf(fW).intValue();
		mH = Float.valueOf(fH).intValue();
		mX = Float.valueOf(fX).intValue();
		mY = Float.valueOf(fY).intValue();
		TextView labelInstruction = new TextView(this);
		labelInstruction.setText(R.string.str_check_aiwi_pc_client);
		labelInstruction.setLayoutParams(new AbsoluteLayout.LayoutParams(mW,
				mH, mX, mY));
		labelInstruction.setGravity(Gravity.LEFT);
		labelInstruction.setTextColor(Color.WHITE);
		labelInstruction.setTextSize(16);
		mLayout.addView(labelInstruction);

		// Create Setting Button
		fW = 307 * ProjectConfig.SCREEN_SCALE;
		fH = 53 * ProjectConfig.SCREEN_SCALE;
		fX = 6 * ProjectConfig.SCREEN_SCALE;
		// Bottom-aligns the setting button with a 6-unit margin: at scale 1.5, fH is 79.5,
		// truncated to 79, so y = 720 - 79 - 9 = 632.
		fY = ProjectConfig.SCREEN_DEFAULT_HEIGHT * ProjectConfig.SCREEN_SCALE - Float.valueOf(fH).intValue() - 6
				* ProjectConfig.SCREEN_SCALE;
		mW = Float.valueOf(fW).intValue();
		mH = Float.valueOf(fH).intValue();
		mX = Float.valueOf(fX).intValue();
		mY = Float.valueOf(fY).intValue();

		buttonTitle = getString(R.string.str_btn_pincode_setting);
		Button btnSetting = new Button(this);
		btnSetting.setReleaseDrawable(getResources().getDrawable(
				R.drawable.pic_btn_done));
		btnSetting.setPressDrawable(getResources().getDrawable(
				R.drawable.pic_btn_done));
		btnSetting.setTitle(buttonTitle, Color.WHITE, 22, true);
		btnSetting.setTitleBoldStyle(true);
		btnSetting.setBound(mW, mH);
		btnSetting.setPosition(mX, mY);
		mLayout.addView(btnSetting);
		mBtnSetting = btnSetting;

		// Set base layout properties
		fW = ProjectConfig.SCREEN_DEFAULT_WIDTH * ProjectConfig.SCREEN_SCALE;
		fH = ProjectConfig.SCREEN_DEFAULT_HEIGHT * ProjectConfig.SCREEN_SCALE;
		mW = Float.valueOf(fW).intValue();
		mH = Float.valueOf(fH).intValue();
		mX = ProjectConfig.BASE_POSITION.x;
		mY = ProjectConfig.BASE_POSITION.y;
		mLayout.setLayoutParams(new AbsoluteLayout.LayoutParams(mW, mH, mX, mY));

		return mLayout;
	}

	/**
	 * Uses the same size and BASE_POSITION offset as the lobby layout, so touch coordinates match
	 * the button rectangles, which are relative to that layout.
	 */
	private AbsoluteLayout loadTouchView() {
		AbsoluteLayout mLayout = new AbsoluteLayout(this);
		int mH = Float.valueOf(ProjectConfig.SCREEN_DEFAULT_HEIGHT * ProjectConfig.SCREEN_SCALE).intValue();
		int mW = Float.valueOf(ProjectConfig.SCREEN_DEFAULT_WIDTH * ProjectConfig.SCREEN_SCALE).intValue();
		int xx = 0, yy = 0;

		// Create touch view
		mTouchScreen = new View(this);
		mTouchScreen.setLayoutParams(new AbsoluteLayout.LayoutParams(mW, mH, xx,
				yy));
		// onResume and onStop later replace or clear this listener.
		mTouchScreen.setOnTouchListener(getTouchListener());
		mLayout.addView(mTouchScreen);

		// Set base layout dimension
		mW = Float.valueOf(ProjectConfig.SCREEN_DEFAULT_WIDTH * ProjectConfig.SCREEN_SCALE).intValue();
		mH = Float.valueOf(ProjectConfig.SCREEN_DEFAULT_HEIGHT * ProjectConfig.SCREEN_SCALE).intValue();
		xx = ProjectConfig.BASE_POSITION.x;
		yy = ProjectConfig.BASE_POSITION.y;
		mLayout.setLayoutParams(new AbsoluteLayout.LayoutParams(mW, mH, xx, yy));

		return mLayout;
	}

	/**
	 * Returns a new listener on every call; the listener opens Info or Setting when a press lands
	 * inside that button's rectangle.
	 */
	private OnTouchListener getTouchListener() {
		OnTouchListener touchListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				int pointerID = 0;
				Point cursorPosition = null;

				// getActionIndex exists only from API 8, so older systems always read pointer 0.
				if (Build.VERSION.SDK_INT >= 8) {
					pointerID = event.getActionIndex();
				}
				cursorPosition = new Point(Float.valueOf(
						event.getX(pointerID)).intValue(), Float.valueOf(
						event.getY(pointerID)).intValue());

				// getAction is compared unmasked, so a secondary pointer matches only the
				// POINTER_2 and POINTER_3 constants, whose values include the pointer index;
				// ACTION_POINTER_DOWN alone matches index 0.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_2_DOWN:
				case MotionEvent.ACTION_POINTER_3_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					// Pages open on press, not release; the info rectangle is tested before the
					// setting rectangle.
					if (Utility.rectContainPoint(mBtnInfo.getRect(),
							cursorPosition) == true) {
						Utility.DebugLog(DEBUG_TAG, "Open introduce page.");
						Intent intent = new Intent(Lobby.this, Info.class);
						startActivity(intent);
					} else if (Utility.rectContainPoint(
							mBtnSetting.getRect(), cursorPosition) == true) {
						Utility.DebugLog(DEBUG_TAG, "Open setting page.");
						Intent intent = new Intent(Lobby.this, Setting.class);
						startActivity(intent);
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_1_UP:
				case MotionEvent.ACTION_POINTER_2_UP:
				case MotionEvent.ACTION_POINTER_3_UP:
				case MotionEvent.ACTION_OUTSIDE:
				case MotionEvent.ACTION_CANCEL:

					break;
				default:
					break;
				}

				// Always consumes the event so the rest of the gesture keeps arriving at this
				// view.
				return true;
			}
		};

		return touchListener;
	}

	/**
	 * Returns the first non-loopback site-local (private-range) address at once; failing that, the
	 * last non-loopback address seen, which may be IPv6 or public; null when there is none or when
	 * listing the interfaces throws SocketException.
	 */
	private String getLocalIpAddress() {
		String ip = null;
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						if (inetAddress.isSiteLocalAddress()) {
							ip = inetAddress.getHostAddress();
							return ip;
						} else {
							ip = inetAddress.getHostAddress();
						}
					}
				}
			}
		} catch (SocketException ex) {
			Log.e(DEBUG_TAG, ex.toString());
			ex.printStackTrace();
		}

		return ip;
	}

	/**
	 * Returns the stored PIN, the default "0000" when none is stored, and null only if reading
	 * preferences throws.
	 */
	private String getPinCode() {
		String pinCode = null;

		try {

			SharedPreferences settings = getSharedPreferences(
					ProjectConfig.SETTING_FILE, MODE_PRIVATE);
			pinCode = settings.getString(
					ProjectConfig.SETTING_FLAG.SETTING_PINCODE.name(), "0000");
		} catch (Exception e) {
			Log.e(DEBUG_TAG, e.toString());
			return null;
		}

		return pinCode;
	}

	/**
	 * Work runs on a daemon thread: the whole response is read into memory, written to the app
	 * files directory under fileName, the update overlay is removed on the UI thread, and the
	 * package installer starts with request code 99999, which onActivityResult answers by
	 * finishing.
	 */
	private void downloadFromUrl(final URL downloadUrl, final String fileName) {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					try {
					URLConnection ucon = downloadUrl.openConnection();

					// Define InputStreams to read from the URLConnection.
					InputStream inputStream = ucon.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(
							inputStream);

					// Read bytes to the Buffer until there is nothing more to
					// read(-1).
					int inputSize = inputStream.available();
					ByteArrayBuffer baf = new ByteArrayBuffer(inputSize);
					int current = 0;
						// Single-byte reads go through the BufferedInputStream, so the connection
						// is still read in blocks.
						while ((current = bis.read()) != -1) {
							baf.append((byte) current);
						}
						bis.close();

						/* Save the downloaded bytes to the file. */
						File mFile = new File(getFilesDir(), fileName);
						FileOutputStream fos = openFileOutput(fileName,
								Context.MODE_WORLD_READABLE);
						fos.write(baf.toByteArray());
						fos.flush();
						fos.close();
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mContextLayout.removeView(mUpdateProgressBar);
								mContextLayout
										.removeView(mUpdateProgressBarBackground);
							}
						});

						Intent promptInstall = new Intent();
						promptInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						promptInstall.setAction(Intent.ACTION_VIEW);
						promptInstall.setDataAndType(Uri.fromFile(mFile),
								"application/vnd.android.package-archive");
						startActivityForResult(promptInstall, 99999);
					} catch (IOException e) {
						// no connection, no such file, or the download or its saving broke off
						Utility.DebugLog(DEBUG_TAG, "Download failed.");
						CheckUpdate.ShowUpdateDialog = false;
						// An I/O failure shows a non-cancellable dialog whose confirm button
						// removes the overlay and finishes the lobby.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Show update failure dialog
								AlertDialog.Builder dialog = new AlertDialog.Builder(
										mContext);
								dialog.setTitle(getString(R.string.lobbystage_updatefaildialog_title));
								dialog.setMessage(getString(R.string.lobbystage_updatefaildialog_content));
								dialog.setPositiveButton(
										getString(R.string.lobbystage_updatefaildialog_button_confirm),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
													int which) {
												dialog.cancel();
												mContextLayout.removeView(mUpdateProgressBar);
												mContextLayout.removeView(mUpdateProgressBarBackground);
												finish();
											}
										});
								dialog.setCancelable(false);
								dialog.setOnKeyListener(new OnKeyListener() {

									@Override
									public boolean onKey(DialogInterface dialog,
											int keyCode, KeyEvent event) {
										// Back and Search are swallowed so only the confirm button
										// closes the dialog.
										boolean result = false;

										switch (keyCode) {
										case KeyEvent.KEYCODE_BACK:
										case KeyEvent.KEYCODE_SEARCH:
											result = true;
											break;

										default:
											break;
										}

										return result;
									}
								});
								dialog.show();
							}
						});
					} catch (Exception e) {
						// Other failures, such as a null URL left by a malformed update path,
						// remove the overlay and finish the lobby without a dialog.
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mContextLayout.removeView(mUpdateProgressBar);
								mContextLayout.removeView(mUpdateProgressBarBackground);
								finish();
							}
						});
						CheckUpdate.ShowUpdateDialog = false;
					}
				} catch (Exception e) {
					// Catches anything thrown while handling the failures above, so the thread
					// ends without an uncaught exception.
					e.printStackTrace();
				}
			}
		});

		thread.setDaemon(true);
		thread.setName("downloadFromUrl");
		thread.start();
	}

	/**
	 * Touch is disabled, then the user is asked to confirm; confirming adds a dimming overlay and
	 * spinner to mContextLayout and downloads the update path resource followed by apkName.
	 */
	private void showUpdateDialog(final String apkName) {
		// Stop touch function until user selected OK button
		mTouchScreen.setOnTouchListener(null);

		// Ask the user to download the update
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.lobbystage_updatedialog_title));
		dialog.setMessage(getString(R.string.lobbystage_updatedialog_content));
		dialog.setPositiveButton(
				getString(R.string.lobbystage_updatedialog_button_confirm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A malformed URL leaves mURL null; the download thread then fails inside
						// its generic catch and finishes the lobby.
						URL mURL = null;
						try {
							mURL = new URL(
									getString(R.string.update_webservice_apipath)
											+ apkName);
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}

						// Spinner is 100x100 reference units at (110, 190), scaled like the lobby
						// widgets.
						int mW = Float.valueOf(
								100 * ProjectConfig.SCREEN_SCALE).intValue();
						int mH = Float.valueOf(
								100 * ProjectConfig.SCREEN_SCALE).intValue();
						int mX = Float.valueOf(
								110 * ProjectConfig.SCREEN_SCALE).intValue();
						int mY = Float.valueOf(
								190 * ProjectConfig.SCREEN_SCALE).intValue();

						mUpdateProgressBarBackground = new ImageView(
								getApplicationContext());
						// Overlay uses the raw screen size at (0, 0), not the scaled frame, so it
						// also covers the margins outside the centered layout; alpha 150 of 255
						// dims what lies beneath it.
						mUpdateProgressBarBackground
								.setLayoutParams(new AbsoluteLayout.LayoutParams(
										(int) ProjectConfig.SCREEN_WIDTH,
										(int) ProjectConfig.SCREEN_HEIGHT, 0, 0));
						mUpdateProgressBarBackground.setBackgroundColor(Color
								.argb(150, 0, 0, 0));
						mContextLayout.addView(mUpdateProgressBarBackground);

						mUpdateProgressBar = new ProgressBar(
								getApplicationContext());
						mUpdateProgressBar
								.setLayoutParams(new AbsoluteLayout.LayoutParams(
										mW, mH, mX, mY));
						mUpdateProgressBar.setVisibility(View.VISIBLE);
						mContextLayout.addView(mUpdateProgressBar);

						downloadFromUrl(mURL, APK_FILE_NAME);
					}
				});
		// Not cancellable and Back and Search are swallowed, so the only way out is the confirm
		// button.
		dialog.setCancelable(false);
		dialog.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean result = false;

				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
				case KeyEvent.KEYCODE_SEARCH:
					result = true;
					break;

				default:
					break;
				}

				return result;
			}
		});
		dialog.show();
	}

	/**
	 * Polls about every 10 ms until mIsInterruptDetectNetwork is set, then clears
	 * mDetectNetworkThread so a later call can start a new thread.
	 */
	private void startDetectNetworkAvailble() {
		// Start the network detect thread only once
		if (mDetectNetworkThread == null) {
			mIsInterruptDetectNetwork = false;
			mDetectNetworkThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (!mIsInterruptDetectNetwork) {
						// The flag is cleared before the dialog is posted, so each setting of it
						// shows the dialog only once, and this check runs even while polling is
						// paused.
						if (CheckUpdate.ShowUpdateDialog == true) {
							CheckUpdate.ShowUpdateDialog = false;

							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									showUpdateDialog(CheckUpdate.UpdateApkName);
								}
							});
						}

						if (mIsPauseDetectNetworkThread == false) {
							String ipAddressString = getLocalIpAddress();
							// Four cases, from the manager's network state and whether an address
							// exists; the spinner's current visibility is checked first so
							// updateNetworkStatus runs only on a change of state, e.g. network
							// available, address found, spinner visible, so the address shows and
							// the spinner hides.
							if (MessageManager.singleton()
									.isNetworkAvailbled()) {
								if (ipAddressString != null) {
									if (mProgressBar.getVisibility() == View.VISIBLE) {
										updateNetworkStatus(ipAddressString,
												false);
									}
								} else {
									if (mProgressBar.getVisibility() == View.INVISIBLE) {
										// Network reported but no address yet: a fixed literal
										// text replaces the address and the spinner shows.
										updateNetworkStatus("處理中", true);
									}
								}
							} else {
								if (ipAddressString == null) {
									if (mProgressBar.getVisibility() == View.INVISIBLE) {
										updateNetworkStatus("0.0.0.0", true);
									}
								} else {
									// The manager reports no network but an address exists:
									// treated as ready, with the address shown and the spinner
									// hidden.
									if (mProgressBar.getVisibility() == View.VISIBLE) {
										updateNetworkStatus(ipAddressString,
												false);
									}
								}
							}
						}

						try {
							// The short sleep keeps the loop from spinning without pause; an
							// interrupt is only logged and the loop goes on.
							Thread.sleep(10);
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						}
					}

					// re-declare to null after thread loop
					mDetectNetworkThread = null;
				}
			});
			mDetectNetworkThread.setName("\u2589Lobby Networ Detect");
			mDetectNetworkThread.setDaemon(true);
			mDetectNetworkThread.start();
		}
	}

	/**
	 * Called from the polling thread: view state is read here, but every change is posted with
	 * runOnUiThread. isAnimation true gives the waiting state (wait tip, spinner shown); false
	 * gives ready (connection tip, spinner hidden).
	 */
	private void updateNetworkStatus(final String ipAddressString,
			final boolean isAnimation) {
		if (isAnimation) {
			if (mProgressBar != null
					&& mProgressBar.getVisibility() != View.VISIBLE) {
				// Update UI immediately
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mTipNetworkState != null) {
							mTipNetworkState.setText(R.string.str_tip_wait);
						}

						if (mProgressBar != null) {
							mProgressBar.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		} else {

			if (mProgressBar != null
					&& mProgressBar.getVisibility() != View.INVISIBLE) {
				// Update UI immediately
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mTipNetworkState != null) {
							mTipNetworkState.setText(R.string.str_tip_pc);
						}

						if (mProgressBar != null) {
							mProgressBar.setVisibility(View.INVISIBLE);
						}
					}
				});
			}
		}

		// Skips the post when the label already shows this text.
		if (mIpAddress != null && !mIpAddress.getText().equals(ipAddressString)) {
			// Update UI immediately
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mIpAddress != null) {
						mIpAddress
								.setText(ipAddressString.toCharArray(), 0,
										ipAddressString.length());
					}
				}
			});
		}
	}

	/**
	 * The loop reads this flag on its next pass; the thread itself keeps running.
	 */
	private void pauseDetectNetworkThread() {
		mIsPauseDetectNetworkThread = true;
	}

	private void resumeDetectNetworkThread() {
		mIsPauseDetectNetworkThread = false;
	}

	/***********************************************************************
	 * @brief MessageDelegate functions
	 ***********************************************************************/
	@Override
	public void onSocketDisconnect() {
		// Posted to the UI thread because it changes views; returns the lobby to the waiting state
		// and lets the manager handle messages again.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mTipNetworkState.setText(R.string.str_tip_wait);
				mProgressBar.setVisibility(View.VISIBLE);

				// Resume handle message thread
				MessageManager.singleton().resumeHandleMessage();
			}
		});
	}

	@Override
	public void onSocketConnect() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String ipAddressString = "0.0.0.0";
				if (MessageManager.singleton().isNetworkAvailbled()) {
					ipAddressString = getLocalIpAddress();
					if (ipAddressString == null) {
						ipAddressString = "0.0.0.0";
					}

					if (ipAddressString == "0.0.0.0") {
						mTipNetworkState.setText(R.string.str_tip_wait);
						mProgressBar.setVisibility(View.VISIBLE);
					} else {
						mTipNetworkState.setText(R.string.str_tip_pc);
						mProgressBar.setVisibility(View.INVISIBLE);
					}
				} else {
					mTipNetworkState.setText(R.string.str_tip_wait);
					mProgressBar.setVisibility(View.VISIBLE);
				}

				if (!mIpAddress.getText().equals(ipAddressString)) {
					mIpAddress.setText(ipAddressString.toCharArray(), 0,
							ipAddressString.length());
				}
			}
		});

		// Control opens at most once until onResume resets the flag, so repeated connect callbacks
		// do not stack Control screens.
		if (mIsGotoControlPage == false) {
			mIsGotoControlPage = true;
			Utility.DebugLog(DEBUG_TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@");
			Intent intent = new Intent(Lobby.this, Control.class);
			startActivity(intent);
		}
	}

	@Override
	public void onMessageFrequency(MessageFrequency mMessageFrequency) {
		// The peer's requested frequency is stored in the shared ProjectConfig.
		ProjectConfig.SENSOR_FREQUENCY = mMessageFrequency.getFrequency();
	}

	@Override
	public void onMessageVibration(MessageVibration mMessageVibration) {
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// getNumber is passed to vibrate as the duration in milliseconds.
		v.vibrate(mMessageVibration.getNumber());
	}

	/**
	 * This and the callbacks below are required by MessageDelegate and do nothing on the lobby
	 * screen.
	 */
	public void onMessageReturnView(MessageReturnView mMessageReturnView,
			int status) {
	}

	@Override
	public void onMessageStringMode(MessageStringMode mMessageStringMode) {

	}

	@Override
	public void onMessageConfigureView(MessageConfigureView mMessageConfigureView) {

	}

	@Override
	public void onMessageKeyConfirm(MessageKeyConfirm mMessageKeyConfirm) {

	}

	@Override
	public void onMessageSensitivity(MessageSensitivity mMessageSensitivity) {

	}

	@Override
	public void onMessageRemoveView(MessageRemoveView mMessageRemoveView) {

	}

	@Override
	public void onMessageMergeMotion(MessageMergeMotion mMessageMergeMotion) {

	}
	
	@Override
	public void onMessageMergeMotionV2(MessageMergeMotionV2 mMessageMergeMotionV2) {
		
	}

	@Override
	public void onMessageUdpChanagePort(
			MessageUdpChangePort mMessageUdpChangePort) {

	}

	@Override
	public void onMessageConnect(MessageConnect mMessageConnect) {

	}
	
	@Override
	public void onNetworkQualityNotification(int qualityLevel, boolean isDegraded) {
	}
	
}// class Lobby
