package com.ixtaro.worker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

import com.ixtaro.StandInFixture;
import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASRESTOptions;

/**
 * Two daemons on this machine, client-a and client-b of the stand-in backend, carry out a transfer that
 * `ixtaro job create` asks for. Runs after packaging: the daemons start the copy engine through the
 * launcher target/ixtaro, as an installed program does.
 */
public class DaemonIT {

	static final String USER = "5f0000000000000000000002";

	static ProcessBuilder ixtaro(StandInFixture fixture, Path conf, String... args) {
		List<String> cmd = new ArrayList<String>(Arrays.asList(new File("target/ixtaro").getAbsolutePath(), "--conf-path", conf.toString()));
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		pb.environment().put("IXTARO_HOSTNAME", "http://127.0.0.1:" + fixture.port);
		pb.environment().put("IXTARO_DOMAIN", "demo");
		return pb;
	}

	/** A daemon whose conf holds the seeded client, as `ixtaro daemon` finds it after it was set up. */
	public static Process daemon(StandInFixture fixture, Path root, String code, String id) throws Exception {
		Path conf = root.resolve("conf-" + code), user = Files.createDirectories(conf.resolve("data/users/" + USER + "/clients/" + id));
		Files.writeString(user.getParent().getParent().resolve("user.json"),
				"{\"id\":\"" + USER + "\",\"code\":\"admin@example.com\",\"role\":\"admin\",\"status\":\"enabled\"}");
		Files.writeString(user.resolve("client.json"), "{\"id\":\"" + id + "\",\"code\":\"" + code + "\",\"api_key\":\"" + code
				+ "-key\",\"workspace_id\":\"5f0000000000000000000001\",\"workspace_code\":\"demo\",\"workspace_name\":\"Demo workspace\",\"user_id\":\""
				+ USER + "\",\"user_code\":\"admin@example.com\",\"type\":1}");
		ProcessBuilder pb = ixtaro(fixture, conf, "daemon").redirectOutput(root.resolve(code + ".log").toFile());
		pb.environment().put("AS_HOSTNAME", code);
		return pb.start();
	}

	/** Ends the daemons, then the stand-in. */
	public static void stop(StandInFixture fixture, Process... daemons) throws Exception {
		for (Process d : daemons)
			d.destroy();
		for (Process d : daemons)
			d.waitFor(30, TimeUnit.SECONDS);
		fixture.stop();
	}

	static String b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	static boolean online(StandInFixture fixture, String code) {
		return "online".equals(fixture.backend.findOne("client", "code", code).get("status"));
	}

	@Test
	void twoDaemonsCarryOutAJob() throws Exception {
		StandInFixture fixture = new StandInFixture();
		Path root = Files.createTempDirectory("ixtaro-daemons");
		Path from = Files.createDirectories(root.resolve("files-a")), to = Files.createDirectories(root.resolve("files-b"));
		byte[] data = new byte[2 * 1024 * 1024];
		new Random(2).nextBytes(data);
		Files.write(from.resolve("data.bin"), data);
		Process a = daemon(fixture, root, "client-a", "5f0000000000000000000004");
		Process b = daemon(fixture, root, "client-b", "5f0000000000000000000005");
		try {
			for (int i = 0; i < 300 && !(online(fixture, "client-a") && online(fixture, "client-b")); i++)
				Thread.sleep(200);
			assertTrue(online(fixture, "client-a") && online(fixture, "client-b"), "the daemons did not authenticate and heartbeat");
			Path spec = root.resolve("job.json");
			Files.writeString(spec, "{\"code\":\"e2e\",\"tasks\":[{\"source\":\"client-a:" + from.resolve("data.bin")
					+ "\",\"destination\":\"client-b:" + to + "/\"}]}");
			ProcessBuilder create = ixtaro(fixture, root.resolve("conf-cli"), "job", "create", spec.toString());
			create.environment().put("IXTARO_API_USER", "admin@example.com");
			create.environment().put("IXTARO_API_KEY", "demo-api-key");
			Process job = create.start();
			String out = new String(job.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(job.waitFor(180, TimeUnit.SECONDS));
			assertEquals(0, job.exitValue(), out);
			assertTrue(out.contains("Job done"), out);
			assertArrayEquals(data, Files.readAllBytes(to.resolve("data.bin")));

			// The remote file browser: the backend hands an ls duty to the daemon that serves the share
			ProcessBuilder share_create = ixtaro(fixture, root.resolve("conf-cli"), "share", "create", "--type", "root", "--code",
					"incoming", "--path_linux", to.toString());
			share_create.environment().putAll(create.environment());
			Process share = share_create.start();
			share.getInputStream().readAllBytes();
			assertTrue(share.waitFor(60, TimeUnit.SECONDS));
			ASRESTOptions options = new ASRESTOptions("http://127.0.0.1", fixture.port);
			options.headers = ASCommon.createAuthorizationHeaders("Basic", b64("admin@example.com") + ":" + b64("demo-api-key"));
			JSONObject ls = new JSONObject();
			ls.put("op", "ls");
			ls.put("path", "share=incoming/");
			ls.put("client", "client-b");
			JSONObject listing = ASCommon.eventGET("workspace/file", ls, null, null, options);
			assertTrue(String.valueOf(listing.get("result")).contains("data.bin"), listing.toString());

			// A delivery's download (the daemon's command duty): the delivered files come to the folder given
			Path back = Files.createDirectories(root.resolve("files-back"));
			JSONObject command = new JSONObject(), download = new JSONObject();
			download.put("download", true);
			download.put("parent", fixture.backend.findOne("job", "code", "e2e").get("id"));
			download.put("path", back.toString());
			command.put("op", "command");
			command.put("client", "client-a");
			command.put("command", download);
			JSONObject duty = ASCommon.eventGET("workspace/file", command, null, null, options);
			JSONObject downloaded = fixture.backend.findOne("job", "id", ((JSONObject) duty.get("result")).get("job"));
			for (int i = 0; i < 600 && !"done".equals(downloaded.get("status")); i++)
				Thread.sleep(200);
			assertArrayEquals(data, Files.readAllBytes(back.resolve("data.bin")));

			assertTrue(watchdog(fixture, root).contains("alive and writing to status file"));
			a.destroy();
			assertTrue(a.waitFor(30, TimeUnit.SECONDS));
			assertTrue(watchdog(fixture, root).contains("status file does NOT exists, assuming it has been cleanly shut down"));
		} finally {
			stop(fixture, a, b);
		}
	}

	/** What `ixtaro daemon --dry_run watchdog` says of client-a's daemon. */
	static String watchdog(StandInFixture fixture, Path root) throws Exception {
		Process p = ixtaro(fixture, root.resolve("conf-client-a"), "daemon", "--dry_run", "watchdog").start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertTrue(out.contains("Got connection to ixtaro master"), out);
		return out;
	}
}
