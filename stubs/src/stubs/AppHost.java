package stubs;

import android.app.Activity;
import android.hardware.Sensor;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's runner: starts the app under Robolectric from its launcher activity, with
 * the device stand-in and the PC client stand-in in this process, and runs a script of steps, one
 * a line (java -Dscript=FILE stubs.AppHost):
 * wait MS | tap X Y | drag X1 Y1 X2 Y2 | type TEXT | dialog (its OK) | back | menu ITEM | sensor acc|gyro|mag X Y Z |
 * png NAME | pc find | pc COMMAND (see PcClient). A PNG of each new screen goes to target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

	@Test
	public void run() throws Exception {
		List<String> script = Files.readAllLines(Paths.get(System.getProperty("script")));
		Device device = new Device(System.out);
		PcClient pc = new PcClient(System.out);
		File screens = new File("target/screens");
		int shot = 0;
		Activity shown = device.launch();
		device.run(300);
		device.screenshot(new File(screens, String.format("%02d-%s.png", ++shot, shown.getClass().getSimpleName())));
		for (String line : script) {
			String[] w = line.trim().split("\\s+");
			if (w[0].isEmpty() || w[0].startsWith("#"))
				continue;
			System.out.println("STEP " + line.trim());
			switch (w[0]) {
			case "wait":
				device.run(Long.parseLong(w[1]));
				break;
			case "tap":
				device.touch(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[1]), Integer.parseInt(w[2]));
				break;
			case "drag":
				device.touch(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
				break;
			case "type":
				device.type(line.trim().substring(5));
				break;
			case "dialog":
				device.confirmDialog();
				break;
			case "back":
				device.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				device.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				break;
			case "menu":
				shadowOf(device.current()).clickMenuItem(Integer.parseInt(w[1]));
				break;
			case "sensor": {
				int type = w[1].equals("acc") ? Sensor.TYPE_ACCELEROMETER
						: w[1].equals("gyro") ? Sensor.TYPE_GYROSCOPE : Sensor.TYPE_MAGNETIC_FIELD;
				device.sensor(type, Float.parseFloat(w[2]), Float.parseFloat(w[3]), Float.parseFloat(w[4]));
				break;
			}
			case "png":
				device.screenshot(new File(screens, String.format("%02d-%s.png", ++shot, w[1])));
				break;
			case "pc":
				if (w[1].equals("find")) {
					PcClient.Broadcast phone = pc.receiveBroadcast(10000);
					pc.connect(phone.address, phone.tcpPort);
				} else {
					pc.command(line.trim().substring(3));
				}
				break;
			default:
				System.out.println("unknown step: " + line);
			}
			device.run(50);
			if (device.current() != null && device.current() != shown) {
				shown = device.current();
				device.run(300);
				device.screenshot(new File(screens, String.format("%02d-%s.png", ++shot, shown.getClass().getSimpleName())));
			}
		}
		System.out.println("SCRIPT ENDED");
	}

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(AppHost.class);
		result.getFailures().forEach(f -> System.out.println("FAILED: " + f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
