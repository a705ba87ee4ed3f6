package com.ixtaro.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.ixtaro.StandInFixture;

/** ixtaro webserver http: serves a file to the client address it is bound to, and to no other. */
public class WebserverTest {

	static Process webserver(int port, String ip) throws Exception {
		return StandInFixture.java("com.ixtaro.ASCMD", Files.createTempDirectory("ixtaro-web"), "webserver", "http", "--port", "" + port,
				"--ip", ip).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
	}

	static HttpURLConnection get(int port, Path file) throws Exception {
		for (int tries = 0;; tries++) {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/download?" + file).openConnection();
			try {
				c.getResponseCode();
				return c;
			} catch (ConnectException e) {
				if (tries > 100)
					throw e;
				Thread.sleep(200);
			}
		}
	}

	@Test
	void servesOnlyItsClient() throws Exception {
		Path file = Files.createTempFile("ixtaro-web", ".txt");
		Files.writeString(file, "delivered");
		int port, other_port;
		try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
			port = a.getLocalPort();
			other_port = b.getLocalPort();
		}
		Process mine = webserver(port, "127.0.0.1"), theirs = webserver(other_port, "192.0.2.");
		try {
			HttpURLConnection c = get(port, file);
			assertEquals(200, c.getResponseCode());
			assertEquals("delivered", new String(c.getInputStream().readAllBytes()));
			assertEquals(403, get(other_port, file).getResponseCode());
		} finally {
			mine.destroy();
			theirs.destroy();
		}
	}
}
