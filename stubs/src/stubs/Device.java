/*
 * Drives the app's activities through Robolectric as a phone would, all on one thread: each tick
 * advances the main looper by 10 ms, puts the app's own started activities on a back stack, pops
 * finished ones, and prints the dialogs and vibrations it sees.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Supplier;

/**
 * Stand-in for the phone itself, on Robolectric (the app's host here): it has an accelerometer,
 * gyroscope and magnetic sensor, grants the permissions the app asks for, opens each activity the
 * app starts (keeping a back stack), closes the ones that finish, advances the main looper in real
 * time, prints each vibration, and passes touches, keys and sensor readings to the screen on top.
 */
public class Device {
	private final PrintStream out;
	private final Application app;
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private long lastVibration = 0;
	private AlertDialog lastDialog = null;

	public Device(PrintStream out) {
		this.out = out;
		app = RuntimeEnvironment.getApplication();
		// The permission is granted up front with no prompt, unlike Android from API 23, where the
		// app must request this runtime permission and the user may refuse it.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
	}

	/** Starts the app as the launcher does, from the manifest's MAIN/LAUNCHER activity. */
	public Activity launch() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		open(launch);
		return current();
	}

	public Activity current() {
		return stack.isEmpty() ? null : stack.peek().get();
	}

	/** Opens an activity of the app as the system does for its startActivity. */
	public void open(Intent intent) {
		ActivityController<? extends Activity> below = stack.peek();
		if (below != null)
			below.pause();
		Class<? extends Activity> activityClass;
		try {
			activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
		if (below != null && below.get().isFinishing()) {
			stack.pop();
			below.stop().destroy();
			out.println("FINISHED " + below.get().getClass().getSimpleName());
		} else if (below != null) {
			below.stop();
		}
		stack.push(controller);
		out.println("SCREEN " + activityClass.getSimpleName());
	}

	/** Lets the app run for the given real time, doing the device's part meanwhile. */
	public void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			tick();
		} while (System.currentTimeMillis() < end);
	}

	/** Runs until the supplier gives a non-null, non-false value; returns it, or null on time-out. */
	public <T> T waitFor(Supplier<T> condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			tick();
			T value = condition.get();
			if (value != null && !Boolean.FALSE.equals(value))
				return value;
			if (System.currentTimeMillis() > end)
				return null;
		}
	}

	private void tick() {
		// The looper clock moves in fixed 10 ms steps, and queued work runs only inside a tick,
		// unlike a real main thread, which handles its messages continuously.
		ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(10));
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		Intent started;
		// Activities of other packages are only printed and never opened, whereas Android would
		// start the matching activity of the other app.
		while ((started = shadowOf(app).getNextStartedActivity()) != null) {
			if (started.getComponent() != null && started.getComponent().getPackageName().equals(app.getPackageName()))
				open(started);
			else
				out.println("INTENT " + started.getAction() + " " + started.getDataString() + " " + started.getType());
		}
		ActivityController<? extends Activity> top = stack.peek();
		if (top != null && top.get().isFinishing()) {
			stack.pop();
			out.println("FINISHED " + top.get().getClass().getSimpleName());
			ActivityController<? extends Activity> below = stack.peek();
			top.pause();
			if (below != null)
				below.restart().start().resume();
			top.stop().destroy();
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
			lastDialog = dialog;
			out.println("DIALOG " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
		}
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		long vibration = shadowOf(vibrator).getMilliseconds();
		if (shadowOf(vibrator).isVibrating() && vibration != lastVibration)
			out.println("VIBRATE " + vibration + " ms");
		lastVibration = shadowOf(vibrator).isVibrating() ? vibration : 0;
	}

	/** A touch on the dialog's positive button. */
	public void confirmDialog() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		tick();
	}

	/** A touch on the screen on top: a tap, or a drag in steps from one point to another. */
	public void touch(int x1, int y1, int x2, int y2) {
		View root = current().getWindow().getDecorView();
		long down = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
		tick();
		for (int i = 1; i <= 10 && (x1 != x2 || y1 != y2); i++) {
			root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
					x1 + (x2 - x1) * i / 10f, y1 + (y2 - y1) * i / 10f, 0));
			tick();
		}
		root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x2, y2, 0));
		tick();
	}

	/** Text from the input method, into the focused field (the one last tapped), or else the shown text field of the screen. */
	public void type(String text) {
		View root = current().getWindow().getDecorView();
		EditText focus = findEditText(root, true);
		(focus != null ? focus : findEditText(root, false)).append(text);
	}

	private static EditText findEditText(View view, boolean focused) {
		if (view instanceof EditText && view.getVisibility() == View.VISIBLE && (view.isFocused() || !focused))
			return (EditText) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = findEditText(((ViewGroup) view).getChildAt(i), focused);
				if (found != null)
					return found;
			}
		return null;
	}

	/** A reading of one of the device's sensors, handed to the app's listeners. */
	public void sensor(int type, float x, float y, float z) {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(type)).setValues(new float[] { x, y, z })
				.setTimestamp(System.nanoTime()).build());
	}

	/** Draws the screen on top into a PNG file, its drawables in their end states (as a check box's tick). */
	public File screenshot(File file) throws IOException {
		View root = current().getWindow().getDecorView();
		root.jumpDrawablesToCurrentState();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream os = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		out.println("PNG " + file);
		return file;
	}
}
