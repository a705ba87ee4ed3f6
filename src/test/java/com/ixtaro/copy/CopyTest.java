package com.ixtaro.copy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.ixtaro.StandInFixture;

/** ixtaro copy server|client --protocol asc: the transfer engine's child processes, as it starts them. */
public class CopyTest {

	static Process ixtaro(Path datapath, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList("copy"));
		cmd.addAll(Arrays.asList(args));
		cmd.addAll(Arrays.asList("--protocol", "asc", "--datapath", datapath.toString(), "--datapathprefix", "p"));
		return StandInFixture.java("com.ixtaro.ASCMD", datapath.resolve("conf"), cmd.toArray(new String[0])).start();
	}

	/** Reads a child's lines until one contains what is awaited; returns all it read. */
	static String awaitLine(Process p, String awaited) throws Exception {
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = r.readLine()) != null) {
			sb.append(line).append('\n');
			if (line.contains(awaited))
				break;
		}
		return sb.toString();
	}

	static String finish(Process p) throws Exception {
		String out = awaitLine(p, "\u0000");
		assertTrue(p.waitFor(120, TimeUnit.SECONDS));
		return out;
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** One request of a browser to the http copy server, as the web app sends it; returns the answer. */
	static String http(int port, String header, byte[] body) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(60000);
			s.getOutputStream().write(("POST / HTTP/1.1\r\n" + header + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			s.getOutputStream().write(body);
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void downloadsAFolderAndRefusesAPeerWithoutTheKey() throws Exception {
		Path root = Files.createTempDirectory("ixtaro-copy");
		Path src = Files.createDirectories(root.resolve("src/sub")).getParent(), dst = root.resolve("dst");
		byte[] big = new byte[3 * 1024 * 1024 + 17];
		new Random(1).nextBytes(big);
		Files.write(src.resolve("sub/big.bin"), big);
		Files.writeString(src.resolve("a.txt"), "{not a message\n!nor this");
		Path server_data = Files.createDirectories(root.resolve("server")), client_data = Files.createDirectories(root.resolve("client"));
		Files.writeString(server_data.resolve("p-filelist.txt"), "|task0|" + src + "\n");
		Files.writeString(client_data.resolve("p-filelist.txt"), "|task0|" + dst + "\n");
		String port = "" + freePort();

		Process server = ixtaro(server_data, "server", "--session", "1", "--hostname", "127.0.0.1", "--port", port, "--psk", "secret");
		assertTrue(awaitLine(server, "\"ready\"").contains("\"ready\""));

		try (Socket intruder = new Socket("127.0.0.1", Integer.parseInt(port))) {
			intruder.setSoTimeout(20000);
			intruder.getOutputStream().write(new byte[256]);
			intruder.getOutputStream().flush();
			byte[] answer = intruder.getInputStream().readAllBytes();
			assertFalse(new String(answer, StandardCharsets.ISO_8859_1).contains("task0"), "a peer without the key got the file list");
		}
		assertFalse(Files.exists(dst.resolve("a.txt")));

		Process client = ixtaro(client_data, "client", "--hostname", "127.0.0.1", "--port", port, "--download", "--psk", "secret");
		String out = finish(client);
		assertEquals(0, client.exitValue(), out);
		assertTrue(out.contains("\"finished\""), out);
		finish(server);
		assertArrayEquals(big, Files.readAllBytes(dst.resolve("sub/big.bin")));
		assertEquals("{not a message\n!nor this", Files.readString(dst.resolve("a.txt")));
		assertFalse(Files.exists(client_data.resolve("p-filelist.txt")), "the file list is removed after the transfer");
	}

	@Test
	void uploadsEncrypted() throws Exception {
		Path root = Files.createTempDirectory("ixtaro-copy");
		Path src = Files.createDirectories(root.resolve("src")), dst = root.resolve("dst");
		byte[] data = new byte[1024 * 1024];
		new Random(3).nextBytes(data);
		Files.write(src.resolve("clip.mov"), data);
		byte[] key = new byte[32], iv = new byte[16];
		new Random(4).nextBytes(key);
		new Random(5).nextBytes(iv);
		Path server_data = Files.createDirectories(root.resolve("server")), client_data = Files.createDirectories(root.resolve("client"));
		for (Path d : new Path[] { server_data, client_data }) {
			Files.write(d.resolve("p.key"), key);
			Files.write(d.resolve("p.iv"), iv);
		}
		Files.writeString(server_data.resolve("p-filelist.txt"), "|clip|" + dst.resolve("clip.mov") + "\n");
		Files.writeString(client_data.resolve("p-filelist.txt"), "|clip|" + src.resolve("clip.mov") + "\n");
		String port = "" + freePort();
		Process server = ixtaro(server_data, "server", "--session", "1", "--hostname", "127.0.0.1", "--port", port, "--psk", "secret",
				"--download", "--encryption", "aes");
		assertTrue(awaitLine(server, "\"ready\"").contains("\"ready\""));
		Process client = ixtaro(client_data, "client", "--hostname", "127.0.0.1", "--port", port, "--psk", "secret", "--encryption", "aes");
		String out = finish(client);
		assertEquals(0, client.exitValue(), out);
		assertTrue(finish(server).contains("\"finished\""));
		assertArrayEquals(data, Files.readAllBytes(dst.resolve("clip.mov")));
	}

	@Test
	void refusesAWrongKeyPromptly() throws Exception {
		Path root = Files.createTempDirectory("ixtaro-copy");
		Path src = Files.createDirectories(root.resolve("src"));
		Files.writeString(src.resolve("clip.mov"), "frames");
		Path server_data = Files.createDirectories(root.resolve("server"));
		Path[] client_data = { Files.createDirectories(root.resolve("client1")), Files.createDirectories(root.resolve("client2")) };
		Files.write(server_data.resolve("p.key"), new byte[32]);
		Files.writeString(server_data.resolve("p-filelist.txt"), "|clip|" + root.resolve("dst/clip.mov") + "\n");
		for (Path d : new Path[] { server_data, client_data[0], client_data[1] }) {
			Files.write(d.resolve("p.iv"), new byte[16]);
			if (d != server_data) {
				Files.write(d.resolve("p.key"), new byte[] { 1 }); // not the server's key
				Files.writeString(d.resolve("p-filelist.txt"), "|clip|" + src.resolve("clip.mov") + "\n");
			}
		}
		String port = "" + freePort();
		Process server = ixtaro(server_data, "server", "--session", "1", "--hostname", "127.0.0.1", "--port", port, "--psk", "secret",
				"--download", "--encryption", "aes");
		assertTrue(awaitLine(server, "\"ready\"").contains("\"ready\""));
		long start = System.currentTimeMillis();
		String out = finish(ixtaro(client_data[0], "client", "--hostname", "127.0.0.1", "--port", port, "--psk", "wrong", "--encryption", "aes"));
		assertTrue(out.contains("Wrong pre-shared key"), out);
		out = finish(ixtaro(client_data[1], "client", "--hostname", "127.0.0.1", "--port", port, "--psk", "secret", "--encryption", "aes"));
		assertTrue(out.contains("Wrong encryption key"), out);
		assertTrue(finish(server).contains("Wrong encryption key"));
		assertTrue(System.currentTimeMillis() - start < 30000, "the refusals took too long");
		assertFalse(Files.exists(root.resolve("dst/clip.mov")));
	}

	@Test
	void uploadsByHttpOverAPartialFileOfAnEarlierRun() throws Exception {
		Path root = Files.createTempDirectory("ixtaro-copy"), dst = Files.createDirectories(root.resolve("dst"));
		byte[] data = new byte[300000];
		new Random(6).nextBytes(data);
		Files.writeString(dst.resolve("_IXTARO_INCOMPLETE.clip.mov"), "bytes of an earlier upload");
		Path server_data = Files.createDirectories(root.resolve("server")), log = root.resolve("server.log");
		Files.writeString(server_data.resolve("p-filelist.txt"), "|clip|" + dst.resolve("clip.mov") + "\n");
		int port = freePort();
		Process server = StandInFixture.java("com.ixtaro.ASCMD", server_data.resolve("conf"), "copy", "server", "--protocol", "htc", "--datapath",
				server_data.toString(), "--datapathprefix", "p", "--hostname", "127.0.0.1", "--port", "" + port, "--psk", "secret", "--download",
				"--session", "1").redirectOutput(log.toFile()).start();
		try {
			for (int i = 0; i < 600 && !Files.readString(log).contains("\"ready\""); i++)
				Thread.sleep(100);
			assertTrue(http(port, "X-Ixtaro-Command: connect", "{\"psk\":\"secret\"}".getBytes()).contains("\"authenticated\":true"));
			http(port, "X-Ixtaro-Command: start-upload", ("{\"task\":\"clip\",\"filename\":\"clip.mov\",\"modified\":1,\"size\":" + data.length + "}").getBytes());
			http(port, "X-Chunk-Id: 0", data);
			assertTrue(http(port, "X-Ixtaro-Command: wait-written", "{}".getBytes()).contains("\"all_written\":true"));
			assertArrayEquals(data, Files.readAllBytes(dst.resolve("clip.mov")));
		} finally {
			server.destroy();
		}
	}
}
