package com.ixtaro.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;

import com.ixtaro.StandInFixture;
import com.ixtaro.stubs.StandInBackend;
import com.sun.net.httpserver.HttpServer;

/**
 * The rules the jobs rest on in com.ixtaro.common: the REST client's answers, GraphQL queries, sequences, shortcuts,
 * the update check.
 */
public class CommonTest {

	/** A peer that answers every call with one status and body, and remembers the last request. */
	static HttpServer peer(int status, String body, String[] last_request) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			last_request[0] = ex.getRequestMethod() + " " + ex.getRequestURI() + " " + new String(ex.getRequestBody().readAllBytes());
			byte[] out = body.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(status, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		return server;
	}

	@Test
	@SuppressWarnings("unchecked")
	void restAnswersAreNeverNullAndCarryTheBackendsMessage() throws Exception {
		String[] request = new String[1];
		HttpServer ok = peer(200, "{\"result\":{\"created\":\"2026-01-02T03:04:05.006\"}}", request);
		HttpServer refusing = peer(404, "{\"message\":\"No share matches 'x'!\"}", request);
		HttpServer garbled = peer(200, "<html>", request);
		try {
			JSONObject data = new JSONObject();
			data.put("since", new Date(0));
			JSONObject answer = ASCommon.eventPUT("job/edit", data, "j1", "code=x",
					new ASRESTOptions("http://127.0.0.1", ok.getAddress().getPort()));
			assertTrue(request[0].startsWith("PUT /api/v3/job/edit "), request[0]);
			assertTrue(request[0].contains("\"id\":\"j1\"") && request[0].contains("\"since\":\"1970-01-01T00:00:00.000\""), request[0]);
			assertTrue(((JSONObject) answer.get("result")).get("created") instanceof Date);

			ASCommon.eventGET("share/find", new JSONObject(), "s1", "code=x", new ASRESTOptions("http://127.0.0.1", ok.getAddress().getPort()));
			assertTrue(request[0].startsWith("GET /api/v3/share/find?id=s1&query=code%3Dx&data="), request[0]);

			assertEquals("No share matches 'x'!", ASCommon.restGET("share/find", new JSONObject(),
					new ASRESTOptions("http://127.0.0.1", refusing.getAddress().getPort())).get("message"));
			assertNotNull(ASCommon.restGET("x", new JSONObject(), new ASRESTOptions("http://127.0.0.1", garbled.getAddress().getPort()))
					.get("message_hr"));
			int closed;
			try (ServerSocket s = new ServerSocket(0)) {
				closed = s.getLocalPort();
			}
			assertNotNull(ASCommon.restPUT("x", new JSONObject(), new ASRESTOptions("http://127.0.0.1", closed)).get("message"));
		} finally {
			ok.stop(0);
			refusing.stop(0);
			garbled.stop(0);
		}
	}

	/** A command run for its output gets each argument whole, as a path with spaces. */
	@Test
	void commandArgumentsArePassedWhole() throws Exception {
		Path file = Files.writeString(Files.createTempDirectory("ixtaro take").resolve("clip 1.txt"), "frames");
		Object[] result = ASUtil.executeCatchOutput("cat", new String[] { file.toString() });
		assertEquals(0, result[0], "" + result[1]);
		assertEquals("frames", result[1]);
	}

	@Test
	void graphQLSelectionsNestAfterTheirField() {
		ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();
		vars.add(new ASGraphQLVariable("status", "enabled"));
		vars.add(new ASGraphQLVariable("limit", 5));
		ASGraphQLQuery q = ASGraphQLQuery.build("appjobs", vars, new Object[] { "user", "data", new Object[] { "id", "code" } });
		assertEquals("query($status: String!, $limit: Int!) { appjobs(status: $status, limit: $limit) { user data { id code } } }",
				q.getQuery());
		assertEquals(5, q.getVariables().get("limit"));
		assertEquals("mutation { createMedia { success media { id } } }",
				ASGraphQLQuery.buildMutation("createMedia", null, " success media", new Object[] { "id" }).getQuery());
	}

	@Test
	void sequencesMatchTheirFramesOnly() {
		ASSequenceMatcher hashes = ASSequenceMatcher.get("/renders/shot.####.exr");
		assertEquals(12, hashes.matches("shot.0012.exr"));
		assertEquals(Integer.MIN_VALUE, hashes.matches("shot.12.exr"));
		assertEquals(Integer.MIN_VALUE, hashes.matches("shot.0012.tif"));
		assertEquals(7, ASSequenceMatcher.get("C:\\renders\\shot.%04d.exr").matches("shot.0007.exr"));
		assertNull(ASSequenceMatcher.get("/renders/shot.exr"));
	}

	@Test
	void parseShortcutPrintsTheTarget() throws Exception {
		// A shell link with only a LinkInfo that holds a local base path
		byte[] base = "C:\\media\\clip.mov\0".getBytes(StandardCharsets.ISO_8859_1);
		int link_info_size = 0x1C + base.length + 1;
		ByteBuffer b = ByteBuffer.allocate(0x4C + link_info_size).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(0, 0x4C);
		b.put(4, new byte[] { 0x01, 0x14, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xC0, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x46 });
		b.putInt(0x14, 0x2);
		b.putInt(0x4C, link_info_size);
		b.putInt(0x4C + 4, 0x1C);
		b.putInt(0x4C + 8, 0x1);
		b.putInt(0x4C + 0x10, 0x1C);
		b.putInt(0x4C + 0x18, 0x1C + base.length);
		b.put(0x4C + 0x1C, base);
		Path lnk = Files.createTempFile("clip", ".lnk");
		Files.write(lnk, b.array());
		Path not_a_link = Files.createTempFile("clip", ".lnk");
		StandInFixture fixture = new StandInFixture();
		try {
			assertTrue(fixture.ixtaro("--parse-shortcut", lnk.toString()).out.contains("points to: 'C:\\media\\clip.mov'"));
			assertTrue(fixture.ixtaro("--parse-shortcut", not_a_link.toString()).out.contains("Not a Windows shortcut"));
		} finally {
			fixture.stop();
		}
		assertTrue(new File(lnk.toString()).delete());
	}

	@Test
	@SuppressWarnings("unchecked")
	void updateCheckTellsWhetherANewerVersionIsOut() throws Exception {
		JSONObject seed = (JSONObject) new JSONParser().parse(Files.readString(Path.of("stubs/seed.json")));
		JSONObject master = new JSONObject();
		master.put("client_version", "3.1.0");
		JSONArray masters = new JSONArray();
		masters.add(master);
		seed.put("master", masters);
		StandInBackend newer = new StandInBackend(seed);
		int newer_port = newer.start(0);
		StandInFixture fixture = new StandInFixture();
		try {
			String out = fixture.run(CommonTest.class.getName(), Map.of()).out;
			assertTrue(out.contains("update: false, latest: " + ASCommon.VERSION), out);
			out = fixture.run(CommonTest.class.getName(), Map.of("IXTARO_MASTER_HOSTNAME", "http://127.0.0.1:" + newer_port)).out;
			assertTrue(out.contains("update: true, latest: 3.1.0"), out);
		} finally {
			fixture.stop();
			newer.stop();
		}
	}

	/** In the child: the app's update check against the master it is pointed at. */
	public static void main(String[] argv) {
		ASUpdateInfo info = ASCommon.fetchUpdateInfo(true);
		System.out.println("update: " + info.hasUpdate() + ", latest: " + info.client_version + ", error: " + info.error_message);
	}
}
