/*
 * Serves /login on the loopback address. It checks the form's userid and password against the map
 * it was given and always replies with status 200 and a one-word result.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's sign-in service (not rebuilt here): a small HTTP server on this machine
 * that holds the accounts it is started with and answers each sign-in (a POST of userid and
 * password to /login) with one word: OK, USERID_NOT_EXIST or PASSWORD_INCORRECT.
 * Run alone: java stubs.SignInServer PORT USER:PASSWORD ...
 */
public class SignInServer {
	private final HttpServer server;

	public SignInServer(int port, Map<String, String> accounts) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/login", exchange -> {
			Map<String, String> form = new HashMap<>();
			try (InputStream in = exchange.getRequestBody()) {
				for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
					String[] kv = pair.split("=", 2);
					if (kv.length == 2)
						form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
				}
			}
			String userId = form.getOrDefault("userid", "");
			String answer = !accounts.containsKey(userId) ? "USERID_NOT_EXIST"
					: accounts.get(userId).equals(form.get("password")) ? "OK" : "PASSWORD_INCORRECT";
			System.out.println("SIGN-IN " + userId + ": " + answer);
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		Map<String, String> accounts = new HashMap<>();
		for (int i = 1; i < args.length; i++) {
			String[] account = args[i].split(":", 2);
			accounts.put(account[0], account[1]);
		}
		new SignInServer(Integer.parseInt(args[0]), accounts);
		System.out.println("Sign-in service on 127.0.0.1:" + args[0] + " with " + accounts.keySet());
	}
}
