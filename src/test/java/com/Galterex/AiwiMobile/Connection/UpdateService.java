/*
 * Runs python3's http.server as a child process serving one folder, and stops it; versions builds
 * that folder.
 */
package com.Galterex.AiwiMobile.Connection;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;

/** Starts the update service stand-in (Python's http.server on 127.0.0.1:18082) on a folder of files. */
public class UpdateService {
	private final Process process;

	public UpdateService(File folder) throws Exception {
		// Output is merged and discarded, so the child never blocks on an unread pipe.
		process = new ProcessBuilder("python3", "-m", "http.server", "18082", "--bind", "127.0.0.1", "--directory",
				folder.getPath()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Up to 100 tries 50 ms apart, about 5 s; the first connection that opens shows the server
		// is listening and is closed at once.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", 18082)) {
				return;
			} catch (IOException e) {
				Thread.sleep(50);
			}
		}
		throw new IllegalStateException("update service did not start");
	}

	/** A folder holding only an android_version.xml with the given OEM entries. */
	public static File versions(String entries) throws IOException {
		File folder = Files.createTempDirectory("update").toFile();
		Files.writeString(new File(folder, "android_version.xml").toPath(), "<versions>" + entries + "</versions>");
		return folder;
	}

	public void stop() throws InterruptedException {
		process.destroy();
		// Waiting for the exit frees the port before the next server starts.
		process.waitFor();
	}
}
