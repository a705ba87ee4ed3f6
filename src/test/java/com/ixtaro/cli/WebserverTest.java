package com.ixtaro.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;

import com.ixtaro.StandInFixture;

/** ixtaro webserver http: serves a file to the client address it is bound to, and to no other; websocket: reads and writes long text. */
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

	@Test
	void websocketTextPastAChunk() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Process server = StandInFixture.java("com.ixtaro.ASCMD", Files.createTempDirectory("ixtaro-web"), "webserver", "websocket", "--port",
				"" + port).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		byte[] text = new byte[1536 * 1024], mask = { 7, 99, 42, 1 };
		Random random = new Random(1);
		for (int i = 0; i < text.length; i++)
			text[i] = (byte) ('a' + random.nextInt(26));
		Socket socket = null;
		for (int tries = 0; socket == null; tries++) {
			try {
				socket = new Socket("127.0.0.1", port);
			} catch (ConnectException e) {
				if (tries > 100)
					throw e;
				Thread.sleep(200);
			}
		}
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			DataInputStream in = new DataInputStream(socket.getInputStream());
			out.writeBytes("GET / HTTP/1.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n\r\n");
			out.flush();
			for (int n = 0; n < 4;)
				n = in.read() == "\r\n".charAt(n % 2) ? n + 1 : 0;
			// One masked text frame; an unknown command comes back in the error message
			out.writeByte(0x81);
			out.writeByte(0x80 | 127);
			out.writeLong(text.length);
			out.write(mask);
			for (int i = 0; i < text.length; i++)
				out.writeByte(text[i] ^ mask[i & 3]);
			out.flush();
			in.readUnsignedByte();
			assertEquals(127, in.readUnsignedByte());
			byte[] answer = new byte[(int) in.readLong()];
			in.readFully(answer);
			assertEquals("Unknown start command - '" + new String(text, "ISO-8859-1") + "'!", new String(answer, "ISO-8859-1"));
		} finally {
			socket.close();
			server.destroy();
		}
	}
}
